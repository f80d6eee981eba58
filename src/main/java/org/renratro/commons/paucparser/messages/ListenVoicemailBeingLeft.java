/*
 * A server-action request with a nested CallFacility "callFacility", a boolean
 * "listenAtVoipClient" and a string "voicemailHandle", each built with the flag false and this
 * message. The boolean and the string have forwarding getters and setters. The CallFacility is
 * reached only through its getter, which returns the held object for the caller to fill.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.CallFacility;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableBooleanType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class ListenVoicemailBeingLeft extends PaucMessage {

    private CallFacility mCallFacility = new CallFacility("callFacility", false, this);
    private PullParsableBooleanType mListenAtVoipClient = new PullParsableBooleanType("listenAtVoipClient", false, this);
    private PullParsableStringType mVoicemailHandle = new PullParsableStringType("voicemailHandle", false, this);

    public ListenVoicemailBeingLeft() {
        super();
    }

    public ListenVoicemailBeingLeft(String verb) {
        super(verb);
    }

    public PaucCategory getCategory() {
        return PaucCategory.Request;
    }

    public PaucSubCategory getSubCategory() {
        return PaucSubCategory.ServerAction;
    }

    /**
     * Sends this request to its own handler method rather than a shared one.
     */
    public void notifyHandler(PaucMessageHandler handler) {
        handler.handleListenVoicemailBeingLeftMessage(this);
    }

    /**
     * No setter exists, so the same CallFacility instance lives for the whole life of the message.
     */
    public CallFacility getCallFacility() {
        return mCallFacility;
    }

    public boolean getListenAtVoipClient() {
        return mListenAtVoipClient.getValue();
    }

    public void setListenAtVoipClient(boolean listenAtVoipClient) {
        this.mListenAtVoipClient.setValue(listenAtVoipClient);
    }

    public String getVoicemailHandle() {
        return mVoicemailHandle.getValue();
    }

    public void setVoicemailHandle(String voicemailHandle) {
        this.mVoicemailHandle.setValue(voicemailHandle);
    }
}
