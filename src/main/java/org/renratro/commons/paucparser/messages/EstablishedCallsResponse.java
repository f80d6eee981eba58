/*
 * Query response whose content is a list of Call entries under the element name "call". The list
 * is read through getCalls and grown through addNewCall.
 */
package org.renratro.commons.paucparser.messages;

import java.util.List;

import org.renratro.commons.paucparser.PaucGenericResponse;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.Call;
import org.renratro.commons.paucparser.pullparsabletypes.MultiElement;

public class EstablishedCallsResponse extends PaucGenericResponse
{
    private MultiElement<Call> mCalls = new MultiElement<Call>(new Call.CallFactory(), "call", false, this);

    public EstablishedCallsResponse()
    {
        super();
    }

    public EstablishedCallsResponse(String rawXml)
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
        // Picks the established-calls handler method by this message's concrete type.
        handler.handleEstablishedCallsResponseMessage(this);
    }

    public List<Call> getCalls()
    {
        return mCalls.getElements();
    }

    public Call addNewCall()
    {
        // Returns the Call that MultiElement gets from CallFactory, for the caller to populate.
        return mCalls.addNewElement();
    }
}
