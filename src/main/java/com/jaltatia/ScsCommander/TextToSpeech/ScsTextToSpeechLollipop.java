/*
 * Speaks text on Lollipop and later through the speak overload that takes a parameter Bundle and
 * the utterance id directly.
 */
package com.jaltatia.ScsCommander.TextToSpeech;

import android.annotation.TargetApi;
import android.os.Build;
import android.speech.tts.TextToSpeech;

import com.jaltatia.ScsCommander.logging.ScsLog;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScsTextToSpeechLollipop extends ScsTextToSpeech {

    private static ScsLog Log = new ScsLog(ScsTextToSpeechLollipop.class);

    protected ScsTextToSpeechLollipop(TextToSpeech textToSpeech) {
        super(textToSpeech);
    }

    @Override
    public int speak(String text, int queueMode, String utteranceId) {
        Log.d("ScsCommander", "ScsTextToSpeechLollipop speak");
        // No extra parameters are passed, so the Bundle is null; the utterance id is handed over
        // as is, including null.
        return getTextToSpeech().speak(text, queueMode, null, utteranceId);
    }

}
