package com.privarix.app.shortcuts

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.media.AudioManager
import android.net.Uri
import android.util.Base64
import com.privarix.app.PrivaRixApp
import com.privarix.app.R
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction
import com.privarix.app.interop.ReaderLink
import com.privarix.app.lightning.LightningActivity
import com.privarix.app.pump
import com.privarix.app.util.ActionExecutor
import com.privarix.app.waitFor
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.shadows.ShadowToast

/** Rules run from shortcuts, links, as-apps and other apps' broadcasts; the rules provider; the screen reader link. */
@RunWith(RobolectricTestRunner::class)
class ShortcutsInteropTest {
    private val app = RuntimeEnvironment.getApplication() as PrivaRixApp
    private val audio = app.getSystemService(AudioManager::class.java)!!

    /** A rule whose action silences the ringer, so its run can be seen. */
    private fun rule(name: String, type: String = "MANUAL", enabled: Boolean = true): Long = runBlocking {
        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
        app.ruleRepository.save(name = name, gestureType = type, conditions = emptyList(), enabled = enabled,
            actions = listOf(GestureAction(ActionType.SOUND_RINGER, mode = "SILENT")))
    }
    private fun ran() = waitFor { audio.ringerMode == AudioManager.RINGER_MODE_SILENT }

    /** Installs [pkg] signed with [cert] (DER). */
    private fun install(pkg: String, cert: ByteArray) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = pkg; signatures = arrayOf(Signature(cert))
        signingInfo = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(signatures) }
    })
    private fun testCert() = com.privarix.app.asAppTestKey().certificate.encoded

    /** Opens RunRuleActivity with [i] as [caller] would (startActivityForResult tells the caller). */
    private fun open(i: Intent, caller: String? = null): Activity {
        val c = Robolectric.buildActivity(RunRuleActivity::class.java, i.setClass(app, RunRuleActivity::class.java))
        caller?.let { shadowOf(c.get()).setCallingPackage(it) }
        return c.create().get()
    }
    private fun toastAfter(i: Intent, caller: String? = null): String? {
        ShadowToast.reset(); open(i, caller)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test fun asAppCallerRunsItsRule() {
        val id = rule("as-app rule", "AS_APP")
        val cert = testCert()
        app.getSharedPreferences(AsAppKey.PREFS, 0).edit().putString("cert", Base64.encodeToString(cert, Base64.NO_WRAP)).commit()
        install(AsAppBuilder.pkgFor(id), cert)
        open(Intent().putExtra("rule", "as-app"), AsAppBuilder.pkgFor(id))
        assertTrue(ran())
        // Another signer under an as-app name is not trusted: its rule stays refused.
        val other = rule("other as-app rule", "AS_APP")
        install(AsAppBuilder.pkgFor(other), cert.copyOf().also { it[it.size - 1] = (it.last() + 1).toByte() })
        assertEquals(app.getString(R.string.sr_not_exposed), toastAfter(Intent().putExtra("rule", "rule:$other"), AsAppBuilder.pkgFor(other)))
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.ringerMode)
    }

    @Test fun asAppInstallAndRemovalReportTheirOutcome() {
        val apk = File(app.cacheDir, "r77.apk").apply { writeBytes(app.assets.open(AsApps.TEMPLATE_ASSET).use { it.readBytes() }) }
        val pi = app.packageManager.packageInstaller
        AsAppInstaller.install(app, apk, 77)
        assertEquals(1, pi.mySessions.size)
        // The system's answers, sent through the status receiver the app handed it.
        AsApps.uninstall(app, 77)
        fun answer(status: Int, confirm: Intent? = null) = shadowOf(pi).getLastUninstalledStatusReceiver(AsAppBuilder.pkgFor(77))
            .sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirm), null, null)
        ShadowToast.reset(); answer(PackageInstaller.STATUS_SUCCESS)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.asapp_off_done), ShadowToast.getTextOfLatestToast())
        answer(PackageInstaller.STATUS_PENDING_USER_ACTION, Intent("android.content.pm.action.CONFIRM_PERMISSIONS"))
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("android.content.pm.action.CONFIRM_PERMISSIONS", shadowOf(app).nextStartedActivity?.action)
    }

    @Test fun linksAndShortcutsResolveOrAreRefused() {
        rule("Morning Run")
        // Rules are not exposed to links: a known name is refused, an unknown one and an empty slot say so.
        assertEquals(app.getString(R.string.sr_not_exposed), toastAfter(Intent(Intent.ACTION_VIEW, Uri.parse("fmd://rule/morning%20run"))))
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.ringerMode)
        assertEquals(app.getString(R.string.sr_unknown, "No such rule"), toastAfter(Intent(Intent.ACTION_VIEW, Uri.parse("fmd://rule/No such rule"))))
        assertEquals(app.getString(R.string.sr_slot_empty, "3"), toastAfter(Intent().putExtra("rule", "slot:3")))
        // Builtins: refused to others, opened for a companion signed with this app's key.
        assertEquals(app.getString(R.string.sr_not_exposed), toastAfter(Intent().putExtra("rule", "chat")))
        val key = byteArrayOf(1, 2, 3)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature(key))
        install("com.privarix.sr.reader", key)
        open(Intent().putExtra("rule", "chat"), "com.privarix.sr.reader")
        assertEquals(LightningActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
    }

    /** Sends [i] as an ordered broadcast, as another app does, and returns the result code. */
    private fun broadcast(i: Intent): Int = answer(i).first
    private fun answer(i: Intent): Pair<Int, String?> {
        var got: Pair<Int, String?>? = null
        app.sendOrderedBroadcast(i, null, object : BroadcastReceiver() {
            override fun onReceive(c: Context, r: Intent) { got = resultCode to resultData }
        }, null, 0, null, null)
        waitFor { got != null }
        return got!!
    }

    @Test fun runRuleBroadcastAnswersWithItsResultCode() {
        val id = rule("broadcast rule")
        assertEquals(1, broadcast(Intent(ReaderLink.ACTION_RUN_RULE).putExtra("rule_id", id)))
        assertTrue(ran())
        rule("named rule")
        assertEquals(1, broadcast(Intent(ReaderLink.ACTION_RUN_RULE).putExtra("rule_id", "x").putExtra("rule_name", "named rule")))
        assertTrue(ran())
        assertEquals(4, broadcast(Intent(ReaderLink.ACTION_RUN_RULE).putExtra("rule_id", 987654L)))
        // Live without its key fails, and says why.
        assertEquals(5 to app.getString(R.string.live_no_key), answer(Intent(ReaderLink.ACTION_TOGGLE_LIVE)))
    }

    @Test fun providerListsTheRules() {
        val on = rule("zz provider on"); val off = rule("ZZ provider off", enabled = false)
        val rows = app.contentResolver.query(Uri.parse("content://com.privarix.app.rules/rules"), null, null, null, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) Triple(c.getLong(0), c.getString(1), c.getInt(2)) else null }.toList()
        }
        assertEquals(listOf(Triple(off, "ZZ provider off", 0), Triple(on, "zz provider on", 1)), rows.filter { it.first == on || it.first == off })
    }

    @Test fun srSpeakSendsTheReaderItsText() {
        install(ReaderLink.READER_PKG, byteArrayOf(9))
        val got = ArrayList<String>()
        // The reader app's part: takes the text and answers "done".
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                got += "${i.getStringExtra(ReaderLink.EXTRA_TEXT)}/${i.getStringExtra(ReaderLink.EXTRA_QUEUE)}"
                resultCode = ReaderLink.RES_DONE
            }
        }, IntentFilter(ReaderLink.ACTION_SPEAK), Context.RECEIVER_EXPORTED)
        val out = pump { ActionExecutor(app).runAction(GestureAction(ActionType.SR_SPEAK, param = "Hello", mode = ReaderLink.SPEAK_QUEUE)) }
        assertEquals(listOf("Hello/QUEUE"), got)
        assertTrue(out.message, out.ok)
    }
}
