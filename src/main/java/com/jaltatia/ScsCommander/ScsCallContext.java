package com.jaltatia.ScsCommander;

import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactType;
import com.jaltatia.ScsCommander.logging.ScsLog;

/**
 * This class is placeholder to hold the call related context while invoking call functions.
 * It is used for providing information on the initiator of the call.
 */
public class ScsCallContext {

    /*
    * For supporting new scenarios. please add the type at a proper place below.
    */
    public enum CallOrigination {
        /* Active Call-Screen */
        ActiveCallScreenDialpad,
        /* call intercept */
        CallIntercept,
        /* call intercept with prompt */
        CallInterceptWithPrompt,
        /* Map Screen */
        MapScreen,
        /* Detailed Contact Screen */
        DetailedContactScreen,
        /* IM Screen */
        ImScreen,
        /* Contact-Screen dialpad. */
        ContactScreenDialPad,
        /* Contact Screen call button */
        ContactScreenCallContact,
        /* History-Screen. Contact detail */
        HistoryCallContact,
        /* History-Screen. Number detail */
        HistoryCallNumber,
        /* CommandDictionary */
        CommandDictionary,
        /* Call Conference*/
        ActiveCallScreenConference
    }

    /**
     * Always set by both constructors, but it may itself be null if the caller passes null.
     */
    private CallOrigination mCallOrigination;
    /**
     * Set only by the two-argument constructor, so it may be null.
     */
    private UniversalContactType mContactType;
    private static ScsLog Log = new ScsLog(ScsCallContext.class);

    /**
     * The contact type stays null, and getContactType returns null for contexts built this way.
     */
    public ScsCallContext(CallOrigination callOrigination) {
        mCallOrigination = callOrigination;
    }

    public ScsCallContext(CallOrigination callOrigination, UniversalContactType contactType) {
        mCallOrigination = callOrigination;
        mContactType = contactType;
    }

    public CallOrigination getCallOrigination() {
        return mCallOrigination;
    }

    /**
     * Callers must handle null when the context was created with only an origination.
     */
    public UniversalContactType getContactType() {
        return mContactType;
    }


}
