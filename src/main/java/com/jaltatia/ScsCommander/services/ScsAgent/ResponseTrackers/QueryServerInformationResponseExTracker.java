/*
 * Records the server's extended information as extras on the response intent and broadcasts it, or
 * turns a generic reply into a result. It waits 20 seconds instead of the base 10. The base splits
 * this into a 19,900 ms main interval and a 100 ms grace interval.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.messages.GenericResponse;
import org.renratro.commons.paucparser.messages.ServerInformationResponseEx;

public class QueryServerInformationResponseExTracker extends ResponseTracker
{	
	/**
	 * Passed to the base constructor as the total expiry time: 20*1000 minus the 100 ms grace
	 * gives 19,900 ms for the main interval.
	 */
	private static final int EXPIRY_TIMEOUT_MS = 20*1000;
	private static ScsLog Log = new ScsLog(QueryServerInformationResponseExTracker.class);
	
	public QueryServerInformationResponseExTracker(ResponseTrackerOwner owner, Context context, ScsResultListener scsResultListener, int clientDialogId, String uniqueId)
	{
		super(owner, context, scsResultListener, clientDialogId, uniqueId, "QueryServerInfoExResult", EXPIRY_TIMEOUT_MS);
	}

	@Override
	protected ResponseTrackerResult doProcessPaucResponse(PaucMessage pauc_message) 
	{
		if (pauc_message instanceof ServerInformationResponseEx)
		{
			ServerInformationResponseEx serverInformationResponseEx = (ServerInformationResponseEx)pauc_message;
			// getServerType() is converted with toString(), so this extra is stored as a String.
			getIntent().putExtra("server_type", serverInformationResponseEx.getServerType().toString());
			getIntent().putExtra("build_number", serverInformationResponseEx.getBuildNumber());
			getIntent().putExtra("hostname", serverInformationResponseEx.getHostname());
			getIntent().putExtra("ip_address", serverInformationResponseEx.getIpAddress());
			getIntent().putExtra("pauc_version", serverInformationResponseEx.getSupportedPaucVersion());
			getIntent().putExtra("time_zone", serverInformationResponseEx.getTimeZone());
			getIntent().putExtra("variant", serverInformationResponseEx.getVariant());
			getIntent().putExtra("version", serverInformationResponseEx.getVersion());
			getIntent().putExtra("instace_id", serverInformationResponseEx.getInstanceId());

			// Passing the message itself maps its response code through
			// convertPaucResponseCodeToScsResult. A code of 200 broadcasts SCS_OK, along with
			// every extra set above and the localized text for that result.
			sendResponse(serverInformationResponseEx);
			return ResponseTrackerResult.SUCCESS;		
		}
		else if(pauc_message instanceof GenericResponse)
		{
			GenericResponse genericResponse = (GenericResponse)pauc_message;
			// A 400 reply is reported as SCS_SERVER_TOO_OLD instead of the SCS_INVALID_PARAMS the
			// generic mapping would give. This path sets no natural_language_response extra.
			if (genericResponse.getResponseCode() == ResponseTracker.PAUC_BAD_REQUEST ) {
				sendResponse(ScsResult.SCS_SERVER_TOO_OLD);				
			}
			else {
				sendResponse(genericResponse);
			}
			return ResponseTrackerResult.SUCCESS;
		}
		Log.d("ScsCommander", "QueryFollowedUsersResponseTracker did not expect right reponse type: " + pauc_message);
		// processPaucResponse answers this outcome with an SCS_INVALID_RESPONSE broadcast.
		return ResponseTrackerResult.BAD_MESSAGE_TYPE;
	}
	@Override
	public boolean isUserAction() {
		return false; 
	}
}
