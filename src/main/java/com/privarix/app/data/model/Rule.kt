package com.privarix.app.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * createdAt is read at construction unless given; copy() keeps the existing value.
 */
@Entity(tableName = "rules")
data class Rule(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val name: String,
    // the rule key (GestureType name or volume-sequence key) is stored in the "trigger" column
    @ColumnInfo(name = "trigger")
    val gestureType: String,
    val actionsJson: String = "[]",
    val conditionsJson: String = "[]",
    @ColumnInfo(name = "masterEnabled")
    val enabled: Boolean = true,
    val createdAt: Long = System.currentTimeMillis(),
    // триггер правила в JSON
    val triggerJson: String = "",
    // локальные переменные правила в JSON
    val localVarsJson: String = "[]",
    // RuleOptions в JSON: allowShell / allowAutoReply
    val optionsJson: String = "{}",
    // a suspended rule is kept but never dispatched (the DAO's enabled queries skip it)
    val suspended: Boolean = false
)
