package com.privarix.app.system

/** Sort key that orders TalkBack services before all others. */
internal object InstalledServicesNotTalkback : (SystemActions.A11yService) -> Comparable<*> {
    /**
     * Case-insensitive match; false sorts before true, so matching components come first.
     */
    override fun invoke(it: SystemActions.A11yService) = !it.component.contains("talkback", true)
}
