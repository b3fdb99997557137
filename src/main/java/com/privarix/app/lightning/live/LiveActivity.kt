package com.privarix.app.lightning.live

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.privarix.app.PrivaRixTheme
import com.privarix.app.R
import com.privarix.app.util.L10n

/** The Live screen: state, the spoken transcript, and the button that starts or ends the session. */
class LiveActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) { super.attachBaseContext(L10n.wrap(newBase)) }

    private val askMic = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) LiveToggle.toggle(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { PrivaRixTheme { LiveScreen() } }
        // Opened to ask for the mic (LiveToggle without the permission): ask at once.
        if (!micOk() && savedInstanceState == null) askMic.launch(Manifest.permission.RECORD_AUDIO)
    }

    private fun micOk() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    private fun startOrStop() {
        if (LiveService.instance == null && !micOk()) askMic.launch(Manifest.permission.RECORD_AUDIO)
        else if (LiveService.instance == null) LiveToggle.toggle(this)
        else stopService(Intent(this, LiveService::class.java))
    }

    @androidx.compose.runtime.Composable
    private fun LiveScreen() {
        val st by LiveService.status.collectAsState()
        val on = st.phase != LiveService.Phase.OFF && st.phase != LiveService.Phase.ERROR
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(stringResource(R.string.live_title), style = MaterialTheme.typography.headlineSmall)
            Text(st.message.ifBlank { stringResource(if (micOk()) R.string.live_hint else R.string.live_need_perm) })
            Button(onClick = { startOrStop() }) {
                Text(stringResource(if (on) R.string.live_stop else R.string.live_start))
            }
            for ((you, text) in st.lines) {
                Text(stringResource(if (you) R.string.live_you else R.string.live_ai) + ": " + text)
            }
        }
    }
}
