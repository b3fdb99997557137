package com.privarix.app.lightning

/** One session of conversation. */
interface LtChat {
    /**
     * Suspends for one turn; search is chosen separately on each call.
     */
    suspend fun answer(
        text: String,
        search: Boolean,
        cancelledText: String,
    ): LtAnswer

    fun clear()

    /** Which model answered the last turn. */
    val lastModel: String
}
