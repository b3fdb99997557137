package com.privarix.app.engine

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.os.BatteryManager
import com.privarix.app.R
import com.privarix.app.util.DeviceStateMonitor
import com.privarix.app.util.L10n
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Hazır değer kütüphanesi — {{ad}} etiketleriyle metne gömülen hazır değerler.
 *
 * Değer ÇALIŞMA ANINDA okunur (her çözümlemede taze) — "son bilinen"
 * değerler LastEvents'ten, geri kalanı doğrudan sistemden. [ENTRIES] =
 * seçicinin listesi; [get] = çalışma anı çözücü; [resolver] = Templates'in
 * [Templates.Resolver]'ı (kapsam + trigger bağlamını bağlar).
 */
object MagicValues {

  /** Hazır değeri çalışma anında okur; bilinmeyen adda null döner. */
  fun get(c: Context, name: String, trigger: Map<String, String>): String? {
    val now = Date()
    // All fields share one `now`, so time, date and hour agree within a single call. A new
    // SimpleDateFormat is built each time. Locale.US keeps the digits ASCII, and only the weekday
    // uses the app language.
    fun d(pattern: String, locale: Locale = Locale.US) =
        SimpleDateFormat(pattern, locale).format(now)
    // Only unknown names return null, which lets the resolver fall back to variables. A known but
    // unavailable value returns "", so a variable with the same name never overrides it.
    return when (name) {
      "time" -> d("HH:mm")
      "date" -> d("yyyy-MM-dd")
      "weekday" -> d("EEEE", L10n.ctx(c).resources.configuration.locales[0])
      "hour" -> d("H")
      "minute" -> d("m")
      "battery" -> batteryLevel(c).takeIf { it >= 0 }?.toString() ?: ""
      "charging" -> charging(c)?.toString() ?: ""
      "wifi_ssid" -> wifiSsid(c)
      "last_caller" -> LastEvents.get(c, "caller")
      "last_notif_app" -> LastEvents.get(c, "notif_app")
      "last_notif_title" -> LastEvents.get(c, "notif_title")
      "last_notif_text" -> LastEvents.get(c, "notif_text")
      "fg_app" -> DeviceStateMonitor.foregroundPackage ?: ""
      "orientation" -> L10n.str(c, DeviceStateMonitor.posture().labelRes)
      "fold" -> L10n.str(c, DeviceStateMonitor.foldReading().state.labelRes)
      "trigger" -> trigger["trigger"] ?: ""
      "trigger_text" -> trigger["text"] ?: ""
      "trigger_number" -> trigger["number"] ?: ""
      "trigger_app" -> trigger["app"] ?: ""
      else -> null // bilinmeyen ad
    }
  }

  /** Pil yüzdesi (sticky BATTERY_CHANGED broadcast'inden); okunamazsa -1. */
  fun batteryLevel(c: Context): Int {
    val bm = c.applicationContext.registerReceiver(null,
        IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return -1
    val level = bm.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
    val scale = bm.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
    // The level is scaled to a percentage. For example, level 45 with scale 50 gives 90.
    return if (level >= 0 && scale > 0) level * 100 / scale else -1
  }

  fun charging(c: Context): Boolean? {
    val bm = c.applicationContext.registerReceiver(null,
        IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return null
    // EXTRA_PLUGGED is 0 when unplugged, so any power source counts as charging.
    return bm.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
  }

  /** Hata olursa ya da SSID bilinmiyorsa boş döner (çökmez). */
  fun wifiSsid(c: Context): String {
    return try {
      val wm = c.applicationContext
          .getSystemService(Context.WIFI_SERVICE) as WifiManager
      // The platform reports "<unknown ssid>" when the name is unavailable, and this becomes an
      // empty string.
      TriggerMatcher.cleanSsid(wm.connectionInfo?.ssid)
          .takeIf { it != "<unknown ssid>" }.orEmpty()
    } catch (_: Exception) { "" }
  }

  data class Entry(val name: String, val labelRes: Int)

  val ENTRIES = listOf(
      Entry("battery", R.string.mv_battery),
      Entry("charging", R.string.mv_charging),
      Entry("time", R.string.mv_time),
      Entry("date", R.string.mv_date),
      Entry("weekday", R.string.mv_weekday),
      Entry("hour", R.string.mv_hour),
      Entry("minute", R.string.mv_minute),
      Entry("wifi_ssid", R.string.mv_wifi_ssid),
      Entry("last_caller", R.string.mv_last_caller),
      Entry("last_notif_app", R.string.mv_last_notif_app),
      Entry("last_notif_title", R.string.mv_last_notif_title),
      Entry("last_notif_text", R.string.mv_last_notif_text),
      Entry("fg_app", R.string.mv_fg_app),
      Entry("orientation", R.string.mv_orientation),
      Entry("fold", R.string.mv_fold),
      Entry("trigger", R.string.mv_trigger),
      Entry("trigger_text", R.string.mv_trigger_text),
      Entry("trigger_number", R.string.mv_trigger_number),
      Entry("trigger_app", R.string.mv_trigger_app))

  /**
   * The names here must match the branches in get; a name missing from get resolves to null.
   */
  val NAMES = ENTRIES.map { it.name }.toSet()

  /**
   * {{ad}} çözücü — değişken etiketinde önce kapsam (VarScope), yoksa global;
   * diğerlerinde önce SİSTEM değeri (her çalışmada taze), olmazsa değişken
   * (önce kapsam, sonra global). Trigger bağlamı (arama/SMS/bildirim)
   * [trigger] map'inde — {{trigger_*}} oradan okur.
   */
  fun resolver(c: Context, scope: VarScope?,
               trigger: Map<String, String>): Templates.Resolver =
      Templates.Resolver { name, isVar ->
        if (isVar) scope?.get(name)?.value ?: VariableStore.get(name)?.value
        else get(c, name, trigger) ?: scope?.get(name)?.value
          ?: VariableStore.get(name)?.value
      }
}
