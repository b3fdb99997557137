/*
 * Opens a TTS request through LtTts.open with fixed numeric arguments.
 */
package com.privarix.app.lightning

internal val fetchOpener: (LtTts.Req) -> LtTts.Audio = { req ->
    LtTts.open(req, 6000, 6500)
}
