/*
 * Delegates to LtLocal.scores with the query and candidates unchanged.
 */
package com.privarix.app.lightning

internal fun LtLocal.servicePick(query: String, candidates: List<String>) = scores(query, candidates)
