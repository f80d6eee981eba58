/*
 * Represents a twinning-changed notification carrying an enabled flag and a twinned-number string.
 * Each is held in its own wrapper element, owned by this message and created with false as its
 * flag. The two values have independent getter/setter pairs, so one can change without touching
 * the other. Dispatch calls the handler's twinning-changed callback, and the category pair is
 * Request/Notification.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableBooleanType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class NotifyTwinningChanged extends PaucMessage
{
    private PullParsableBooleanType        mEnabled                = new PullParsableBooleanType("enabled", false, this);

    private PullParsableStringType   mTwinnedNumber            = new PullParsableStringType("twinnedNumber", false, this);

    public NotifyTwinningChanged()
    {

    }

    public NotifyTwinningChanged(String aXml)
    {
        // Field initializers run after super(aXml) returns, so both wrappers exist only once the
        // superclass constructor is done.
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
        aHandler.handleNotifyTwinningChangedMessage(this);
    }

    public boolean getEnabled()
    {
        return mEnabled.getValue();
    }

    public void setEnabled(boolean aEnabled)
    {
        this.mEnabled.setValue(aEnabled);
    }

    public String getTwinnedNumber()
    {
        return mTwinnedNumber.getValue();
    }

    public void setTwinnedNumber(String aTwinnedNumber)
    {
        this.mTwinnedNumber.setValue(aTwinnedNumber);
    }
}
