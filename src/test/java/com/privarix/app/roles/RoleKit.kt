package com.privarix.app.roles

import android.app.Activity
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.privarix.app.waitFor
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech

/** The role screens are plain views and dialogs: find, fill and press them; hear what RoleSpeak says. */
object RoleKit {
    fun <T : View> views(root: View, type: Class<T>): List<T> =
        (if (type.isInstance(root)) listOf(type.cast(root)) else emptyList()) +
            ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it), type) } } ?: emptyList())

    fun buttons(a: Activity) = views(a.window.decorView, Button::class.java)
    fun press(a: Activity, text: String) { buttons(a).first { it.text == text }.performClick(); ShadowLooper.idleMainLooper() }

    /** The dialog on top: fills its fields in order, then presses [which] (a DialogInterface.BUTTON_*). */
    fun answer(vararg fields: String, which: Int = AlertDialog.BUTTON_POSITIVE) {
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        views(d.window!!.decorView, EditText::class.java).zip(fields).forEach { (e, t) -> e.setText(t) }
        d.getButton(which).performClick(); ShadowLooper.idleMainLooper()
    }

    /** Waits until the phone's TTS has spoken a line containing [part] (readying each engine as it is made;
     *  a later engine, or RoleSpeak's own phone engine kept from before, may be the one that speaks), then ends that line. */
    fun heard(part: String): Boolean {
        val engines = LinkedHashSet<TextToSpeech>()
        return waitFor(20_000) {
            ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { engines.add(it) }
            engines.forEach { shadowOf(it).onInitListener?.onInit(TextToSpeech.SUCCESS) }
            (engines + listOfNotNull(RoleSpeak::class.java.getDeclaredField("tts").apply { isAccessible = true }.get(RoleSpeak) as TextToSpeech?))
                .any { e -> shadowOf(e).spokenTextList.any { part in it } }
        }.also { if (it) quiet() }
    }

    /** Ends every line RoleSpeak still waits on (the phone voice never reports here that it has finished,
     *  so a line holds RoleSpeak's lock for 30 s, into later tests), and the next line is spoken at once. */
    fun quiet() {
        val scope = RoleSpeak::class.java.getDeclaredField("scope").apply { isAccessible = true }.get(null)
        (scope as kotlinx.coroutines.CoroutineScope).coroutineContext[kotlinx.coroutines.Job]!!.children.forEach { it.cancel() }
        RoleSpeak.stop()
        waitFor(20_000) { scope.coroutineContext[kotlinx.coroutines.Job]!!.children.none() }
    }
}

/** The phone's contacts as a test fills them: raw contacts with their name and phone rows (what ContactsActivity writes and ContactsLookup reads). */
class TestContacts : android.content.ContentProvider() {
    private val db = android.database.sqlite.SQLiteDatabase.create(null).apply {
        execSQL("CREATE TABLE raw_contacts(_id INTEGER PRIMARY KEY, account_type, account_name)")
        execSQL("CREATE TABLE data(_id INTEGER PRIMARY KEY, raw_contact_id, mimetype, data1, data2)")
        execSQL("CREATE VIEW phones AS SELECT n.data1 AS display_name, p.data1 AS data1, p.raw_contact_id AS contact_id FROM data p " +
            "JOIN data n ON n.raw_contact_id = p.raw_contact_id AND n.mimetype = 'vnd.android.cursor.item/name' " +
            "WHERE p.mimetype = 'vnd.android.cursor.item/phone_v2'")
    }
    override fun onCreate() = true
    override fun insert(uri: android.net.Uri, v: android.content.ContentValues?) =
        android.content.ContentUris.withAppendedId(uri, db.insert(uri.lastPathSegment!!, null, v))
    override fun query(uri: android.net.Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): android.database.Cursor =
        db.query("phones", p, s, a, null, null, o)
    override fun getType(uri: android.net.Uri) = null
    override fun delete(uri: android.net.Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: android.net.Uri, v: android.content.ContentValues?, s: String?, a: Array<out String>?) = 0

    companion object {
        fun install() = org.robolectric.Robolectric.setupContentProvider(TestContacts::class.java, android.provider.ContactsContract.AUTHORITY)
    }
}
