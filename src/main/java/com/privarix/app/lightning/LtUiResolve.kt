package com.privarix.app.lightning

/** What a screen tool tells the model when the element it named is not on the screen. */
object LtUiResolve {

    /** The failure text for [kind] of [text]: the closest labels first, then what else is on screen. */
    internal fun notFound(kind: String, text: String, els: List<LightningTools.UiEl>): String {
        val near = LtUiMatch.top(text, els, 5) { listOf(it.label) }.map { it.label }.distinct()
        val shown = els.filter { it.onScreen && it.clickable }.map { it.label }.distinct()
            .filter { it !in near }.take(25)
        return buildString {
            append("$kind: nothing labelled \"$text\" on the screen.")
            if (near.isNotEmpty()) append(" Closest: ").append(near.joinToString(", ")).append('.')
            if (shown.isNotEmpty()) append(" On screen: ").append(shown.joinToString(", ")).append('.')
            append(" Retry once with an exact name, or ask the user.")
        }
    }
}
