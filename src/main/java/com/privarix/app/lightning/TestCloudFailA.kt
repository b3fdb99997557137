/*
 * Suspending handler that answers every LtCall by calling Lt.fail with an empty message.
 */
package com.privarix.app.lightning

import com.google.gson.JsonObject

internal class TestCloudFailA : (suspend (LtCall) -> JsonObject) {
    override suspend fun invoke(call: LtCall): JsonObject = Lt.fail("")
}
