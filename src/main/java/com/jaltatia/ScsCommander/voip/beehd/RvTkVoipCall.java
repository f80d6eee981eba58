package com.jaltatia.ScsCommander.voip.beehd;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.voip.VoipToolkit;
import com.jaltatia.ScsCommander.voip.data.IncomingSipCallData;
import com.calmelio.beehd.api.RvV2oipCall;
import com.calmelio.beehd.api.RvV2oipCallCb;
import com.calmelio.beehd.api.RvV2oipIdentity;
import com.calmelio.beehd.defs.RvV2oipCallConfig;
import com.calmelio.beehd.defs.RvV2oipCallInfo;
import com.calmelio.beehd.defs.RvV2oipCallState;
import com.calmelio.beehd.defs.RvV2oipCallStateReason;
import com.calmelio.beehd.defs.RvV2oipCallType;
import com.calmelio.beehd.defs.RvV2oipIncomingCallParams;
import com.calmelio.beehd.defs.RvV2oipMediaDirection;
import com.calmelio.beehd.defs.RvV2oipMediaType;

/**
 * One object per call. It is both the call and its own callback receiver. One constructor is for
 * outgoing calls and one is for incoming calls.
 */
public class RvTkVoipCall extends RvV2oipCall implements RvV2oipCallCb {

    private static ScsLog Log = new ScsLog(RvTkVoipCall.class);
    private RvVoipToolkit mTk;
    private boolean mIncoming;
    private String mDialString;
    private RvV2oipCallConfig mOutgoingCallparams;
    private RvV2oipIncomingCallParams mIncomingCallParams;
    private RvV2oipIdentity mIdentity;
    private String mCallId;

    public RvTkVoipCall(RvVoipToolkit tk, String dialString) {
        // The call is bound to the toolkit's identity. Java requires the super call to come first.
        super(tk.getIdentity());
        Log.d("ScsCommander", "ctor " + this);
        // Callbacks are registered here, before initialize() runs construct(), so every event for
        // this call reaches this object.
        setCallbacks(this);
        mTk = tk;
        mIncoming = false;
        mDialString = dialString;
        mIdentity = tk.getIdentity();
        // The id is the dial string plus the current millis in hex. For example, "1001" at 255 ms
        // gives "1001-ff". Two calls to the same string within one millisecond get the same id.
        mCallId = new String(dialString + "-" + Long.toHexString(System.currentTimeMillis()));
        // Outgoing calls are configured as audio-only.
        mOutgoingCallparams = new RvV2oipCallConfig(RvV2oipCallType.RvV2oipCallTypeAudio, false, false);
    }

    /**
     * Only the outgoing constructor sets mDialString and mOutgoingCallparams. Here both stay null.
     */
    public RvTkVoipCall(RvVoipToolkit tk, RvV2oipIncomingCallParams incomingCallParams) {
        super(tk.getIdentity());
        Log.d("ScsCommander", "ctor " + this);
        setCallbacks(this);
        mIncomingCallParams = incomingCallParams;
        mTk = tk;
        mIncoming = true;
        mIdentity = mTk.getIdentity();
        // The incoming id is built from the remote party URI in the same "uri-hexmillis" form.
        mCallId = new String(mIncomingCallParams.mremotePartyURI + "-" + Long.toHexString(System.currentTimeMillis()));
    }

    /**
     * construct() returns null on failure. This must succeed before dial() or any call events.
     */
    public boolean initialize() {
        Log.d("ScsCommander", "initialize " + this);
        if (null == construct()) {
            Log.w("ScsCommander", "initialize construct failed " + this);
            return false;
        }
        return true;
    }

    /**
     * Any negative result from destruct() counts as failure.
     */
    public boolean terminate() {
        Log.d("ScsCommander", "terminate " + this);
        if (destruct() < 0) {
            Log.w("ScsCommander", "terminate destruct failed " + this);
            return false;
        }
        return true;
    }

    public boolean dial() {
        Log.d("ScsCommander", "dial " + this);
        boolean res = false;
        // Only a return of 0 counts as success. Any other value makes dial() return false.
        if (dial(mDialString, mOutgoingCallparams) == 0) {
            res = true;
        }

        return res;
    }

    public String getCallId() {
        return mCallId;
    }

    /**
     * This callback is invoked when the call state has changed.
     * 
     * @param remoteURI : URI of the remote party.
     * @param callState : The new call state.
     * @param stateReason : The reason for the state change.
     */
    @Override
    public void stateChangedEv(RvV2oipCall call, String remoteUri, RvV2oipCallState callState, RvV2oipCallStateReason stateReason, int failureReason) {
        // This runs on the stack's callback thread. Only Offering, Connected and Disconnected
        // reach the user, and they do so through tasks posted to the UI thread. Every other state
        // is only logged.
        Log.d("ScsCommander", "stateChangedEv remote: " + remoteUri + " state: " + callState.name() + " reason: " + stateReason.name());
        switch (callState)
        {
            case RvV2oipCallStateIdle:
                Log.d("ScsCommander", "stateChangedEv state: RvV2oipCallStateIdle noop");
            break;
            case RvV2oipCallStateOffering:
                Log.d("ScsCommander", "stateChangedEv state: RvV2oipCallStateOffering remote: " + remoteUri);
                onIncomingCall();
            break;
            case RvV2oipCallStateInviting:
                Log.d("ScsCommander", "stateChangedEv state: RvV2oipCallStateInviting remote: " + remoteUri);
            break;
            case RvV2oipCallStateProceeding:
                Log.d("ScsCommander", "stateChangedEv state: RvV2oipCallStateProceeding remote: " + remoteUri);
            break;
            case RvV2oipCallStateAuthenticating:
                Log.d("ScsCommander", "stateChangedEv state: RvV2oipCallStateAuthenticating remote: " + remoteUri);
            break;
            case RvV2oipCallStateConnected:
                Log.d("ScsCommander", "stateChangedEv state: RvV2oipCallStateConnected remote: " + remoteUri);
                onCallAnswered();
            break;
            case RvV2oipCallStateDisconnected:
                Log.d("ScsCommander", "stateChangedEv state: RvV2oipCallStateDisconnected remote: " + remoteUri);
                onCallDisconnected();
            break;
            case RvV2oipCallStateRedirected:
                Log.d("ScsCommander", "stateChangedEv state: RvV2oipCallStateRedirected remote: " + remoteUri);
            break;
            default:
                Log.w("ScsCommander", "stateChangedEv unknown state: "+callState+" remote: " + remoteUri);
            break;
        }
    }

