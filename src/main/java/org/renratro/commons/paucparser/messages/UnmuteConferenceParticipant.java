/*
 * A PAUC request message with two string fields. Each field is bound to this message through its
 * PullParsableStringType, so parsing fills the fields and serialising reads them. The accessors
 * only read and write those fields' values. notifyHandler dispatches to the handler's unmute
 * method, so a handler can process the message without checking its type.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

/**
 * ServerAction request undoing MuteConferenceParticipant for one participant.
 */
public class UnmuteConferenceParticipant extends PaucMessage {
    private PullParsableStringType mConferenceExtension = new PullParsableStringType("conferenceExtension", false, this);
    private PullParsableStringType mParticipantHandle = new PullParsableStringType("participantHandle", true, this);

    public UnmuteConferenceParticipant() {
        super();
    }

    public UnmuteConferenceParticipant(String xmlString) {
        super(xmlString);
    }

    @Override
    public PaucCategory getCategory() {
        return PaucCategory.Request;
    }

    @Override
    public PaucSubCategory getSubCategory() {
        return PaucSubCategory.ServerAction;
    }

    @Override
    public void notifyHandler(PaucMessageHandler handler) {
        // Double dispatch: the handler method for this message type is chosen here. Any new
        // message type therefore needs its own handler method and its own override of
        // notifyHandler.
        handler.handleUnmuteConferenceParticipantMessage(this);
    }

    public String getConferenceExtension() {
        return mConferenceExtension.getValue();
    }

    public void setConferenceExtension(String conferenceExtension) {
        mConferenceExtension.setValue(conferenceExtension);
    }

    public String getParticipantHandle() {
        return mParticipantHandle.getValue();
    }

    public void setParticipantHandle(String participantHandle) {
        mParticipantHandle.setValue(participantHandle);
    }
}
