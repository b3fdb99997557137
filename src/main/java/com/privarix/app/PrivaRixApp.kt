/*
 * Sets up the app when the process starts. It installs crash logging and settings backup, restores
 * the chosen language, and builds the RuleRepository from the rule DAO. It then starts key input,
 * Edition and DeviceStateMonitor, initializes VariableStore before rescheduling time rules, and
 * schedules daily rule work. The two try-wrapped steps swallow any Exception, so startup continues
 * past them. importRule saves one rule and returns its id.
 */
package com.privarix.app

import android.app.Application

import com.privarix.app.data.db.AppDatabase
import com.privarix.app.data.repository.RuleRepository
import com.privarix.app.edition.Edition
import com.privarix.app.engine.RuleIO
import com.privarix.app.engine.RuleJson
import com.privarix.app.engine.TimeScheduler
import com.privarix.app.engine.VariableStore
import com.privarix.app.input.KeyInputHub
import com.privarix.app.util.CrashLog
import com.privarix.app.util.DeviceStateMonitor
import com.privarix.app.util.L10n
import com.privarix.app.util.SettingsBackup

class PrivaRixApp : Application() {
    /**
     * This is assigned only in onCreate; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var ruleRepository: RuleRepository
        private set

    override fun onCreate() {
        super.onCreate()
        CrashLog.install(this)
        // 設定備份;失敗不影響啟動
        try { SettingsBackup.install(this) } catch (_: Exception) {}
        // 還原使用者選的語言
        L10n.restore(this)
        val db = AppDatabase.get(this)
        ruleRepository = RuleRepository(db.ruleDao())
        KeyInputHub.init(this)
        Edition.onAppCreate(this)
        DeviceStateMonitor.ensureStarted(this)
        // 初始化變數儲存,並重新排程所有時間規則
        VariableStore.init(this)
        TimeScheduler.rescheduleAll(this)
        // 排程每日的規則作業;失敗不影響啟動
        try { RuleIO.scheduleDaily(this) } catch (_: Exception) {}
    }

    /** Saves one rule (a clashing name keeps both, renamed) and returns its id. */
    suspend fun importRule(r: RuleJson.RuleData): Long {
        RuleIO.save(this, listOf(r), RuleIO.Conflict.RENAME)
        // The rule just saved holds the highest id.
        return ruleRepository.getAll().maxOf { it.id }
    }
}
