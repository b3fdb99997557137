package com.privarix.app.lightning

/** Произнести реплику (сам управляет состоянием и голосом). */
internal suspend fun LightningController.say(text: String) {
    setState(LightningController.State.SPEAKING)
    voice.speak(text)
    if (!voice.spoke) setAnnounce(text)   // голос не прозвучал → показываем ответ
    // This runs only after speak returns; a throw leaves the state at SPEAKING.
    setState(LightningController.State.READY)
}
