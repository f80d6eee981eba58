/*
 * Represents a notification with no payload fields; it reports Request/Notification and passes
 * itself to the handler's location-not-being-observed callback. The string constructor only
 * forwards the XML to the superclass.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;

public class NotifyLocationNotBeingObserved extends PaucMessage
{
    public NotifyLocationNotBeingObserved(String aXml)
    {
        super(aXml);
    }

    public NotifyLocationNotBeingObserved()
    {

    }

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
        aHandler.handleNotifyLocationNotBeingObservedMessage(this);
    }
}
