/*
 * Query response reporting a single boolean, DNDOn, stored in a pull-parsable field and exposed
 * through a getter and setter pair.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucGenericResponse;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableBooleanType;

public class DNDStateResponse extends PaucGenericResponse
{
    /**
     * Built with its flag set to true, unlike the fields of several sibling responses. The element
     * name string keeps the capitals of DNDOn exactly as written.
     */
    private PullParsableBooleanType mDNDOn = new PullParsableBooleanType("DNDOn", true, this);
    
    public DNDStateResponse()
    {
        super();
    }

    public DNDStateResponse(String rawXml)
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
        handler.handleDNDStateResponseMessage(this);
    }

    public boolean getDNDOn()
    {
        return mDNDOn.getValue();
    }

    public void setDNDOn(boolean dndOn)
    {
        mDNDOn.setValue(dndOn);
    }
}
