/*
 * Builds a compose screen in code, filled in from the launching intent. A tap on the send button
 * hands the typed recipient and text to SmsComposer.send, which closes the screen on success or
 * shows an error toast and stays open on failure.
 */
package com.privarix.app.roles.sms

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.privarix.app.R

class ComposeSmsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The recipient comes first from the scheme-specific part of the intent data, then from an
        // address extra, then from the phone-number extra, and is otherwise empty.
        val addr0 = intent?.data?.schemeSpecificPart
            ?: intent?.getStringExtra("address")
            ?: intent?.getStringExtra(Intent.EXTRA_PHONE_NUMBER) ?: ""
        val body0 = intent?.getStringExtra("sms_body") ?: intent?.getStringExtra(Intent.EXTRA_TEXT) ?: ""
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // These padding values are raw pixels, not density-independent units.
            setPadding(24, 24, 24, 24)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }
        val toField = EditText(this).apply {
            hint = getString(R.string.fmd_sms_to_hint)
            contentDescription = hint
            setText(addr0)
            inputType = InputType.TYPE_CLASS_PHONE
        }
        val bodyField = EditText(this).apply {
            hint = getString(R.string.fmd_sms_body_hint)
            contentDescription = hint
            minLines = 4
            setText(body0)
        }
        root.addView(toField); root.addView(bodyField)
        root.addView(Button(this).apply {
            text = getString(R.string.fmd_sms_send)
            contentDescription = getString(R.string.fmd_sms_send_cd)
            setOnClickListener {
                val a = toField.text.toString().trim()
                val b = bodyField.text.toString()
                // The recipient is trimmed but the body is not, so a body of only spaces still
                // sends. If either field is empty, the tap does nothing.
                if (a.isEmpty() || b.isEmpty()) return@setOnClickListener
                if (SmsComposer.send(this@ComposeSmsActivity, a, b)) {
                    Toast.makeText(this@ComposeSmsActivity, R.string.fmd_sms_sent, Toast.LENGTH_SHORT).show(); finish()
                } else Toast.makeText(this@ComposeSmsActivity, R.string.fmd_sms_send_fail, Toast.LENGTH_LONG).show()
            }
        })
        setContentView(root)
    }
}
