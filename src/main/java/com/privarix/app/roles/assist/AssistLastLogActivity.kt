package com.privarix.app.roles.assist

import android.os.Bundle
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.privarix.app.R

/** Shows the most recent assist-session log (AssistLog) in a settings submenu.
 *  Pushed as a normal Activity, so TalkBack reads its ScrollView like any screen
 *  and the user can swipe through the logged steps one by one. */
class AssistLastLogActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.fmd_assist_last_log)
        // ifBlank also treats a log of only whitespace as empty and shows the empty-log string.
        val text = AssistLog.load(this).ifBlank { getString(R.string.fmd_assist_last_log_empty) }
        val view = TextView(this).apply {
            // Padding values are raw pixels, not dp.
            this.text = text; textSize = 16f; setPadding(48, 48, 48, 48)
            contentDescription = text
        }
        setContentView(ScrollView(this).apply {
            // The focusable container, marked important for accessibility, gives TalkBack a place
            // to land.
            addView(view); isFocusable = true
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        })
    }
}
