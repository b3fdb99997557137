package com.privarix.app.lightning

/**
 * The lambdas read settings when called, so later key or base edits need no rebuild.
 */
private fun LightningController.openAiBrain() =
    com.privarix.app.ai.OpenAiBrain(
        base = { s.base(LtProviders.P.OPENAI) },
        models = { chain(LtProviders.P.OPENAI) },
        key = { s.key(LtProviders.P.OPENAI) },
        systemPrompt = { systemPrompt() },
        exec = { tools.exec(it) },
        confirm = { askConfirm(it) },
    )
