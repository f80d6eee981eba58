/*
 * Wraps one call handle and its app-side handle, and forwards each call operation to a matching
 * native method, returning that method's int status unchanged, with construct, getClientInstance
 * and getInfo turning a negative status into null. The static event methods work the other way:
 * they recover the owning call from the app handle through GetObject, log the event, and forward
 * it to the registered RvV2oipCallCb. The app handle must carry this object through construct or
 * performHandleExchange before events arrive. setCallbacks must also run first, because each
 * handler calls into callbacks directly.
 */
package com.calmelio.beehd.api;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.calmelio.beehd.defs.RvV2oipCallConfig;
import com.calmelio.beehd.defs.RvV2oipCallInfo;
import com.calmelio.beehd.defs.RvV2oipCallState;
import com.calmelio.beehd.defs.RvV2oipCallStateReason;
import com.calmelio.beehd.defs.RvV2oipMediaDirection;
import com.calmelio.beehd.defs.RvV2oipMediaType;
import com.calmelio.beehd.utils.RvHV2OIP;
import com.calmelio.beehd.utils.RvHV2OIPAPP;
import com.calmelio.beehd.utils.RvHV2OIPCALL;
import com.calmelio.beehd.utils.RvHV2OIPCALLAPP;
import com.calmelio.beehd.utils.RvHV2OIPID;

public class RvV2oipCall {

    /**
     * Static logger shared by all calls. The error paths below log with the literal tag because no
     * call object is available there.
     */
    private static ScsLog Log = new ScsLog(RvV2oipCall.class);
    /**
     * Tag for debug logs, read from the recovered call object inside the static handlers.
     */
    private final String LOG_TAG = "ScsCommander";
    /**
     * App-side handle that holds a back-reference to this object, so the static event methods can
     * find the Java call from it.
     */
    private RvHV2OIPCALLAPP hV2oipCallApp;
    /**
     * Handle passed to nearly every per-call native method. performHandleExchange can replace it.
     */
    private RvHV2OIPCALL hV2oipCall;
    /**
     * Passed to ngetClientInstanceHandles together with hV2oipAppInst, which getClientInstance
     * then reads the client object from.
     */
    private RvHV2OIP hV2oipInst;
    private RvHV2OIPAPP hV2oipAppInst;
    /**
     * Left package-private so the static handlers can reach it. It stays null until setCallbacks
     * is called.
     */
    RvV2oipCallCb callbacks;
    /**
     * Supplies the identity handle that construct passes to nconstruct.
     */
    private RvV2oipIdentity identity;

    /**
     * Each native method returns an int status. The public wrappers pass it through, and the ones
     * that check it treat a negative value as failure.
     */
    private native int nsendDTMF(RvHV2OIPCALL call, char digit, int duration);

    private native int ndestruct(RvHV2OIPCALLAPP hApp, RvHV2OIPCALL hCall);

    private native int ngetClientInstanceHandles(RvHV2OIPCALL hCall, RvHV2OIP hV2oip, RvHV2OIPAPP hApp);

    private native int nconstruct(RvHV2OIPID hId, RvHV2OIPCALLAPP hApp, RvHV2OIPCALL hCall);

    private native int nreject(RvHV2OIPCALL hCall, int rejectionReason);

    private native int ncaptureScreen(RvHV2OIPCALL call, int sourceId, String filename);

    private native int nswitchCamera(RvHV2OIPCALL call, int cameraDeviceID);

    private native int nanswer(RvHV2OIPCALLAPP hApp, RvHV2OIPCALL hCall);

    private native int nsetbitrate(RvHV2OIPCALL hCall, int mediaType, int direction, int bitrate);

    private native int ndial(RvHV2OIPCALL hCall, String address, RvV2oipCallConfig config);

    private native int ndrop(RvHV2OIPCALL hCall);

    private native int nmute(RvHV2OIPCALL hCall, int mediaType);

    private native int nunmute(RvHV2OIPCALL hCall, int mediaType);

    private native int nsetMutePicture(RvHV2OIPCALL hCall, String pictureFileName);

    private native int ngetInfo(RvHV2OIPCALL hCall, RvV2oipCallInfo callInfo);

    private native int nspeaker(RvHV2OIPCALL hCall, boolean isUsed);

    private native int nchangeAudioSettings(RvHV2OIPCALL call, int nParam, int nValue);

    private native int nhold(RvHV2OIPCALL hCall);

    private native int nunhold(RvHV2OIPCALL hCall);

    private native int nsendUserData(RvHV2OIPCALL hCall, byte[] data);

    private native int nsetBackgroundState(RvHV2OIPCALL hCall, boolean foreground);

