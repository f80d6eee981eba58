/*
 * Tracks a request to stop location updates. The server's generic reply is mapped to a result and
 * broadcast. Other message types end as SCS_INVALID_RESPONSE, and the base 10-second expiry
 * applies.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.messages.GenericResponse;

public class RequestStopLocationInfoUpdatesResponseTracker extends ResponseTracker 
{
	private static ScsLog Log = new ScsLog(RequestStopLocationInfoUpdatesResponseTracker.class);

	public RequestStopLocationInfoUpdatesResponseTracker(ResponseTrackerOwner owner, Context context, ScsResultListener scsResultListener, int clientDialogId, String uniqueId)
	{
		super(owner, context, scsResultListener, clientDialogId, uniqueId, "RequestStopLocationInfoUpdatesResult");
	}

	@Override
	protected ResponseTrackerResult doProcessPaucResponse(PaucMessage pauc_message) 
	{
		//   <genericResponse responseCode="200"/>
		if (pauc_message instanceof GenericResponse)
		{
			// The code in the reply picks the result: 200 gives SCS_OK, and an unlisted code gives
			// SCS_UNKNOWN_ERROR.
			sendResponse((GenericResponse)pauc_message);
			return ResponseTrackerResult.SUCCESS;		
		}
		Log.d("ScsCommander", "RequestStopLocationInfoUpdatesResponseTracker did not expect right reponse type: " + pauc_message);
		return ResponseTrackerResult.BAD_MESSAGE_TYPE;
	}

	@Override
	public boolean isUserAction() {
		// Marks the request as not a user action. The base class does not read this value itself.
		return false;
	}
}
