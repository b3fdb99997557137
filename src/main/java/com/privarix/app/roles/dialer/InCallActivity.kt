package com.privarix.app.roles.dialer

import android.os.Bundle
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.VideoProfile
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.privarix.app.R
import com.privarix.app.roles.assist.AssistLock
import com.privarix.app.roles.contacts.ContactsLookup

/** The in-call screen: who is calling, answer/decline while ringing, then end, mute and speaker. */
class InCallActivity : AppCompatActivity() {

    private lateinit var who: TextView
    private lateinit var answer: Button
    private lateinit var decline: Button
    private var muted = false
    private var speaker = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AssistLock.overKeyguard(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(32, 48, 32, 48)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }
        who = TextView(this).apply { textSize = 24f }
        root.addView(who)
        fun btn(label: Int, cd: Int, act: () -> Unit) = Button(this).apply {
            text = getString(label); contentDescription = getString(cd); setOnClickListener { act() }
        }.also { root.addView(it) }
        answer = btn(R.string.fmd_incall_answer, R.string.fmd_incall_answer_cd) {
            MaxInCallService.current?.answer(VideoProfile.STATE_AUDIO_ONLY) }
        decline = btn(R.string.fmd_incall_decline, R.string.fmd_incall_decline_cd) {
            MaxInCallService.current?.reject(false, null) }
        btn(R.string.fmd_incall_end, R.string.fmd_incall_end_cd) { MaxInCallService.current?.disconnect() }
        btn(R.string.fmd_incall_mute, R.string.fmd_incall_mute_cd) {
            muted = !muted; MaxInCallService.instance?.setMuted(muted)
            say(if (muted) R.string.fmd_incall_mute_say else R.string.fmd_incall_unmute_say) }
        btn(R.string.fmd_incall_speaker, R.string.fmd_incall_speaker_cd) {
            speaker = !speaker
            MaxInCallService.instance?.setAudioRoute(if (speaker) CallAudioState.ROUTE_SPEAKER else CallAudioState.ROUTE_EARPIECE)
            say(if (speaker) R.string.fmd_incall_speaker_say else R.string.fmd_incall_earpiece_say) }
        setContentView(root)
        shown = this
        refresh()
    }

    override fun onDestroy() { if (shown === this) shown = null; super.onDestroy() }

    private fun say(res: Int) = window.decorView.announceForAccessibility(getString(res))

    /** Follows the call's state; closes once the call is gone. */
    fun refresh() = runOnUiThread {
        val call = MaxInCallService.current
        if (call == null || call.state == Call.STATE_DISCONNECTED) {
            say(R.string.fmd_incall_ended); finish(); return@runOnUiThread
        }
        val num = call.details?.handle?.schemeSpecificPart ?: ""
        val name = try { ContactsLookup.nameFor(this, num) } catch (_: Exception) { null } ?: num
        who.text = getString(R.string.fmd_incall_with, name); who.contentDescription = who.text
        val ringing = call.state == Call.STATE_RINGING
        answer.visibility = if (ringing) View.VISIBLE else View.GONE
        decline.visibility = if (ringing) View.VISIBLE else View.GONE
    }

    companion object { @Volatile var shown: InCallActivity? = null }
}
