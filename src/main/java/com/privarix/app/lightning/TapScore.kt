/*
 * Scores a tap candidate, for example a clickable on-screen other-app element in wantPkg gets
 * 0+2+0+3=5.
 */
package com.privarix.app.lightning

import com.privarix.app.lightning.LightningTools.UiEl

internal fun tapScore(wantPkg: String?, e: UiEl): Int {
                var sc = (if (e.clickable) 0 else -8) + (if (e.onScreen) 2 else 0) + (if (e.own) -3 else 0)
                if (wantPkg != null && e.pkg == wantPkg) sc += 3
                return sc
}
