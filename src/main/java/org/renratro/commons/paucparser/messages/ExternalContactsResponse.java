/*
 * Query response pairing a list of ExternalContact entries with an integer version. Contacts are
 * read as a list or appended one at a time through MultiElement and ExternalContactFactory. The
 * version goes through a getter and setter that forward to a pull-parsable int field.
 */
package org.renratro.commons.paucparser.messages;

import java.util.List;

import org.renratro.commons.paucparser.PaucGenericResponse;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.ExternalContact;
import org.renratro.commons.paucparser.pullparsabletypes.MultiElement;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableIntType;

public class ExternalContactsResponse extends PaucGenericResponse
{
    private MultiElement<ExternalContact> mExternalContacts = new MultiElement<ExternalContact>(new ExternalContact.ExternalContactFactory(), "externalContact", false, this);
    /**
     * This field is built with the flag true, while the contact list uses false. By contrast, the
     * version field in CurrentDirectoryVersionResponse uses false.
     */
    private PullParsableIntType mVersion = new PullParsableIntType("version", true, this);

    public ExternalContactsResponse()
    {
        super();
    }

    public ExternalContactsResponse(String rawXml)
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
        // Dispatches to the external-contacts handler method by concrete type.
        handler.handleExternalContactsResponseMessage(this);
    }

    public List<ExternalContact> getExternalContacts()
    {
        return mExternalContacts.getElements();
    }

    public ExternalContact addNewExternalContact()
    {
        return mExternalContacts.addNewElement();
    }

    public int getVersion()
    {
        return mVersion.getValue();
    }

    public void setVersion(int version)
    {
        mVersion.setValue(version);
    }
}
