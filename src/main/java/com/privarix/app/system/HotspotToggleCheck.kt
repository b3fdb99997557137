/*
 * Suspendable check comparing SystemActions.apOn with want; a null reading yields null instead of
 * false.
 */
package com.privarix.app.system

import android.content.Context

internal class HotspotToggleCheck(
    private val context: Context,
    private val want: Boolean,
) : suspend () -> Boolean? {
    override suspend fun invoke(): Boolean? = SystemActions.apOn(context)?.let { it == want }
}
