/*
 * Tracks the reply to a query for the user's call facility numbers. A CallFacilityNumbersResponse
 * has its home and cell numbers copied onto the intent as "home_number" and "cell_number". The
 * response is then sent and SUCCESS returned. Any other message type is logged and returns
 * BAD_MESSAGE_TYPE. isUserAction returns false.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.messages.CallFacilityNumbersResponse;

public class QueryCallFacilityNumbersResponseTracker extends ResponseTracker {
    private static ScsLog Log = new ScsLog(QueryCallFacilityNumbersResponseTracker.class);

    public QueryCallFacilityNumbersResponseTracker (ResponseTrackerOwner owner, Context context,
                                                    ScsResultListener listener, int requestType,
                                                    String queryCfnId) {
        super(owner, context, listener, requestType, queryCfnId,
                "QueryCallFacilityNumbersResult");
    }

    @Override
    protected ResponseTrackerResult doProcessPaucResponse(PaucMessage message) {
        ResponseTrackerResult result;
        if (message instanceof CallFacilityNumbersResponse) {
            CallFacilityNumbersResponse callFacilityNumbersResponse = (CallFacilityNumbersResponse) message;

            // The numbers are copied without checking the response code, so an error reply still
            // carries whatever the two getters return. They are set before sendResponse so they
            // are on the intent when it is sent.
            getIntent().putExtra("home_number", callFacilityNumbersResponse.getHomeNumber());
            getIntent().putExtra("cell_number", callFacilityNumbersResponse.getCellNumber());
            sendResponse(callFacilityNumbersResponse);

            result = ResponseTrackerResult.SUCCESS;
        } else {
            Log.d("ScsCommander", "did not expect right response type: " + message);
            result = ResponseTrackerResult.BAD_MESSAGE_TYPE;
        }

        return result;
    }

    public boolean isUserAction() {
        return false;
    }
}
