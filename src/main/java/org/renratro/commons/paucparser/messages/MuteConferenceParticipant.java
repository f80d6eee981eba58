/*
 * Request message of the ServerAction sub-category that carries a participant handle and a
 * conference extension, both as string elements whose values the getters and setters pass through.
 * notifyHandler dispatches it to the handler's single-participant mute method.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class MuteConferenceParticipant extends PaucMessage {
    /**
     * The extension element is created with false and the handle with true as the second argument.
     * The mute-all message uses the same false setting for its extension.
     */
    private PullParsableStringType mConferenceExtension = new PullParsableStringType("conferenceExtension", false, this);
    private PullParsableStringType mParticipantHandle = new PullParsableStringType("participantHandle", true, this);

    public MuteConferenceParticipant() {
        super();
    }

    public MuteConferenceParticipant(String xmlString) {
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
        // The handler sees the concrete message type through the method called here, so its side
        // needs no instanceof check or cast.
        handler.handleMuteConferenceParticipantMessage(this);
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
