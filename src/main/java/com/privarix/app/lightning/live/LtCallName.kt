package com.privarix.app.lightning.live

import com.privarix.app.lightning.LtCall

/**
 * Labels a call by its name alone, with nothing else added.
 */
internal object LtCallName : (LtCall) -> CharSequence { override fun invoke(it: LtCall): CharSequence = it.name }
