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
def stamp = { File f -> long m = f.lastModified(); if (f.directory) f.eachFileRecurse { m = Math.max(m, it.lastModified()) }; m }
def run = { List cmd, File dir = null ->
    def p = cmd.execute(null, dir)
    def err = new StringBuffer()
    p.consumeProcessErrorStream(err)
    p.inputStream.text
    if (p.waitFor() != 0) throw new RuntimeException("${cmd[0]} failed:\n" + err)
}

// The as-app template (build/asapp-template, shortcuts/AsAppBuilder): javac, d8, aapt, then
// assets/asapp/template.apk beside a copy of src/main/assets.
def tplSrc = new File(base, 'build/asapp-template')
def assets = new File(out, 'assets')
def tplApk = new File(assets, 'asapp/template.apk')
if (!tplApk.exists() || tplApk.lastModified() < stamp(tplSrc) || tplApk.lastModified() < stamp(new File(base, 'src/main/assets'))) {
    assets.deleteDir()
    new File(base, 'src/main/assets').eachFileRecurse { f ->
        if (f.directory) return
        def t = new File(assets, f.path.substring(new File(base, 'src/main/assets').path.length() + 1))
        t.parentFile.mkdirs(); t.bytes = f.bytes
    }
    def work = new File(out, 'asapp-template'); work.deleteDir()
    def classes = new File(work, 'classes'); classes.mkdirs()
    def androidJar = project.artifacts.find { it.artifactId == 'android-all' }.file.path
    def javaFiles = []
    new File(tplSrc, 'src').eachFileRecurse { if (it.name.endsWith('.java')) javaFiles << it.path }
    if (javax.tools.ToolProvider.systemJavaCompiler.run(null, null, null,
            (['-source', '8', '-target', '8', '-nowarn', '-cp', androidJar, '-d', classes.path] + javaFiles) as String[]) != 0)
        throw new RuntimeException('as-app template: javac failed')
    def classFiles = []
    classes.eachFileRecurse { if (it.name.endsWith('.class')) classFiles << it.toPath() }
    com.android.tools.r8.D8.run(com.android.tools.r8.D8Command.builder().addProgramFiles(classFiles)
        .addLibraryFiles(new File(androidJar).toPath()).setMinApiLevel(24)
        .setOutput(work.toPath(), com.android.tools.r8.OutputMode.DexIndexed).build())
    tplApk.parentFile.mkdirs()
    run(['aapt', 'package', '-f', '-M', new File(tplSrc, 'AndroidManifest.xml').path,
         '-I', '/usr/share/android-framework-res/framework-res.apk', '-F', tplApk.path])
    run(['aapt', 'add', tplApk.path, 'classes.dex'], work)
}
long inputs = [manifest, appRes, assets, tplApk].findAll { it.exists() }.collect { stamp(it) }.max()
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
