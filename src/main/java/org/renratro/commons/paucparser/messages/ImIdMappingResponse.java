/*
 * A query response carrying one string, "sipId", in a pull-parsable field built with the flag
 * false and this message. getSipId and setSipId forward to that field without checks, and
 * notifyHandler calls the handler's matching method.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucGenericResponse;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class ImIdMappingResponse extends PaucGenericResponse {

    private PullParsableStringType mSipId = new PullParsableStringType("sipId", false, this);

    public ImIdMappingResponse() {
        super();
    }

    public ImIdMappingResponse(String verb) {
        super(verb);
    }

    public PaucSubCategory getSubCategory() {
        return PaucSubCategory.QueryResponse;
    }

    /**
     * Dispatches by type to this response's own handler method.
     */
    public void notifyHandler(PaucMessageHandler handler) {
        handler.handleImIdMappingResponseMessage(this);
    }

    public String getSipId() {
        return mSipId.getValue();
    }

    public void setSipId(String sipId) {
        this.mSipId.setValue(sipId);
    }
}
