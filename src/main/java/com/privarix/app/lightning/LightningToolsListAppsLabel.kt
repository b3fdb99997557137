package com.privarix.app.lightning

/** The entry's label that best matches the filter, or the entry's name when it has no labels. */
internal class LightningToolsListAppsLabel(private val filter: String) : Function1<LtApps.Entry, String> {
    override operator fun invoke(e: LtApps.Entry): String {
        // maxByOrNull keeps the first label among equal scores; an empty label list yields the
        // name.
        return e.labels.maxByOrNull { LtUiMatch.score(filter, it) } ?: e.name
    }
}
