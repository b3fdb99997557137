/*
 * Maps a provider to its id, returned as a CharSequence.
 */
package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtProviders

private object ProviderIdLabel : (LtProviders.P) -> CharSequence {
        override fun invoke(it: LtProviders.P): CharSequence = it.id
    }
