/*
 * Wraps an Android TextToSpeech engine so callers can speak text and get completion callbacks the
 * same way across API levels. newInstance picks a subclass by SDK level, and each subclass
 * implements speak with the engine signature that level offers. The shared methods forward
 * straight to the engine. setUttrenceListener stores one TtsCommonUtteranceListener and registers
 * either an UtteranceProgressListener or the older OnUtteranceCompletedListener on the engine, and
 * both relay the finished utterance id to it.
 */
package com.jaltatia.ScsCommander.TextToSpeech;

import android.annotation.SuppressLint;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnUtteranceCompletedListener;
import android.speech.tts.UtteranceProgressListener;

import com.jaltatia.ScsCommander.logging.ScsLog;

import java.util.Locale;

public abstract class ScsTextToSpeech {

    private static ScsLog Log = new ScsLog(ScsTextToSpeech.class);

    public static ScsTextToSpeech newInstance(TextToSpeech textToSpeech) {
        // Lollipop (API 21) added the speak overload that takes a Bundle and an utterance id;
        // older devices get the HashMap-based subclass.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP?new ScsTextToSpeechLollipop(textToSpeech):new ScsTextToSpeechBelowLollipop(textToSpeech);
    }

    private final TextToSpeech textToSpeech;

    protected TextToSpeech getTextToSpeech() {
        return textToSpeech;
    }

    protected ScsTextToSpeech(TextToSpeech textToSpeech) {
        this.textToSpeech = textToSpeech;
    }

    public int isLanguageAvailable(Locale locale) {
        return textToSpeech.isLanguageAvailable(locale);
    }

    public void shutdown() {
        textToSpeech.shutdown();
    }

    public boolean isSpeaking() {
        return textToSpeech.isSpeaking();
    }

    public void stop() {
        textToSpeech.stop();
    }

    /**
     * Subclasses hand utteranceId to the engine so completion callbacks can report it, and they
     * return the engine's own result code.
     */
    public abstract int speak(String text, int queueMode,
                              String utteranceId);

    private UtteranceProgressListener ttsUtteranceProgressListener;
    private OnUtteranceCompletedListener ttsUtteranceListener;

    private TtsCommonUtteranceListener utteranceListener;
    @SuppressLint("NewApi")
    public void setUttrenceListener(TtsCommonUtteranceListener utteranceListener) {
        this.utteranceListener = utteranceListener;
        // UtteranceProgressListener exists from ICE_CREAM_SANDWICH_MR1 (API 15), which is why the
        // method carries SuppressLint; below that only the completion-only listener can be used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            ttsUtteranceProgressListener = new UtteranceProgressListener() {
                @Override
                public void onDone(String utteranceId) {
                    Log.d("ScsCommander", "TextToSpeechCompat UtteranceProgressListener-- "+utteranceId);
                    ScsTextToSpeech.this.utteranceListener.onUtteranceCompleted(utteranceId);
                }

                @Override
                @Deprecated
                public void onError(String utteranceId) {

                }

                @Override
                public void onStart(String utteranceId) {
                }
            };
            // Setting a listener on the engine replaces the one it held, so only the most recently
            // passed listener receives callbacks.
            textToSpeech.setOnUtteranceProgressListener(ttsUtteranceProgressListener);
        } else {
            ttsUtteranceListener = new OnUtteranceCompletedListener() {
                @Override
                @SuppressLint("NewApi")
                public void onUtteranceCompleted(String utteranceId) {
                    Log.d("ScsCommander", "TextToSpeechCompat OnUtteranceCompletedListener-- "+utteranceId);
                    ScsTextToSpeech.this.utteranceListener.onUtteranceCompleted(utteranceId);
                }
            };
            textToSpeech.setOnUtteranceCompletedListener(ttsUtteranceListener);
        }
    }

}
