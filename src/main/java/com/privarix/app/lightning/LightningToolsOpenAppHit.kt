package com.privarix.app.lightning

/** The entry's label that best matches the requested name, or the entry's name when it has no labels. */
internal class LightningToolsOpenAppHit(private val name: String) : Function1<LtApps.Entry, String> {
    override operator fun invoke(e: LtApps.Entry): String {
        // maxByOrNull keeps the first label among equal scores; an entry with no labels falls back
        // to its name.
        return e.labels.maxByOrNull { LtUiMatch.score(name, it) } ?: e.name
    }
}
