package com.privarix.app.lightning

/** Локальное сопоставление. */
private suspend fun LightningController.handleParse(text: String): LtParse = LtLocal.parse(text)
