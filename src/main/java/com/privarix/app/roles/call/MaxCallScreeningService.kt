package com.privarix.app.roles.call

import android.telecom.Call
import android.telecom.CallScreeningService

import com.privarix.app.R
import com.privarix.app.roles.RoleSpeak
import com.privarix.app.roles.contacts.ContactsLookup

/**
 * Max Call — çağrı güvenlik katmanı. CallScreeningService.
 * Engelliyse CallResponse ile reddeder; değilse çağrıyı aynen bırakır ve
 * (açıksa) arayanı rehberdeki adıyla ya da numarasıyla sesli duyurur;
 * numara spam gibi görünürse uyarı ekler.
 */
class MaxCallScreeningService : CallScreeningService() {
    override fun onScreenCall(callDetails: Call.Details) {
        // A call with no handle gives an empty number, which is blocked only if an empty entry was
        // stored.
        val number = callDetails.handle?.schemeSpecificPart ?: ""
        val blocked = CallPrefs.isBlocked(this, number)
        // Blocked calls are both disallowed and rejected, but they still appear in the call log
        // and notifications.
        val resp = CallResponse.Builder()
            .setDisallowCall(blocked)
            .setRejectCall(blocked)
            .setSkipCallLog(false)
            .setSkipNotification(false)
            .build()
        // Responding before the contact lookup and speech means neither can hold up the screening
        // decision.
        respondToCall(callDetails, resp)

        if (!blocked && CallPrefs.announceOn(this)) {
            val name = ContactsLookup.nameFor(this, number) ?: number
            val warn = if (CallPrefs.spamLikely(number)) getString(R.string.fmd_call_spam_warn) else ""
            RoleSpeak.speak(this, getString(R.string.fmd_call_incoming_say, name) + " " + warn)
        }
    }
}
