/*
 * Request message in the ServerAction subcategory carrying two strings, conferenceExtension and
 * participantHandle. Each is held in its own pull-parsable field and reached through a getter and
 * setter pair. The conferenceExtension element name and type match the field of the same name in
 * ConferenceStatusResponse.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class DisconnectConferenceParticipant extends PaucMessage
{
    /**
     * Built with the flag false, while participantHandle below uses true. Apart from that flag,
     * this class handles the two fields the same way.
     */
    private PullParsableStringType mConferenceExtension = new PullParsableStringType("conferenceExtension", false, this);
    private PullParsableStringType mParticipantHandle = new PullParsableStringType("participantHandle", true, this);

    public DisconnectConferenceParticipant()
    {
        super();
    }

    public DisconnectConferenceParticipant(String rawXml)
    {
        super(rawXml);
    }

    @Override
    public PaucCategory getCategory()
    {
        return PaucCategory.Request;
    }

    @Override
    public PaucSubCategory getSubCategory()
    {
        return PaucSubCategory.ServerAction;
    }

    @Override
    public void notifyHandler(PaucMessageHandler handler)
    {
        // Dispatches by concrete type to the participant-disconnect handler method.
        handler.handleDisconnectConferenceParticipantMessage(this);
    }

    public String getConferenceExtension()
    {
        return mConferenceExtension.getValue();
    }

    public void setConferenceExtension(String conferenceExtension)
    {
        mConferenceExtension.setValue(conferenceExtension);
    }

    public String getParticipantHandle()
    {
        return mParticipantHandle.getValue();
    }

    public void setParticipantHandle(String participantHandle)
    {
        mParticipantHandle.setValue(participantHandle);
    }
}
