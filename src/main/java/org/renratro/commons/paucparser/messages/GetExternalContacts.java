/*
 * A query request carrying one int, "version", stored in a pull-parsable field built with the flag
 * true and this message. getVersion and setVersion forward to that field with no checks, and
 * notifyHandler sends the message to its own handler method.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableIntType;

public class GetExternalContacts extends PaucMessage {

    private PullParsableIntType mVersion = new PullParsableIntType("version", true, this);

    public GetExternalContacts() {
        super();
    }

    public GetExternalContacts(String verb) {
        super(verb);
    }

    public PaucCategory getCategory() {
        return PaucCategory.Request;
    }

    public PaucSubCategory getSubCategory() {
        return PaucSubCategory.Query;
    }

    /**
     * Each message type calls its own handler method.
     */
    public void notifyHandler(PaucMessageHandler handler) {
        handler.handleGetExternalContactsMessage(this);
    }

    public int getVersion() {
        return mVersion.getValue();
    }

    public void setVersion(int version) {
        this.mVersion.setValue(version);
    }
}
