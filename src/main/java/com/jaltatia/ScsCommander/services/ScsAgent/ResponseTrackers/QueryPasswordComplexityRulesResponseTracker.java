/*
 * Tracks the reply to a query for the password complexity rules. A PasswordComplexityRulesResponse
 * has three values copied onto the intent: minimum length, maximum length and minimum complexity.
 * The response is then sent and SUCCESS returned. Any other message type is logged and returns
 * BAD_MESSAGE_TYPE. isUserAction returns true.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.messages.PasswordComplexityRulesResponse;

public class QueryPasswordComplexityRulesResponseTracker extends ResponseTracker{

    private static ScsLog Log = new ScsLog(QueryPasswordComplexityRulesResponseTracker.class);

    public QueryPasswordComplexityRulesResponseTracker (
            ResponseTrackerOwner owner,
            Context context,
            ScsResultListener listener,
            int requestType,
            String requestId) {
        super(owner, context, listener, requestType, requestId, "QueryPasswordComplexityRulesResult");
    }

    @Override
    protected ResponseTrackerResult doProcessPaucResponse(PaucMessage message) {
        ResponseTrackerResult result;

        if (message instanceof PasswordComplexityRulesResponse) {
            PasswordComplexityRulesResponse passwordComplexityRulesResponse = (PasswordComplexityRulesResponse) message;

            // The three rule values are copied without checking the response code. They are set
            // before sendResponse so the receiver finds them on the intent under these upper-case
            // keys.
            getIntent().putExtra("MINIMUM_PWD_LENGTH_RESULT_EXTRA",
                    passwordComplexityRulesResponse.getMinPasswordLength());
            getIntent().putExtra("MAXIMUM_PWD_LENGTH_RESULT_EXTRA",
                    passwordComplexityRulesResponse.getMaxPasswordLength());
            getIntent().putExtra("MINIMUM_PWD_COMPLEXITY_RESULT_EXTRA",
                    passwordComplexityRulesResponse.getMinPasswordComplexity());

            sendResponse(passwordComplexityRulesResponse);

            result = ResponseTrackerResult.SUCCESS;
        } else {
            Log.d("ScsCommander", "ChangePasswordResponseTracker did not expect right reponse type: " + message);
            result = ResponseTrackerResult.BAD_MESSAGE_TYPE;
        }

        return result;
    }

    /**
     * Returns true, which marks the query as user-started, unlike the other query trackers here
     * that return false.
     */
    public boolean isUserAction() {
        return true;
    }
}
