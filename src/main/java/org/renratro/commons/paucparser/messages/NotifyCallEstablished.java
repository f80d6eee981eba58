/*
 * Notification with the same shape as the disconnected-call message, a single call object, but it
 * reports itself to the handler's call-established method.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.Call;

public class NotifyCallEstablished extends PaucMessage {
    /**
     * Initialized with the message, so every instance carries a non-null Call that getCall hands
     * out directly.
     */
    private Call mCall = new Call("call", true, this);
    
    public NotifyCallEstablished() {
        super();
    }

    public NotifyCallEstablished(String xmlString) {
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
        handler.handleNotifyCallEstablishedMessage(this);
    }

    public Call getCall() {
        return mCall;
    }
}
