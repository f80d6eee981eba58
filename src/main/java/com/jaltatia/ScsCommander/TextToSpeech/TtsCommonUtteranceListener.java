/*
 * Single callback through which ScsTextToSpeech reports a finished utterance by its id, whichever
 * engine listener fired.
 */
package com.jaltatia.ScsCommander.TextToSpeech;

public interface TtsCommonUtteranceListener {

    void onUtteranceCompleted(String utteranceId);

}
