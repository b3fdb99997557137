/*
 * Suspending handler that ignores its LtCall and defers to Lt.fail with an empty message.
 */
package com.privarix.app.lightning

import com.google.gson.JsonObject

internal class TestCloudFailB : (suspend (LtCall) -> JsonObject) {
    override suspend fun invoke(call: LtCall): JsonObject = Lt.fail("")
}
