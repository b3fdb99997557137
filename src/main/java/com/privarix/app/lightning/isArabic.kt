/*
 * Checks whether the controller's language value marks Arabic text.
 */
package com.privarix.app.lightning

/**
 * Prefix match also accepts regional forms such as "ar-EG" or "ar_SA".
 */
internal fun LightningController.isArabic(): Boolean = lang().startsWith("ar")
