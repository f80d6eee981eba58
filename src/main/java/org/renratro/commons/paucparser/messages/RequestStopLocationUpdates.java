/*
 * A ServerAction request with one string element, jid. It has the same structure as
 * RequestStartLocationUpdates, but notifyHandler routes it to
 * handleRequestStopLocationUpdatesMessage.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class RequestStopLocationUpdates extends PaucMessage {

    /**
     * The jid element, given a true flag and this message as owner. getJid and setJid only pass
     * values to and from it.
     */
    private PullParsableStringType mJid = new PullParsableStringType("jid", true, this);

    public RequestStopLocationUpdates() {
    }

    public RequestStopLocationUpdates(String content) {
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
     * Dispatching through the message's own type is what separates stop from start, since their
     * category, subcategory and fields are identical.
     */
    @Override
    public void notifyHandler(PaucMessageHandler handler) {
        handler.handleRequestStopLocationUpdatesMessage(this);
    }

    public String getJid() {
        return mJid.getValue();
    }

    public void setJid(String jid) {
        mJid.setValue(jid);
    }
}
