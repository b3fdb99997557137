/*
 * Suspending handler whose result never depends on the LtCall: it is always false.
 */
package com.privarix.app.lightning

internal class TestCloudFalseB : (suspend (LtCall) -> Boolean) {
    override suspend fun invoke(call: LtCall): Boolean = false
}
