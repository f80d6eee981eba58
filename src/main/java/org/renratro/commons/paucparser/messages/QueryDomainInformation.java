/*
 * A Request message in the Query subcategory with no payload fields. The source constructor
 * delegates to PaucMessage, and the no-argument constructor relies on its defaults.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;

public class QueryDomainInformation extends PaucMessage {
    
    public QueryDomainInformation(String source) {
        super(source);
    }

    public QueryDomainInformation() {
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
     * The message calls the handler method that matches its own type, so handlers can branch by
     * message class without inspecting the category values.
     */
    @Override
    public void notifyHandler(PaucMessageHandler handler) {
        handler.handleQueryDomainInformationMessage(this);
    }

}
