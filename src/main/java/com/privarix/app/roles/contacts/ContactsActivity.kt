/*
 * Shows a contacts screen built in code: a title, a search field, add and lookup buttons, and a
 * scrolling list of phone rows that load() rebuilds from the contacts provider. Every edit of the
 * search text and every permission result reruns load(). Each run clears the list and queries up
 * to 100 phone rows whose display name contains the trimmed search text. Tapping a row either
 * returns a contact URI to a picking caller and finishes, or opens the number in DialerActivity,
 * and a long press speaks the number through RoleSpeak. The add dialog writes a new contact
 * through insert() and then reloads the list.
 */
package com.privarix.app.roles.contacts

import android.Manifest
import android.app.Activity
import android.content.ContentProviderOperation
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.privarix.app.R
import com.privarix.app.roles.RoleSpeak
import com.privarix.app.roles.dialer.DialerActivity

/**
 * Contacts manager: list (with optional filter), search, add,
 * and a "lookup by name" helper.
 *
 * When launched with ACTION_PICK / ACTION_GET_CONTENT, tapping a contact
 * returns its URI to the caller; otherwise tapping opens the number in
 * DialerActivity. Long-pressing a contact speaks its number.
 */
class ContactsActivity : AppCompatActivity() {

    /**
     * Its trimmed text is the name filter that load() reads on every rebuild.
     */
    private lateinit var search: EditText
    /**
     * Container inside the scroll view; load() removes all its children before adding new rows, so
     * it holds only the latest result.
     */
    private lateinit var box: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The permission request is asynchronous, so the first load() below may show the
        // missing-permission text; onRequestPermissionsResult reloads when the answer arrives.
        ensurePerms()
        val action = intent?.action
        val pick = action == Intent.ACTION_PICK ||
                action == Intent.ACTION_VIEW ||
                action == Intent.ACTION_GET_CONTENT ||
                action == Intent.ACTION_INSERT

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 24, 24, 24)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }
        root.addView(TextView(this).apply {
            text = getString(R.string.fmd_contacts_title); this.contentDescription = text
            textSize = 22f
        })
        search = EditText(this).apply {
            hint = getString(R.string.fmd_contacts_search_hint)
            contentDescription = hint
            addTextChangedListener(object : android.text.TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, c: Int, a: Int) {}
                // Each keystroke rebuilds the list, so typing "ann" runs three queries.
                override fun onTextChanged(s: CharSequence?, start: Int, b: Int, c: Int) { load() }
                override fun afterTextChanged(s: android.text.Editable?) {}
            })
        }
        root.addView(search)
        root.addView(Button(this).apply {
            text = getString(R.string.fmd_contacts_add)
            contentDescription = getString(R.string.fmd_contacts_add_cd)
            setOnClickListener { addUi() }
        })
        root.addView(Button(this).apply {
            text = getString(R.string.fmd_contacts_lookup)
            contentDescription = getString(R.string.fmd_contacts_lookup_cd)
            setOnClickListener { lookupUi() }
        })

        val scroll = ScrollView(this)
        box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(box)
        // Width -1 is MATCH_PARENT, and height 0 with weight 1 lets the list take all the vertical
        // space left under the buttons.
        root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
        load()
    }

    /**
     * Asks only for the permissions not yet granted, under request code 9, which
     * onRequestPermissionsResult matches.
     */
    private fun ensurePerms() {
        val need = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
            != PackageManager.PERMISSION_GRANTED) need += Manifest.permission.READ_CONTACTS
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS)
            != PackageManager.PERMISSION_GRANTED) need += Manifest.permission.WRITE_CONTACTS
        if (need.isNotEmpty()) ActivityCompat.requestPermissions(this, need.toTypedArray(), 9)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Reloads whether the permissions were granted or refused; a refusal leaves the
        // missing-permission text in the list.
        if (requestCode == 9) load()
    }

    /**
     * Queries Phone data rows, so a contact with two numbers appears as two rows, sorted by
     * display name.
     */
    private fun load() {
        box.removeAllViews()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
            != PackageManager.PERMISSION_GRANTED) {
            box.addView(TextView(this).apply {
                text = getString(R.string.fmd_contacts_need_perm); contentDescription = text
            })
            return
        }
        // An empty or all-space filter passes a null selection and null arguments, which lists
        // every phone row.
        val q = search.text?.toString()?.trim().orEmpty()
        try {
            // The filter matches the name anywhere: "an" becomes "%an%", which finds both "Dan"
            // and "Anna"; a % or _ typed by the user also acts as a LIKE wildcard.
            contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID),
                if (q.isEmpty()) null else "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} LIKE ?",
                if (q.isEmpty()) null else arrayOf("%$q%"),
                "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} ASC")?.use { c ->
                var n = 0
                // n is compared before it is incremented, so rows 1 to 100 pass and the 101st
                // check stops the loop; rows skipped for a null name still count toward the 100.
                while (c.moveToNext() && n++ < 100) {
                    // A row without a display name is skipped; a missing number is shown as empty
                    // and dialed as "tel:".
                    val name = c.getString(0) ?: continue
                    val number = c.getString(1) ?: ""
                    // Read the id now; the cursor is closed once the list is built.
                    val contactId = c.getLong(2)
                    box.addView(Button(this).apply {
                        text = "$name — $number"
                        contentDescription = getString(R.string.fmd_contacts_item_cd, name, number)
                        setOnClickListener {
                            // ACTION_PICK / GET_CONTENT: return URI for the picked contact.
                            // Any other launch: open the number in our DialerActivity.
                            val pickPath = intent?.action
                            // The action is read when the row is tapped, so only pick and
                            // get-content launches return a result; any other action falls through
                            // to the dialer.
                            if (pickPath == Intent.ACTION_PICK ||
                                pickPath == Intent.ACTION_GET_CONTENT) {
                                // Builds a Contacts URI from the contact id; for example, id 42
                                // gives the contacts content URI ending in /42.
                                val uri = Uri.withAppendedPath(
                                    ContactsContract.Contacts.CONTENT_URI, contactId.toString())
                                setResult(Activity.RESULT_OK, Intent().setData(uri))
                                finish()
                                return@setOnClickListener
                            }
                            startActivity(
                                Intent(this@ContactsActivity, DialerActivity::class.java)
                                    .setData(android.net.Uri.fromParts("tel", number, null)))
                        }
                        setOnLongClickListener {
                            RoleSpeak.speak(this@ContactsActivity,
                                getString(R.string.fmd_contacts_number_say, name, number))
                            // Returning true marks the long press as handled, so no click follows
                            // it.
                            true
                        }
                    })
                }
            }
        } catch (e: Exception) {
            // Any failure of the query replaces the list with the exception message, which is
            // empty when the message is null.
            box.addView(TextView(this).apply { text = e.message; contentDescription = text })
        }
    }

    /**
     * The typed values are checked only when OK is pressed, and insert() rejects blank fields.
     */
    private fun addUi() {
        val name = EditText(this).apply {
            hint = getString(R.string.fmd_contacts_name_hint); contentDescription = hint
        }
        val phone = EditText(this).apply {
            hint = getString(R.string.fmd_contacts_phone_hint); contentDescription = hint
            inputType = android.text.InputType.TYPE_CLASS_PHONE
        }
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(name); addView(phone); setPadding(24, 8, 24, 8)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.fmd_contacts_add)
            .setView(col)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                if (insert(name.text.toString(), phone.text.toString())) {
                    android.widget.Toast.makeText(this, R.string.fmd_contacts_saved,
                        android.widget.Toast.LENGTH_SHORT).show()
                    // Reloads so the new contact shows up if it matches the current filter.
                    load()
                } else {
                    android.widget.Toast.makeText(this, R.string.fmd_contacts_save_fail,
                        android.widget.Toast.LENGTH_LONG).show()
                }
            }
            .show()
    }

    /**
     * Returns false for a blank name or phone, a missing write permission, or any exception from
     * the batch. Returns true once applyBatch returns.
     */
    private fun insert(newName: String, newPhone: String): Boolean {
        if (newName.isBlank() || newPhone.isBlank()) return false
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS)
            != PackageManager.PERMISSION_GRANTED) return false
        return try {
            val ops = ArrayList<ContentProviderOperation>()
            // Creates the raw contact with a null account type and name, so it belongs to no
            // account.
            ops += ContentProviderOperation.newInsert(
                ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build()
            // The back reference to index 0 fills in the raw contact id produced by the first
            // operation, so the raw contact insert must stay first in the list.
            ops += ContentProviderOperation.newInsert(
                ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                    ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, newName)
                .build()
            // Stores the number with the mobile type, using the same back reference to the new raw
            // contact.
            ops += ContentProviderOperation.newInsert(
                ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                    ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, newPhone)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                .build()
            // Applies the three inserts as one batch to the contacts authority.
            contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
            true
        } catch (e: Exception) { false }
    }

    /**
     * Passes the text as typed, without trimming, to ContactsLookup.numberForName, then speaks
     * either the number or a not-found message that contains that text.
     */
    private fun lookupUi() {
        val e = EditText(this).apply {
            hint = getString(R.string.fmd_contacts_name_hint); contentDescription = hint
        }
        AlertDialog.Builder(this).setTitle(R.string.fmd_contacts_lookup).setView(e)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val n = e.text.toString()
                // A null result selects the not-found message.
                val num = ContactsLookup.numberForName(this, n)
                RoleSpeak.speak(this, if (num != null)
                    getString(R.string.fmd_contacts_number_say, n, num)
                else getString(R.string.fmd_contacts_not_found, n))
            }
            .show()
    }
}
