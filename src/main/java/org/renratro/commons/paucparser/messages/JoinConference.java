/*
 * A server-action request with three string values, "accountCode", "conferenceExtension" and
 * "correlatorId", plus a nested CallFacility named "callFacility", all built with the flag false
 * and this message. The string fields are read and written through forwarding getters and setters,
 * while the CallFacility is exposed only by a getter.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.CallFacility;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class JoinConference extends PaucMessage {

    private PullParsableStringType mAccountCode = new PullParsableStringType("accountCode", false, this);
    /**
     * A complex element built in place. Its contents can only be changed through the object the
     * getter returns, since there is no setter to replace it.
     */
    private CallFacility mCallFacility = new CallFacility("callFacility", false, this);
    private PullParsableStringType mConferenceExtension = new PullParsableStringType("conferenceExtension", false, this);
    private PullParsableStringType mCorrelatorId = new PullParsableStringType("correlatorId", false, this);

    public JoinConference() {
        super();
    }

    public JoinConference(String verb) {
        super(verb);
    }

    public PaucCategory getCategory() {
        return PaucCategory.Request;
    }

    public PaucSubCategory getSubCategory() {
        return PaucSubCategory.ServerAction;
    }

    /**
     * Routes the request to the handler's join-conference method.
     */
    public void notifyHandler(PaucMessageHandler handler) {
        handler.handleJoinConferenceMessage(this);
    }

    public String getAccountCode() {
        return mAccountCode.getValue();
    }

    public void setAccountCode(String accountCode) {
        this.mAccountCode.setValue(accountCode);
    }

    /**
     * Returns the field itself, not a copy, so changes the caller makes stay on this message.
     */
    public CallFacility getCallFacility() {
        return mCallFacility;
    }

    public String getConferenceExtension() {
        return mConferenceExtension.getValue();
    }

    public void setConferenceExtension(String conferenceExtension) {
        this.mConferenceExtension.setValue(conferenceExtension);
    }

    public String getCorrelatorId() {
        return mCorrelatorId.getValue();
    }

    public void setCorrelatorId(String correlatorId) {
        this.mCorrelatorId.setValue(correlatorId);
    }
}
