/*
 * Represents a notification of a system state change, carrying one boolean, systemIsUp, stored in
 * a boolean element owned by this message. The getter and setter go straight through that wrapper.
 * Dispatch calls the handler's system-state-changed callback under Request/Notification.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableBooleanType;

public class NotifySystemStateChanged extends PaucMessage
{
    private PullParsableBooleanType      mSystemIsUp       = new PullParsableBooleanType("systemIsUp", true, this);

    public NotifySystemStateChanged()
    {

    }

    public NotifySystemStateChanged(String aXml)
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
        aHandler.handleNotifySystemStateChangedMessage(this);
    }

    public boolean getSystemIsUp()
    {
        return mSystemIsUp.getValue();
    }

    /**
     * Writes the argument into the systemIsUp element, so getSystemIsUp then returns that same
     * value.
     */
    public void setSystemIsUp(boolean aEnabled)
    {
        this.mSystemIsUp.setValue(aEnabled);
    }
}
