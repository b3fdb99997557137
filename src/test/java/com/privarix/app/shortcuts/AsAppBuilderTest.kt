package com.privarix.app.shortcuts

import android.app.Application
import com.android.apksig.ApkVerifier
import java.io.File
import java.security.cert.X509Certificate
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AsAppBuilderTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun ruleAppIsPatchedFromTheTemplateSignedAndVerifies() {
        val template = RuntimeEnvironment.getApplication().assets.open(AsApps.TEMPLATE_ASSET).use { it.readBytes() }
        val key = com.privarix.app.asAppTestKey()
        val pkg = AsAppBuilder.pkgFor(4242)
        val unsigned = AsAppBuilder.patchApk(template, pkg, "Morning run", 17)
        val apk = AsAppBuilder.sign(unsigned, key.privateKey, key.certificate as X509Certificate, File(tmp.root, "r.apk"))

        val v = ApkVerifier.Builder(apk).build().verify()
        assertTrue(v.errors.toString(), v.isVerified && v.isVerifiedUsingV2Scheme && v.isVerifiedUsingV3Scheme)
        val mf = ZipFile(apk).use { z -> z.getInputStream(z.getEntry("AndroidManifest.xml")).readBytes() }
        fun has(b: ByteArray) = (0..mf.size - b.size).any { i -> b.indices.all { mf[i + it] == b[it] } }
        assertTrue(has(pkg.toByteArray(Charsets.UTF_16LE)) && has("Morning run".toByteArray(Charsets.UTF_16LE)))
        assertTrue(has(byteArrayOf(17, 0, 0, 0)))
        assertTrue(!has(AsAppBuilder.TEMPLATE_LABEL.toByteArray(Charsets.UTF_16LE)))
        // The caller's package leads back to its rule.
        assertEquals(4242L, AsApps.ruleIdFor(RuntimeEnvironment.getApplication(), pkg))
        assertEquals(0L, AsApps.ruleIdFor(RuntimeEnvironment.getApplication(), "com.privarix.sr.tmpl"))
    }
}
