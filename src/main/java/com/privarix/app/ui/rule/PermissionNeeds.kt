/*
 * Maps a trigger type with its config, or a list of actions, to the permission needs they depend
 * on, and checks whether each need is granted for this app. forTrigger and forActions each return
 * a list of Need values. Each Need is passed to granted to check it. A Need that carries a Special
 * can then be handed to openSpecial to show its settings page. No method here requests runtime
 * permissions itself. The same key marks the same requirement in both lists: "loc" is used for
 * Wi-Fi and geofence triggers, and "nl" for notification triggers and notification actions.
 */
package com.privarix.app.ui.rule

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.privarix.app.R
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction
import com.privarix.app.data.model.GestureType
import com.privarix.app.data.model.TriggerConfig
import com.privarix.app.edition.Edition

/**
 * 声明"某触发器/动作需要什么"权限或特殊能力，并查询其当前授权状态。
 *
 * 只描述需求与授权状态，不持有任何 Activity 引用。
 */
object PermissionNeeds {

    /** 一项需求。[perms] 为普通运行时权限；[special] 为需跳系统设置页的特殊能力。 */
    data class Need(
        val key: String,
        @StringRes val explainRes: Int,
        val perms: List<String> = emptyList(),
        val special: Special? = null,
    )

    /**
     * Capabilities granted on a settings page rather than through a runtime permission dialog;
     * openSpecial picks one settings action for each value.
     */
    enum class Special { NOTIF_LISTENER, DND_ACCESS }

    private fun permissionList(vararg permissions: String): List<String> = permissions.toList()

    /** 该触发器做事件匹配所依赖的权限/能力。无依赖的触发器返回空。 */
    fun forTrigger(t: GestureType, cfg: TriggerConfig): List<Need> = buildList {
        when (t) {
            GestureType.SYS_CALL_INCOMING, GestureType.SYS_CALL_ENDED, GestureType.SYS_CALL_MISSED ->
                add(Need("phone", R.string.perm_why_phone_state, perms = permissionList(
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_CALL_LOG,
                )))
            GestureType.SYS_WIFI_CONNECTED, GestureType.SYS_WIFI_DISCONNECTED -> {
                // A Wi-Fi trigger with a null or blank SSID adds no need, so it matches without
                // location permission.
                if (!cfg.ssid.isNullOrBlank()) {
                    add(Need("loc", R.string.perm_why_wifi_ssid, perms = permissionList(
                        Manifest.permission.ACCESS_FINE_LOCATION)))
                }
            }
            // Below Android 12 (API S) Bluetooth triggers return an empty list.
            GestureType.SYS_BT_CONNECTED, GestureType.SYS_BT_DISCONNECTED ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    add(Need("bt", R.string.perm_why_bt, perms = permissionList(Manifest.permission.BLUETOOTH_CONNECT)))
            GestureType.SYS_NOTIFICATION ->
                add(Need("nl", R.string.perm_why_notif_listener, special = Special.NOTIF_LISTENER))
            GestureType.GEOFENCE_ENTER, GestureType.GEOFENCE_EXIT -> {
                add(Need("loc", R.string.perm_why_geo, perms = permissionList(Manifest.permission.ACCESS_FINE_LOCATION)))
                // On Q and later a geofence yields two needs, "loc" then "bgloc"; below Q it
                // yields only "loc".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    add(Need("bgloc", R.string.perm_why_bg_location,
                        perms = permissionList(Manifest.permission.ACCESS_BACKGROUND_LOCATION)))
            }
            GestureType.TIME_SUN ->
                add(Need("coarse", R.string.perm_why_sun,
                    perms = permissionList(Manifest.permission.ACCESS_COARSE_LOCATION)))
            else -> Unit
        }
    }

    /** 动作列表执行时依赖的权限/能力。无依赖的动作不产生需求。 */
    fun forActions(actions: List<GestureAction>): List<Need> {
        // 按 key 去重（多个 SMS 动作只要一次授权）
        val seen = LinkedHashMap<String, Need>()
        // A later Need with a key already seen replaces the stored value but keeps its first
        // position. For example, actions [SMS_SEND, SOUND_RINGER, SMS_SEND] give [sms, dnd].
        fun add(n: Need) { seen[n.key] = n }
        actions.forEach { a ->
            when (a.type) {
                ActionType.CALL_ANSWER, ActionType.CALL_REJECT, ActionType.CALL_END ->
                    add(Need("calls", R.string.perm_why_answer, perms = permissionList(
                        Manifest.permission.ANSWER_PHONE_CALLS)))
                ActionType.SMS_SEND ->
                    add(Need("sms", R.string.perm_why_sms, perms = permissionList(
                        Manifest.permission.SEND_SMS)))
                // Below Android 13 (API TIRAMISU), NOTIF_SHOW adds no need.
                ActionType.NOTIF_SHOW ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        add(Need("post", R.string.perm_why_post, perms = permissionList(
                            Manifest.permission.POST_NOTIFICATIONS)))
                ActionType.SOUND_RINGER, ActionType.SOUND_VOLUME ->
                    add(Need("dnd", R.string.perm_why_dnd, special = Special.DND_ACCESS))
                ActionType.NOTIF_READ, ActionType.NOTIF_DISMISS, ActionType.NOTIF_REPLY ->
                    add(Need("nl", R.string.perm_why_notif_listener, special = Special.NOTIF_LISTENER))
                else -> Unit
            }
        }
        // An empty action list, or one with only actions that need nothing, returns an empty list.
        return seen.values.toList()
    }

    /** 该需求当前是否已经对本 App 授权。 */
    fun granted(c: Context, n: Need): Boolean = when (n.special) {
        Special.NOTIF_LISTENER -> Edition.notificationListenerEnabled(c)
        // If the NotificationManager lookup returns null, the comparison with true makes the need
        // count as not granted.
        Special.DND_ACCESS -> c.getSystemService(NotificationManager::class.java)?.isNotificationPolicyAccessGranted == true
        // With an empty perms list, all() returns true, so a Need that has neither perms nor a
        // special counts as granted.
        null -> n.perms.all {
            ContextCompat.checkSelfPermission(c, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    /** 打开该特殊能力所在的系统设置页；失败回退应用详情。 */
    fun openSpecial(c: Context, s: Special) {
        val intent = when (s) {
            Special.NOTIF_LISTENER -> Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
            Special.DND_ACCESS -> Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
        }
        try {
            // FLAG_ACTIVITY_NEW_TASK is required when c is not an Activity context, such as an
            // application context.
            c.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {
            // This fallback call sits outside the try, so any exception it throws reaches the
            // caller.
            c.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", c.packageName, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
