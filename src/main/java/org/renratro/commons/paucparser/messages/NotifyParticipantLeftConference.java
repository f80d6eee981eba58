/*
 * Represents a notification that a participant left a conference, with the same two parts as the
 * entered-conference message: a conference-extension string and a conference-participant element,
 * both owned by this message. Only the handler callback differs: dispatch goes to the
 * participant-left-conference method. The category pair is again Request/Notification.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.ConferenceParticipant;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class NotifyParticipantLeftConference extends PaucMessage
{
    private PullParsableStringType    mConferenceExtension = new PullParsableStringType("conferenceExtension", false, this);

    private ConferenceParticipant     mConferenceParticipant = new ConferenceParticipant("conferenceParticipant", true, this);
    public NotifyParticipantLeftConference()
    {

    }

    public NotifyParticipantLeftConference(String aXml)
    {
        // Field initializers run after this call returns, so both elements above are built only
        // after the superclass constructor has taken aXml.
        super(aXml);
    }

    public PaucCategory getCategory()
    {
        return PaucCategory.Request;
    }

    public PaucSubCategory getSubCategory()
    {
        return PaucSubCategory.Notification;
    }

    @Override
    public void notifyHandler(PaucMessageHandler aHandler)
    {
        aHandler.handleNotifyParticipantLeftConferenceMessage(this);
    }

    public String getConferenceExtension()
    {
        return mConferenceExtension.getValue();
    }

    public void setConferenceExtension(String aConferenceExtension)
    {
        mConferenceExtension.setValue(aConferenceExtension);
    }

    public ConferenceParticipant getConferenceParticipant()
    {
        return mConferenceParticipant;
    }
}
