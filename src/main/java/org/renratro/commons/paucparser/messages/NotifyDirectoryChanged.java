/*
 * Represents a notification message that carries one directory-type element and, when dispatched,
 * calls the handler's directory-changed callback with itself. It reports the Request category with
 * the Notification sub-category, and can be built empty or from an XML string passed to the
 * superclass.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.DirectoryType;

public class NotifyDirectoryChanged extends PaucMessage
{
    private DirectoryType          mDirectoryType       = new DirectoryType("directoryType", true, this);

    public NotifyDirectoryChanged()
    {

    }

    public NotifyDirectoryChanged(String aXml)
    {
        // Instance field initializers run only after this super call returns, so mDirectoryType is
        // created after the superclass constructor has finished with aXml.
        super(aXml);
    }

    public PaucCategory getCategory()
    {
        return PaucCategory.Request;
    }

    public PaucSubCategory getSubCategory()
    {
        return PaucSubCategory.Notification;
    }

    @Override
    public void notifyHandler(PaucMessageHandler aHandler)
    {
        aHandler.handleNotifyDirectoryChangedMessage(this);
    }

    public DirectoryType getDirectoryType()
    {
        return mDirectoryType;
    }
}
