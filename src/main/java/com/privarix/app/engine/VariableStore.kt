/*
 * Keeps the global variables as a list sorted by name, held in a StateFlow and mirrored as JSON
 * into SharedPreferences. init loads the saved list once; each synchronized writer builds a new
 * list and passes it to save, which publishes it and persists it.
 */
package com.privarix.app.engine

import android.content.Context
import android.content.SharedPreferences
import com.privarix.app.data.model.VarType
import com.privarix.app.data.model.Variable
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Persistent store of global variables (names + typed values), persisted as JSON in
 * SharedPreferences and exposed as a StateFlow so observers update reactively.
 * Call init(c) once; reads are served from the in-memory list.
 */
object VariableStore {
    private const val PREFS = "fmd_vars"
    private const val KEY = "globals"
    private const val MAX = 200

    private val gson = Gson()
    private lateinit var prefs: SharedPreferences
    private val _flow = MutableStateFlow<List<Variable>>(emptyList())
    val flow: StateFlow<List<Variable>> = _flow.asStateFlow()

    @Synchronized
    fun init(c: Context) {
        // Later calls return at once. Writes made before init stay in memory only and are replaced
        // by the loaded list.
        if (::prefs.isInitialized) return
        prefs = c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val type = object : TypeToken<List<Variable>>() {}.type
        // Unreadable JSON gives an empty list; entries with invalid names are dropped, and a null
        // type or value becomes TEXT or "".
        _flow.value = try {
            (gson.fromJson<List<Variable>>(prefs.getString(KEY, "[]"), type) ?: emptyList())
                .filterNotNull().filter { Variable.validName(it.name ?: "") }
                .map { it.copy(type = it.type ?: VarType.TEXT, value = it.value ?: "") }
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun all(): List<Variable> = _flow.value
    fun get(name: String): Variable? = _flow.value.firstOrNull { it.name == name }

    /** Insert or replace by name. Returns false at capacity. */
    @Synchronized
    fun put(v: Variable): Boolean {
        val list = _flow.value.toMutableList()
        val idx = list.indexOfFirst { it.name == v.name }
        if (idx >= 0) {
            list[idx] = v
        } else {
            // Replacing an existing name is never refused; only a new name fails once 200 are
            // stored.
            if (list.size >= MAX) return false
            list.add(v)
        }
        save(list)
        return true
    }

    @Synchronized
    fun delete(name: String) {
        save(_flow.value.filterNot { it.name == name })
    }

    @Synchronized
    fun replaceAll(vars: List<Variable>) {
        // Entries past the first 200 are dropped before sorting, so input order decides which are
        // kept.
        save(vars.take(MAX))
    }

    private fun save(list: List<Variable>) {
        _flow.value = list.sortedBy { it.name }
        // Saving is skipped until init has run; apply writes asynchronously.
        if (::prefs.isInitialized) prefs.edit().putString(KEY, gson.toJson(_flow.value)).apply()
    }
}
