/*
 * A server-action request carrying one string, "conferenceExtension", in a pull-parsable field
 * built with the flag false and this message. The getter and setter forward to that field, and
 * notifyHandler passes the request to the handler's lock-conference method.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class LockConference extends PaucMessage {

    /**
     * Built with the flag false, unlike the single fields of the voicemail requests, which pass
     * true.
     */
    private PullParsableStringType mConferenceExtension = new PullParsableStringType("conferenceExtension", false, this);

    public LockConference() {
        super();
    }

    public LockConference(String verb) {
        super(verb);
    }

    public PaucCategory getCategory() {
        return PaucCategory.Request;
    }

    public PaucSubCategory getSubCategory() {
        return PaucSubCategory.ServerAction;
    }

    public void notifyHandler(PaucMessageHandler handler) {
        handler.handleLockConferenceMessage(this);
    }

    public String getConferenceExtension() {
        return mConferenceExtension.getValue();
    }

    public void setConferenceExtension(String conferenceExtension) {
        this.mConferenceExtension.setValue(conferenceExtension);
    }
}
