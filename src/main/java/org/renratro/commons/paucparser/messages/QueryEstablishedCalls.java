/*
 * A field-less Query request. Its identity is conveyed to handlers only through the Request/Query
 * category pair and the handler callback chosen in notifyHandler.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;

public class QueryEstablishedCalls extends PaucMessage {

    public QueryEstablishedCalls(String source) {
        super(source);
    }

    public QueryEstablishedCalls() {
    }

    @Override
    public PaucCategory getCategory() {
        return PaucCategory.Request;
    }

    @Override
    public PaucSubCategory getSubCategory() {
        return PaucSubCategory.Query;
    }

    /**
     * Dispatch runs through the message rather than the handler, so adding a message type means
     * adding a matching handleXxxMessage method.
     */
    @Override
    public void notifyHandler(PaucMessageHandler handler) {
        handler.handleQueryEstablishedCallsMessage(this);
    }

}
