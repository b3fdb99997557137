package com.privarix.app.roles.sms

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Telephony
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.privarix.app.R
import com.privarix.app.roles.call.CallPrefs
import com.privarix.app.roles.contacts.ContactsLookup

/**
 * Messages: the threads (one row per sender, newest first), or with the extra fmd_addr one
 * conversation with reply and mark-as-spam (the sender goes on the block list, [CallPrefs]).
 */
class SmsThreadsActivity : AppCompatActivity() {

    private lateinit var box: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(24, 24, 24, 24)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }
        root.addView(TextView(this).apply { text = getString(R.string.fmd_sms_title); contentDescription = text; textSize = 22f })
        root.addView(Button(this).apply {
            text = getString(R.string.fmd_sms_compose); contentDescription = getString(R.string.fmd_sms_compose_cd)
            setOnClickListener { startActivity(Intent(this@SmsThreadsActivity, ComposeSmsActivity::class.java)) }
        })
        val scroll = ScrollView(this)
        box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(box)
        root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
    }

    override fun onResume() { super.onResume(); show() }

    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent) }

    private fun show() {
        box.removeAllViews()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            line(getString(R.string.fmd_sms_need_perm)); return
        }
        val addr = intent?.getStringExtra("fmd_addr")
        if (addr == null) threads() else conversation(addr)
    }

    private fun line(t: String) = box.addView(TextView(this).apply { text = t; contentDescription = t; setPadding(0, 8, 0, 8) })

    /** (address, body, sent) rows, newest first. */
    private fun messages(addr: String?): List<Triple<String, String, Boolean>> = try {
        contentResolver.query(Telephony.Sms.CONTENT_URI,
            arrayOf(Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.TYPE),
            if (addr == null) null else "${Telephony.Sms.ADDRESS} = ?", if (addr == null) null else arrayOf(addr),
            "${Telephony.Sms.DATE} DESC")?.use { c ->
            val out = ArrayList<Triple<String, String, Boolean>>()
            while (c.moveToNext()) out += Triple(c.getString(0) ?: "", c.getString(1) ?: "",
                c.getInt(2) == Telephony.Sms.MESSAGE_TYPE_SENT)
            out
        } ?: emptyList()
    } catch (_: Exception) { emptyList() }

    private fun who(addr: String) = try { ContactsLookup.nameFor(this, addr) } catch (_: Exception) { null } ?: addr

    private fun threads() {
        val last = messages(null).distinctBy { it.first }
        if (last.isEmpty()) { line(getString(R.string.fmd_sms_empty)); return }
        for ((addr, body, _) in last) {
            val name = who(addr)
            box.addView(Button(this).apply {
                text = "$name: ${body.take(60)}"
                contentDescription = getString(R.string.fmd_sms_thread_cd, name, body.take(120))
                setOnClickListener {
                    startActivity(Intent(this@SmsThreadsActivity, SmsThreadsActivity::class.java).putExtra("fmd_addr", addr))
                }
            })
        }
    }

    private fun conversation(addr: String) {
        val name = who(addr)
        line(name)
        box.addView(Button(this).apply {
            text = getString(R.string.fmd_sms_reply); contentDescription = text
            setOnClickListener {
                startActivity(Intent(this@SmsThreadsActivity, ComposeSmsActivity::class.java).setData(Uri.fromParts("smsto", addr, null)))
            }
        })
        val blocked = CallPrefs.isBlocked(this, addr)
        box.addView(Button(this).apply {
            text = getString(if (blocked) R.string.fmd_sms_unmark_spam else R.string.fmd_sms_mark_spam); contentDescription = text
            setOnClickListener {
                if (blocked) CallPrefs.removeBlock(this@SmsThreadsActivity, addr) else CallPrefs.addBlock(this@SmsThreadsActivity, addr)
                Toast.makeText(this@SmsThreadsActivity, if (blocked) R.string.fmd_sms_unmarked else R.string.fmd_sms_marked, Toast.LENGTH_SHORT).show()
                show()
            }
        })
        for ((_, body, sent) in messages(addr)) line((if (sent) getString(R.string.fmd_sms_me) else name) + ": " + body)
    }
}
