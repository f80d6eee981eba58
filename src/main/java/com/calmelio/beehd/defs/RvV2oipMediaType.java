/*
 * Maps integer media-type codes -1 to 2 onto UNKNOWN, AUDIO, VIDEO and PNC, each with a display
 * label from toString.
 */
package com.calmelio.beehd.defs;

public enum RvV2oipMediaType {
    UNKNOWN(-1) {
        @Override
        public String toString() {
            return "Unknown";
        }
    },
    AUDIO(0) {
        @Override
        public String toString() {
            return "Audio";
        }
    },
    VIDEO(1) {
        @Override
        public String toString() {
            return "Video";
        }
    },
    PNC(2) {
        @Override
        public String toString() {
            return "PNC";
        }
    };

    private int value;

    RvV2oipMediaType(int value) {
        this.value = value;
    }

    public int get() {return value;}

    /**
     * Returns the constant whose code matches, else null; set(3) gives null, and only set(-1)
     * gives UNKNOWN.
     */
    public static RvV2oipMediaType set(int value) {
        for(RvV2oipMediaType rvType : RvV2oipMediaType.values()) {
            if (rvType.get() == value)
                return rvType;
        }
        return null;
    }
}
