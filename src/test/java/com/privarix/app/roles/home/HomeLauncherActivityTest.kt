package com.privarix.app.roles.home

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.view.ViewGroup
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import android.app.Application
import org.robolectric.annotation.Config
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HomeLauncherActivityTest {
    private fun app(pkg: String, label: String) = ResolveInfo().apply {
        activityInfo = ActivityInfo().apply {
            packageName = pkg; name = "$pkg.Main"; nonLocalizedLabel = label
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        }
        nonLocalizedLabel = label
    }

    private fun buttons(a: HomeLauncherActivity): List<Button> {
        val out = ArrayList<Button>()
        fun walk(v: android.view.View) { if (v is Button) out += v; if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        walk(a.window.decorView); return out
    }

    @Test
    fun listsOpensAndKeepsAFavourite() {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        pm.addResolveInfoForIntent(launcher, app("com.test.zeta", "Zeta"))
        pm.addResolveInfoForIntent(launcher, app("com.test.alpha", "Alpha"))
        val a = Robolectric.buildActivity(HomeLauncherActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val labels = buttons(a).map { it.text.toString() }
        assertTrue(labels.toString(), labels.indexOf("Alpha") in 0 until labels.indexOf("Zeta"))

        buttons(a).first { it.text == "Alpha" }.performClick()
        assertEquals("com.test.alpha.Main", shadowOf(a).nextStartedActivity.component?.className)

        buttons(a).first { it.text == "Zeta" }.performLongClick()
        assertEquals(setOf("com.test.zeta/com.test.zeta.Main"), HomeFavs.all(a))
        assertEquals("Zeta, favourite", buttons(a).first { it.text.startsWith("Zeta") || it.text.startsWith("Alpha") }.text)
    }
}
