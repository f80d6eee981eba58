/*
 * Represents a notification carrying one string, fullJid, which is read and written through a
 * string element registered with this message. Dispatch calls the handler's
 * location-info-no-longer-available callback, and the category pair is Request/Notification.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class NotifyLocationInfoNoLongerAvailable extends PaucMessage
{
    private PullParsableStringType   mFullJid         = new PullParsableStringType("fullJid", true, this);

    public NotifyLocationInfoNoLongerAvailable()
    {

    }

    public NotifyLocationInfoNoLongerAvailable(String aXml)
    {
        // Field initializers run after super(aXml) returns, so mFullJid is created only once the
        // superclass constructor has finished with aXml.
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
        aHandler.handleNotifyLocationInfoNoLongerAvailableMessage(this);
    }

    public String getFullJid()
    {
        return mFullJid.getValue();
    }

    public void setFullJid(String aFullJid)
    {
        this.mFullJid.setValue(aFullJid);
    }
}
