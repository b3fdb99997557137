package com.privarix.app.roles.notes

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.appcompat.app.AlertDialog
import com.privarix.app.lightning.LightningActivity
import com.privarix.app.roles.RoleKit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Notes: add, dictate, search, read aloud and delete; selected text goes to Lightning. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NotesActivityTest {
    @Test
    fun noteAddedDictatedFoundReadAndDeleted() {
        RoleKit.quiet()   // a line an earlier test left speaking holds the voice
        val a = Robolectric.buildActivity(NotesActivity::class.java).setup().get()
        RoleKit.press(a, "Add"); RoleKit.answer("Milk", "Buy milk and eggs")
        RoleKit.press(a, "Dictate")
        val ask = shadowOf(a).nextStartedActivityForResult
        assertEquals("ar", ask.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("call the bank")))
        RoleKit.answer("Bank")

        RoleKit.press(a, "Search"); RoleKit.answer("eggs")
        assertTrue(RoleKit.heard("Found 1 notes: Milk"))
        RoleKit.press(a, "Bank"); RoleKit.answer()
        assertTrue(RoleKit.heard("call the bank"))
        RoleKit.press(a, "Milk"); RoleKit.answer(which = AlertDialog.BUTTON_NEGATIVE)
        assertEquals(listOf("Bank"), NotesStore.all(a).map { it.title })

        val sel = Robolectric.buildActivity(NotesActivity::class.java,
            Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, "what is RAM")).setup().get()
        val next = shadowOf(sel).nextStartedActivity
        assertEquals(LightningActivity::class.java.name to "what is RAM", next.component?.className to next.getStringExtra("fmd_prompt"))
    }
}
