package com.privarix.app.lightning

/**
 * Looks up [k] in [LtSelfVocab.map] (falling back to [k] itself) and replaces each `{i}`
 * placeholder with the i-th value of [a].
 */
fun V(k: String, vararg a: Any?): String {
    var v = LtSelfVocab.map[k] ?: k
    // Null arguments render as "null"; unmatched placeholders stay as they are.
    a.forEachIndexed { i, x -> v = v.replace("{$i}", x.toString()) }
    return v
}
