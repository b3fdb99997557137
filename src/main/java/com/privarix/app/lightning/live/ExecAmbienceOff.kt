/*
 * Sets the shared ambience to "off" and swallows any exception the setter throws.
 */
package com.privarix.app.lightning.live

import com.privarix.app.lightning.LtSfx

class ExecAmbienceOff {
    fun run(): Any? {
        return try {
            LtSfx.ambience?.set("off")
        } catch (e: Exception) {
        }
    }
}
