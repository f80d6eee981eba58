/*
 * Request message of the ServerAction sub-category carrying a single conference extension string.
 * The getter and setter read and write it through a string element wrapper, and notifyHandler
 * routes the message to the handler's mute-all method.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class MuteAllConferenceParticipants extends PaucMessage {
    /**
     * Built with false as the second constructor argument. The single-participant mute message
     * passes true for its participant handle.
     */
    private PullParsableStringType mConferenceExtension = new PullParsableStringType("conferenceExtension", false, this);

    public MuteAllConferenceParticipants() {
        super();
    }

    public MuteAllConferenceParticipants(String xmlString) {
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
        handler.handleMuteAllConferenceParticipantsMessage(this);
    }

    public String getConferenceExtension() {
        return mConferenceExtension.getValue();
    }

    public void setConferenceExtension(String conferenceExtension) {
        mConferenceExtension.setValue(conferenceExtension);
    }
}
