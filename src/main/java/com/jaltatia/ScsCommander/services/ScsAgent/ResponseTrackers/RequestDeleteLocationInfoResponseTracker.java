/*
 * Tracks a request to delete location entries. The server's generic reply is mapped to a result
 * and broadcast. Overriding sendResponse(ScsResult) makes the requested locations list ride along
 * on whatever result goes out. The request counts as a user action.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

import java.util.ArrayList;

import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.messages.GenericResponse;

public class RequestDeleteLocationInfoResponseTracker extends ResponseTracker 
{
	private static ScsLog Log = new ScsLog(RequestDeleteLocationInfoResponseTracker.class);
	/**
	 * The list given to the constructor, kept by reference and attached to whichever result is
	 * broadcast.
	 */
	ArrayList<String> mLocations;

	public RequestDeleteLocationInfoResponseTracker(ResponseTrackerOwner owner, Context context, ArrayList<String> locations, ScsResultListener scsResultListener, int clientDialogId, String uniqueId)
	{
		super(owner, context, scsResultListener, clientDialogId, uniqueId, "RequestDeleteLocationInfoResult");
		mLocations = locations;
	}

	@Override
	protected ResponseTrackerResult doProcessPaucResponse(PaucMessage pauc_message) 
	{
		if (pauc_message instanceof GenericResponse)
		{
			// The reply's code decides the result, for example 404 gives SCS_NOT_FOUND.
			sendResponse((GenericResponse)pauc_message);
			return ResponseTrackerResult.SUCCESS;		
		}
		Log.d("ScsCommander", "doProcessPaucResponse did not expect right reponse type: " + pauc_message);
		return ResponseTrackerResult.BAD_MESSAGE_TYPE;
	}

	@Override
	public void sendResponse(ScsResult result) {
		getIntent().putExtra("locations", mLocations);
		super.sendResponse(result);
	} 

	@Override
	public boolean isUserAction() {
		return true;
	}
}
