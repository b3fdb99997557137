package com.privarix.app.data

import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import com.privarix.app.PrivaRixApp
import com.privarix.app.data.db.AppDatabase
import com.privarix.app.data.db.Migrations
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction
import com.privarix.app.data.model.TriggerConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Rules in Room: the repository's writes and queries, and databases written by older versions. */
@RunWith(RobolectricTestRunner::class)
class RuleStoreTest {
    private val app get() = RuntimeEnvironment.getApplication() as PrivaRixApp

    @Test fun storeUpdateListAndDelete() = runBlocking {
        val repo = app.ruleRepository
        val actions = listOf(GestureAction(ActionType.SHOW_TOAST, param = "hi"), GestureAction(ActionType.TOGGLE_FLASHLIGHT))
        val id = repo.save(name = "store", gestureType = "POWER_TRIPLE_HOLD", actions = actions, conditions = emptyList(),
            trigger = TriggerConfig(level = 30))
        val saved = repo.getById(id)!!
        assertEquals(actions.map { it.type to it.param }, repo.parseActions(saved).map { it.type to it.param })
        assertEquals(30, repo.parseTrigger(saved).level)
        assertEquals(listOf(id), repo.getEnabledByGesture("POWER_TRIPLE_HOLD").map { it.id })

        // an update keeps the trigger passed as null; a disabled rule leaves the enabled lists
        repo.save(id, "store 2", "POWER_TRIPLE_HOLD", actions, emptyList(), enabled = false)
        val updated = repo.getById(id)!!
        assertEquals("store 2", updated.name)
        assertEquals(saved.createdAt, updated.createdAt)
        assertEquals(30, repo.parseTrigger(updated).level)
        assertTrue(repo.getEnabledByGesture("POWER_TRIPLE_HOLD").isEmpty())
        assertTrue(repo.getAll().any { it.id == id } && repo.getEnabled().none { it.id == id })

        repo.delete(id)
        assertNull(repo.getById(id))
    }

    @Test fun olderDatabasesMigrateToTheCurrentSchema() {
        val file = app.getDatabasePath("old.db").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE rules (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL, " +
                "gestureType TEXT NOT NULL, actionsJson TEXT NOT NULL, conditionsJson TEXT NOT NULL, " +
                "enabled INTEGER NOT NULL, createdAt INTEGER NOT NULL)")
            db.execSQL("INSERT INTO rules VALUES (7, 'old', 'VOLUME_UP_LONG_PRESS', '[]', '[]', 0, 42)")
            db.version = 1
        }
        val room = Room.databaseBuilder(app, AppDatabase::class.java, "old.db")
            .addMigrations(Migrations.MIGRATION_1_2, Migrations.MIGRATION_2_3).allowMainThreadQueries().build()
        val rule = runBlocking { room.ruleDao().getById(7) }!!
        assertEquals(listOf("old", "VOLUME_UP_LONG_PRESS", "", "[]", "{}"),
            listOf(rule.name, rule.gestureType, rule.triggerJson, rule.localVarsJson, rule.optionsJson))
        assertEquals(listOf(false, false, 42L), listOf(rule.enabled, rule.suspended, rule.createdAt))
        room.close()
    }
}
