/*
 * Tracks the reply to a personal directory request. This tracker sends no result intent itself. A
 * PersonalDirectoryResponse goes to the optional DirectoryDeltasListener together with the request
 * handle, then the timer is disarmed and SUCCESS is returned. Any other message type is logged and
 * returns BAD_MESSAGE_TYPE. The tracker passes a longer expiry of its own to the base constructor.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;

import com.jaltatia.ScsCommander.DirectoryManager.DirectoryDeltasListener;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.messages.PersonalDirectoryResponse;

public class PersonalDirectoryResponseTracker extends ResponseTracker {
    private static ScsLog Log = new ScsLog(PersonalDirectoryResponseTracker.class);
    /**
     * Holds the same value as requestType. It is handed back to the DirectoryDeltasListener with
     * each response.
     */
    private int mHandle;
    /**
     * 45000 ms, which is 45 seconds. It is passed to the base constructor as this tracker's
     * expiry.
     */
    private static final int DIRECTORY_RESPONSE_EXPIRY_IN_MS = 45000;
    private DirectoryDeltasListener mDirectoryDeltasListener;

    public PersonalDirectoryResponseTracker(ResponseTrackerOwner owner, Context context,
                                            ScsResultListener listener, DirectoryDeltasListener directoryDeltasListener, int requestType,
                                            String personalDirectoryId) {
        super(owner, context, listener, requestType, personalDirectoryId,
                "PersonalDirectoryResult", DIRECTORY_RESPONSE_EXPIRY_IN_MS);

        mHandle = requestType;
        mDirectoryDeltasListener = directoryDeltasListener;
    }

    @Override
    protected ResponseTrackerResult doProcessPaucResponse(PaucMessage message) {
        ResponseTrackerResult result;
        if (message instanceof PersonalDirectoryResponse) {
            PersonalDirectoryResponse response = (PersonalDirectoryResponse) message;
            // The listener may be null. In that case the response is dropped, but the timer is
            // still disarmed and SUCCESS is still returned.
            if (mDirectoryDeltasListener != null) {
                mDirectoryDeltasListener.handlePersonalDirectoryResponse(response, mHandle);
            }
            // Runs whether or not a listener was set. The timer stops once a response of the right
            // type has arrived.
            disarmTimer();

            result = ResponseTrackerResult.SUCCESS;
        } else {
            Log.d("ScsCommander", "PersonalDirectoryResponseTracker did not expect right reponse type: " + message);
            result = ResponseTrackerResult.BAD_MESSAGE_TYPE;
        }
        return result;
    }

    public boolean isUserAction() {
        return true;
    }
}
