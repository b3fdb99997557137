package com.privarix.app.lightning

/**
 * Story-telling rules for the chat system prompt.
 */
object LtStoryChat {

    // Rule text for audio-drama stories; [scenes] are the ambience names the
    // model may pass to set_ambience.
    fun prompt(scenes: Collection<String>): String =
        "- STORIES: tell it like an audio drama in the user's dialect. Write " +
        "[sfx:NAME] tags right before the word of each sound (mid-sentence, not " +
        "at the end). Call set_ambience when the place changes (plane at " +
        "takeoff, plane_cabin once inside the plane, sandstorm, blizzard, " +
        "snowfall, polar, rain, thunderstorm, fire, earthquake...). Scenes: " +
        scenes.joinToString(", ") + ". "
}