    /**
     * Every handle starts out wrapping 0. No native call is made until construct.
     */
    public RvV2oipCall(RvV2oipIdentity identity) {

        hV2oipCallApp = new RvHV2OIPCALLAPP(0);
        hV2oipCall = new RvHV2OIPCALL(0);
        hV2oipInst = new RvHV2OIP(0);
        hV2oipAppInst = new RvHV2OIPAPP(0);
        callbacks = null;
        this.identity = identity;
    }

    public void setCallbacks(RvV2oipCallCb erv2oipCallCb) {
        callbacks = erv2oipCallCb;
    }

    /**
     * Returns null when the native status is negative. On success, the object stored in
     * hV2oipAppInst is cast to RvV2oipClient.
     */
    public RvV2oipClient getClientInstance() {
        int retVal = ngetClientInstanceHandles(hV2oipCall, hV2oipInst, hV2oipAppInst);
        if(retVal >= 0) {
            return (RvV2oipClient)hV2oipAppInst.GetObject();
        }
        return null;
    }

    /**
     * The back-reference is stored before the native call, so the app handle already points to
     * this object when nconstruct receives it. On success it returns this, allowing new
     * RvV2oipCall(identity).construct(). On a negative status it returns null, but the
     * back-reference stays set.
     */
    public RvV2oipCall construct() {
        hV2oipCallApp.SetObject(this);
        int retVal = nconstruct(identity.getHandle(), hV2oipCallApp, hV2oipCall);
        if (retVal >= 0) {
            return this;
        }
        return null;
    }

    /**
     * Passes both handles, like construct and answer. The fields are not reset afterwards, so the
     * object still holds the same handle objects.
     */
    public int destruct() {
        return ndestruct(hV2oipCallApp, hV2oipCall);
    }

    /**
     * The address string and config object go to the native method unchanged.
     */
    public int dial(String address, RvV2oipCallConfig config) {
       return ndial(hV2oipCall, address, config);
    }

    public int drop() {
        return ndrop(hV2oipCall);
    }

    public int answer() {
        return nanswer(hV2oipCallApp, hV2oipCall);
    }

    /**
     * The enum is reduced to its int through get(), so a null mediaType throws
     * NullPointerException before any native call.
     */
    public int mute(RvV2oipMediaType mediaType) {
        return nmute(hV2oipCall, mediaType.get());
    }

    public int unmute(RvV2oipMediaType mediaType) {
        return nunmute(hV2oipCall, mediaType.get());
    }

    /**
     * Both enums are converted with get(). The bitrate is passed unchanged.
     */
    public int setBitrate(RvV2oipMediaType mediaType, RvV2oipMediaDirection direction, int bitrate) {
        return nsetbitrate(hV2oipCall, mediaType.get(), direction.get(), bitrate);
    }

    /**
     * Switches between the currently used camera to the 'cameraIndex' camera.
     *
     * @param cameraIndex   Index of the camera to switch to.
     * @return              Upon successful completion, the function returns zero.
     */
    public int switchCamera(int cameraIndex) {
        return nswitchCamera(hV2oipCall, cameraIndex);
    }
    /**
     * sets a picture file that will be displayed in the local view while the local video communication is muted.
     *
     * @param filename   path to the 'jpeg' picture that should be sent instead of the local video communication while muted.
     * @return           Upon successful completion, the function return zero.
     */
    public int setMutePicture(String filename) {
        return nsetMutePicture(hV2oipCall, filename);
    }

    /**
     * sourceId and filename are forwarded as given.
     */
    public int captureScreen(int sourceId, String filename) {
        return ncaptureScreen(hV2oipCall, sourceId, filename);
    }

    /**
     * Routing audio to speaker phone.
     *
     * @param isUsed	set according to the desired state of the speaker phone.
     */
    public int speaker(boolean isUsed) {
        return nspeaker(hV2oipCall, isUsed);
    }
    /**
     * Reject the call.
     *
     * @param rejectionReason	defines the rejection status code presented to the remote side.
     * @return                  Upon successful completion, the function returns zero.
     */
    public int reject(int rejectionReason) {
        return nreject(hV2oipCall, rejectionReason);
    }

    /**
     * Allocates a new info object on every call and hands it to ngetInfo to populate. On a
     * negative status it returns null, so callers must check for null.
     */
    public RvV2oipCallInfo getInfo() {
        RvV2oipCallInfo callInfo = new RvV2oipCallInfo();
        int retVal = ngetInfo(hV2oipCall, callInfo);
        if(retVal >= 0) {
            return callInfo;
        }
        else {
            return null;
        }
    }

