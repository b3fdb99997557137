/*
 * Suspendable check comparing SystemActions.dndOn with want; a null reading yields null instead of
 * false.
 */
package com.privarix.app.system

import android.content.Context

internal class DndToggleCheck(
    private val context: Context,
    private val want: Boolean,
) : suspend () -> Boolean? {
    override suspend fun invoke(): Boolean? = SystemActions.dndOn(context)?.let { it == want }
}
