package com.privarix.app.lightning

import com.privarix.app.R

/** Sends a probe prompt to the cloud provider and returns a success or failure text. */
internal suspend fun LightningController.testProvider(typed: String): String = try {
    str(R.string.lt_test_ok, testCloud("Reply with the single word OK.", typed).second)
} catch (e: LtError) {
    // Only LtError becomes a failure text; other exceptions reach the caller.
    str(R.string.lt_test_fail, errText(e))
}
