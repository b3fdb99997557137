package com.privarix.app.roles.browser.ab

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.privarix.app.roles.browser.BrowserBlocker
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import android.app.Application
import org.robolectric.annotation.Config
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.web.LocalWebServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AbUpdateJobTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun updaterInstallsTheCompiledListsAndTheEngineUsesThem() {
        val dir = tmp.newFolder()
        AbLists.ALL.forEach { l -> File(dir, l.name).writeText((1..800).joinToString("\n") { "||${l.name}-$it.test^" }) }
        LocalWebServer(dir).use { web ->
            val c = RuntimeEnvironment.getApplication() as Context
            c.getSharedPreferences("fmd_adblock", Context.MODE_PRIVATE).edit().putString("lists_base", web.base).commit()
            assertTrue(AbUpdateJob.update(c))
            assertTrue(AbRuntime.updatedFile(c).isFile)
            val until = System.currentTimeMillis() + 10_000
            while ((AbRuntime.engine == null || AbRuntime.source != "update") && System.currentTimeMillis() < until) Thread.sleep(20)
            val b = BrowserBlocker.get(c)
            assertTrue(b.shouldBlock("https://cdn.oisd_big-17.test/x.js", "news.test", 1))
            assertFalse(b.shouldBlock("https://news.test/app.js", "news.test", 1))
        }
    }
}