    /**
     * The digit and duration go straight to the native method.
     */
    public int sendDTMF(char digit, int durationMs) {
       return nsendDTMF(hV2oipCall, digit, durationMs);
    }
    /**
     *
     * perform changes to audio settings according to parameter and its value passed.
     *
     * @param settingId   the parameter to be changed in the audio-settings.
     * @param value       the value to be set to the parameter.
     * @return            Upon successful completion, the function returns zero.
     */
    public int changeAudioSettings(int settingId, int value) {
        return nchangeAudioSettings(hV2oipCall,settingId, value);
    }


    /**
     * The array reference itself is passed to the native method.
     */
    public int sendUserData(byte[] data) {
       return nsendUserData(hV2oipCall, data);
    }

    public int hold() {
        return nhold(hV2oipCall);
    }

    public int unhold() {
        return nunhold(hV2oipCall);
    }

    /* Callbacks */

    static void callStateChangedEv(RvHV2OIPCALL hCall, RvHV2OIPCALLAPP hCallApp, String sIpProfileName, int state, int reason, int statusCode) {
        RvV2oipCallState eState = RvV2oipCallState.set(state);
        RvV2oipCallStateReason eReason = RvV2oipCallStateReason.set(reason);
        RvV2oipCall thisCall = (RvV2oipCall)hCallApp.GetObject();
       if(thisCall == null){
    	   Log.e("ScsCommander", "callStateChangedEv: invalid call object");
           return;
       }
       Log.d(thisCall.LOG_TAG,"+++callStateChangedEv(handle"+hCall.toString()+"):entering state(" + eState + "), reason:" + eReason + ", status code:" + statusCode);

       thisCall.callbacks.stateChangedEv(thisCall, sIpProfileName, eState, eReason, statusCode);

    }

    /**
     * The media type is converted before the call object is checked. A missing call object is
     * logged and the event is dropped.
     */
    static void callMuteEv(RvHV2OIPCALL hcall,RvHV2OIPCALLAPP hcallapp,int mutedChannelType, boolean bLocalMute) {

        RvV2oipCall thisCall = (RvV2oipCall)hcallapp.GetObject();
        RvV2oipMediaType mediaType = RvV2oipMediaType.set(mutedChannelType);
        if(thisCall == null){
     	   Log.e("ScsCommander", "callMuteEv: invalid call object");
            return;
        }
        Log.d(thisCall.LOG_TAG, "callMuteEv() mutedChannelType=" + mediaType+" bLocalMute = "+bLocalMute);
        thisCall.callbacks.muteEv(thisCall,mediaType,bLocalMute);
     }

    /**
     * Mirrors callMuteEv but reports an unmute to unmuteEv.
     */
    static void callUnmuteEv(RvHV2OIPCALL hcall,RvHV2OIPCALLAPP hcallapp,int unMutedChannelType, boolean bLocalMute) {
        RvV2oipCall thisCall = (RvV2oipCall)hcallapp.GetObject();
        RvV2oipMediaType unmediaType = RvV2oipMediaType.set(unMutedChannelType);

        if(thisCall == null){
     	   Log.e("ScsCommander", "callUnmuteEv: invalid call object");
            return;
        }

        Log.d(thisCall.LOG_TAG, "callUnmuteEv() unMutedChannelType=" + unmediaType+" bLocalMute = "+bLocalMute);
        thisCall.callbacks.unmuteEv(thisCall,unmediaType,bLocalMute);
     }

