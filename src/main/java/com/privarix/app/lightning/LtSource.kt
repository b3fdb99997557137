/*
 * Holds a display title together with a URI string.
 */
package com.privarix.app.lightning

data class LtSource(val title: String, val uri: String)