    private void onCallDisconnected() {
        Log.d("ScsCommander", "onCallDisconnected");
        getInfo();
        // Order matters here. The user is told the call ended first. Then the call is destructed,
        // and only then removed from the client, so the id still resolves while the user handles
        // the event.
        ScsCommander.getInstance().runOnUiThread(new VoipToolkit.BackgroundVoipTkTask<RvVoipToolkit>(mTk) {
            public void run() {
                Log.d("ScsCommander", "onCallDisconnectedThread");
                tk.getUser().voipTkOnCallEnded(getCallId(), null);
                tk.destructCall(getCallId());
                tk.getClient().removeCall(RvTkVoipCall.this.getCallId());
            }
        });
    }

    private void onCallAnswered() {
        Log.d("ScsCommander", "onCallAnswered");
        getInfo();
        ScsCommander.getInstance().runOnUiThread(new VoipToolkit.BackgroundVoipTkTask<RvVoipToolkit>(mTk) {
            public void run() {
                Log.d("ScsCommander", "onCallAnsweredThread");
                tk.getUser().voipTkOnCallEstablished(getCallId());
            }
        });
    }

    private void onIncomingCall() {
        Log.d("ScsCommander", "onIncomingCall");
        RvV2oipCallInfo callInfo =getInfo();
        // The info is read on the callback thread before posting. It is held in a final local so
        // the anonymous task can capture it.
        final RvV2oipCallInfo info=callInfo;
        ScsCommander.getInstance().runOnUiThread(new VoipToolkit.BackgroundVoipTkTask<RvVoipToolkit>(mTk) {
            public void run() {
                Log.d("ScsCommander", "onIncomingCallThread uri: " + info.mremotePartyURI + " Display: " + info.mremoteDisplayName);
                // isConference is checked when the task runs on the UI thread, not when the event
                // arrived.
                IncomingSipCallData incoming = new IncomingSipCallData(tk.getOurSipUri(), getCallId(), info.mremotePartyURI, info.mremoteDisplayName, tk.isConference(getCallId()));
                tk.getUser().voipTkOnNewIncomingCall(getCallId(), incoming);
            }
        });
    }

    /**
     * This callback is invoked when the call's media has been muted.
     * 
     * @param mediaType :Identifies which type of media is relevant to this event.
     * @param local :Indicates whether the media was muted by the local user or the remote one.
     */
    @Override
    public void muteEv(RvV2oipCall call, RvV2oipMediaType mediaType, boolean local) {
        Log.d("ScsCommander", "muteEv type: " + mediaType.name() + " local: " + local);
    }

    /**
     * This callback is invoked when the call's media has been unmuted.
     * 
     * @param mediaType :Identifies which type of media is relevant to this event.
     * @param local :Indicates whether the media was unmuted by the local user or the remote one.
     */
    @Override
    public void unmuteEv(RvV2oipCall call, RvV2oipMediaType mediaType, boolean local) {
        Log.d("ScsCommander", "unmuteEv type: " + mediaType.name() + " local: " + local);
    }

    /**
     * This callback is invoked when video resolution has been changed.
     * 
     * @param mediaType :Type of media affected.
     * @param direction :Direction of media stream.
     * @param width :Width of image in pixels.
     * @param height :Height of image in pixels.
     */
    @Override
    public void resolutionChangeEv(RvV2oipCall call, RvV2oipMediaType mediaType, RvV2oipMediaDirection direction, int width, int height) {
        Log.w("ScsCommander", "resolutionChangeEv");
    }

    /**
     * This callback is invoked when Dual-tone multi-frequency signaling (DTMF) has been received.
     * 
     * @param digit :Received DTMF digit.
     */
    @Override
    public void dtmfEv(RvV2oipCall call, char digit) {
        Log.w("ScsCommander", "dtmfEv digit: " + digit);

    }

    @Override
    public void userDataChannelBufferReceivedEv(RvV2oipCall call, byte[] xmlString) {
        Log.w("ScsCommander", "userDataChannelBufferReceivedEv");
    }

    /**
     * This callback is invoked when a call hold request from the remote party or from the local user is received.
     */
    @Override
    public void holdEv(RvV2oipCall call, boolean local) {
        Log.d("ScsCommander", "holdEv local " + local);
    }

    /**
     * This callback is invoked when a call unhold request from the remote party or from the local user is received.
     */
    @Override
    public void unholdEv(RvV2oipCall call, boolean local) {
        Log.d("ScsCommander", "unholdEv local " + local);
    }

    @Override
    public void openApiAnswerEv(RvV2oipCall call) {
        Log.w("ScsCommander", "openApiAnswerEv");
    }

    @Override
    public void openApiRejectEv(RvV2oipCall call) {
        Log.w("ScsCommander", "openApiRejectEv");
    }

    @Override
    public void openApiMuteEv(RvV2oipCall call, RvV2oipMediaType mediaType, boolean local) {
        Log.w("ScsCommander", "openApiMuteEv");
    }

}
