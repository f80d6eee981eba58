/*
 * Tracks a query for whether twinning is allowed. A TwinningAllowedResponse adds the allowed flag
 * to the response intent and broadcasts the result mapped from its response code. Any other
 * message type becomes SCS_INVALID_RESPONSE.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.messages.TwinningAllowedResponse;

public class QueryTwinningAllowedResponseTracker extends ResponseTracker 
{
	private static ScsLog Log = new ScsLog(QueryTwinningAllowedResponseTracker.class);

	public QueryTwinningAllowedResponseTracker(ResponseTrackerOwner owner, Context context, ScsResultListener scsResultListener, int clientDialogId, String uniqueId)
	{
		super(owner, context, scsResultListener, clientDialogId, uniqueId, "QueryTwinningAllowedResult");
	}

	@Override
	protected ResponseTrackerResult doProcessPaucResponse(PaucMessage pauc_message) 
	{
		if (pauc_message instanceof TwinningAllowedResponse)
		{
			TwinningAllowedResponse twinningAllowedResponse = (TwinningAllowedResponse)pauc_message;
			// Added before sendResponse, which is the call that broadcasts the intent.
			getIntent().putExtra("twinning_allowed", twinningAllowedResponse.getIsFeatureAllowed());
			sendResponse(twinningAllowedResponse);
			return ResponseTrackerResult.SUCCESS;		
		}
		Log.d("ScsCommander", "did not expect right response type: " + pauc_message);
		return ResponseTrackerResult.BAD_MESSAGE_TYPE;
	}

	@Override
	public boolean isUserAction() {
		// Marks the query as not a user action. The base class does not read this value itself.
		return false;
	}

}
