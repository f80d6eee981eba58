/*
 * Represents a twinning-allowed-changed notification holding one boolean, isFeatureAllowed, in a
 * wrapper element created with this message as owner and false as its flag. Its getter and setter
 * pass straight through that wrapper. Dispatch calls the handler's twinning-allowed-changed
 * callback, and the category pair is Request/Notification.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableBooleanType;

public class NotifyTwinningAllowedChanged extends PaucMessage
{
    private PullParsableBooleanType        mIsFeatureAllowed       = new PullParsableBooleanType("isFeatureAllowed",
                                                                           false, this);

    public NotifyTwinningAllowedChanged()
    {

    }

    public NotifyTwinningAllowedChanged(String aXml)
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
        aHandler.handleNotifyTwinningAllowedChangedMessage(this);
    }

    /**
     * Returns the wrapper's current value as a primitive boolean.
     */
    public boolean getIsFeatureAllowed()
    {
        return mIsFeatureAllowed.getValue();
    }

    public void setIsFeatureAllowed(boolean aIsFeatureAllowed)
    {
        this.mIsFeatureAllowed.setValue(aIsFeatureAllowed);
    }
}
