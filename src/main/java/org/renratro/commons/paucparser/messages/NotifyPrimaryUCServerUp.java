/*
 * Represents a notification with no payload; it reports Request/Notification and passes itself to
 * the handler's primary-UC-server-up callback. Both constructors rely only on the superclass, and
 * the string one passes the XML on.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;

public class NotifyPrimaryUCServerUp extends PaucMessage
{
    public NotifyPrimaryUCServerUp(String aXml)
    {
        super(aXml);
    }

    public NotifyPrimaryUCServerUp()
    {

    }

    @Override
    public PaucCategory getCategory()
    {
        return PaucCategory.Request;
    }

    @Override
    public PaucSubCategory getSubCategory()
    {
        return PaucSubCategory.Notification;
    }

    @Override
    public void notifyHandler(PaucMessageHandler aHandler)
    {
        aHandler.handleNotifyPrimaryUCServerUpMessage(this);
    }
}
