/*
 * Notification of a change of active conference talker, made of a conference extension string plus
 * a nested participant object. getCategory still returns Request, with Notification as the
 * sub-category, and notifyHandler passes the message to the talker-changed handler method.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.ConferenceParticipant;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class NotifyActiveConferenceTalkerChanged extends PaucMessage {
    private PullParsableStringType mConferenceExtension = new PullParsableStringType("conferenceExtension", false, this);
    /**
     * Both elements here take false as the second argument. The participant object is created once
     * and exposed directly through getConferenceParticipant, so reads and edits go to this
     * instance.
     */
    private ConferenceParticipant mConferenceParticipant = new ConferenceParticipant("conferenceParticipant", false, this);

    public NotifyActiveConferenceTalkerChanged() {
        super();
    }

    public NotifyActiveConferenceTalkerChanged(String xmlString) {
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
        handler.handleNotifyActiveConferenceTalkerChangedMessage(this);
    }

    public String getConferenceExtension() {
        return mConferenceExtension.getValue();
    }

    public void setConferenceExtension(String conferenceExtension) {
        mConferenceExtension.setValue(conferenceExtension);
    }

    public ConferenceParticipant getConferenceParticipant() {
        return mConferenceParticipant;
    }
}
