/*
 * An action response that pairs a repeatable list of CallableUserDetails, named
 * "callableUserDetails", with an int "numberOfMatches"; both are built with the flag false and
 * this message. Entries are added through addNewCallableUserDetails and read through
 * getCallableUserDetails, while the count has its own getter and setter.
 */
package org.renratro.commons.paucparser.messages;

import java.util.List;

import org.renratro.commons.paucparser.PaucGenericResponse;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.CallableUserDetails;
import org.renratro.commons.paucparser.pullparsabletypes.MultiElement;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableIntType;

public class InviteToConferenceResponse extends PaucGenericResponse {

    private MultiElement<CallableUserDetails> mCallableUserDetails = new MultiElement<CallableUserDetails>(
            new CallableUserDetails.CallableUserDetailsFactory(),
            "callableUserDetails",
            false, this);
    /**
     * Kept apart from the list, and this class never compares it with the list's size.
     */
    private PullParsableIntType mNumberOfMatches = new PullParsableIntType("numberOfMatches", false, this);

    public InviteToConferenceResponse() {
        super();
    }

    public InviteToConferenceResponse(String verb) {
        super(verb);
    }

    public PaucSubCategory getSubCategory() {
        return PaucSubCategory.ActionResponse;
    }

    /**
     * Dispatches to the handler method for this response type.
     */
    public void notifyHandler(PaucMessageHandler handler) {
        handler.handleInviteToConferenceResponseMessage(this);
    }

    public List<CallableUserDetails> getCallableUserDetails() {
        return mCallableUserDetails.getElements();
    }

    public CallableUserDetails addNewCallableUserDetails() {
        return mCallableUserDetails.addNewElement();
    }

    public int getNumberOfMatches() {
        return mNumberOfMatches.getValue();
    }

    public void setNumberOfMatches(int numberOfMatches) {
        this.mNumberOfMatches.setValue(numberOfMatches);
    }
}
