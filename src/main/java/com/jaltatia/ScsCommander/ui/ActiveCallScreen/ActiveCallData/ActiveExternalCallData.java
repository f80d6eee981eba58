package com.jaltatia.ScsCommander.ui.ActiveCallScreen.ActiveCallData;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ExternalCallData;
import com.jaltatia.ScsCommander.voip.VoipAudioManager;

/**
 * Call coming from the external call manager. It has no hold, mute or transducer state of its own,
 * so those queries return fixed values.
 */
public class ActiveExternalCallData extends ActiveCallData
{
	private static ScsLog Log = new ScsLog(ActiveExternalCallData.class);
	
	public ActiveExternalCallData(ExternalCallData externalCallData) 
	{
		// The answer time is passed as both the call start and the current state start, so both
		// timers count from the same moment.
		super(externalCallData.getCallId(),
				externalCallData.getNearEndNumber(),
				externalCallData.getFarEndNumber(),
				externalCallData.getFarEndDisplayName(),
				ActiveCallData.CallType.EXTERNAL_CALL,
				externalCallData.getCallFacility(),
				externalCallData.getAnswerTime(),
				externalCallData.getAnswerTime(),
				externalCallData.isCallBeingRecored(),
				externalCallData.isConferenceCall(),
				externalCallData.isAdhocConferenceCall());
	}
	
	@Override
	public boolean isConsultCall() {
		return false;
	}

	@Override
	public boolean isBeingConsultativelyTransfered() {
		// external call is not being transferred
		return false;
	}


    @Override
    public boolean isCallRecordingSupported()
    {
        // Recording support depends on the external call manager as a whole, not on this
        // particular call.
        return ScsCommander.getInstance().getExternalCallManager().isCallRecordingSupported();
    }

    @Override
    public int getCallStateAsStringResource()
    {
        // return just a static resource since there is no state to derive
        return R.string.ongoing;
    }
    
    /**
     * Always null here, so callers must handle a missing transducer type.
     */
    @Override
    public VoipAudioManager.TransducerType getTransducerInUse()
    {
        return null;
    }

    @Override
    public boolean isHeld()
    {
        // external call does not provide this functionality
        return false;
    }

    @Override
    public boolean isMuted()
    {
        // external call does not provide this functionality
        return false;
    }

    @Override
    public boolean isActive()
    {
        // For extertnal call, it always treated as active
        return true;
    }

}
