/*
 * A server-action request carrying one string, "voicemailId", in a pull-parsable field built with
 * the flag true and this message. The getter and setter forward to that field and add no
 * validation.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class MarkVoicemailAsUnread extends PaucMessage {

    private PullParsableStringType mVoicemailId = new PullParsableStringType("voicemailId", true, this);

    public MarkVoicemailAsUnread() {
        super();
    }

    public MarkVoicemailAsUnread(String verb) {
        super(verb);
    }

    public PaucCategory getCategory() {
        return PaucCategory.Request;
    }

    public PaucSubCategory getSubCategory() {
        return PaucSubCategory.ServerAction;
    }

    /**
     * This call sends the request to the mark-as-unread handler method, and it is what sets this
     * class apart from MarkVoicemailAsRead, which holds the same field.
     */
    public void notifyHandler(PaucMessageHandler handler) {
        handler.handleMarkVoicemailAsUnreadMessage(this);
    }

    public String getVoicemailId() {
        return mVoicemailId.getValue();
    }

    public void setVoicemailId(String voicemailId) {
        this.mVoicemailId.setValue(voicemailId);
    }
}
