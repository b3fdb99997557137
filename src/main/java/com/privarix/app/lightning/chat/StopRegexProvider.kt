package com.privarix.app.lightning.chat

import com.privarix.app.lightning.V

/** A stop-parancs regexe a "live_stop_re" kulcsbol jon. */
internal object StopRegexProvider : () -> Regex { override fun invoke() = Regex(V("live_stop_re")) }
