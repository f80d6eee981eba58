/*
 * A plain response with no fields of its own: it reports the Response subcategory and sends itself
 * to the handler's generic-response method. The no-argument constructor relies on the implicit
 * super() call.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucGenericResponse;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;

public class GenericResponse extends PaucGenericResponse {

    public GenericResponse(String verb) {
        super(verb);
    }

    public GenericResponse() {
    }

    public PaucSubCategory getSubCategory() {
        return PaucSubCategory.Response;
    }

    public void notifyHandler(PaucMessageHandler handler) {
        handler.handleGenericResponseMessage(this);
    }

}
