/*
 * Request message in the ServerAction subcategory that carries one string, callId. The empty
 * constructor is for building it with setCallId, and the rawXml constructor passes XML to the base
 * class.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class DisconnectCall extends PaucMessage
{
    private PullParsableStringType mCallId = new PullParsableStringType("callId", true, this);

    public DisconnectCall()
    {
        super();
    }

    public DisconnectCall(String rawXml)
    {
        super(rawXml);
    }

    @Override
    public PaucCategory getCategory()
    {
        return PaucCategory.Request;
    }

    @Override
    public PaucSubCategory getSubCategory()
    {
        return PaucSubCategory.ServerAction;
    }

    @Override
    public void notifyHandler(PaucMessageHandler handler)
    {
        // Hands this message to the handler's disconnect-call method, letting handler code react
        // per type without instanceof checks.
        handler.handleDisconnectCallMessage(this);
    }

    public String getCallId()
    {
        return mCallId.getValue();
    }

    public void setCallId(String callId)
    {
        mCallId.setValue(callId);
    }
}
