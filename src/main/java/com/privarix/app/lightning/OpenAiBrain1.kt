/*
 * Builds an OpenAI brain from lambdas, so base, models, key and prompt are read when called, not
 * at construction.
 */
package com.privarix.app.lightning

internal fun LightningController.openAiBrain() =
    LtOpenAiBrain(
        base = { s.base(LtProviders.P.OPENAI) },
        models = { chain(LtProviders.P.OPENAI) },
        key = { s.key(LtProviders.P.OPENAI).orEmpty() },
        system = { systemPrompt() },
        exec = { tools.exec(it) },
        confirm = { askConfirm(it) },
    )
