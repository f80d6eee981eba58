/*
 * A field-less Query request. It is separate from QueryServerInformation only by class and by the
 * handler callback it triggers, since both report the same Request/Query categories.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;

public class QueryServerInformationEx extends PaucMessage {
    
    public QueryServerInformationEx(String source) {
        super(source);
    }

    public QueryServerInformationEx() {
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
     * Calls handleQueryServerInformationExMessage, not the non-Ex callback, which is the only
     * behavioural difference from QueryServerInformation.
     */
    @Override
    public void notifyHandler(PaucMessageHandler handler) {
        handler.handleQueryServerInformationExMessage(this);
    }

}
