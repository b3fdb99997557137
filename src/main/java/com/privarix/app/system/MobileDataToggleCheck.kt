/*
 * Suspendable check comparing SystemActions.dataOn with want; a null reading yields null instead
 * of false.
 */
package com.privarix.app.system

import android.content.Context

internal class MobileDataToggleCheck(
    private val context: Context,
    private val want: Boolean,
) : suspend () -> Boolean? {
    override suspend fun invoke(): Boolean? = SystemActions.dataOn(context)?.let { it == want }
}
