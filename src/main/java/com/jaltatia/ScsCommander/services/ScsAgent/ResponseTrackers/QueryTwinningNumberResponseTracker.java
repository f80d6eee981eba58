/*
 * Tracks a query for the twinning setting. A TwinningResponse puts both the enabled flag and the
 * twinned number on the response intent, then broadcasts the result mapped from its response code.
 * Other message types end as SCS_INVALID_RESPONSE.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.messages.TwinningResponse;

public class QueryTwinningNumberResponseTracker extends ResponseTracker 
{
	private static ScsLog Log = new ScsLog(QueryTwinningNumberResponseTracker.class);

	public QueryTwinningNumberResponseTracker(ResponseTrackerOwner owner, Context context, ScsResultListener scsResultListener, int clientDialogId, String uniqueId)
	{
		super(owner, context, scsResultListener, clientDialogId, uniqueId, "QueryTwinningNumberResult");
	}

	@Override
	protected ResponseTrackerResult doProcessPaucResponse(PaucMessage pauc_message) 
	{
		if (pauc_message instanceof TwinningResponse)
		{
			TwinningResponse twinningResponse = (TwinningResponse)pauc_message;
			// Both extras must be in place before sendResponse, since that call broadcasts the
			// intent.
			getIntent().putExtra("twinning_flag", twinningResponse.getEnabled());
			getIntent().putExtra("twinning_number", twinningResponse.getTwinnedNumber());
			sendResponse(twinningResponse);
			return ResponseTrackerResult.SUCCESS;		
		}
		// The base processPaucResponse turns this return value into an SCS_INVALID_RESPONSE
		// broadcast.
		Log.d("ScsCommander", "did not expect right response type: " + pauc_message);
		return ResponseTrackerResult.BAD_MESSAGE_TYPE;
	}

	@Override
	public boolean isUserAction() {
		return false;
	}

}
