/*
 * Gives the LtApps index for the tools' context whenever it is invoked as a no-argument function.
 */
package com.privarix.app.lightning

internal class LightningToolsOpenAppIndex(private val tools: LightningTools) : Function0<List<LtApps.Entry>> {
    override operator fun invoke(): List<LtApps.Entry> {
        return LtApps.index(tools.c)
    }
}
