package com.lannonex.samaymitra

import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.lannonex.samaymitra.ui.theme.SamayMitraTheme
import java.util.Locale

class MainActivity : ComponentActivity() {

    private var textToSpeech: TextToSpeech? = null
    private var ttsReady: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Reschedule all active companions on app open.
        Log.d("SAMAY_MITRA", "APP OPENED: Restoring all active companions")
        // This runs on every create, including configuration changes. Repeat scheduling is
        // harmless because each companion's alarm replaces its previous one.
        AlarmScheduler.scheduleAllActiveCompanions(this)

        // Initialisation is asynchronous. ttsReady becomes true only after a successful init with
        // English data available.
        textToSpeech = TextToSpeech(this) { status ->
            if (status == TextToSpeech.SUCCESS) {
                val languageResult =
                    textToSpeech?.setLanguage(Locale.ENGLISH)

                ttsReady =
                    languageResult != TextToSpeech.LANG_MISSING_DATA &&
                            languageResult != TextToSpeech.LANG_NOT_SUPPORTED
            }
        }

        setContent {
            SamayMitraTheme {
                SamayMitraApp(
                    onSpeak = { message ->
                        speakMessage(message)
                    }
                )
            }
        }
    }

    private fun speakMessage(message: String) {
        // Calls made before the engine is ready show a toast and are dropped, not queued.
        if (!ttsReady) {
            Toast.makeText(
                this,
                "Voice engine is still getting ready. Please try again.",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // QUEUE_FLUSH interrupts any preview that is still speaking.
        textToSpeech?.speak(
            message,
            TextToSpeech.QUEUE_FLUSH,
            null,
            "SAMAY_MITRA_PREVIEW"
        )
    }

    override fun onDestroy() {
        // Stops speech and then releases the engine so it is not leaked with the Activity.
        textToSpeech?.stop()
        textToSpeech?.shutdown()
        super.onDestroy()
    }
}
