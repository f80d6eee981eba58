/*
 * A server-action request carrying one string, "callId", held in a pull-parsable field built with
 * the flag true and this message. The getter and setter forward straight to that field, and
 * notifyHandler hands the message to its own handler method.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class HandoffCall extends PaucMessage {

    /**
     * Receives this message as its last argument, as every field in these message classes does.
     */
    private PullParsableStringType mCallId = new PullParsableStringType("callId", true, this);

    public HandoffCall() {
        super();
    }

    public HandoffCall(String verb) {
        super(verb);
    }

    public PaucCategory getCategory() {
        return PaucCategory.Request;
    }

    public PaucSubCategory getSubCategory() {
        return PaucSubCategory.ServerAction;
    }

    public void notifyHandler(PaucMessageHandler handler) {
        handler.handleHandoffCallMessage(this);
    }

    public String getCallId() {
        return mCallId.getValue();
    }

    public void setCallId(String callId) {
        this.mCallId.setValue(callId);
    }
}
