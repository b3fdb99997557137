/*
 * Hosts a voice assistant screen: the activity builds one LightningController tied to its
 * lifecycle scope, draws LightningScreen with it and releases it on destroy. Each launch intent is
 * routed to the controller, either sending a text prompt or starting listening. A granted
 * microphone request triggers listening again. The screen shows a one-time notice, remembered in
 * shared preferences, above a tab row that switches between the talk and settings bodies.
 */
package com.privarix.app.lightning

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.privarix.app.PrivaRixTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.privarix.app.R

/**
 * Lightning's window: hosts [LightningScreen] over one [LightningController]. Opened plainly, to
 * talk at once ([intent] with talk, [intentAssist]), or with a question in the `fmd_prompt` extra.
 */
class LightningActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before start, the permission callback or onDestroy can use it; all of
     * these share this one controller.
     */
    private lateinit var ctl: LightningController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ctl = LightningController(this, lifecycleScope)
        setContent { PrivaRixTheme { LightningScreen(ctl) { finish() } } }
        // Runs only on a fresh create, so a recreated activity (for example after rotation) does
        // not resend the prompt or restart listening.
        if (savedInstanceState == null) start(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A later intent delivered to this instance goes to the same controller and is handled
        // exactly like the first one.
        start(intent)
    }

    private fun start(i: Intent) {
        val prompt = i.getStringExtra(EXTRA_PROMPT)
        // A non-blank prompt takes precedence: an intent carrying both a prompt and talk=true only
        // sends the prompt. A blank prompt such as "  " falls through to the talk flag.
        if (!prompt.isNullOrBlank()) ctl.send(prompt)
        else if (i.getBooleanExtra(EXTRA_TALK, false)) ctl.talk()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is checked. A denial, an empty result array or any other
        // request code does nothing.
        if (requestCode == LightningController.REQ_MIC && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) ctl.talk()
    }

    override fun onDestroy() {
        // The controller is released before the superclass tears down the activity.
        ctl.release()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_PROMPT = "fmd_prompt"
        const val EXTRA_TALK = "talk"

        /** Opens Lightning; with [talk] it starts listening at once. */
        fun intent(c: Context, talk: Boolean): Intent =
            Intent(c, LightningActivity::class.java).putExtra(EXTRA_TALK, talk)

        /** Opened by the assistant button: listening starts at once. */
        fun intentAssist(c: Context): Intent = intent(c, true)
    }
}

/**
 * 고속 음성인식 모드 메인 화면 — 상단 탭(대화/설정)과 스크롤되는 탭 본문.
 * 처음 열었을 때 한 번만 개발 안내 대화상자를 띄운다.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LightningScreen(ctl: LightningController, onBack: () -> Unit) {
    // Index 0 is the talk tab and 1 is settings. Plain remember means it resets to 0 when the
    // activity is recreated.
    var tab by remember { mutableStateOf(0) }
    val ctxN = LocalContext.current
    val devPrefs = remember { ctxN.getSharedPreferences("lt_notice", Context.MODE_PRIVATE) }
    // 안내를 확인(또는 닫기)하면 prefs에 기록해 다음부터는 띄우지 않는다
    var devNotice by remember { mutableStateOf(!devPrefs.getBoolean("dev_notice_seen", false)) }
    if (devNotice) {
        AlertDialog(
            onDismissRequest = {
                devPrefs.edit().putBoolean("dev_notice_seen", true).apply()
                devNotice = false
            },
            confirmButton = {
                TextButton(onClick = {
                    devPrefs.edit().putBoolean("dev_notice_seen", true).apply()
                    devNotice = false
                }) { Text("확인") }
            },
            text = { Text("개발 중인 기능입니다.") },
        )
    }
    Scaffold(
        topBar = { TopAppBar(title = { Text("Lightning") }) },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            TabRow(selectedTabIndex = tab) {
                Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("대화") })
                Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("설정") })
            }
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Only the selected tab's body is composed, inside one shared scrolling column.
                if (tab == 0) TalkTab(ctl, onBack) else SettingsTab(ctl)
            }
        }
    }
}
