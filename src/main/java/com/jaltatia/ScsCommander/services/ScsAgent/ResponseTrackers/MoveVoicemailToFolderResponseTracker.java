/*
 * Reports whether a voicemail was moved to another folder. A GenericResponse is passed on through
 * sendResponse and counted as SUCCESS; other message types are logged as BAD_MESSAGE_TYPE. The
 * sendResponse(ScsResult) override adds the destination folder and the voicemail handle given at
 * construction, so the result names both the message and the folder it was sent to.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;
import com.jaltatia.ScsCommander.services.ScsAgent.VoicemailFolder;

import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.messages.GenericResponse;

/**
 * Asynchronous tracker for moving a voicemail to a folder.
 *
 */
public class MoveVoicemailToFolderResponseTracker extends ResponseTracker {
	private static ScsLog Log = new ScsLog(MoveVoicemailToFolderResponseTracker.class);
	
	private String mVmHandle;
	/**
	 * Folder type the voicemail was asked to go to; it must not be null, because sendResponse
	 * calls name() on it.
	 */
	private VoicemailFolder.Type mDestFolderType;
	
	public MoveVoicemailToFolderResponseTracker(
			ResponseTrackerOwner owner,
			String vmHandle,
			VoicemailFolder.Type destFolderType,
			Context context,
			ScsResultListener listener,
			int responseAction, 
		    String vcsTransactionId) {
		
		super(owner, context, listener, responseAction, vcsTransactionId, "moveVoicemailToFolderResult");
		mVmHandle = vmHandle;
		mDestFolderType = destFolderType;
	}
	
	@Override
	protected ResponseTrackerResult doProcessPaucResponse(PaucMessage paucResponse) {
		ResponseTrackerResult result;
		if (paucResponse instanceof GenericResponse) {
			GenericResponse response = (GenericResponse)paucResponse;
			sendResponse(response);
			
			result = ResponseTrackerResult.SUCCESS;
		} else {
			Log.d("ScsCommander", "MoveVoicemailToFolderResponseTracker did not expect right reponse type: " + paucResponse);
			result = ResponseTrackerResult.BAD_MESSAGE_TYPE;
		}
		
		return result;
	}

	@Override
	public boolean isUserAction() {
		return true;
	}
	
    public void sendResponse(ScsResult result) {
    	// The folder is sent as the enum constant's name string, which
    	// VoicemailFolder.Type.valueOf turns back into the same constant.
    	getIntent().putExtra("vm_folder", mDestFolderType.name());
    	getIntent().putExtra("vm_handle", mVmHandle);
    	super.sendResponse(result);
    }
}
