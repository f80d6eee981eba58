/*
 * Maps registration state codes 0 to 8 onto constants that keep their default names as toString.
 */
package com.calmelio.beehd.defs;

public enum  RvV2oipRegistrationState {
    RV_V2OIP_REG_STATE_UNDEFINED(0),
    RV_V2OIP_REG_STATE_NOT_REGISTERED(1),
    RV_V2OIP_REG_STATE_REGISTERED(2),
    RV_V2OIP_REG_STATE_DISCOVERED(3),
    RV_V2OIP_REG_STATE_REGISTERING(4),
    RV_V2OIP_REG_STATE_REDIRECTED(5),
    RV_V2OIP_REG_STATE_UNAUTHENTICATED(6),
    RV_V2OIP_REG_STATE_FAILED(7),
    RV_V2OIP_REG_STATE_MSG_SEND_FAILURE(8);

    private int value;

    RvV2oipRegistrationState(int value) {
        this.value = value;
    }

    public int get() {return value;}

    /**
     * Linear lookup by code; set(2) returns RV_V2OIP_REG_STATE_REGISTERED, and codes such as -1 or
     * 9 return null, not the UNDEFINED state at 0.
     */
    public static RvV2oipRegistrationState set(int value) {
        for(RvV2oipRegistrationState rvType : RvV2oipRegistrationState.values()) {
            if (rvType.get() == value)
                return rvType;
        }
        return null;
    }
}
