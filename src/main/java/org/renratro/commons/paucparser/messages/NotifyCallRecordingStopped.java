/*
 * Same layout as the recording-started notification, one call id string. Only the handler method
 * it dispatches to, recording-stopped, tells the two apart.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class NotifyCallRecordingStopped extends PaucMessage {
    /**
     * Reads and writes go through this wrapper's value; the message keeps no separate copy of the
     * id.
     */
    private PullParsableStringType mCallId = new PullParsableStringType("callId", true, this);

    public NotifyCallRecordingStopped() {
        super();
    }

    public NotifyCallRecordingStopped(String xmlString) {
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
        handler.handleNotifyCallRecordingStoppedMessage(this);
    }

    public String getCallId() {
        return mCallId.getValue();
    }

    public void setCallId(String callId) {
        mCallId.setValue(callId);
    }
}
