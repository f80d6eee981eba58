/*
 * A query response that carries a list of CallableUserDetails entries under the element name
 * "callableUserDetails". Callers add entries through addNewCallableUserDetails and read them back
 * through getCallableUserDetails, and notifyHandler routes the message to its own handler method.
 */
package org.renratro.commons.paucparser.messages;

import java.util.List;

import org.renratro.commons.paucparser.PaucGenericResponse;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.CallableUserDetails;
import org.renratro.commons.paucparser.pullparsabletypes.MultiElement;

public class FollowedUsersResponse extends PaucGenericResponse {

    /**
     * Holds the repeated entries. The factory lets the collection build each new
     * CallableUserDetails, and the flag false and this message are passed along with the element
     * name.
     */
    private MultiElement<CallableUserDetails> mCallableUserDetails = new MultiElement<CallableUserDetails>(
            new CallableUserDetails.CallableUserDetailsFactory(),
            "callableUserDetails",
            false, this);

    public FollowedUsersResponse() {
        super();
    }

    public FollowedUsersResponse(String verb) {
        super(verb);
    }

    public PaucSubCategory getSubCategory() {
        return PaucSubCategory.QueryResponse;
    }

    /**
     * Picks the handler method for this exact type, so the handler needs no type test.
     */
    public void notifyHandler(PaucMessageHandler handler) {
        handler.handleFollowedUsersResponseMessage(this);
    }

    public List<CallableUserDetails> getCallableUserDetails() {
        return mCallableUserDetails.getElements();
    }

    public CallableUserDetails addNewCallableUserDetails() {
        return mCallableUserDetails.addNewElement();
    }
}
