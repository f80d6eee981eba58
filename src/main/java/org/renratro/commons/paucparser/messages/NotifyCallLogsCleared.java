/*
 * Notification carrying one call log type object under the element name callLogType, exposed as
 * the held instance. It reports Request with the Notification sub-category and dispatches to the
 * logs-cleared handler method.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.CallLogType;

public class NotifyCallLogsCleared extends PaucMessage {
    /**
     * Non-null for the life of the message, since it is assigned at construction and never
     * replaced.
     */
    private CallLogType mCallLogType = new CallLogType("callLogType", true, this);

    public NotifyCallLogsCleared() {
        super();
    }

    public NotifyCallLogsCleared(String xmlString) {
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
        handler.handleNotifyCallLogsClearedMessage(this);
    }

    public CallLogType getCallLogType() {
        return mCallLogType;
    }
}
