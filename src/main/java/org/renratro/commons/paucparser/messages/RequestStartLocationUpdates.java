/*
 * A ServerAction request carrying one string element, jid. Its accessors delegate to a
 * PullParsableStringType owned by this message, and notifyHandler routes it to
 * handleRequestStartLocationUpdatesMessage.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class RequestStartLocationUpdates extends PaucMessage {

    /**
     * The jid element is created with a true flag and this message as owner. It has the same shape
     * as the jid element in RequestStopLocationUpdates.
     */
    private PullParsableStringType mJid = new PullParsableStringType("jid", true, this);

    public RequestStartLocationUpdates() {
    }

    public RequestStartLocationUpdates(String content) {
        super(content);
    }

    @Override
    public PaucCategory getCategory() {
        return PaucCategory.Request;
    }

    @Override
    public PaucSubCategory getSubCategory() {
        return PaucSubCategory.ServerAction;
    }

    /**
     * Only the callback name separates this message from RequestStopLocationUpdates, because both
     * report Request/ServerAction and both carry a jid.
     */
    @Override
    public void notifyHandler(PaucMessageHandler handler) {
        handler.handleRequestStartLocationUpdatesMessage(this);
    }

    public String getJid() {
        return mJid.getValue();
    }

    public void setJid(String jid) {
        mJid.setValue(jid);
    }
}
