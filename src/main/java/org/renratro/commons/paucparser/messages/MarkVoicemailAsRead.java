/*
 * A server-action request carrying one string, "voicemailId", held in a pull-parsable field built
 * with the flag true and this message. getVoicemailId and setVoicemailId forward to that field
 * without checks.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class MarkVoicemailAsRead extends PaucMessage {

    private PullParsableStringType mVoicemailId = new PullParsableStringType("voicemailId", true, this);

    public MarkVoicemailAsRead() {
        super();
    }

    public MarkVoicemailAsRead(String verb) {
        super(verb);
    }

    public PaucCategory getCategory() {
        return PaucCategory.Request;
    }

    public PaucSubCategory getSubCategory() {
        return PaucSubCategory.ServerAction;
    }

    /**
     * Routes the request to the mark-as-read handler method; the unread request has the same field
     * and differs only in this dispatch call and its class.
     */
    public void notifyHandler(PaucMessageHandler handler) {
        handler.handleMarkVoicemailAsReadMessage(this);
    }

    public String getVoicemailId() {
        return mVoicemailId.getValue();
    }

    public void setVoicemailId(String voicemailId) {
        this.mVoicemailId.setValue(voicemailId);
    }
}
