/*
 * Maps code 0 to Sip and 1 to H323; set returns null for any other code and get returns the code
 * back.
 */
package com.calmelio.beehd.defs;

public enum RvV2oipRegType {
    Sip(0),
    H323(1);

    private int value;

    RvV2oipRegType(int value) {
        this.value = value;
    }

    public int get() {return value;}

    public static RvV2oipRegType set(int value) {
        for(RvV2oipRegType rvType : RvV2oipRegType.values()) {
            if (rvType.get() == value)
                return rvType;
        }
        return null;
    }
}
