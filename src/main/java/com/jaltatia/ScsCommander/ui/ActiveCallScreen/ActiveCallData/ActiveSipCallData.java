/*
 * Turns a SipCallData into the ActiveCallData the active call screen shows. Identity, extensions
 * and times are copied once in the constructor. Held, active, muted, transducer and consult state
 * are not stored here. Each query looks up the current SipCallData by handle through VoipManager
 * in getSipCallData. When that lookup fails, every query falls back to a default: false, handset,
 * or -1 for the state resource.
 */
package com.jaltatia.ScsCommander.ui.ActiveCallScreen.ActiveCallData;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsCallFacility;
import com.jaltatia.ScsCommander.voip.VoipAudioManager;
import com.jaltatia.ScsCommander.voip.VoipManager;
import com.jaltatia.ScsCommander.voip.data.SipCallData;

import java.util.Date;

public class ActiveSipCallData extends ActiveCallData
{
	private static ScsLog Log = new ScsLog(ActiveSipCallData.class);
	private String mExternalCallId;
	
	public ActiveSipCallData(SipCallData callData) 
	{
		// Extensions keep only the part of each URI before '@', so "1234@host" becomes "1234", and
		// a null URI gives a null extension. The current-state start time is the answer time when
		// it is positive, and the start time otherwise.
		super(callData.getHandle(),
				callData.getOurEndUri() == null ? null : callData.getOurEndUri().split("@")[0], 
				callData.getFarEndUri() == null ? null : callData.getFarEndUri().split("@")[0],
				callData.getFarEndDisplayName(), 
				ActiveCallData.CallType.SIP_CALL, 
				ScsCallFacility.Facility.voip,
				new Date(callData.getCallStartTimeMillisec()),
				callData.getCallAnswerTimeMillisec() > 0 ? new Date(callData.getCallAnswerTimeMillisec()) :
					new Date(callData.getCallStartTimeMillisec()),
				callData.isBeingRecorded(),
				callData.isConferenceCall(),
				callData.isAdhocConferenceCall());
		// This handle links the SIP call to an external call; isCallRecordingSupported depends on
		// it being non-null.
		mExternalCallId = callData.getExternalCallHandle();
		Log.d("ScsCommander", "ctor "+callData);
	}

	@Override
	public String toString()
	{
	    StringBuilder sb = new StringBuilder(super.toString());
	    sb.append("[")
	      .append(" mExternalCallId=").append(mExternalCallId)
          .append("]");
	    return sb.toString();
	}

	public String getExternalCallId()
	{
	    return mExternalCallId;
	}
	
	@Override
	public boolean isHeld()
	{
	    boolean isHeld = false;
	    
	    SipCallData sipData = getSipCallData();
	    if(sipData != null){
	        isHeld = sipData.isHeld();
	    }
	    
	    return isHeld;
	}

	@Override
	public VoipAudioManager.TransducerType getTransducerInUse()
	{
	    // Handset is the default whenever the call data, the VoipManager or its audio manager is
	    // missing. Otherwise the result is whatever transducer the audio manager reports.
	    VoipAudioManager.TransducerType transducerType = VoipAudioManager.TransducerType.TRANSDUCER_HANDSET;
	    
	    SipCallData sipData = getSipCallData();
	    if(sipData != null){
	        VoipManager voipMgr = ScsCommander.getInstance().getVoipManager();
	        if(voipMgr != null && voipMgr.getVoipAudioManager() != null)
	        {
	        	transducerType = voipMgr.getVoipAudioManager().getTransducerInUse();
	        }
	    }
	    
	    return transducerType;
	}


    @Override
    public boolean isMuted()
    {
        boolean isMuted = false;
        
        SipCallData sipData = getSipCallData();
        if(sipData != null){
            VoipManager voipMgr = ScsCommander.getInstance().getVoipManager();
            if(voipMgr != null && voipMgr.getVoipAudioManager() != null)
            {
                // Mute state is asked of the audio manager by this call's handle, not of the
                // SipCallData.
                isMuted = voipMgr.getVoipAudioManager().isCallMuted(this.getHandle());
            }
        }

        return isMuted;
    }

    @Override
    public boolean isActive()
    {
        boolean isActive = false;
        
        SipCallData sipData = getSipCallData();
        if(sipData != null){
            isActive = sipData.isActive();
        }
        
        return isActive;
    }

    /**
     * Each branch calls getSipCallData again, so a single call can do up to three lookups.
     */
    @Override
    public int getCallStateAsStringResource()
    {
        // order is significant since some are mutually exclusive
        if(isHeld()){
            return R.string.held;
        } else if(isActive()){
            return R.string.ongoing;
        } else {
            SipCallData sipData = getSipCallData();
            if(sipData != null){
                if (sipData.isRinging()){
                    return R.string.ringing;
                } else if (sipData.isTrying()){
                    return R.string.trying;
                }
            }
        }
        
        // -1 is not a string resource; it is returned when no state matches or the call data is
        // gone, and callers must check for it.
        return -1;
    }

    /**
     * Recording needs both a linked external call id and support from the external call manager.
     */
    @Override
    public boolean isCallRecordingSupported()
    {
        // call recording of SIP call data is supported iff associated external call data has call recording feature
        return getExternalCallId() != null && ScsCommander.getInstance().getExternalCallManager().isCallRecordingSupported(); 
    }

    /**
     * Logs an error and returns null if the VoipManager is missing or has no data for this handle.
     */
    private SipCallData getSipCallData()
    {
        SipCallData sipData = null;
        VoipManager voipMgr = ScsCommander.getInstance().getVoipManager();
        if(voipMgr != null){
            sipData = voipMgr.getSipCallData(getHandle());
            if(sipData == null){
                Log.e("ScsCommander", "getSipCallData: could not find sip call data for "+getHandle());
            }
        } else {
            Log.e("ScsCommander", "getSipCallData: voipmanager is null");
        }
        return sipData;
    }
    
	@Override
	public boolean isConsultCall() {
		SipCallData sipCallData = getSipCallData();
		if (sipCallData != null)
		{
			return sipCallData.isConsultCall();
		}
		
		return false;
	}

	@Override
	public boolean isBeingConsultativelyTransfered() {
		SipCallData sipCallData = getSipCallData();
		if (sipCallData != null)
		{
			return sipCallData.isBeingConsultativelyTransfered();
		}
		
		return false;
	}
}
