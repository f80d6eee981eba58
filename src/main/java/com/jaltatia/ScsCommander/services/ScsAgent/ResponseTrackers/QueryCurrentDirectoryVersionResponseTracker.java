/*
 * Tracks the reply to a query for the current directory version. A CurrentDirectoryVersionResponse
 * has its version placed on the intent as "dir_version". The response is then sent and SUCCESS
 * returned. Any other message type is logged and returns BAD_MESSAGE_TYPE. isUserAction returns
 * false.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.messages.CurrentDirectoryVersionResponse;

public class QueryCurrentDirectoryVersionResponseTracker extends ResponseTracker {
    private static ScsLog Log = new ScsLog(QueryCurrentDirectoryVersionResponseTracker.class);

    public QueryCurrentDirectoryVersionResponseTracker (ResponseTrackerOwner owner, Context context,
                                                    ScsResultListener listener, int requestType,
                                                    String queryCurrentDirectoryVersionId) {
        super(owner, context, listener, requestType, queryCurrentDirectoryVersionId,
                "QueryCurrentDirectoryVersionResult");
    }

    @Override
    protected ResponseTrackerResult doProcessPaucResponse(PaucMessage message) {
        ResponseTrackerResult result;
        if (message instanceof CurrentDirectoryVersionResponse) {
            CurrentDirectoryVersionResponse currentDirectoryVersionResponse = (CurrentDirectoryVersionResponse) message;

            // The version is added without checking the response code. It is placed before
            // sendResponse so the extra is present when the response goes out.
            getIntent().putExtra("dir_version", currentDirectoryVersionResponse.getVersion());
            sendResponse(currentDirectoryVersionResponse);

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
