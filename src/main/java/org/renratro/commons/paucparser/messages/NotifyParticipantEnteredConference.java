/*
 * Represents a notification that a participant entered a conference. It holds a
 * conference-extension string and a conference-participant element, each created with this message
 * as owner but with different boolean flags. The extension is read and written as a string, while
 * the participant element is returned directly for in-place access. Dispatch calls the handler's
 * participant-entered-conference callback and reports Request/Notification.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.ConferenceParticipant;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class NotifyParticipantEnteredConference extends PaucMessage
{
    private PullParsableStringType    mConferenceExtension = new PullParsableStringType("conferenceExtension", false, this);

    private ConferenceParticipant     mConferenceParticipant = new ConferenceParticipant("conferenceParticipant", true, this);

    public NotifyParticipantEnteredConference()
    {

    }

    public NotifyParticipantEnteredConference(String aXml)
    {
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
        aHandler.handleNotifyParticipantEnteredConferenceMessage(this);
    }

    public String getConferenceExtension()
    {
        return mConferenceExtension.getValue();
    }

    public void setConferenceExtension(String aConferenceExtension)
    {
        mConferenceExtension.setValue(aConferenceExtension);
    }

    /**
     * Returns the live element, so any changes the caller makes become part of this message.
     */
    public ConferenceParticipant getConferenceParticipant()
    {
        return mConferenceParticipant;
    }
}
