/*
 * Tracks the reply to a query for the users being followed. A FollowedUsersResponse is reduced to
 * a list holding only each user's IM id. That list is put on the intent as "followed_users_list".
 * The response is then sent and SUCCESS returned. Any other message type is logged and returns
 * BAD_MESSAGE_TYPE. isUserAction returns false.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

import java.util.ArrayList;
import java.util.List;

import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.messages.FollowedUsersResponse;
import org.renratro.commons.paucparser.messages.complextypes.CallableUserDetails;

public class QueryFollowedUsersResponseTracker extends ResponseTracker {
    private static ScsLog Log = new ScsLog(QueryFollowedUsersResponseTracker.class);

    public QueryFollowedUsersResponseTracker (ResponseTrackerOwner owner, Context context,
                                              ScsResultListener listener, int requestType,
                                              String queryFollowedUsersId) {
        super(owner, context, listener, requestType, queryFollowedUsersId,
                "QueryFollowedUsersResult");
    }

    @Override
    protected ResponseTrackerResult doProcessPaucResponse(PaucMessage message) {
        ResponseTrackerResult result;

        if (message instanceof FollowedUsersResponse) {
            FollowedUsersResponse followedUsersResponse = (FollowedUsersResponse) message;
            // The response code is not checked, and this list is iterated without a null check.
            // The response must therefore carry a list, possibly empty; an empty list gives an
            // empty extra.
            List<CallableUserDetails> callableUserDetailList = followedUsersResponse.getCallableUserDetails();
            ArrayList<String> followedUsersList = new ArrayList<String>();
            for (CallableUserDetails callableUserDetails : callableUserDetailList) {
                // A new String is built from each IM id. The entries keep the order of the
                // callable user details.
                followedUsersList.add(new String(callableUserDetails.getImId()));
            }
            getIntent().putStringArrayListExtra("followed_users_list",
                    followedUsersList);
            sendResponse(followedUsersResponse);

            result = ResponseTrackerResult.SUCCESS;
        } else {
            Log.d("ScsCommander", "QueryFollowedUsersResponseTracker did not expect right reponse type: " + message);
            result = ResponseTrackerResult.BAD_MESSAGE_TYPE;
        }

        return result;
    }

    public boolean isUserAction() {
        return false;
    }
}
