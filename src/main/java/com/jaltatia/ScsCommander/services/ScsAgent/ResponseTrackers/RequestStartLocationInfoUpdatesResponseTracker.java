/*
 * Tracks a request to start location updates. A RequestStartLocationUpdatesResponse is broadcast
 * with the result mapped from its response code. Any other type becomes SCS_INVALID_RESPONSE, and
 * the base 10-second expiry applies.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.messages.RequestStartLocationUpdatesResponse;

public class RequestStartLocationInfoUpdatesResponseTracker extends ResponseTracker 
{
	private static ScsLog Log = new ScsLog(RequestStartLocationInfoUpdatesResponseTracker.class);

	public RequestStartLocationInfoUpdatesResponseTracker(ResponseTrackerOwner owner, Context context, ScsResultListener scsResultListener, int clientDialogId, String uniqueId)
	{
		super(owner, context, scsResultListener, clientDialogId, uniqueId, "RequestStartLocationInfoUpdatesResult");
	}

	@Override
	protected ResponseTrackerResult doProcessPaucResponse(PaucMessage pauc_message) 
	{
		//    <requestStartLocationUpdatesResponse/>
		if (pauc_message instanceof RequestStartLocationUpdatesResponse)
		{
			// The message is passed as a generic response, so its response code picks the
			// ScsResult and localized text.
			sendResponse((RequestStartLocationUpdatesResponse)pauc_message);
			return ResponseTrackerResult.SUCCESS;		
		}
		Log.d("ScsCommander", "RequestStartLocationInfoUpdatesResponseTracker did not expect right reponse type: " + pauc_message);
		// processPaucResponse answers this outcome with an SCS_INVALID_RESPONSE broadcast.
		return ResponseTrackerResult.BAD_MESSAGE_TYPE;
	}

	@Override
	public boolean isUserAction() {
		return false;
	}
}
