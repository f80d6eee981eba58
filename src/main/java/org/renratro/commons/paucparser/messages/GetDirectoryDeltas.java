/*
 * A query request with two values, an int "baseVersion" and a boolean "summaryOnly". Each value is
 * held in a pull-parsable field built with the flag true and this message. Every getter and setter
 * pair only forwards to getValue or setValue on the matching field, so the fields keep the state
 * and the message adds no checks of its own.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableBooleanType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableIntType;

public class GetDirectoryDeltas extends PaucMessage {

    private PullParsableIntType mBaseVersion = new PullParsableIntType("baseVersion", true, this);
    private PullParsableBooleanType mSummaryOnly = new PullParsableBooleanType("summaryOnly", true, this);

    public GetDirectoryDeltas() {
        super();
    }

    public GetDirectoryDeltas(String verb) {
        super(verb);
    }

    public PaucCategory getCategory() {
        return PaucCategory.Request;
    }

    public PaucSubCategory getSubCategory() {
        return PaucSubCategory.Query;
    }

    /**
     * Dispatches to the handler method for this type rather than a shared one.
     */
    public void notifyHandler(PaucMessageHandler handler) {
        handler.handleGetDirectoryDeltasMessage(this);
    }

    public int getBaseVersion() {
        return mBaseVersion.getValue();
    }

    public void setBaseVersion(int baseVersion) {
        this.mBaseVersion.setValue(baseVersion);
    }

    public boolean getSummaryOnly() {
        return mSummaryOnly.getValue();
    }

    public void setSummaryOnly(boolean summaryOnly) {
        this.mSummaryOnly.setValue(summaryOnly);
    }
}
