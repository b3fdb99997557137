package com.privarix.app.system

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import com.privarix.app.util.L10n
import java.lang.ref.WeakReference

/** Dialog activity that renders one consent prompt. */
class ConfirmActivity : Activity() {
    private var answered = false
    private var dialog: AlertDialog? = null
    private var id = 0

    /** Applies the app's locale to the Activity context via [L10n]. */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(L10n.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        id = intent.getIntExtra(EXTRA_ID, 0)
        // A launch with no id, or one whose ask has already ended, shows no dialog.
        if (id == 0 || !Confirm.isPending(id)) { finish(); return }
        // Only the newest dialog is tracked, so close() for an older id does nothing.
        current = WeakReference(this) to id

        // Use the system's DeviceDefault alert dialog theme.
        dialog = AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(intent.getStringExtra(EXTRA_TITLE) ?: "")
            .setPositiveButton(intent.getStringExtra(EXTRA_OK) ?: "") { _, _ -> answer(true) }
            .setNegativeButton(intent.getStringExtra(EXTRA_CANCEL) ?: "") { _, _ -> answer(false) }
            .setOnCancelListener { answer(false) }
            .apply { intent.getStringExtra(EXTRA_MESSAGE)?.takeIf { it.isNotBlank() }?.let(::setMessage) }
            .create().also {
                // Touches outside the dialog are ignored. Back still cancels, which counts as
                // deny.
                it.setCanceledOnTouchOutside(false)
                it.show()
            }
    }

    private fun answer(yes: Boolean) {
        // A button tap can be followed by the cancel listener or onDestroy, and this guard reports
        // only once.
        if (answered) return
        answered = true
        Confirm.answer(id, yes)
        dialog?.dismiss()
        finish()
    }

    override fun onDestroy() {
        // If the Activity is destroyed without a tap, it reports deny so ask doesn't wait for the
        // timeout.
        if (!answered) { answered = true; Confirm.answer(id, false) }
        dialog?.dismiss()
        // The slot is cleared only if no newer dialog has replaced this one.
        if (current?.second == id) current = null
        super.onDestroy()
    }

    companion object {
        const val EXTRA_ID      = "id"
        const val EXTRA_TITLE   = "title"
        const val EXTRA_MESSAGE = "message"
        const val EXTRA_OK      = "ok"
        const val EXTRA_CANCEL  = "cancel"

        @Volatile
        internal var current: Pair<WeakReference<ConfirmActivity>, Int>? = null

        internal fun close(id: Int) {
            val (ref, cur) = current ?: return
            if (cur != id) return
            // After ask has removed the id, answer(false) only dismisses and finishes.
            ref.get()?.let { a -> a.runOnUiThread { a.answer(false) } }
        }
    }
}
