/*
 * Builds the dialer screen in code and routes every way of dialling through the shared number
 * field and place(). onCreate reads an optional number from the intent's tel: data or its
 * phone-number extra and pre-fills the field. Digit buttons append to that field, and the call
 * button, an ACTION_CALL launch, onNewIntent and call-log rows all hand a raw string to place().
 * place() strips the string to dialable characters, then places the call through TelecomManager or
 * falls back to the system dialer. loadLog needs logBox, so it can only run after onCreate has
 * assigned it.
 */
package com.privarix.app.roles.dialer

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.CallLog
import android.telecom.TelecomManager
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.privarix.app.R
import com.privarix.app.roles.RoleSpeak
import com.privarix.app.roles.contacts.ContactsLookup

/**
 * Phone dialer screen: digit pad, editable number field, a call button,
 * recent call log, and a spoken confirmation through [RoleSpeak].
 *
 * <p>Calls are placed directly when {@code CALL_PHONE} is granted; otherwise
 * it hands off to the system dialer with the number pre-filled. The
 * recent-call log needs {@code READ_CALL_LOG}.
 */
class DialerActivity : AppCompatActivity() {

    /**
     * Shared by the digit pad, backspace, onNewIntent and the call-log rows; it is assigned in
     * onCreate before any of those listeners exist.
     */
    private lateinit var number: EditText
    /**
     * Rebuilt from scratch on each loadLog call, which clears it first so rows never pile up.
     */
    private lateinit var logBox: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Optional number passed in (tel: intent from the system, or a caller).
        val incoming = intent?.data?.schemeSpecificPart
            ?: intent?.getStringExtra(Intent.EXTRA_PHONE_NUMBER)

        // Raw pixels, since setPadding takes pixels; also reused as the top padding of the log
        // heading.
        val pad = 24
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }

        root.addView(TextView(this).apply {
            text = getString(R.string.fmd_dialer_title)
            contentDescription = text
            textSize = 22f
        })

        number = EditText(this).apply {
            hint = getString(R.string.fmd_dialer_hint)
            contentDescription = hint
            inputType = InputType.TYPE_CLASS_PHONE
            // Shown as received, for example "555-0100" from tel:555-0100; punctuation is removed
            // only later, in place().
            if (!incoming.isNullOrBlank()) setText(incoming)
        }
        root.addView(number)

        // Digit pad — 4 rows × 3.
        val keys = listOf(
            listOf("1", "2", "3"),
            listOf("4", "5", "6"),
            listOf("7", "8", "9"),
            listOf("*", "0", "#")
        )
        val pad3 = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        for (row in keys) {
            val r = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            for (k in row) {
                // Width 0 with weight 1 splits each row into three equal columns.
                r.addView(Button(this).apply {
                    text = k
                    contentDescription = getString(R.string.fmd_dialer_digit_cd, k)
                    // append always adds to the end of the text, wherever the cursor is.
                    setOnClickListener { number.append(k) }
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            }
            pad3.addView(r)
        }
        root.addView(pad3)

        root.addView(Button(this).apply {
            text = getString(R.string.fmd_dialer_call)
            contentDescription = getString(R.string.fmd_dialer_call_cd)
            setOnClickListener { place(number.text.toString()) }
        })

        root.addView(Button(this).apply {
            text = getString(R.string.fmd_dialer_backspace)
            contentDescription = getString(R.string.fmd_dialer_backspace_cd)
            setOnClickListener {
                val t = number.text
                // setText moves the cursor to the start, so the next line puts it back at the end;
                // that line also runs when the field is already empty, with length 0.
                if (t.isNotEmpty()) number.setText(t.dropLast(1))
                number.setSelection(number.text.length)
            }
        })

        root.addView(TextView(this).apply {
            text = getString(R.string.fmd_dialer_log)
            contentDescription = text
            setPadding(0, pad, 0, 8)
        })

        val scroll = ScrollView(this)
        logBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(logBox)
        // Height 0 with weight 1 gives the log whatever vertical space is left below the controls.
        root.addView(scroll, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        setContentView(root)
        loadLog()

        // If launched to directly call, do it now.
        if (intent?.action == Intent.ACTION_CALL && !incoming.isNullOrBlank()) {
            // Only ACTION_CALL dials at once; any other launch with a number just pre-fills the
            // field.
            place(incoming)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later reads of intent see it; only its data is used here, not
        // the phone-number extra.
        setIntent(intent)
        intent.data?.schemeSpecificPart?.let {
            number.setText(it)
            if (intent.action == Intent.ACTION_CALL) place(it)
        }
    }

    /** Place the call (or hand off to the system dialer). */
    private fun place(raw: String) {
        // Keeps digits, '+', '*' and '#', so "+1 (555) 010-0#" becomes "+15550100#"; input with
        // none of these does nothing.
        val n = raw.filter { it.isDigit() || it == '+' || it == '*' || it == '#' }
        if (n.isEmpty()) return
        // fromParts encodes the number, so '#' is not treated as a URI fragment.
        val uri = Uri.fromParts("tel", n, null)
        try {
            // Any exception in this block, including a refused placeCall, drops through to the
            // ACTION_DIAL fallback below.
            val tm = getSystemService(TELECOM_SERVICE) as TelecomManager
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED
            ) {
                tm.placeCall(uri, null) // real call
                val name = ContactsLookup.nameFor(this, n)
                // Speaks the contact name when one is found, otherwise the filtered number.
                RoleSpeak.speak(this, getString(R.string.fmd_dialer_calling, name ?: n))
                return
            }
        } catch (_: Exception) {
        }
        // No permission or no telecom service — hand off to the system dialer, number pre-filled.
        try {
            startActivity(Intent(Intent.ACTION_DIAL, uri))
        } catch (e: Exception) {
            Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
        }
    }

    /** Populate the recent call log (most recent first); tap a row to redial. */
    private fun loadLog() {
        logBox.removeAllViews()
        // Without the permission, a single explanatory row is shown and no query runs.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CALL_LOG)
            != PackageManager.PERMISSION_GRANTED
        ) {
            logBox.addView(TextView(this).apply {
                text = getString(R.string.fmd_dialer_log_perm)
                contentDescription = text
            })
            return
        }
        try {
            contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE,
                    CallLog.Calls.DATE),
                null, null,
                CallLog.Calls.DATE + " DESC"
            )?.use { c ->
                // Rows without a number still count towards the limit of 40.
                var count = 0
                // Rows are sorted newest first, so at most the 40 most recent entries are read.
                while (c.moveToNext() && count < 40) {
                    count++
                    val num = c.getString(0) ?: continue
                    // Column indices follow the projection order: 0 is NUMBER and 1 is
                    // CACHED_NAME.
                    val cached = c.getString(1)
                    // A null or blank cached name falls back to the number, so "" shows "5550100".
                    val shown = cached?.takeIf { it.isNotBlank() } ?: num
                    logBox.addView(Button(this).apply {
                        text = shown
                        contentDescription = getString(R.string.fmd_dialer_log_item_cd, shown)
                        // Puts the raw logged number in the field; place() does the filtering
                        // before dialling.
                        setOnClickListener { this@DialerActivity.number.setText(num); place(num) }
                    })
                }
            }
        } catch (_: Exception) {
            // empty log
        }
    }
}
