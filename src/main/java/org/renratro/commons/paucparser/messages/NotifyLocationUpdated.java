/*
 * Represents a notification that a location was updated, holding a fullJid string, an isDelta flag
 * and a location-information element, each registered with this message as owner. The string and
 * the flag go through getter/setter pairs on their wrappers. The location element is returned as
 * the object itself for in-place access. Dispatch reaches the handler's location-updated callback
 * under Request/Notification.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.LocationInformation;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableBooleanType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class NotifyLocationUpdated extends PaucMessage
{
    private PullParsableStringType        mFullJid             = new PullParsableStringType("fullJid", true, this);

    private PullParsableBooleanType       mIsDelta             = new PullParsableBooleanType("isDelta", true, this);

    private LocationInformation           mLocationInformation = new LocationInformation("locationInformation", true, this);

    public NotifyLocationUpdated()
    {

    }

    public NotifyLocationUpdated(String aXml)
    {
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
        aHandler.handleNotifyLocationUpdatedMessage(this);
    }

    public String getFullJid()
    {
        return mFullJid.getValue();
    }

    public void setFullJid(String aFullJid)
    {
        this.mFullJid.setValue(aFullJid);
    }

    public boolean getIsDelta()
    {
        return mIsDelta.getValue();
    }

    public void setIsDelta(boolean aIsDelta)
    {
        this.mIsDelta.setValue(aIsDelta);
    }

    /**
     * Returns the field itself rather than a copy, so callers fill in the location data on this
     * message directly.
     */
    public LocationInformation getLocationInformation()
    {
        return mLocationInformation;
    }
}
