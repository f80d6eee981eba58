/*
 * A payload-free Query request. The two constructors only differ in whether a source string is
 * passed up to PaucMessage, and every override returns a fixed value or callback.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;

public class QueryServerInformation extends PaucMessage {
    
    public QueryServerInformation(String source) {
        super(source);
    }

    public QueryServerInformation() {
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
     * Hands the handler this exact instance through its dedicated callback, keeping the dispatch
     * decision inside the message type.
     */
    @Override
    public void notifyHandler(PaucMessageHandler handler) {
        handler.handleQueryServerInformationMessage(this);
    }

}
