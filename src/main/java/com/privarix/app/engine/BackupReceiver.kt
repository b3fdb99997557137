/*
 * Runs RuleIO.backupNow on an IO coroutine when the broadcast arrives, and keeps the broadcast
 * pending until that work ends.
 */
package com.privarix.app.engine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.privarix.app.PrivaRixApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Yedeği arka planda yazar; hata sessizce yutulur, broadcast her durumda bitirilir.
 */
class BackupReceiver : BroadcastReceiver() {
  override fun onReceive(c: Context, i: Intent) {
    val app = c.applicationContext as? PrivaRixApp ?: return
    // goAsync must be paired with finish, which the finally block calls even when the backup
    // throws.
    val pending = goAsync()
    CoroutineScope(Dispatchers.IO).launch {
      try { RuleIO.backupNow(app) } catch (_: Exception) { }
      finally { pending.finish() }
    }
  }
}
