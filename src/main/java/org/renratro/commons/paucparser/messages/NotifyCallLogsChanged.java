/*
 * Notification whose payload is a list of call records, kept in a multi-element container built
 * with a call record factory. Callers read the list with getCallRecords or append to it with
 * addNewCallRecord, and notifyHandler dispatches to the logs-changed handler method.
 */
package org.renratro.commons.paucparser.messages;

import java.util.List;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.CallRecord;
import org.renratro.commons.paucparser.pullparsabletypes.MultiElement;

public class NotifyCallLogsChanged extends PaucMessage {
    /**
     * The container is handed a CallRecord factory and the element name callRecord, so it can
     * produce new records itself instead of taking them from the caller.
     */
    private MultiElement<CallRecord> mCallRecords =
        new MultiElement<CallRecord>(new CallRecord.CallRecordFactory(), "callRecord", false, this);

    public NotifyCallLogsChanged() {
        super();
    }

    public NotifyCallLogsChanged(String xmlString) {
        super(xmlString);
    }

    @Override
    public PaucCategory getCategory() {
        return PaucCategory.Request;
    }

    @Override
    public PaucSubCategory getSubCategory() {
        return PaucSubCategory.Notification;
    }

    @Override
    public void notifyHandler(PaucMessageHandler handler) {
        handler.handleNotifyCallLogsChangedMessage(this);
    }

    public List<CallRecord> getCallRecords() {
        return mCallRecords.getElements();
    }

    /**
     * Returns the newly added record so the caller can fill it in. There is no setter that
     * replaces the whole list.
     */
    public CallRecord addNewCallRecord() {
        return mCallRecords.addNewElement();
    }
}
