package com.calmelio.beehd.api;

import com.calmelio.beehd.defs.RvV2oipCallState;
import com.calmelio.beehd.defs.RvV2oipCallStateReason;
import com.calmelio.beehd.defs.RvV2oipMediaDirection;
import com.calmelio.beehd.defs.RvV2oipMediaType;

/**
 * Receives the events that RvV2oipCall's static handlers forward, each with the Java call object
 * recovered from the app handle.
 */
public interface RvV2oipCallCb {
    /**
     * callId receives the IP profile name and reasonInfo the status code, as passed by
     * callStateChangedEv.
     */
    public void stateChangedEv(RvV2oipCall call, String callId, RvV2oipCallState state,
							   RvV2oipCallStateReason reason, int reasonInfo);

    public void muteEv(RvV2oipCall call,RvV2oipMediaType mediaType,boolean bLocalMute);

    public void unmuteEv(RvV2oipCall call,RvV2oipMediaType mediaType,boolean bLocalMute);

    public void dtmfEv(RvV2oipCall call, char digit);
    
    /**
     * The openApi events come only from the openApiCall handlers in RvV2oipCall.
     */
    public void openApiMuteEv(RvV2oipCall call,RvV2oipMediaType mediaType,boolean bMute);
    
    public void openApiAnswerEv(RvV2oipCall call);
    
    public void openApiRejectEv(RvV2oipCall call);

    public void resolutionChangeEv(RvV2oipCall call, RvV2oipMediaType mediaType, RvV2oipMediaDirection direction, int newWidth, int newHeight);
    /**
     * buffer is the same array the event handler received.
     */
    public void userDataChannelBufferReceivedEv(RvV2oipCall call, byte[] buffer);

    public void holdEv(RvV2oipCall call,boolean bLocalHold);

    public void unholdEv(RvV2oipCall call,boolean bLocalUnhold);

}
