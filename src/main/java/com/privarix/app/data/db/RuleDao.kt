/*
 * Room data access for the rules table. Each read comes as a suspend call that returns once, or as
 * a Flow that emits again whenever the table changes. The enabled queries keep only rows with
 * suspended = 0 and masterEnabled = 1, and the list queries return the newest createdAt first.
 */
package com.privarix.app.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.privarix.app.data.model.Rule
import kotlinx.coroutines.flow.Flow

@Dao
interface RuleDao {
    /**
     * The Flow emits the full list again after any write to rules, so collectors always hold a
     * complete, newest-first snapshot.
     */
    @Query("SELECT * FROM rules ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<Rule>>

    @Query("SELECT * FROM rules ORDER BY createdAt DESC")
    suspend fun getAll(): List<Rule>

    @Query("SELECT * FROM rules WHERE id = :id")
    suspend fun getById(id: Long): Rule?

    @Query("SELECT * FROM rules WHERE name = :name LIMIT 1")
    suspend fun getByName(name: String): Rule?

    @Query("SELECT * FROM rules WHERE suspended = 0 AND masterEnabled = 1 AND trigger = :gesture")
    suspend fun getEnabledByGesture(gesture: String): List<Rule>

    /**
     * A rule counts as enabled only when both flags agree; a rule with masterEnabled on but
     * suspended set is left out.
     */
    @Query("SELECT * FROM rules WHERE suspended = 0 AND masterEnabled = 1 ORDER BY createdAt DESC")
    suspend fun getEnabled(): List<Rule>

    @Query("SELECT * FROM rules WHERE suspended = 0 AND masterEnabled = 1 ORDER BY createdAt DESC")
    fun observeEnabled(): Flow<List<Rule>>

    /**
     * REPLACE makes an insert with an existing primary key overwrite that row instead of failing,
     * so this can also save edits; the returned Long is the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(rule: Rule): Long

    @Update
    suspend fun update(rule: Rule)

    @Delete
    suspend fun delete(rule: Rule)

    /**
     * Deletes by key without loading the entity first, and does nothing if no row has that id.
     */
    @Query("DELETE FROM rules WHERE id = :id")
    suspend fun deleteById(id: Long)
}
