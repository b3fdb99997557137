/*
 * Returns a callback that sets the shared played flag to true.
 */
package com.privarix.app.lightning

import kotlin.jvm.internal.Ref

internal fun markPlayed(played: Ref.BooleanRef) = { played.element = true }
