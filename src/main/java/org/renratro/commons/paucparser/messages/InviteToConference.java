/*
 * A server-action request with four string values: "accountCode", "conferenceExtension",
 * "correlatorId" and "userToInvite". Each is held in a pull-parsable field that receives this
 * message; only userToInvite is built with the flag true, and the other three use false. Every
 * getter and setter forwards to getValue or setValue on its field, so the message itself stores
 * nothing else and adds no validation.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class InviteToConference extends PaucMessage {

    private PullParsableStringType mAccountCode = new PullParsableStringType("accountCode", false, this);
    private PullParsableStringType mConferenceExtension = new PullParsableStringType("conferenceExtension", false, this);
    private PullParsableStringType mCorrelatorId = new PullParsableStringType("correlatorId", false, this);
    /**
     * The only field here built with the flag true, unlike the three above.
     */
    private PullParsableStringType mUserToInvite = new PullParsableStringType("userToInvite", true, this);

    public InviteToConference() {
        super();
    }

    public InviteToConference(String verb) {
        super(verb);
    }

    public PaucCategory getCategory() {
        return PaucCategory.Request;
    }

    public PaucSubCategory getSubCategory() {
        return PaucSubCategory.ServerAction;
    }

    /**
     * Calls the handler method for this type, so a handler receives the request already typed as
     * InviteToConference.
     */
    public void notifyHandler(PaucMessageHandler handler) {
        handler.handleInviteToConferenceMessage(this);
    }

    public String getAccountCode() {
        return mAccountCode.getValue();
    }

    public void setAccountCode(String accountCode) {
        this.mAccountCode.setValue(accountCode);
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

    public String getUserToInvite() {
        return mUserToInvite.getValue();
    }

    public void setUserToInvite(String userToInvite) {
        this.mUserToInvite.setValue(userToInvite);
    }
}
