package com.jaltatia.scpmedia;

/**
 * Audio codecs known to the media engine.
 */
public enum SCPAudioCodec {
    G711A,
    G711U,
    G722,
    G726_32,
    G729,
    ISAC
}
