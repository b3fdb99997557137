// Build step run in Maven's initialize phase (gmavenplus): makes Android libraries usable by a plain
// Maven build and runs Debian's aapt.
//  1. Unpacks every resolved AAR and points the artifact at its classes.jar, so the compile and test
//     class paths take it.
//  2. Copies the AARs' res with the two rewrites aapt 10 needs.
//  3. Copies src/main/java, less the files of the pom's leftOut list, to target/src-main.
//  4. Runs aapt: the resource APK for Robolectric and R classes for the app and every library.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile

def base = project.basedir
def out = new File(project.build.directory)
def aars = new File(out, 'aars'); aars.mkdirs()
def resOut = new File(out, 'aar-res'); resOut.mkdirs()
def unzip = { File zip, File dir ->
    def zf = new ZipFile(zip)
    zf.entries().each { e ->
        def f = new File(dir, e.name)
        if (e.directory) { f.mkdirs(); return }
        f.parentFile.mkdirs()
        f.withOutputStream { os -> os << zf.getInputStream(e) }
    }
    zf.close()
}
def newer = ['lStar', 'fontVariationSettings', 'ttcIndex', 'dialogCornerRadius', 'windowSplashScreen',
             'enforceNavigationBarContrast', 'enforceStatusBarContrast', 'windowLayoutInDisplayCutoutMode'].collect { 'android:' + it }
def packages = []
def resDirs = []
project.artifacts.each { a ->
    if (a.type != 'aar' || a.file == null || !a.file.name.endsWith('.aar')) return
    def dir = new File(aars, "${a.groupId}-${a.artifactId}-${a.version}")
    def done = new File(dir, '.unpacked')
    if (!done.exists()) { unzip(a.file, dir); done.text = 'ok' }
    def classes = new File(dir, 'classes.jar')
    if (!classes.exists()) {
        new java.util.zip.ZipOutputStream(new FileOutputStream(classes)).close()
    }
    def h = new DefaultArtifactHandler('aar')
    h.addedToClasspath = true
    h.extension = 'jar'
    h.language = 'java'
    a.artifactHandler = h
    a.file = classes
    def mf = new File(dir, 'AndroidManifest.xml')
    def res = new File(dir, 'res')
    if (a.scope == 'test' || !mf.exists()) return
    def pkg = (mf.text =~ /package="([^"]+)"/)
    if (pkg.find()) packages << pkg.group(1)
    if (res.exists() && res.list().length > 0) {
        def copy = new File(resOut, dir.name)
        if (!new File(resOut, dir.name + '.done').exists()) {
            res.eachFileRecurse { f ->
                if (f.directory || f.name.startsWith('.')) return
                def t = new File(copy, f.path.substring(res.path.length()))
                t.parentFile.mkdirs()
                if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
                    t.text = f.text.replaceAll(/<id name=/, '<item type="id" name=')
                        .readLines().findAll { l -> !newer.any { l.contains(it) } }.join('\n')
                } else {
                    t.bytes = f.bytes
                }
            }
            new File(resOut, dir.name + '.done').text = 'ok'
        }
        resDirs << copy
    }
}

// Sources: every file of src/main/java but those the pom leaves out.
def leftOut = (session.userProperties['leftOut'] ?: project.properties['leftOut'] ?: '').readLines()*.trim().findAll { it && !it.startsWith('#') }
def src = new File(base, 'src/main/java')
def srcOut = new File(out, 'src-main')
srcOut.deleteDir()
src.eachFileRecurse { f ->
    if (f.directory) return
    def rel = f.path.substring(src.path.length() + 1)
    if (leftOut.any { rel == it || (it.endsWith('/') && rel.startsWith(it)) }) return
    def t = new File(srcOut, rel)
    t.parentFile.mkdirs()
    t.bytes = f.bytes
    t.lastModified = f.lastModified()
}

// aapt: resource APK plus R classes.
def gen = new File(out, 'generated-sources/r')
def apk = new File(out, 'resources.apk')
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def appRes = new File(base, 'src/main/res')
def assets = new File(base, 'src/main/assets')
def stamp = { File f -> long m = f.lastModified(); if (f.directory) f.eachFileRecurse { m = Math.max(m, it.lastModified()) }; m }
long inputs = [manifest, appRes, assets].findAll { it.exists() }.collect { stamp(it) }.max()
if (!apk.exists() || !gen.exists() || apk.lastModified() < inputs) {
    gen.deleteDir(); gen.mkdirs()
    def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
               '-M', manifest.path, '-I', '/usr/share/android-framework-res/framework-res.apk',
               '-S', appRes.path]
    resDirs.each { cmd += ['-S', it.path] }
    if (assets.exists()) cmd += ['-A', assets.path]
    cmd += ['--extra-packages', packages.unique().join(':'), '-F', apk.path, '-J', gen.path]
    def p = cmd.execute()
    def err = new StringBuffer()
    p.consumeProcessErrorStream(err)
    p.inputStream.text
    if (p.waitFor() != 0) {
        apk.delete()
        throw new RuntimeException('aapt failed:\n' + err)
    }
}
