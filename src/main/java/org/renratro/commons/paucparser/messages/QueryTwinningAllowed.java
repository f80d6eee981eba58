/*
 * A field-less Request in the Query subcategory. It differs from QueryTwinning only in the handler
 * callback it invokes.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;

public class QueryTwinningAllowed extends PaucMessage {

    public QueryTwinningAllowed(String source) {
        super(source);
    }

    public QueryTwinningAllowed() {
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
     * Dispatches to handleQueryTwinningAllowedMessage, giving the handler this instance without
     * requiring a cast.
     */
    @Override
    public void notifyHandler(PaucMessageHandler handler) {
        handler.handleQueryTwinningAllowedMessage(this);
    }

}
