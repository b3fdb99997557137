package com.privarix.app.roles.assist

import android.service.voice.VoiceInteractionService

/**
 * The assistant role's voice interaction service; the platform binds it and opens sessions
 * through [AssistSessionService] (@xml/voice_interaction_service).
 */
class AssistInteractionService : VoiceInteractionService()
