/*
 * Notification pairing a conference extension string with a nested participant object to report a
 * mute state change. The extension passes through a string wrapper, while the participant is
 * handed out as the held instance. It reports Request with the Notification sub-category and
 * dispatches to the mute-state handler method.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.ConferenceParticipant;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class NotifyConferenceParticipantMuteStateChanged extends PaucMessage {
    private PullParsableStringType mConferenceExtension = new PullParsableStringType("conferenceExtension", false, this);
    /**
     * Same element name and type as in the active-talker notification, but created with true
     * instead of false as the second argument.
     */
    private ConferenceParticipant mConferenceParticipant =
        new ConferenceParticipant("conferenceParticipant", true, this);

    public NotifyConferenceParticipantMuteStateChanged() {
        super();
    }

    public NotifyConferenceParticipantMuteStateChanged(String xmlString) {
        super(xmlString);
    }

    @Override
    public PaucCategory getCategory() {
        return PaucCategory.Request;
    }

    @Override
    public PaucSubCategory getSubCategory() {
        return PaucSubCategory.Notification;
    }

    @Override
    public void notifyHandler(PaucMessageHandler handler) {
        handler.handleNotifyConferenceParticipantMuteStateChangedMessage(this);
    }

    public String getConferenceExtension() {
        return mConferenceExtension.getValue();
    }

    public void setConferenceExtension(String conferenceExtension) {
        mConferenceExtension.setValue(conferenceExtension);
    }

    /**
     * Returns the live object, so changes made through it become part of this message.
     */
    public ConferenceParticipant getConferenceParticipant() {
        return mConferenceParticipant;
    }
}
