/*
 * Speaks text on engines older than Lollipop through the deprecated speak overload that takes a
 * HashMap of parameters.
 */
package com.jaltatia.ScsCommander.TextToSpeech;

import android.speech.tts.TextToSpeech;

import com.jaltatia.ScsCommander.logging.ScsLog;

import java.util.HashMap;

@SuppressWarnings("deprecation")
public class ScsTextToSpeechBelowLollipop extends ScsTextToSpeech {

    private static ScsLog Log = new ScsLog(ScsTextToSpeechBelowLollipop.class);

    protected ScsTextToSpeechBelowLollipop(TextToSpeech textToSpeech) {
        super(textToSpeech);
    }

    @Override
    public int speak(String text, int queueMode, String utteranceId) {
        HashMap<String, String> tts = new HashMap<String, String>();
        // The utterance id travels in the map under KEY_PARAM_UTTERANCE_ID; with a null id the map
        // is sent empty and no id is attached.
        if(utteranceId!=null) {
            tts.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
        }
        Log.d("ScsCommander", "ScsTextToSpeechBelowLollipop speak");
        // A null text throws NullPointerException here before reaching the engine.
        return getTextToSpeech().speak(text.toString(), queueMode, tts);
    }

}
