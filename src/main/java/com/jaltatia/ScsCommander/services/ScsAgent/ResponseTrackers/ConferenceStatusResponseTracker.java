/*
 * Converts a conference status reply into the app's own ConferenceParticipant objects. When the
 * reply code is 200, it attaches them with the conference extension, lock flag and start time
 * before sending. Replies with other codes are still sent, just without those extras, and still
 * return SUCCESS. Non-conference messages are logged and rejected, and this tracker is not a user
 * action.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

import java.util.ArrayList;
import java.util.List;

import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.messages.ConferenceStatusResponse;
import org.renratro.commons.paucparser.messages.complextypes.ConferenceParticipant;

public class ConferenceStatusResponseTracker extends ResponseTracker
{
    private static ScsLog Log = new ScsLog(ConferenceStatusResponseTracker.class);

    public ConferenceStatusResponseTracker(ResponseTrackerOwner owner, Context ctx, ScsResultListener listener, int handle,
            String resultType)
    {
        super(owner, ctx, listener, handle, resultType, "ConferenceStatusResult");
    }

    @Override
    protected ResponseTrackerResult doProcessPaucResponse(PaucMessage response)
    {
        if (response instanceof ConferenceStatusResponse)
        {
            ConferenceStatusResponse conferenceStatusResponse = (ConferenceStatusResponse) response;

            List<ConferenceParticipant> paucConferenceParticipantList = conferenceStatusResponse.getConferenceParticipants();
            // Two classes share the name ConferenceParticipant, so the app's version is written
            // fully qualified while the imported one is the library's.
            ArrayList<com.jaltatia.ScsCommander.services.ScsAgent.ConferenceParticipant> conferenceParticipantList = new ArrayList<com.jaltatia.ScsCommander.services.ScsAgent.ConferenceParticipant>();
            // The list is built for every reply, even though it is only attached on a 200.
            for (ConferenceParticipant onConference : paucConferenceParticipantList)
            {
                conferenceParticipantList.add(new com.jaltatia.ScsCommander.services.ScsAgent.ConferenceParticipant(onConference));
            }

            // For example, a 404 reply sends only the base result, with no participant list or
            // conference details.
            if (conferenceStatusResponse.getResponseCode() == 200)
            {
                getIntent().putParcelableArrayListExtra("conference_participants", conferenceParticipantList);
                getIntent().putExtra("conference_extension", conferenceStatusResponse.getConferenceExtension());
                getIntent().putExtra("conference_lock", conferenceStatusResponse.getIsLocked());
                getIntent().putExtra("conference_start_time", conferenceStatusResponse.getStartTime());
            }

            sendResponse(conferenceStatusResponse);
            return ResponseTrackerResult.SUCCESS;
        }
        else
        {
            Log.d("ScsCommander", "ConferenceStatusResponseTracker did not expect right reponse type: " + response);
            return ResponseTrackerResult.BAD_MESSAGE_TYPE;
        }
    }

    @Override
    public boolean isUserAction()
    {
        return false;
    }
}
