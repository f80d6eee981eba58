/*
 * Holds the reply to a query about a voicemail being left, as an element tree with caller details
 * and a voicemail handle. Both child elements are built with this response as their parent and
 * with true passed for the required flag. Readers get the data through the getters, and
 * notifyHandler passes the finished object to the handler method meant for this message type.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucGenericResponse;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.CallableUserDetails;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

/**
 * Answers QueryVoicemailBeingLeft with the same fields as NotifyVoicemailBeingLeft.
 */
public class VoicemailBeingLeftResponse extends PaucGenericResponse {
    /**
     * There is no setter, so callers fill in the caller details by calling setters on the object
     * this getter returns.
     */
    private CallableUserDetails mCallableUserDetails = new CallableUserDetails("callableUserDetails", true, this);
    private PullParsableStringType mVoicemailHandle = new PullParsableStringType("voicemailHandle", true, this);

    public VoicemailBeingLeftResponse() {
    }

    public VoicemailBeingLeftResponse(String id) {
        super(id);
    }

    @Override
    public PaucSubCategory getSubCategory() {
        return PaucSubCategory.QueryResponse;
    }

    @Override
    public void notifyHandler(PaucMessageHandler handler) {
        handler.handleVoicemailBeingLeftResponseMessage(this);
    }

    public CallableUserDetails getCallableUserDetails() {
        return mCallableUserDetails;
    }

    public String getVoicemailHandle() {
        return mVoicemailHandle.getValue();
    }

    public void setVoicemailHandle(String voicemailHandle) {
        mVoicemailHandle.setValue(voicemailHandle);
    }
}
