/*
 * Builds the home rule list as a function over a LazyListScope, sending edits to the caller's
 * callback and toggles or deletes to the view model.
 */
package com.privarix.app.ui.home

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.State
import com.privarix.app.data.model.Rule

/** Fills the home screen's LazyColumn with one card per rule. */
internal class RuleListBuilder(
    private val rules: State<List<Rule>>,
    private val onEditRule: (Long) -> Unit,
    private val vm: HomeViewModel,
) : (LazyListScope) -> Unit {
    /**
     * Reads rules.value on each call, so the list shown is whatever the state holds when the scope
     * is built.
     */
    override fun invoke(scope: LazyListScope) = with(scope) {
        // Keying by id keeps each card's item state across reorders; duplicate ids make LazyColumn
        // throw.
        items(
            items = rules.value,
            key = { it.id },
        ) { rule ->
            RuleCard(
                rule = rule,
                onEdit = { onEditRule(rule.id) },
                onToggle = { vm.patchRuleFromHome(rule.id, isActive = it) },
                onDelete = { vm.deleteRuleFromHome(rule.id) },
            )
        }
    }
}
