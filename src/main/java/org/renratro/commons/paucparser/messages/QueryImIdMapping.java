/*
 * A Query request with a single string element, imId. Its getter and setter delegate to a
 * PullParsableStringType, which this message owns, instead of storing a plain String.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class QueryImIdMapping extends PaucMessage {

    /**
     * Holds the imId element, constructed with its element name, a true flag and this message as
     * owner. The accessors below only read and write its value, and nothing in this class
     * reassigns the field.
     */
    private PullParsableStringType mImId = new PullParsableStringType("imId", true, this);

    public QueryImIdMapping() {
    }

    public QueryImIdMapping(String source) {
        super(source);
    }

    @Override
    public PaucCategory getCategory() {
        return PaucCategory.Request;
    }

    @Override
    public PaucSubCategory getSubCategory() {
        return PaucSubCategory.Query;
    }

    @Override
    public void notifyHandler(PaucMessageHandler handler) {
        handler.handleQueryImIdMappingMessage(this);
    }

    /**
     * Returns whatever value the imId element currently holds, whether it was set by setImId or
     * obtained from the source passed to the constructor.
     */
    public String getImId() {
        return mImId.getValue();
    }

    public void setImId(String imId) {
        mImId.setValue(imId);
    }
}
