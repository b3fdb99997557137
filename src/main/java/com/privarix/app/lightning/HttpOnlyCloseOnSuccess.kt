/*
 * Builds a handler closing the job's completed audio when error is null; close failures ignored.
 */
package com.privarix.app.lightning

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal fun httpOnlyCloseOnSuccess(scope: CoroutineScope, job: Deferred<Pair<LtTts.Audio, LtTts.Cfg>>) = { error: Throwable? ->
    if (error == null) runCatching { job.getCompleted().first.close() }
}
