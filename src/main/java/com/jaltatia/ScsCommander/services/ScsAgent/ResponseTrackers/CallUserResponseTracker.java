/*
 * Converts the server's reply to a make-call request into a sentence for the user and broadcasts
 * it with the call's details. The response code picks the text: 200 names the matched user and the
 * originating number, 404 reports the user as not callable, and any other code gives a generic
 * failure. Every accepted CallUserResponse returns SUCCESS even when the call failed; only a wrong
 * message type returns BAD_MESSAGE_TYPE. The overridden sendResponse adds destination, facility,
 * origination and contact type extras on every send.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCallContext;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactType;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsCallFacility;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

import java.util.List;

import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.messages.CallUserResponse;
import org.renratro.commons.paucparser.messages.complextypes.CallableUserDetails;

public class CallUserResponseTracker extends ResponseTracker
{
    private static ScsLog Log = new ScsLog(CallUserResponseTracker.class);
    /**
     * Destination of the call, used in the fallback text on a 200 and sent as call_destination.
     */
    private String mCalledParty;
    private String mOrigCalledParty;
    /**
     * Originating number; on a 200 it fills the second placeholder of call_command_from.
     */
    private String mCalledFrom;
    private ScsCallFacility.Facility mFacility;
    ScsCallContext mCallContext;

    public CallUserResponseTracker(ResponseTrackerOwner owner, Context ctx, ScsResultListener listener, int handle, String resultType, String calledParty, String origCalledParty, String calledFrom, ScsCallFacility.Facility facility, ScsCallContext callContext)
    {
        super(owner, ctx, listener, handle, resultType, "MakeCallResult");
        mCalledParty = calledParty;
        mCalledFrom = calledFrom;
        mOrigCalledParty = origCalledParty;
        mCallContext = callContext;
        mFacility = facility;
    }

    @Override
    protected ResponseTrackerResult doProcessPaucResponse(PaucMessage response)
    {
        CallUserResponse callUserResponse;

        if(response instanceof CallUserResponse)
        {
            callUserResponse = (CallUserResponse) response;
        }
        else
        {
            Log.d("ScsCommander", "CallUserResponseTracker did not expect right reponse type: " + response);
            return ResponseTrackerResult.BAD_MESSAGE_TYPE;
        }

        String naturalLanguageResponse;
        // Stays null except on a 200, where it takes the calling-from number rather than the
        // destination.
        String calledParty = null;

        if (callUserResponse.getResponseCode() == 200)
        {
            calledParty = mCalledFrom;

            try
            {
                List<CallableUserDetails> users = callUserResponse.getCallableUserDetails();
                // Only the first entry of the returned user list is named; an empty list throws
                // IndexOutOfBoundsException and falls to the catch below.
                naturalLanguageResponse = getContext().getString(R.string.call_command_from,
                        users.get(0).getName(), calledParty);
            }
            catch (IndexOutOfBoundsException ex)
            {
                // No matched user details: fall back to the dialled party
                naturalLanguageResponse = getContext().getString(R.string.call_command_from, mCalledParty, calledParty);
            }
        }
        else if (callUserResponse.getResponseCode() == 404)
        {
            naturalLanguageResponse = getContext().getString(R.string.user_not_callable);
        } else {
            // Any other response code gets a generic failure message
            naturalLanguageResponse = getContext().getString(R.string.operation_failed);
        }

        // Passes the chosen text through the inherited two-argument send; the 404 and other codes
        // still end as SUCCESS here.
        sendResponse(callUserResponse, naturalLanguageResponse);
        return ResponseTrackerResult.SUCCESS;
    }

    @Override
    public void sendResponse(ScsResult scsResult)
    {
        getIntent().putExtra("call_destination", mCalledParty);
        getIntent().putExtra("orig_call_destination", mOrigCalledParty);
        // mFacility and mCallContext must be non-null here, since toString() and
        // getCallOrigination() are called on them unconditionally.
        getIntent().putExtra("call_facility_extra", mFacility.toString());
        getIntent().putExtra("call_origination", mCallContext.getCallOrigination().name());

        UniversalContactType type = mCallContext.getContactType();
        // Contact type is optional; null is sent as a null extra instead of failing on name().
        String sendingType = (type != null) ? type.name() : null;

        getIntent().putExtra("call_contact_type", sendingType);

        super.sendResponse(scsResult);
    }

    @Override
    public boolean isUserAction()
    {
        return true;
    }
}
