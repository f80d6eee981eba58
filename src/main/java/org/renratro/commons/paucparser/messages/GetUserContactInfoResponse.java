/*
 * A query response carrying a repeatable list of UserContactInfo entries under the element name
 * "userContactInfo". The list is built through the UserContactInfo factory with the flag false and
 * this message.
 */
package org.renratro.commons.paucparser.messages;

import java.util.List;

import org.renratro.commons.paucparser.PaucGenericResponse;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.UserContactInfo;
import org.renratro.commons.paucparser.pullparsabletypes.MultiElement;

public class GetUserContactInfoResponse extends PaucGenericResponse {

    private MultiElement<UserContactInfo> mUserContactInfos = new MultiElement<UserContactInfo>(
            new UserContactInfo.UserContactInfoFactory(),
            "userContactInfo",
            false, this);

    public GetUserContactInfoResponse() {
        super();
    }

    public GetUserContactInfoResponse(String verb) {
        super(verb);
    }

    public PaucSubCategory getSubCategory() {
        return PaucSubCategory.QueryResponse;
    }

    /**
     * Sends the message to its own handler method.
     */
    public void notifyHandler(PaucMessageHandler handler) {
        handler.handleGetUserContactInfoResponseMessage(this);
    }

    /**
     * Returns the list kept by the collection; new entries come from addNewUserContactInfo, which
     * goes through the collection's addNewElement.
     */
    public List<UserContactInfo> getUserContactInfos() {
        return mUserContactInfos.getElements();
    }

    public UserContactInfo addNewUserContactInfo() {
        return mUserContactInfos.addNewElement();
    }
}
