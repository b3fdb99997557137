package com.privarix.app.lightning.live

// Describes a player for the log, marking the ones that may belong to another app.
internal class PlayerLabel(private val others: List<ThirdReader.Player>) : (ThirdReader.Player) -> CharSequence {
    /**
     * Membership uses the players' equality, so an empty list marks no one.
     */
    override fun invoke(it: ThirdReader.Player): CharSequence =
        ThirdReader.describe(it) + (if (it in others) " (maybe other app)" else "")
}
