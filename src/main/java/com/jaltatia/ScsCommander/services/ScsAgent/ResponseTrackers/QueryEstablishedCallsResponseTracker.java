/*
 * Tracks the reply to a query for the calls currently established. An EstablishedCallsResponse
 * with code 200 has each Call wrapped in an ExternalCallData. That list goes onto the intent as
 * "established_calls". The response is then sent whatever its code, and SUCCESS is returned. Any
 * other message type is logged and returns BAD_MESSAGE_TYPE. isUserAction returns false.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ExternalCallData;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

import java.util.ArrayList;
import java.util.List;

import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.messages.EstablishedCallsResponse;
import org.renratro.commons.paucparser.messages.complextypes.Call;

/**
 * Response tracker for QueryEstablishedCalls request type
 * <p/>
 * We are looking for responses of type
 * QueryEstablishedCallsResult
 */
public class QueryEstablishedCallsResponseTracker extends ResponseTracker {
    private static ScsLog Log = new ScsLog(QueryEstablishedCallsResponseTracker.class);

    /**
     * @param owner           Listener for when response is received
     * @param context         Used to send broadcasts
     */
    public QueryEstablishedCallsResponseTracker(
            ResponseTrackerOwner owner,
            Context context, ScsResultListener scsResultListener, int handle, String callId) {
        super(owner, context, scsResultListener, handle, callId, "QueryEstablishedCallsResult");
    }

    @Override
    protected ResponseTrackerResult doProcessPaucResponse(PaucMessage message) {
        ResponseTrackerResult result;

        if (message instanceof EstablishedCallsResponse) {
            EstablishedCallsResponse paucResponse = (EstablishedCallsResponse) message;

            // The raw code is compared with 200 directly rather than converted. For any other
            // code, such as 500, the response is still sent, but without an "established_calls"
            // extra.
            if (paucResponse.getResponseCode() == 200) {
                List<Call> calls = paucResponse.getCalls();

                ArrayList<ExternalCallData> externalCalls = new ArrayList<ExternalCallData>();

                // One ExternalCallData is made per Call, in the same order. An empty call list
                // gives an empty extra. ExternalCallData must be Parcelable to fit
                // putParcelableArrayListExtra.
                for (Call call : calls) {
                    ExternalCallData newExternalCallData = new ExternalCallData(call);
                    externalCalls.add(newExternalCallData);

                }

                getIntent().putParcelableArrayListExtra("established_calls", externalCalls);
            }

            sendResponse(paucResponse);

            result = ResponseTrackerResult.SUCCESS;
        } else {
            Log.d("ScsCommander", "QueryEstablishedCallsResponseTracker did not expect right reponse type: " + message);
            result = ResponseTrackerResult.BAD_MESSAGE_TYPE;
        }

        return result;
    }

    public boolean isUserAction() {
        return false;
    }
}
