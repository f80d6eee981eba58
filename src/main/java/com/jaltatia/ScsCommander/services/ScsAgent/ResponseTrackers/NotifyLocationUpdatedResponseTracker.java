/*
 * Tracks the reply to a location-updated notification. A GenericResponse is passed to the
 * inherited sendResponse without any added extras, and the method returns SUCCESS. Any other
 * message type is logged and returns BAD_MESSAGE_TYPE. isUserAction returns false, which marks
 * this request as not started by the user.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.messages.GenericResponse;

public class NotifyLocationUpdatedResponseTracker extends ResponseTracker {
    private static ScsLog Log = new ScsLog(NotifyLocationUpdatedResponseTracker.class);

    public NotifyLocationUpdatedResponseTracker(ResponseTrackerOwner owner, Context context,
                                                ScsResultListener listener, int requestType,
                                                String notifyLocationsId) {
        // Uses the base constructor that takes no expiry argument, unlike the trackers that pass
        // their own timeout in milliseconds.
        super(owner, context, listener, requestType, notifyLocationsId, "NotifyLocationUpdatedResult");
    }

    @Override
    protected ResponseTrackerResult doProcessPaucResponse(PaucMessage message) {
        ResponseTrackerResult result;

        if (message instanceof GenericResponse) {
            sendResponse((GenericResponse) message);

            result = ResponseTrackerResult.SUCCESS;
        } else {
            Log.d("ScsCommander", "NotifyLocationUpdatedResponseTracker did not expect right reponse type: " + message);
            result = ResponseTrackerResult.BAD_MESSAGE_TYPE;
        }
        return result;
    }

    public boolean isUserAction() {
        return false;
    }
}
