/*
 * Tracks the reply to a query for the user's current locations. A CurrentLocationResponse with a
 * code that maps to SCS_OK has each FullLocation wrapped in an ScsLocation. That list goes onto
 * the intent as "locations" before the response is sent. An error code is logged, and the response
 * is still sent without the list. Other message types return BAD_MESSAGE_TYPE. isUserAction
 * returns true.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;

import com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator.ScsLocation;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

import java.util.ArrayList;

import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.messages.CurrentLocationResponse;
import org.renratro.commons.paucparser.messages.complextypes.FullLocation;

public class QueryCurrentLocationResponseTracker extends ResponseTracker {
    private static ScsLog Log = new ScsLog(QueryCurrentLocationResponseTracker.class);

    public QueryCurrentLocationResponseTracker(ResponseTrackerOwner owner, Context context,
                                               ScsResultListener listener, int requestType,
                                               String requestId) {
        super(owner, context, listener, requestType, requestId,
                "QueryCurrentLocationResult");
    }

    @Override
    protected ResponseTrackerResult doProcessPaucResponse(PaucMessage message) {
        ResponseTrackerResult result;
        if (message instanceof CurrentLocationResponse) {
            CurrentLocationResponse paucResponse = (CurrentLocationResponse) message;
            // The base class helper converts the raw code first. On any result other than SCS_OK,
            // the "locations" extra is omitted, yet SUCCESS is still returned.
            if (convertPaucResponseCodeToScsResult(paucResponse) == ScsResult.SCS_OK) {
                ArrayList<ScsLocation> out = new ArrayList<ScsLocation>();
                // One ScsLocation is made per FullLocation, in the same order. An empty list
                // yields an empty "locations" extra. Because the list goes into a parcelable
                // extra, ScsLocation must be Parcelable.
                for (FullLocation fullLoc : paucResponse.getFullLocations()) {
                    out.add(new ScsLocation(fullLoc));
                }
                getIntent().putParcelableArrayListExtra("locations", out);
            } else {
                Log.d("ScsCommander", "QueryCurrentLocationResponseTracker error reponse: " + paucResponse.getResponseCode());
            }

            sendResponse(paucResponse);

            result = ResponseTrackerResult.SUCCESS;
        } else {
            Log.d("ScsCommander", "QueryCurrentLocationResponseTracker did not expect right response type: " + message);
            result = ResponseTrackerResult.BAD_MESSAGE_TYPE;
        }

        return result;
    }

    public boolean isUserAction() {
        return true;
    }
}
