/*
 * Tracks the reply to a query for the domain information. A DomainInformationResponse has its SIP
 * and IM domains placed on the intent as "sip_domain" and "im_domain". The response is then sent
 * and SUCCESS returned. Any other message type is logged and returns BAD_MESSAGE_TYPE. The tracker
 * passes its own expiry to the base constructor, and isUserAction returns false.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.messages.DomainInformationResponse;

public class QueryDomainInformationResponseTracker extends ResponseTracker {
    private static ScsLog Log = new ScsLog(QueryDomainInformationResponseTracker.class);

    /**
     * 20000 ms, which is 20 seconds. It is passed to the base constructor as this request's
     * expiry.
     */
    private static final int EXPIRY_TIMEOUT_MS = 20000;

    public QueryDomainInformationResponseTracker (ResponseTrackerOwner owner, Context context,
                                                      ScsResultListener listener, int requestType,
                                                      String queryDomainInfoId) {
        super(owner, context, listener, requestType, queryDomainInfoId, "QueryDomainInformationResult", EXPIRY_TIMEOUT_MS);
    }

    @Override
    protected ResponseTrackerResult doProcessPaucResponse(PaucMessage message) {
        ResponseTrackerResult result;

        if (message instanceof DomainInformationResponse) {
            DomainInformationResponse domainInfoResponse = (DomainInformationResponse) message;
            // Both domains are copied without checking the response code, before sendResponse, so
            // they are on the intent when it is sent.
            getIntent().putExtra("sip_domain", domainInfoResponse.getSipDomain());
            getIntent().putExtra("im_domain", domainInfoResponse.getImDomain());
            sendResponse(domainInfoResponse);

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
