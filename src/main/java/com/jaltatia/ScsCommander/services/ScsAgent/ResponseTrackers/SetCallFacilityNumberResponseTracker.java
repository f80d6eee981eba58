/*
 * Tracks a request that sets the call facility number. The server's generic reply is mapped to a
 * result and broadcast, and other message types end as SCS_INVALID_RESPONSE. The request is
 * reported as a user action.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.messages.GenericResponse;

public class SetCallFacilityNumberResponseTracker extends ResponseTracker 
{
	private static ScsLog Log = new ScsLog(SetCallFacilityNumberResponseTracker.class);

	public SetCallFacilityNumberResponseTracker(ResponseTrackerOwner owner, Context context, ScsResultListener scsResultListener, int clientDialogId, String uniqueId)
	{
		super(owner, context, scsResultListener, clientDialogId, uniqueId, "SetCallFacilityNumberResult");
	}

	@Override
	protected ResponseTrackerResult doProcessPaucResponse(PaucMessage pauc_message) 
	{
		if (pauc_message instanceof GenericResponse)
		{
			// The reply's code chooses the result, for example 700 gives
			// SCS_CALL_FACILITY_NOT_SET.
			sendResponse((GenericResponse)pauc_message);
			return ResponseTrackerResult.SUCCESS;		
		}
		Log.d("ScsCommander", "SetCallFacilityNumberResponseTracker did not expect right reponse type: " + pauc_message);
		return ResponseTrackerResult.BAD_MESSAGE_TYPE;
	}

	@Override
	public boolean isUserAction() {
		// Marks this request as a user action. ResponseTracker itself does not read the value.
		return true;
	}
}