    /**
     * The stream type and direction are converted to enums, and the width and height are forwarded
     * as received.
     */
    static void callResolutionChangeEv(RvHV2OIPCALL hcall,
            								 RvHV2OIPCALLAPP hcallapp,
            								 int mediaType,
                                             int direction,
                                             int newWidth,
                                             int newHeight) {
        RvV2oipMediaType type = RvV2oipMediaType.set(mediaType);
        RvV2oipMediaDirection mediaDirectionType = RvV2oipMediaDirection.set(direction);
        RvV2oipCall currentCall = (RvV2oipCall)hcallapp.GetObject();
        if(currentCall == null){
     	   Log.e("ScsCommander", "invalid call object");
            return;
        }
        Log.d(currentCall.LOG_TAG, "callResolutionChangeEv() stream="+type+" direction="+mediaDirectionType+" newWidth = "+newWidth+" newHeight = "+newHeight);
        currentCall.callbacks.resolutionChangeEv(currentCall,type,mediaDirectionType,newWidth, newHeight);

     }
    /**
     * Forwards a received DTMF digit. When the app handle yields no call, the event is logged and
     * dropped.
     */
    static void callDtmfEv(RvHV2OIPCALL hcall,RvHV2OIPCALLAPP hcallapp,char digit) {
        RvV2oipCall currentCall = (RvV2oipCall)hcallapp.GetObject();
        if(currentCall == null){
     	   Log.e("ScsCommander", "invalid call object");
            return;
        }
        Log.d(currentCall.LOG_TAG, "callDtmfEv()"+"digit=" + "'"+digit+"'");
        currentCall.callbacks.dtmfEv(currentCall,digit);
     }
    /**
     * The received array is handed to the callback as the same reference, without a copy.
     */
    static void callUserDataChannelBufferReceivedEv(RvHV2OIPCALL hcall,RvHV2OIPCALLAPP hcallapp,byte[] byteData){
        RvV2oipCall currentCall = (RvV2oipCall)hcallapp.GetObject();
        if(currentCall == null){
     	   Log.e("ScsCommander", "invalid call object");
            return;
        }
        Log.d(currentCall.LOG_TAG, "callUserDataChannelBufferReceivedEv()" );
        currentCall.callbacks.userDataChannelBufferReceivedEv(currentCall,byteData);
     }
    /**
     * bLocalHold is forwarded unchanged to holdEv.
     */
    static void callHoldEv(RvHV2OIPCALL hcall,RvHV2OIPCALLAPP hcallapp, boolean bLocalHold) {

        RvV2oipCall thisCall = (RvV2oipCall)hcallapp.GetObject();
        if(thisCall == null){
     	   Log.e("ScsCommander", "callHoldEv: invalid call object");
            return;
        }
        Log.d(thisCall.LOG_TAG, "callHoldEv() bLocalHold = "+bLocalHold);
        thisCall.callbacks.holdEv(thisCall,bLocalHold);
     }

    /**
     * Mirrors callHoldEv for unhold.
     */
    static void callUnHoldEv(RvHV2OIPCALL hcall,RvHV2OIPCALLAPP hcallapp, boolean bLocalUnHold) {

        RvV2oipCall thisCall = (RvV2oipCall)hcallapp.GetObject();

        if(thisCall == null){
     	   Log.e("ScsCommander", "callUnHoldEv: invalid call object");
            return;
        }

        Log.d(thisCall.LOG_TAG, "callUnHoldEv() bLocalUnHold = "+bLocalUnHold);
        thisCall.callbacks.unholdEv(thisCall,bLocalUnHold);
     }
    /**
     * Unlike the other handlers, it takes no call handle and receives the media type already as an
     * enum.
     */
    static void openApiCallMuteEv(RvHV2OIPCALLAPP hcallapp, RvV2oipMediaType mediaType,boolean bLocalMute) {
        RvV2oipCall thisCall = (RvV2oipCall)hcallapp.GetObject();

        if(thisCall == null){
     	   Log.e("ScsCommander", "invalid call object");
            return;
        }
        Log.d(thisCall.LOG_TAG, "openApiCallMuteEv()");
        thisCall.callbacks.openApiMuteEv(thisCall,mediaType,bLocalMute);
     }
    /**
     * Needs only the app handle to find the call. The hcall argument is not read.
     */
    static void openApiCallAnswerEv(RvHV2OIPCALL hcall,RvHV2OIPCALLAPP hcallapp) {
        RvV2oipCall thisCall = (RvV2oipCall)hcallapp.GetObject();

        if(thisCall == null){
     	   Log.e("ScsCommander", "invalid call object");
            return;
        }

        Log.d(thisCall.LOG_TAG, "openApiCallAnswerEv()");
        thisCall.callbacks.openApiAnswerEv(thisCall);

     }
    static void openApiCallRejectEv(RvHV2OIPCALL hcall,RvHV2OIPCALLAPP hcallapp) {

        RvV2oipCall thisCall = (RvV2oipCall)hcallapp.GetObject();
        if(thisCall == null){
     	   Log.e("ScsCommander", "invalid call object");
            return;
        }

        Log.d(thisCall.LOG_TAG, "openApiCallRejectEv()");
        thisCall.callbacks.openApiRejectEv(thisCall);
     }

    /**
     * Swaps in a new call handle and re-binds the existing app handle to call. It then returns
     * that same app handle object, so the caller can pair it with hCall.
     */
    static RvHV2OIPCALLAPP performHandleExchange(RvV2oipCall call, RvHV2OIPCALL hCall) {
        call.hV2oipCall = hCall;
        call.hV2oipCallApp.SetObject(call);
        Log.d (call.LOG_TAG, "performHandleExchange(): hsCall=" +call.hV2oipCall.toString());
        return call.hV2oipCallApp;
    }

	/**
	 * Returns the field itself, so it reflects any later performHandleExchange.
	 */
	public RvHV2OIPCALL getHandle() {
		return hV2oipCall;
	}

	/**
	 * The flag is passed to the native method unchanged.
	 */
	public int setBackgroundState(boolean foreground) {
		return nsetBackgroundState(hV2oipCall, foreground);
	}
}
