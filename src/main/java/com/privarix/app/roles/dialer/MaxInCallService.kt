package com.privarix.app.roles.dialer

import android.content.Intent
import android.telecom.Call
import android.telecom.InCallService

/** The dialer role's in-call service: keeps the current call and shows [InCallActivity] for it. */
class MaxInCallService : InCallService() {

    private val cb = object : Call.Callback() {
        override fun onStateChanged(call: Call, state: Int) { InCallActivity.shown?.refresh() }
    }

    override fun onCallAdded(call: Call) {
        instance = this; current = call
        call.registerCallback(cb)
        try {
            startActivity(Intent(this, InCallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {}
    }

    override fun onCallRemoved(call: Call) {
        call.unregisterCallback(cb)
        if (current == call) current = null
        InCallActivity.shown?.refresh()
    }

    override fun onDestroy() { if (instance === this) instance = null; super.onDestroy() }

    companion object {
        @Volatile var instance: MaxInCallService? = null
        @Volatile var current: Call? = null
    }
}
