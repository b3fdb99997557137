package com.privarix.app.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * v1 → v2: columnas de disparador, variables locales y opciones de regla.
 * v2 → v3: gestureType → trigger, enabled → masterEnabled, nueva columna suspended.
 */
object Migrations {

    // Sentencias de la migración v1 → v2, en orden.
    val SQL_1_2: List<String> = listOf(
        "ALTER TABLE rules ADD COLUMN triggerJson TEXT NOT NULL DEFAULT ''",
        "ALTER TABLE rules ADD COLUMN localVarsJson TEXT NOT NULL DEFAULT '[]'",
        "ALTER TABLE rules ADD COLUMN optionsJson TEXT NOT NULL DEFAULT '{}'",
    )

    val MIGRATION_1_2: Migration = object : Migration(1, 2) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Runs in list order. SQLite needs a non-null DEFAULT to add a NOT NULL column, and
            // that default also fills existing rows.
            SQL_1_2.forEach { db.execSQL(it) }
        }
    }

    // Sentencias de la migración v2 → v3, en orden. The table is rebuilt because renaming a
    // column needs SQLite 3.25.
    val SQL_2_3: List<String> = listOf(
        "CREATE TABLE rules_new (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, " +
            "`trigger` TEXT NOT NULL, `actionsJson` TEXT NOT NULL, `conditionsJson` TEXT NOT NULL, " +
            "`masterEnabled` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `triggerJson` TEXT NOT NULL, " +
            "`localVarsJson` TEXT NOT NULL, `optionsJson` TEXT NOT NULL, `suspended` INTEGER NOT NULL DEFAULT 0)",
        "INSERT INTO rules_new (`id`, `name`, `trigger`, `actionsJson`, `conditionsJson`, `masterEnabled`, " +
            "`createdAt`, `triggerJson`, `localVarsJson`, `optionsJson`) SELECT `id`, `name`, `gestureType`, " +
            "`actionsJson`, `conditionsJson`, `enabled`, `createdAt`, `triggerJson`, `localVarsJson`, `optionsJson` FROM rules",
        "DROP TABLE rules",
        "ALTER TABLE rules_new RENAME TO rules",
    )

    val MIGRATION_2_3: Migration = object : Migration(2, 3) {
        override fun migrate(db: SupportSQLiteDatabase) {
            SQL_2_3.forEach { db.execSQL(it) }
        }
    }
}
