/*
 * Builds a scrollable hub screen in code where the user asks for default-app roles, opens the
 * app's matching screens and flips a few options. Each entry is made by roleBtn as a request
 * button plus an optional Open button, while statusBox holds status rows that refreshStatus throws
 * away and rebuilds. That rebuild runs on create, on every resume, after each activity result and
 * after the contacts toggle. onActivityResult checks request codes 601 and 609 and prompts again
 * when the browser or home choice did not stick.
 */
package com.privarix.app.roles

import android.app.Activity
import android.app.role.RoleManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.privarix.app.R
import com.privarix.app.roles.assist.AssistEntryActivity
import com.privarix.app.roles.browser.BrowserActivity
import com.privarix.app.roles.call.CallPrefs
import com.privarix.app.roles.contacts.ContactsActivity
import com.privarix.app.roles.home.HomeLauncherActivity
import com.privarix.app.roles.home.HomeSetup
import com.privarix.app.roles.notes.NotesActivity
import com.privarix.app.roles.wallet.WalletActivity
import com.privarix.app.sched.ScheduledTasksActivity

/**
 * DefaultsActivity
 * Hub for claiming the default roles the app can hold. Each role gets a
 * request button, an optional "Open" button, and a live status row.
 */
class DefaultsActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before the first refreshStatus call; any refreshStatus before that
     * assignment would throw, because the lateinit property is still unset.
     */
    private lateinit var statusBox: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val scroll = ScrollView(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 48)
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES)
        }

        root.addView(TextView(this).apply {
            text = getString(R.string.fmd_defaults_title)
            contentDescription = getString(R.string.fmd_defaults_title)
            textSize = 22f
            setPadding(0, 0, 0, 12)
        })
        root.addView(TextView(this).apply {
            text = getString(R.string.fmd_defaults_intro)
            contentDescription = getString(R.string.fmd_defaults_intro)
            setPadding(0, 0, 0, 24)
        })

        // Live status of each role, re-read on resume
        statusBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Added to root before any button, so the status rows always sit above the controls.
        root.addView(statusBox)

        // The request lambda takes one of three paths: announce that the browser is already the
        // real default, request the role with code 601 on Q or later when the role exists, or else
        // open the settings fallback.
        roleBtn(root, R.string.fmd_role_browser, {
            startActivity(android.content.Intent(this, BrowserActivity::class.java))
        }) {
            if (RoleHelper.realDefaultBrowserIsMax(this)) {
                say(getString(R.string.fmd_browser_is_default))
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                       RoleHelper.available(this, RoleManager.ROLE_BROWSER)) {
                // 601 is the code onActivityResult checks, so it must stay in step with that
                // check.
                requestRole(RoleManager.ROLE_BROWSER, 601)
            } else {
                // Pre-Q or no browser role available: fall back to a settings screen.
                browserSettingsFallback()
            }
        }
        roleBtn(root, R.string.fmd_role_home, {
            startActivity(android.content.Intent(this, HomeLauncherActivity::class.java))
        }) {
            HomeSetup.request(this)
        }
        roleBtn(root, R.string.fmd_role_assistant, {
            startActivity(android.content.Intent(this, AssistEntryActivity::class.java))
        }) {
            // Below Q there is no RoleManager assistant role, so a settings screen is opened
            // through RoleHelper instead; 602 has no special handling in onActivityResult beyond
            // the status refresh.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                requestRole(RoleManager.ROLE_ASSISTANT, 602)
            } else {
                RoleHelper.openSettingsFallback(this, "ASSISTANT")
            }
        }
        roleBtn(root, R.string.fmd_role_notes, {
            startActivity(android.content.Intent(this, NotesActivity::class.java))
        }) {
            // 34 is the API level where RoleManager.ROLE_NOTES was added; older devices only get
            // an explanatory toast.
            if (Build.VERSION.SDK_INT >= 34) {
                requestRole(RoleManager.ROLE_NOTES, 603)
            } else {
                Toast.makeText(this, R.string.fmd_role_notes_no_role,
                    Toast.LENGTH_LONG).show()
            }
        }

        // Dialer / SMS / call-screening roles, only those that qualify on this device.
        for (rs in RoleHooks.COMMS) {
            // The same qualified filter is used in refreshStatus, so every comms button has a
            // matching status row and the reverse.
            if (!RoleHooks.qualified(this, rs)) continue
            val openIt = RoleHooks.openIntent(this, rs)
            // The parentheses make the if/else yield a nullable function, so the Open button is
            // left out when openIntent returns null.
            roleBtn(root, rs.label, if (openIt != null) ({ startActivity(openIt) }) else null) {
                requestRole(rs.role, rs.reqCode)
            }
        }

        // Contacts is not a role: the button toggles the contacts filters.
        roleBtn(root, R.string.fmd_role_contacts, {
            startActivity(android.content.Intent(this, ContactsActivity::class.java))
        }) {
            // Reads the current state and writes its inverse, so each tap flips the filters;
            // refreshStatus then updates the contacts row, which reads the same flag.
            val next = !RoleHelper.contactsFiltersOn(this)
            RoleHelper.setContactsFilters(this, next)
            val msg = getString(R.string.fmd_role_contacts_no_role) + " " +
                getString(if (next) R.string.fmd_contacts_filters_on
                          else R.string.fmd_contacts_filters_off)
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            window.decorView.announceForAccessibility(msg)
            refreshStatus()
        }
        // Wallet is not a role: explain, then open the wallet screen.
        roleBtn(root, R.string.fmd_role_wallet, {
            startActivity(android.content.Intent(this, WalletActivity::class.java))
        }) {
            Toast.makeText(this, R.string.fmd_role_wallet_honest,
                Toast.LENGTH_LONG).show()
            // Unlike the other request buttons, this one opens the same screen as its Open button,
            // after the explanatory toast.
            startActivity(android.content.Intent(this, WalletActivity::class.java))
        }

        // Scheduled tasks
        root.addView(Button(this).apply {
            text = getString(R.string.fmd_sched_title)
            contentDescription = text
            setOnClickListener {
                startActivity(android.content.Intent(this@DefaultsActivity,
                    ScheduledTasksActivity::class.java))
            }
        })
        // Options: call announce and SMS read-aloud toggles
        root.addView(TextView(this).apply {
            text = getString(R.string.fmd_defaults_opts)
            setPadding(0, 32, 0, 8)
            contentDescription = text
        })
        root.addView(Button(this).apply {
            // The label comes from the stored preference at build time, so it matches whatever was
            // saved before this screen opened.
            text = getString(if (CallPrefs.announceOn(this@DefaultsActivity))
                R.string.fmd_call_announce_on else R.string.fmd_call_announce_off)
            contentDescription = text
            setOnClickListener {
                // Flips the stored value and then reads it back for the label, so the text follows
                // what was stored rather than a local copy.
                CallPrefs.setAnnounce(this@DefaultsActivity,
                    !CallPrefs.announceOn(this@DefaultsActivity))
                text = getString(if (CallPrefs.announceOn(this@DefaultsActivity))
                    R.string.fmd_call_announce_on else R.string.fmd_call_announce_off)
                contentDescription = text
            }
        })
        root.addView(Button(this).apply {
            text = getString(if (CallPrefs.readSmsOn(this@DefaultsActivity))
                R.string.fmd_sms_read_on else R.string.fmd_sms_read_off)
            contentDescription = text
            setOnClickListener {
                // Same flip-then-reread pattern as the call announce toggle, using the SMS
                // read-aloud preference.
                CallPrefs.setReadSms(this@DefaultsActivity,
                    !CallPrefs.readSmsOn(this@DefaultsActivity))
                text = getString(if (CallPrefs.readSmsOn(this@DefaultsActivity))
                    R.string.fmd_sms_read_on else R.string.fmd_sms_read_off)
                contentDescription = text
            }
        })

        scroll.addView(root)
        setContentView(scroll)
        // Fills the status rows for the first layout; onResume calls refreshStatus again right
        // after, which is harmless because each call clears statusBox first.
        refreshStatus()
    }

    /**
     * Adds a role button that runs [request], plus an optional
     * "Open" button that runs [open] when it is not null.
     */
    private fun roleBtn(root: LinearLayout, labelRes: Int, open: (() -> Unit)?,
                        request: () -> Unit) {
        // The request button always comes first; the Open button, if any, is placed straight after
        // it so the pair stays together in the vertical list.
        root.addView(Button(this).apply {
            text = getString(labelRes)
            contentDescription = getString(labelRes)
            setOnClickListener { request() }
        })
        if (open != null) {
            root.addView(Button(this).apply {
                text = getString(R.string.fmd_defaults_open)
                // Joining the role label with the Open text gives every Open button a distinct
                // spoken name, even though they all show the same visible text.
                contentDescription = getString(labelRes) + " — " +
                    getString(R.string.fmd_defaults_open)
                setOnClickListener { open() }
            })
        }
    }

    override fun onResume() {
        super.onResume()
        // Roles can change while the user is in system settings or another app, so the rows are
        // read again each time the screen comes back.
        refreshStatus()
    }

    /**
     * Shows a toast and also announces the message, so screen-reader users hear it even though the
     * focus does not move.
     */
    private fun say(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        window.decorView.announceForAccessibility(msg)
    }

    /** Speaks a hint, then opens the default-apps settings, or general settings
     *  if that screen cannot be started. */
    private fun browserSettingsFallback() {
        say(getString(R.string.fmd_browser_default_hint))
        // Tried in order: the default-apps screen first, then general settings. The first start
        // that does not throw returns, and if both throw, only the spoken hint remains.
        val candidates = listOf(
            android.provider.Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS,
            android.provider.Settings.ACTION_SETTINGS)
        for (a in candidates) {
            try { startActivity(android.content.Intent(a)); return } catch (_: Exception) {}
        }
    }

    @Suppress("DEPRECATION")
    private fun requestRole(role: String, code: Int) {
        RoleHelper.request(this, role, code)
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 601 = browser role request came back: if the real default is still
        // another browser, fall back to the settings screen.
        if (requestCode == 601 &&
            !RoleHelper.realDefaultBrowserIsMax(this)) browserSettingsFallback()
        // 609 = home picker came back: if this app is still not the home app,
        // say so and open the picker again.
        if (requestCode == 609 && !HomeSetup.isMaxHome(this)) {
            val msg = getString(R.string.fmd_home_setup_hint)
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            window.decorView.announceForAccessibility(msg)
            HomeSetup.openPicker(this)
        }
        // Runs for every request code, including 602, 603 and the comms codes, so the status rows
        // always show the state after any result.
        refreshStatus()
    }

    private fun refreshStatus() {
        // Clearing first means repeated calls replace rows instead of adding more of them.
        statusBox.removeAllViews()
        // Browser counts as held only if the role is held and it is also the real default.
        refreshStatusRow(R.string.fmd_role_browser,
            RoleHelper.browserHeld(this) && RoleHelper.realDefaultBrowserIsMax(this))
        // An extra row right under the browser status names the current real default browser,
        // which helps explain why the browser can show as not held.
        statusBox.addView(TextView(this).apply {
            text = getString(R.string.fmd_browser_current_default,
                RoleHelper.realDefaultBrowserLabel(this@DefaultsActivity))
            contentDescription = text
            setPadding(0, 8, 0, 8)
        })
        refreshStatusRow(R.string.fmd_role_home, RoleHelper.homeHeld(this))
        refreshStatusRow(R.string.fmd_role_assistant, RoleHelper.assistantHeld(this))
        refreshStatusRow(R.string.fmd_role_notes, RoleHelper.notesHeld(this))
        // Dialer / SMS / call-screening: only roles that qualify on this device.
        for (rs in RoleHooks.COMMS) {
            if (RoleHooks.qualified(this, rs)) {
                refreshStatusRow(rs.label, RoleHooks.held(this, rs))
            }
        }
        refreshStatusRow(R.string.fmd_role_contacts, RoleHelper.contactsFiltersOn(this))
    }

    private fun refreshStatusRow(labelRes: Int, held: Boolean) {
        statusBox.addView(TextView(this).apply {
            // Gives text such as "<role label>: <held or not held string>", and the same text is
            // used as the content description.
            text = getString(labelRes) + ": " +
                getString(if (held) R.string.fmd_role_held else R.string.fmd_role_not_held)
            contentDescription = text
            setPadding(0, 8, 0, 8)
        })
    }
}
