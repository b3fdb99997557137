/*
 * Sort key selector ordering SystemActions.A11yService entries by their label.
 */
package com.privarix.app.system

internal object InstalledServicesLabel : (SystemActions.A11yService) -> Comparable<*> {
    override fun invoke(it: SystemActions.A11yService) = it.label
}
