package com.privarix.app.roles.assist

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.privarix.app.lightning.LtHeard

/**
 * The assistant's recognition service: it hands each request to the device's best other
 * recognizer ([LtHeard.pickRecognizer]) and passes its answers back.
 */
class AssistRecognitionService : RecognitionService() {

    private var rec: SpeechRecognizer? = null

    override fun onStartListening(intent: Intent, cb: Callback) {
        onCancel(cb)
        val lang = intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE)
        val other = LtHeard.pickRecognizer(packageName,
            packageManager.queryIntentServices(Intent(SERVICE_INTERFACE), 0)
                .map { ComponentName(it.serviceInfo.packageName, it.serviceInfo.name) },
            lang?.startsWith("ar", true) != false)
        if (other == null) { cb.error(SpeechRecognizer.ERROR_RECOGNIZER_BUSY); return }
        rec = SpeechRecognizer.createSpeechRecognizer(this, other).apply {
            setRecognitionListener(object : RecognitionListener {
                override fun onReadyForSpeech(p: Bundle?) { cb.readyForSpeech(p ?: Bundle()) }
                override fun onBeginningOfSpeech() { cb.beginningOfSpeech() }
                override fun onRmsChanged(db: Float) { cb.rmsChanged(db) }
                override fun onBufferReceived(b: ByteArray?) { if (b != null) cb.bufferReceived(b) }
                override fun onEndOfSpeech() { cb.endOfSpeech() }
                override fun onError(e: Int) { cb.error(e) }
                override fun onResults(r: Bundle?) { cb.results(r ?: Bundle()) }
                override fun onPartialResults(r: Bundle?) { cb.partialResults(r ?: Bundle()) }
                override fun onEvent(t: Int, p: Bundle?) {}
            })
            startListening(intent)
        }
    }

    override fun onStopListening(cb: Callback) { rec?.stopListening() }

    override fun onCancel(cb: Callback) { rec?.cancel(); rec?.destroy(); rec = null }

    override fun onDestroy() { rec?.destroy(); rec = null; super.onDestroy() }
}
