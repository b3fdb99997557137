package com.privarix.app.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * v1 → v2: columnas de disparador, variables locales y opciones de regla.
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
}
