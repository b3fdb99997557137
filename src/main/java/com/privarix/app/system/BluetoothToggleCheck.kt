/*
 * Suspendable check comparing SystemActions.btOn with want; a null reading yields null instead of
 * false.
 */
package com.privarix.app.system

import android.content.Context

internal class BluetoothToggleCheck(
    private val context: Context,
    private val want: Boolean,
) : suspend () -> Boolean? {
    override suspend fun invoke(): Boolean? = SystemActions.btOn(context)?.let { it == want }
}
