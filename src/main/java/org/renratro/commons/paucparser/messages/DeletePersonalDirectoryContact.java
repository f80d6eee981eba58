/*
 * Request message in the ServerAction subcategory whose content is one DirectoryRecord under the
 * element name "directoryRecord".
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.DirectoryRecord;

public class DeletePersonalDirectoryContact extends PaucMessage
{
    /**
     * The record is created once with the message and never replaced, so there is no setter.
     * Callers change it in place through getDirectoryRecord.
     */
    private DirectoryRecord mDirectoryRecord = new DirectoryRecord("directoryRecord", true, this);

    public DeletePersonalDirectoryContact()
    {
        super();
    }

    public DeletePersonalDirectoryContact(String rawXml)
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
        handler.handleDeletePersonalDirectoryContactMessage(this);
    }

    public DirectoryRecord getDirectoryRecord()
    {
        // Returns the same record instance on each call, so edits the caller makes land in this
        // message.
        return mDirectoryRecord;
    }
}
