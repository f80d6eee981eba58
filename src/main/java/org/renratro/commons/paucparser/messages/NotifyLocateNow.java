/*
 * Represents a notification with no payload fields: it only reports Request/Notification and, when
 * dispatched, calls the handler's locate-now callback with itself. It can be constructed empty or
 * from XML handed to the superclass.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;

public class NotifyLocateNow extends PaucMessage
{
    public NotifyLocateNow(String aXml)
    {
        super(aXml);
    }

    public NotifyLocateNow()
    {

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
        aHandler.handleNotifyLocateNowMessage(this);
    }
}
