/*
 * Tracks a do-not-disturb state query with the base 10-second expiry. On a DNDStateResponse it
 * adds the DND flag to the response intent and broadcasts the result mapped from the reply's
 * response code.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.messages.DNDStateResponse;

public class QueryTelephonyDndResponseTracker extends ResponseTracker 
{
	private static ScsLog Log = new ScsLog(QueryTelephonyDndResponseTracker.class);
	
	public QueryTelephonyDndResponseTracker(ResponseTrackerOwner owner, Context context, ScsResultListener scsResultListener, int clientDialogId, String uniqueId)
	{
		super(owner, context, scsResultListener, clientDialogId, uniqueId, "QueryTelephonyDndResult");
	}
	
	@Override
	protected ResponseTrackerResult doProcessPaucResponse(PaucMessage pauc_message) 
	{
		if (pauc_message instanceof DNDStateResponse)
		{
			DNDStateResponse dndStateResponse = (DNDStateResponse)pauc_message;
			// Set before sendResponse because the broadcast goes out inside that call, so extras
			// added afterwards would not be part of it.
			getIntent().putExtra("dnd_on_flag", dndStateResponse.getDNDOn());
			sendResponse(dndStateResponse);
			return ResponseTrackerResult.SUCCESS;		
		}
		Log.d("ScsCommander", "did not expect right response type: " + pauc_message);
		// processPaucResponse answers this outcome with an SCS_INVALID_RESPONSE broadcast instead.
		return ResponseTrackerResult.BAD_MESSAGE_TYPE;
	}

	@Override
	public boolean isUserAction() {
		return false;
	}
}
