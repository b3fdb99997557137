/*
 * When run as a Runnable, starts the given launch intent from the given context.
 */
package com.privarix.app.lightning

import android.content.Context
import android.content.Intent

internal class LightningToolsOpenAppLaunch(private val ctx: Context, private val launch: Intent) : Runnable {
    override fun run() {
        ctx.startActivity(launch)
    }
}
