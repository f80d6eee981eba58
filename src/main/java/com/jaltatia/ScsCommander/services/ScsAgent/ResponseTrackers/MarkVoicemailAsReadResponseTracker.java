/*
 * Reports whether a voicemail was marked as read. A GenericResponse is passed on through
 * sendResponse and counted as SUCCESS; other message types are logged and return BAD_MESSAGE_TYPE.
 * The sendResponse(ScsResult) override adds the voicemail handle from construction as "vm_handle",
 * so the result can be matched to the message it concerns.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.messages.GenericResponse;

/**
 * Asynchronous tracker for marking a voicemail as read.
 *
 */
public class MarkVoicemailAsReadResponseTracker extends ResponseTracker {
	private static ScsLog Log = new ScsLog(MarkVoicemailAsReadResponseTracker.class);
	/**
	 * Handle of the voicemail the request was made for; it is not checked against anything in the
	 * response.
	 */
	private String mVmHandle;

	public MarkVoicemailAsReadResponseTracker(
			ResponseTrackerOwner owner,
			String vmHandle, 
			Context context,
			ScsResultListener listener,
			int responseAction, 
		    String vcsTransactionId) {
		
		super(owner, context, listener, responseAction, vcsTransactionId, "markVoicemailAsReadResult");
		mVmHandle = vmHandle;
	}

	@Override
	protected ResponseTrackerResult doProcessPaucResponse(PaucMessage paucResponse) {
		ResponseTrackerResult result;
		if (paucResponse instanceof GenericResponse) {
			GenericResponse response = (GenericResponse)paucResponse;
			sendResponse(response);
			result = ResponseTrackerResult.SUCCESS;
		} else {
			Log.d("ScsCommander", "doProcessPaucResponse did not expect right reponse type: " + paucResponse);
			result = ResponseTrackerResult.BAD_MESSAGE_TYPE;
		}
		
		return result;
	}

	@Override
	public boolean isUserAction() {
		return true;
	}
	
    /**
     * The handle is added before delegating, so it is already on the intent when the base class
     * sends it.
     */
    public void sendResponse(ScsResult result) {
    	getIntent().putExtra("vm_handle", mVmHandle);
    	super.sendResponse(result);
    }
}
