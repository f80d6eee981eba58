package com.calmelio.beehd.defs;

/**
 * Codes 0 to 25 are contiguous. Codes 1 to 12 apply to both H.323 and SIP, 13 and 14 are SIP only,
 * and 15 to 25 are H.323 only.
 */
public enum RvV2oipRegistrationStateReason
{
    /* This is the initial state of the registration transaction. */
   RV_V2OIP_REG_STATE_REASON_UNDEFINED (0),

   /************************************************
    * States used for both H.323 and SIP
    ************************************************/

   RV_V2OIP_REG_STATE_REASON_USER_REQUEST (1),

   /* A successful response was received to the REGISTER message. */
   RV_V2OIP_REG_STATE_REASON_RESPONSE_SUCCESSFUL_RECVD (2),

   /* A 3xx response was received to the REGISTER message. */
   RV_V2OIP_REG_STATE_REASON_RESPONSE_REDIRECTION_RECVD (3),

   /* A 401 response was received to the REGISTER message. */
   RV_V2OIP_REG_STATE_REASON_RESPONSE_UNAUTHENTICATED_RECVD (4),

   /* A 4xx response was received to the REGISTER message. */
   RV_V2OIP_REG_STATE_REASON_RESPONSE_REQUEST_FAILURE_RECVD (5),

   /* A 5xx response was received to the REGISTER message. */
   RV_V2OIP_REG_STATE_REASON_RESPONSE_SERVER_FAILURE_RECVD (6),

   /* A 6xx response was received to the REGISTER message. */
   RV_V2OIP_REG_STATE_REASON_RESPONSE_GLOBAL_FAILURE_RECVD (7),

   /**
    * Part of the shared H.323 and SIP group.
    */
   RV_V2OIP_REG_STATE_REASON_LOCAL_FAILURE (8),

   /* The registration timed out. */
   RV_V2OIP_REG_STATE_REASON_TRANSACTION_TIMEOUT (9),

   /* The registration was terminated normally during shutdown. */
   RV_V2OIP_REG_STATE_REASON_NORMAL_TERMINATION (10),

   /* The DNS procedure has failed. */
   RV_V2OIP_REG_STATE_REASON_GIVE_UP_DNS (11),

   /* The registration was terminated due to network error. */
   RV_V2OIP_REG_STATE_REASON_NETWORK_ERROR (12),


   /****************************************
    * Following states are SIP specific
    ****************************************/

    /* The registration is still being tried due to 503 response. */
   RV_V2OIP_REG_STATE_REASON_503_RECEIVED (13),

   /* The DNS procedure was successful, registration continues. */
   RV_V2OIP_REG_STATE_REASON_CONTINUE_DNS (14),


   /*****************************
    * Following states are H.323 specific
    ****************************/

   /* A GCF (GateKeeperConfirm) was received for a GRQ of the agent. */
   RV_V2OIP_REG_STATE_REASON_GATEKEEPER_CONFIRM (15),

   /* A GRJ was received for a GRQ of the agent. */
   RV_V2OIP_REG_STATE_REASON_GATEKEEPER_REJECT (16),

   /* A RCF was received for a RRQ of the agent. */
   RV_V2OIP_REG_STATE_REASON_REGISTRATION_CONFIRM (17),

   /* A RRJ was received for a RRQ of the agent. */
   RV_V2OIP_REG_STATE_REASON_REGISTRATION_REJECT (18),

   /* The gatekeeper issued an URQ on this registration. */
   RV_V2OIP_REG_STATE_REASON_UNREGISTRATION_REQUEST (19),

   /* A UCF was received for a URQ of the agent. */
   RV_V2OIP_REG_STATE_REASON_UNREGISTRATION_CONFIRM (20),

   /* A URJ was received for a URQ of the agent. */
   RV_V2OIP_REG_STATE_REASON_UNREGISTRATION_REJECT (21),

   /**
    * Belongs to the H.323-specific group, like the codes up to 25.
    */
   RV_V2OIP_REG_STATE_REASON_NONSTANDARD_MESSAGE (22),

   RV_V2OIP_REG_STATE_REASON_RESOURCE_AVAILABILITY_CONFIRMATION (23),

    /* Similar to transferring a registration from one gatekeeper to another. */
   RV_V2OIP_REG_STATE_REASON_PERMANENT_ALTERNATE_GATEKEEPER_CONFIRMATION (24),

   /* Internal state due to lost gatekeeper. */
   RV_V2OIP_REG_STATE_REASON_SEARCHING_ALTERNATE_GATEKEEPER (25);

   /**
    * Written only by the constructor, and get() returns it unchanged.
    */
   private int value;

    RvV2oipRegistrationStateReason(int value) {
        this.value = value;
    }

    public int get() {return value;}

    /**
     * Linear scan over all 26 constants by code. A code outside 0 to 25, including -1, gives null
     * rather than UNDEFINED. Because codes are unique, set(r.get()) returns r for every constant.
     */
    public static RvV2oipRegistrationStateReason set(int value) {
        for(RvV2oipRegistrationStateReason rvType : RvV2oipRegistrationStateReason.values()) {
            if (rvType.get() == value)
                return rvType;
        }
        return null;
    }
}
