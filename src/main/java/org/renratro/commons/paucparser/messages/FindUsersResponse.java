/*
 * Query response holding a list of CallableUserDetails under the element name
 * "callableUserDetails". Code reads the list with getCallableUserDetails, or appends an entry with
 * addNewCallableUserDetails and fills it in.
 */
package org.renratro.commons.paucparser.messages;

import java.util.List;

import org.renratro.commons.paucparser.PaucGenericResponse;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.CallableUserDetails;
import org.renratro.commons.paucparser.pullparsabletypes.MultiElement;

public class FindUsersResponse extends PaucGenericResponse
{
    /**
     * The factory passed here supplies every CallableUserDetails that addNewCallableUserDetails
     * returns.
     */
    private MultiElement<CallableUserDetails> mCallableUserDetails = new MultiElement<CallableUserDetails>(new CallableUserDetails.CallableUserDetailsFactory(), "callableUserDetails", false, this);

    public FindUsersResponse()
    {
        super();
    }

    public FindUsersResponse(String rawXml)
    {
        super(rawXml);
    }

    @Override
    public PaucSubCategory getSubCategory()
    {
        return PaucSubCategory.QueryResponse;
    }

    @Override
    public void notifyHandler(PaucMessageHandler handler)
    {
        // Dispatches to the find-users handler method by concrete type, so generic message code
        // needs no cast.
        handler.handleFindUsersResponseMessage(this);
    }

    public List<CallableUserDetails> getCallableUserDetails()
    {
        return mCallableUserDetails.getElements();
    }

    public CallableUserDetails addNewCallableUserDetails()
    {
        return mCallableUserDetails.addNewElement();
    }
}
