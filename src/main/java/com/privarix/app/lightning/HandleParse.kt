package com.privarix.app.lightning

/** Локальное сопоставление. */
internal suspend fun LightningController.handleParse(text: String): LtParse = LtLocal.parse(text)
