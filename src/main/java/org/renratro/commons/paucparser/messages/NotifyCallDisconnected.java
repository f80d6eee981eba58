/*
 * Notification that wraps a single call object under the element name call. getCall returns that
 * held instance for reading or filling, and notifyHandler sends the message to the
 * disconnected-call handler method.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.Call;

public class NotifyCallDisconnected extends PaucMessage {
    /**
     * Assigned when the message is constructed and never reassigned, so getCall does not return
     * null.
     */
    private Call mCall = new Call("call", true, this);
    
    public NotifyCallDisconnected() {
        super();
    }

    public NotifyCallDisconnected(String xmlString) {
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
        handler.handleNotifyCallDisconnectedMessage(this);
    }

    public Call getCall() {
        return mCall;
    }
}
