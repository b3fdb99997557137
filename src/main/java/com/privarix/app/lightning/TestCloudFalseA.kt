/*
 * Suspending handler that ignores the given LtCall and always returns false.
 */
package com.privarix.app.lightning

internal class TestCloudFalseA : (suspend (LtCall) -> Boolean) {
    override suspend fun invoke(call: LtCall): Boolean = false
}
