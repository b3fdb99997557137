/*
 * Builds a handler that, given a null error, closes the completed job's audio; runCatching
 * swallows any close failure.
 */
package com.privarix.app.lightning

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal fun httpOnlyCloseOnSuccessInContext(scope: CoroutineScope,
                                             job: Deferred<Pair<LtTts.Audio, LtTts.Cfg>>) =
    { error: Throwable? ->
        if (error == null) runCatching { job.getCompleted().first.close() }
    }
