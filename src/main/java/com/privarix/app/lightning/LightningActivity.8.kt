/*
 * Four getter and setter pairs each return or replace the value of the MutableState passed in, so
 * the caller owns the state and nothing is kept here.
 */
package com.privarix.app.lightning

import androidx.compose.runtime.MutableState

// Private helpers that read and write the compose state backing the ElevenSettings voice name,
// model, stability and speed values.

private fun voiceName(voiceNameDelegate: MutableState<String>): String =
    voiceNameDelegate.value

private fun setVoiceName(voiceNameDelegate: MutableState<String>, value: String) {
    // Writing a new value to Compose state makes composables that read it recompose.
    voiceNameDelegate.value = value
}

private fun model(modelDelegate: MutableState<String>): String =
    modelDelegate.value

private fun setModel(modelDelegate: MutableState<String>, value: String) {
    modelDelegate.value = value
}

private fun stability(stabilityDelegate: MutableState<Float>): Float =
    stabilityDelegate.value

private fun setStability(stabilityDelegate: MutableState<Float>, value: Float) {
    // No range check is applied, so any Float passed in is stored as given.
    stabilityDelegate.value = value
}

private fun speed(speedDelegate: MutableState<Float>): Float =
    speedDelegate.value

private fun setSpeed(speedDelegate: MutableState<Float>, value: Float) {
    speedDelegate.value = value
}
