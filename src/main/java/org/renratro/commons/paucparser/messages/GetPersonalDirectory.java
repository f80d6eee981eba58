/*
 * A query request with no fields of its own: it reports the Request category and Query
 * subcategory, and notifyHandler passes it to the handler's personal-directory method, so the
 * message type alone carries its meaning.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;

public class GetPersonalDirectory extends PaucMessage {

    public GetPersonalDirectory(String verb) {
        super(verb);
    }

    public GetPersonalDirectory() {
        super();
    }

    public PaucCategory getCategory() {
        return PaucCategory.Request;
    }

    public PaucSubCategory getSubCategory() {
        return PaucSubCategory.Query;
    }

    public void notifyHandler(PaucMessageHandler handler) {
        handler.handleGetPersonalDirectoryMessage(this);
    }
}
