/*
 * Maps integer direction codes onto NONE (-1), TRANSMITTER (0) and RECEIVER (1), whose toString
 * gives "None", "Tx" or "Rx". set scans values() for a matching code and returns null when none
 * matches, so set(2) yields null, not NONE.
 */
package com.calmelio.beehd.defs;

public enum RvV2oipMediaDirection {
    NONE(-1) {
        @Override
        public String toString() {
            return "None";
        }
    },
    TRANSMITTER(0) {
        @Override
        public String toString() {
            return "Tx";
        }
    },
    RECEIVER(1) {
        @Override
        public String toString() {
            return "Rx";
        }
    };

    private int value;

    RvV2oipMediaDirection(int value) {
        this.value = value;
    }

    public int get() {return value;}

    public static RvV2oipMediaDirection set(int value) {
        for(RvV2oipMediaDirection rvType : RvV2oipMediaDirection.values()) {
            if (rvType.get() == value)
                return rvType;
        }
        return null;
    }
}
