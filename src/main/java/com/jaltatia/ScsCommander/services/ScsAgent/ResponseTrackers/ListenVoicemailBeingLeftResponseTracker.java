/*
 * Reports whether listening to a voicemail that is still being left could be started. A
 * GenericResponse with code 200 produces the listening_to_voicemail text, and any other code
 * produces the failure text; both are sent through sendResponse. Other message types are logged.
 * The sendResponse(ScsResult) override adds the voicemail handle and the call facility, as its
 * string form, to the intent.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsCallFacility;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.messages.GenericResponse;

public class ListenVoicemailBeingLeftResponseTracker extends ResponseTracker {
	private static ScsLog Log = new ScsLog(ListenVoicemailBeingLeftResponseTracker.class);
	
	private String mVmHandle;
	private ScsCallFacility mFacility;
	
	public ListenVoicemailBeingLeftResponseTracker(
			ResponseTrackerOwner owner,
			Context context,
			String vmHandle, 
			ScsCallFacility facility, 
		    ScsResultListener listener,
			int responseAction, 
		    String vcsTransactionId) {
		
		super(owner, context, listener, responseAction, vcsTransactionId, "ListenVmResult");
		mVmHandle = vmHandle;
		mFacility = facility;
	}

	@Override
	protected ResponseTrackerResult doProcessPaucResponse(PaucMessage paucMessage) {
		ResponseTrackerResult result;
		if (paucMessage instanceof GenericResponse) {
			GenericResponse response = (GenericResponse)paucMessage;
			
			// Send a response back to the UI
			String message =
				response.getResponseCode() == 200 ? 
					getContext().getString(R.string.listening_to_voicemail) :
					getContext().getString(R.string.failed_to_listen_to_voicemail);
			sendResponse(response, message);											
			result = ResponseTrackerResult.SUCCESS;
		} else {
			Log.d("ScsCommander", "ListenVoicemailBeingLeftResponseTracker did not expect right reponse type: " + paucMessage);
			result = ResponseTrackerResult.BAD_MESSAGE_TYPE;
		}
		
		return result;
	}

	@Override
	public boolean isUserAction() {
		return true;
	}
	
    public void sendResponse(ScsResult result) {
    	getIntent().putExtra("vm_handle", mVmHandle);
    	// mFacility and its getCallFacility() must not be null here, or this line throws before
    	// the result is sent.
    	getIntent().putExtra("call_facility_extra", mFacility.getCallFacility().toString());
    	
    	super.sendResponse(result);
    }
}
