/*
 * Provides the Room database for Rule entities as a lazily built, process-wide singleton that is
 * upgraded through the two listed migrations.
 */
package com.privarix.app.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.privarix.app.data.model.Rule

@Database(entities = [Rule::class], version = 3, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun ruleDao(): RuleDao

    companion object {
        @Volatile private var INSTANCE: AppDatabase? = null
        fun get(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                // The second null check under the lock stops a duplicate build when threads race,
                // and the application context keeps the cached instance from holding an Activity.
                INSTANCE ?: Room.databaseBuilder(context.applicationContext,
                    AppDatabase::class.java, "gesture_commander.db")
                    .addMigrations(Migrations.MIGRATION_1_2, Migrations.MIGRATION_2_3)
                    .build().also { INSTANCE = it }
            }
    }
}
