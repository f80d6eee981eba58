/*
 * A Request message in the Query subcategory that holds no fields. Building it from a source
 * string defers all handling of that string to PaucMessage.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;

public class QueryPasswordComplexityRules extends PaucMessage {
    
    public QueryPasswordComplexityRules(String source) {
        super(source);
    }

    public QueryPasswordComplexityRules() {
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
     * Routes to handleQueryPasswordComplexityRulesMessage. This method, not getCategory or
     * getSubCategory, is what tells this query apart from the other field-less queries.
     */
    @Override
    public void notifyHandler(PaucMessageHandler handler) {
        handler.handleQueryPasswordComplexityRulesMessage(this);
    }

}
