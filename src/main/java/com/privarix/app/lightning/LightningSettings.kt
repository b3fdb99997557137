package com.privarix.app.lightning

import android.content.Context

/** Shared fallback sound player, created on first use. */
@Volatile
private var fxFallback: LtSfx.Player? = null

/**
 * Once a player exists, later calls return it and ignore their Context.
 */
fun fallbackPlayer(c: Context): LtSfx.Player =
    fxFallback ?: LtSfx.Player(c, false).also { fxFallback = it }
