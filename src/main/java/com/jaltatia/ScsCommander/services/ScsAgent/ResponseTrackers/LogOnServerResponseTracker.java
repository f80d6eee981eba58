/*
 * Confirms that log messages were delivered to the server. When a GenericResponse arrives, the
 * messages handed over at construction are put on the intent as "messages_to_log" and the response
 * is passed on. Other message types are logged as BAD_MESSAGE_TYPE. The request is marked as not a
 * user action.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

import java.util.ArrayList;

import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.messages.GenericResponse;

/**
 * For processing PAUC LogOnServerResponse message
 *
 */
public class LogOnServerResponseTracker extends ResponseTracker {
	private static ScsLog Log = new ScsLog(LogOnServerResponseTracker.class);
	
	ArrayList<String> mMessages;
	
	public LogOnServerResponseTracker(
			ResponseTrackerOwner owner,
			Context context,
			ScsResultListener listener,
			int responseAction, 
			ArrayList<String> messages,
		    String vcsTransactionId) {
		
		super(owner, context, listener, responseAction, vcsTransactionId, "LogOnServerResult");

		mMessages = messages;
	}

	@Override
	protected ResponseTrackerResult doProcessPaucResponse(PaucMessage paucResponse) {
		ResponseTrackerResult result;
		if (paucResponse instanceof GenericResponse) {
			// Set before the try block, so the list is on the intent whether the first send
			// succeeds or the fallback is used.
			getIntent().putStringArrayListExtra("messages_to_log", mMessages);
			try {
				sendResponse((GenericResponse)paucResponse);
				result = ResponseTrackerResult.SUCCESS;
			} catch (Exception e) {
				e.printStackTrace();
				sendResponse(ScsResult.SCS_INVALID_PARAMS);
				result = ResponseTrackerResult.INVALID_MESSAGE;
			}
		} else {
			Log.d("ScsCommander", "LogOnServerResponseTracker did not expect right reponse type: " + paucResponse);
			result = ResponseTrackerResult.BAD_MESSAGE_TYPE;
		}
		
		return result;
	}

	@Override
	public boolean isUserAction() {
		return false;
	}
}
