/*
 * Query response holding two strings, imDomain and sipDomain, each in its own pull-parsable field
 * built with the flag false. The getters and setters forward to those fields and hold no logic of
 * their own.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucGenericResponse;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class DomainInformationResponse extends PaucGenericResponse
{
    private PullParsableStringType mImDomain = new PullParsableStringType("imDomain", false, this);
    private PullParsableStringType mSipDomain = new PullParsableStringType("sipDomain", false, this);

    public DomainInformationResponse()
    {
        super();
    }

    public DomainInformationResponse(String rawXml)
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
        // Routes the message to the handler's domain-information method based on its concrete
        // type, so callers need only the generic notifyHandler call.
        handler.handleDomainInformationResponseMessage(this);
    }

    public String getImDomain()
    {
        return mImDomain.getValue();
    }

    public void setImDomain(String imDomain)
    {
        mImDomain.setValue(imDomain);
    }

    public String getSipDomain()
    {
        return mSipDomain.getValue();
    }

    public void setSipDomain(String sipDomain)
    {
        mSipDomain.setValue(sipDomain);
    }
}
