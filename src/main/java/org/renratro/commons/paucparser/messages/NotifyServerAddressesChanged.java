/*
 * Represents a notification about changed server addresses, holding primary and secondary address
 * strings in two separate string elements owned by this message. Each address has its own getter
 * and setter that read or write the matching wrapper. The two values are therefore independent,
 * and one can be set without the other. Dispatch calls the handler's server-addresses-changed
 * callback under Request/Notification.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class NotifyServerAddressesChanged extends PaucMessage
{
    /**
     * Both address elements are created with false as their flag, unlike the true used for
     * single-value fields such as fullJid in other messages here.
     */
    private PullParsableStringType   mPrimaryServerAddress      = new PullParsableStringType("primaryServerAddress", false, this);
    private PullParsableStringType   mSecondaryServerAddress    = new PullParsableStringType("secondaryServerAddress", false,
                                                                        this);

    public NotifyServerAddressesChanged()
    {

    }

    public NotifyServerAddressesChanged(String aXml)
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
        aHandler.handleNotifyServerAddressesChangedMessage(this);
    }

    public String getPrimaryServerAddress()
    {
        return mPrimaryServerAddress.getValue();
    }

    public void setPrimaryServerAddress(String aPrimaryServerAddress)
    {
        this.mPrimaryServerAddress.setValue(aPrimaryServerAddress);
    }

    public String getSecondaryServerAddress()
    {
        return mSecondaryServerAddress.getValue();
    }

    public void setSecondaryServerAddress(String aSecondaryServerAddress)
    {
        this.mSecondaryServerAddress.setValue(aSecondaryServerAddress);
    }
}
