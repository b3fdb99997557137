/*
 * Lists saved notes and adds new ones from a typed dialog, from speech dictation, or from text
 * shared by another app. Incoming intents go through handleShare, both at creation and on each new
 * intent. Selected-text intents are instead forwarded to LightningActivity, and the activity
 * closes. Every add or delete is followed by refresh, which rebuilds the visible list from
 * NotesStore. Dictation hands its recognized text back through onActivityResult into the same
 * compose dialog used for typing.
 */
package com.privarix.app.roles.notes

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.privarix.app.R
import com.privarix.app.lightning.LightningActivity
import com.privarix.app.roles.RoleSpeak
import java.util.Locale

/**
 * «ملاحظات» — قائمة + إضافة يدوية/إملاء + نطق + بحث + خلاصة.
 * وتُستقبل نصوص خارجية (Share/PROCESS_TEXT).
 */
class NotesActivity : AppCompatActivity() {

    /**
     * Holds one button per note. It is assigned in onCreate before the first refresh, and each
     * refresh empties and refills it.
     */
    private lateinit var box: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The shared note is saved before the layout is built, so the first refresh already lists
        // it.
        handleShare(intent)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 24, 24, 24); importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES }
        root.addView(TextView(this).apply {
            text = getString(R.string.fmd_notes_title); contentDescription = text; textSize = 22f })

        // Local helper: the visible label and the accessibility description come from two separate
        // string resources.
        fun btn(labelRes: Int, cdRes: Int, act: () -> Unit) = Button(this).apply {
            text = getString(labelRes); contentDescription = getString(cdRes); setOnClickListener { act() } }

        root.addView(btn(R.string.fmd_notes_add, R.string.fmd_notes_add_cd) { compose() })
        root.addView(btn(R.string.fmd_notes_dictate, R.string.fmd_notes_dictate_cd) { dictate() })
        root.addView(btn(R.string.fmd_notes_search, R.string.fmd_notes_search_cd) { searchUi() })

        val scroll = ScrollView(this)
        box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(box)
        // A height of 0 with weight 1 lets the scroll area take the space left below the title and
        // the three buttons.
        root.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        refresh()
    }

    /**
     * Shares sent while the activity already exists arrive here, and the list is rebuilt so the
     * new note appears.
     */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); handleShare(intent); refresh() }

    private fun handleShare(i: Intent?) {
        if (i == null) return
        // Only text MIME types are accepted, and a null type compares as not true. With no
        // EXTRA_TEXT nothing is saved; a missing subject becomes an empty title.
        if (i.action == Intent.ACTION_SEND && i.type?.startsWith("text/") == true) {
            val text = i.getStringExtra(Intent.EXTRA_TEXT) ?: return
            NotesStore.add(this, i.getStringExtra(Intent.EXTRA_SUBJECT) ?: "", text)
            Toast.makeText(this, R.string.fmd_notes_saved, Toast.LENGTH_SHORT).show()
        }
        // نص محدد من تطبيق آخر: يُرسَل للإنارة، وإن تعذّر ذلك يُحفظ كملاحظة.
        if (i.action == Intent.ACTION_PROCESS_TEXT) {
            // finish runs whether forwarding worked or the text was saved, so this intent never
            // shows the list. A null extra leaves the activity open.
            val text = i.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)?.toString()
            if (text != null) {
                try {
                    startActivity(LightningActivity.intent(this, false)
                        .putExtra("fmd_prompt", text))
                } catch (_: Exception) {
                    NotesStore.add(this, getString(R.string.fmd_notes_from_text), text)
                }
                finish()
            }
        }
    }

    private fun refresh() {
        box.removeAllViews()
        // Each note button opens a dialog that speaks the body, speaks the store's summary for
        // that id, or deletes the note and rebuilds the list.
        for (n in NotesStore.all(this)) {
            val b = Button(this).apply {
                text = n.title
                contentDescription = getString(R.string.fmd_notes_item_cd, n.title)
                setOnClickListener {
                    AlertDialog.Builder(this@NotesActivity)
                        .setTitle(n.title).setMessage(n.body)
                        .setPositiveButton(R.string.fmd_notes_speak) { _, _ ->
                            RoleSpeak.speak(this@NotesActivity, n.body) }
                        .setNeutralButton(R.string.fmd_notes_summary) { _, _ ->
                            RoleSpeak.speak(this@NotesActivity, NotesStore.summarize(this@NotesActivity, n.id)) }
                        .setNegativeButton(R.string.fmd_notes_delete) { _, _ ->
                            NotesStore.delete(this@NotesActivity, n.id); refresh() }
                        .show()
                }
            }
            box.addView(b)
        }
        // The store is read again here only to decide whether to show the empty-list label.
        if (NotesStore.all(this).isEmpty()) {
            box.addView(TextView(this).apply { text = getString(R.string.fmd_notes_empty); contentDescription = text })
        }
    }

    /**
     * The prefill goes only into the body field, and the title starts blank; dictate results
     * arrive this way.
     */
    private fun compose(prefill: String = "") {
        val title = EditText(this).apply { hint = getString(R.string.fmd_notes_title_hint); contentDescription = hint }
        val body = EditText(this).apply { hint = getString(R.string.fmd_notes_body_hint); contentDescription = hint; minLines = 4; setText(prefill) }
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(title); addView(body); setPadding(24, 8, 24, 8) }
        AlertDialog.Builder(this).setTitle(R.string.fmd_notes_add).setView(col)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                NotesStore.add(this, title.text.toString(), body.text.toString())
                Toast.makeText(this, R.string.fmd_notes_saved, Toast.LENGTH_SHORT).show(); refresh()
            }.setNegativeButton(android.R.string.cancel, null).show()
    }

    private fun dictate() {
        try {
            // Requests free-form recognition with the "ar" language tag. Request code 77 is what
            // onActivityResult matches on. Any exception, such as no recognizer being available,
            // shows the failure toast instead.
            val it = Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL, android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE, Locale("ar").toLanguageTag()) }
            startActivityForResult(it, 77)
        } catch (_: Exception) {
            Toast.makeText(this, R.string.fmd_notes_dictate_fail, Toast.LENGTH_LONG).show()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results for request 77 with RESULT_OK are used, and then only the first entry in
        // EXTRA_RESULTS; a cancelled dictation does nothing.
        if (requestCode == 77 && resultCode == Activity.RESULT_OK) {
            val text = data?.getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
            if (text != null) compose(text)
        }
    }

    private fun searchUi() {
        val q = EditText(this).apply { hint = getString(R.string.fmd_notes_search_hint); contentDescription = hint }
        AlertDialog.Builder(this).setTitle(R.string.fmd_notes_search).setView(q)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val hits = NotesStore.search(this, q.text.toString())
                // Speaks the hit count and the titles joined with an Arabic comma. For example,
                // hits titled A and B give 2 and "A، B".
                RoleSpeak.speak(this, getString(R.string.fmd_notes_search_result, hits.size,
                    hits.joinToString("، ") { it.title }))
            }.show()
    }
}
