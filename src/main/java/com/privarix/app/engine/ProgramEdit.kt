package com.privarix.app.engine

import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction

/**
 * Pure, Android-free structural helpers for the indented step editor. They
 * operate on the flat action list and keep the flat order untouched:
 * indentation is DERIVED (a line's depth = how many open enclosing block
 * *header* lines precede it), never stored.
 */
object ProgramEdit {

    /**
     * Per-line nesting. [depth] = the screen indent level. [parents] = the
     * indices of the block headers whose bar passes through this row
     * (outermost → innermost). Else and end lines carry their block's OWN
     * bar.
     */
    data class Line(val depth: Int, val parents: List<Int>)

    fun lines(actions: List<GestureAction>): List<Line> {
        val stack = ArrayList<Int>() // open block-header indices
        return actions.mapIndexed { i, a ->
            when (a.type.kind) {
                1, 5, 6 -> { // IF / REPEAT_*: header shares its parent bars
                    // The line is built before the push, so a header sits at its parent's depth
                    // and its own bar starts on the next row.
                    val line = Line(stack.size, stack.toList()); stack.add(i); line
                }

                2, 3 -> { // ELSE / ELSE_IF: the branch belongs to its own block
                    // Dropping the innermost open header puts ELSE / ELSE_IF back at its header's
                    // depth. A stray branch with nothing open stays at depth 0.
                    val parents = if (stack.isNotEmpty()) stack.dropLast(1) else stack
                    Line(parents.size, parents.toList())
                }

                4, 7 -> { // END_*: closes the block, its bar included
                    // Popping first puts END at its header's depth. An END with nothing open is
                    // drawn at the current depth and pops nothing.
                    if (stack.isNotEmpty()) stack.removeAt(stack.size - 1)
                    Line(stack.size, stack.toList())
                }

                else -> Line(stack.size, stack.toList())
            }
        }
    }

    /** The index of the END_IF / END_REPEAT closing the block opened at
     * [start], or -1 when that header has no match. Only IF / REPEAT_*
     * headers have one. */
    fun matchingEnd(actions: List<GestureAction>, start: Int): Int {
        val t = actions.getOrNull(start)?.type ?: return -1
        val isIf = t.kind == 1
        if (!isIf && t.kind != 5 && t.kind != 6) return -1
        var depth = 0
        for (i in start + 1 until actions.size) {
            when (actions[i].type.kind) {
                // Nested headers raise the depth, so their closers are skipped rather than
                // matched.
                1, 5, 6 -> depth++
                4, 7 -> if (depth == 0) {
                    // The first closer at this level must fit the header: END_IF for IF,
                    // END_REPEAT for REPEAT_*. IF … END_REPEAT gives -1.
                    return if ((actions[i].type.kind == 4) == isIf) i else -1
                } else depth--
            }
        }
        return -1
    }

    /** Appends [a]; an IF auto-closes with END_IF and REPEAT_* with
     * END_REPEAT. */
    fun append(actions: List<GestureAction>, a: GestureAction): List<GestureAction> =
        when (a.type) {
            ActionType.LOGIC_IF -> actions + a + GestureAction(ActionType.LOGIC_END_IF)
            ActionType.LOGIC_REPEAT, ActionType.LOGIC_REPEAT_WHILE ->
                actions + a + GestureAction(ActionType.LOGIC_END_REPEAT)

            else -> actions + a
        }

    /** Inserts [a] at [at] (clamped to the list bounds). A structured header
     * is inserted together with its auto-closer. */
    fun insertAt(actions: List<GestureAction>, at: Int, a: GestureAction): List<GestureAction> {
        // Out-of-range positions clamp: -3 becomes 0, and 9 on a 5-step list becomes 5, which
        // appends.
        val idx = at.coerceIn(0, actions.size)
        val group = when (a.type) {
            ActionType.LOGIC_IF ->
                listOf(a, GestureAction(ActionType.LOGIC_END_IF))

            ActionType.LOGIC_REPEAT, ActionType.LOGIC_REPEAT_WHILE ->
                listOf(a, GestureAction(ActionType.LOGIC_END_REPEAT))

            else -> listOf(a)
        }
        return actions.subList(0, idx) + group + actions.subList(idx, actions.size)
    }

    /** Removes the step at [index]; when it is a block header its matching
     * End line goes with it, and for an IF block also the ELSE / ELSE_IF
     * lines at its own level. The block's inner steps are kept. */
    fun remove(actions: List<GestureAction>, index: Int): List<GestureAction> {
        if (index !in actions.indices) return actions
        val end = matchingEnd(actions, index)
        // A plain step, or a header with no valid closer, is removed alone.
        if (end < 0) return actions.filterIndexed { i, _ -> i != index }
        val drop = HashSet<Int>().apply {
            add(index)
            add(end)
        }
        // Only an IF drops branch lines, and only those at depth 0 inside it. ELSE lines of nested
        // IFs stay.
        if (actions[index].type.kind == 1) {
            var depth = 0
            for (i in index + 1 until end) {
                when (actions[i].type.kind) {
                    1, 5, 6 -> depth++
                    2, 3 -> if (depth == 0) drop.add(i)
                    4, 7 -> depth--
                }
            }
        }
        return actions.filterIndexed { i, _ -> i !in drop }
    }

    /** The block problem to show inline, or null when there is none.
     * [planner] receives the action kinds; a non-zero first entry is the
     * problem status, paired with the second entry (or -1 when absent). */
    fun problem(actions: List<GestureAction>, planner: (IntArray) -> IntArray): Pair<Int, Int>? {
        // A list without any block step has no block problem.
        if (actions.all { it.type.kind == 0 }) return null
        val kinds = IntArray(actions.size) { actions[it].type.kind }
        val p = planner(kinds)
        // An empty planner result, or a zero first entry, means no problem. A one-entry result
        // pairs its status with -1.
        return if (p.isEmpty() || p[0] == 0) null else p[0] to p.getOrElse(1) { -1 }
    }
}
