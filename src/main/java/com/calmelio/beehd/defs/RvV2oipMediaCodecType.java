/*
 * Maps integer codec codes from -1 to 13 onto enum constants, each overriding toString to give a
 * display label such as "G.711 PCMA". The static set method turns a raw code into a constant and
 * get turns it back, so the two form a round trip for every listed code. Codes outside the list
 * map to null rather than to CODEC_NOT_SUPPORTED, which only -1 reaches.
 */
package com.calmelio.beehd.defs;

public enum RvV2oipMediaCodecType {
    CODEC_NOT_SUPPORTED(-1) {
        @Override
        public String toString() {
            return "N/A";
        }
    },
    CODEC_H264(0) {
        @Override
        public String toString() {
            return "H.264";
        }
    },
    CODEC_G711_PCMU(1) {
        @Override
        public String toString() {
            return "G.711 PCMU";
        }
    },
    CODEC_G711_PCMA(2) {
        @Override
        public String toString() {
            return "G.711 PCMA";
        }
    },
    CODEC_G722(3) {
        @Override
        public String toString() {
            return "G.722";
        }
    },
    CODEC_G7221(4) {
        @Override
        public String toString() {
            return "G.722.1";
        }
    },
    CODEC_G729(5) {
        @Override
        public String toString() {
            return "G.729";
        }
    },
    CODEC_FEC(6) {
        @Override
        public String toString() {
            return "FEC";
        }
    },
    CODEC_H263(7) {
        @Override
        public String toString(){
            return "H.263";
        }
    },
    CODEC_AMRN(8) {
        @Override
        public String toString(){
            return "AMR-NB";
        }
    },
    CODEC_AMRW(9) {
        @Override
        public String toString(){
            return "AMR-WB";
        }
    },
    CODEC_H264_TSVC(10) {
        @Override
        public String toString(){
            return "H.264 TSVC";
        }
    },
    CODEC_INBAND_DTMF(11) {
        @Override
        public String toString() {
            return "DTMF";
        }
    },
    CODEC_AUDIO_PARITY_FEC(12) {
        @Override
        public String toString() {
            return "Audio Parity FEC";
        }
    },
    CODEC_RV_USER_DATA(13) {
        @Override
        public String toString() {
            return "User Data";
        }
    };


    /**
     * Numeric code fixed by the constructor; all fifteen codes are distinct, so set finds at most
     * one match.
     */
    private int value;

    RvV2oipMediaCodecType(int value) {
        this.value = value;
    }

    int get() {return value;}

    /**
     * Linear scan of values(); for example set(4) returns CODEC_G7221, shown as "G.722.1", while
     * set(14) returns null, so callers must check for null.
     */
    public static RvV2oipMediaCodecType set(int value) {
        for(RvV2oipMediaCodecType rvType : RvV2oipMediaCodecType.values()) {
            if (rvType.get() == value)
                return rvType;
        }
        return null;
    }
}
