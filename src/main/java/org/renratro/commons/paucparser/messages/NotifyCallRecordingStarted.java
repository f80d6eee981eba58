/*
 * Notification holding a single call id string behind a string element wrapper. The getter and
 * setter delegate to it, and notifyHandler routes the message to the recording-started handler
 * method.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class NotifyCallRecordingStarted extends PaucMessage {
    /**
     * Created with true as the second argument and this message as owner. The recording-stopped
     * notification declares the identical element.
     */
    private PullParsableStringType mCallId = new PullParsableStringType("callId", true, this);

    public NotifyCallRecordingStarted() {
        super();
    }

    public NotifyCallRecordingStarted(String xmlString) {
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
        handler.handleNotifyCallRecordingStartedMessage(this);
    }

    public String getCallId() {
        return mCallId.getValue();
    }

    public void setCallId(String callId) {
        mCallId.setValue(callId);
    }
}
