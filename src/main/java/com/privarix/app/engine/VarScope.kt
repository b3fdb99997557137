package com.privarix.app.engine

import com.privarix.app.data.model.VarType
import com.privarix.app.data.model.Variable

/**
 * A running program's view of variables: its own LOCAL slots shadow the global
 * [VariableStore].  The store accessors are injectable, so a scope can be used
 * without an Android Context (VariableStore is process-global and context-initialized).
 */
class VarScope(
    initialLocals: List<Variable>,
    private val globalGet: (String) -> Variable? = VariableStore::get,
    private val globalPut: (Variable) -> Boolean = VariableStore::put,
) {
    /**
     * If two initial locals share a name, the last one wins.
     */
    val locals: MutableMap<String, Variable> = initialLocals.associateBy { it.name }.toMutableMap()

    /**
     * A local slot hides a global of the same name.
     */
    fun get(name: String): Variable? = locals[name] ?: globalGet(name)

    /** Set → coerce to existing type, or [typeIfNew] for new names.  Returns false on bad value.
     *  A brand-new name lands global by default, but [localIfNew] keeps it program-local. */
    fun set(name: String, raw: String, typeIfNew: VarType = VarType.TEXT, localIfNew: Boolean = false): Boolean {
        val existing = get(name)
        // An existing variable's type always overrides typeIfNew.
        val type = existing?.type ?: typeIfNew
        // If coercion fails, nothing is written in either scope.
        val coerced = Variable.coerce(type, raw) ?: return false
        val v = Variable(name, type, coerced)
        // A name that exists only globally stays global even with localIfNew. A global write can
        // fail when the store is at capacity.
        return if (name in locals) { locals[name] = v; true }
               else if (existing == null && localIfNew) { locals[name] = v; true }
               else globalPut(v)
    }
}
