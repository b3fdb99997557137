package com.privarix.app.lightning

/** Произнести реплику (сам управляет состоянием и голосом). */
internal suspend fun LightningController.say(text: String) {
    setState(LightningController.State.SPEAKING)
    // Effect tags play where they stand in the reply; with effects off only the words are said.
    if (s.sfx) LtSfx.perform(LtSfx.segments(text), emptyList(), { voice.speak(it) }, { k, more -> sfx.playOne(k, if (more) 1800L else 4000L) })
    else voice.speak(LtSfx.split(text).first)
    if (!voice.spoke) setAnnounce(LtSfx.split(text).first)   // голос не прозвучал → показываем ответ
    // The reply is out: a game's clock and the real recordings chosen for it start now.
    LtGames.startPending()
    // This runs only after speak returns; a throw leaves the state at SPEAKING.
    setState(LightningController.State.READY)
}
