/*
 * Represents a notification that more is available for a followed user, combining a
 * callable-user-details element with an event-description string. The details element is exposed
 * directly, while the description is read and written through its string wrapper. Dispatch calls
 * the handler's followed-user-more-available callback with the Request/Notification category pair.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.CallableUserDetails;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class NotifyFollowedUserMoreAvailable extends PaucMessage
{
    private CallableUserDetails mCallableUserDetails = new CallableUserDetails("callableUserDetails", true, this);

    private PullParsableStringType mEventDescription    = new PullParsableStringType("eventDescription", true, this);

    public NotifyFollowedUserMoreAvailable()
    {

    }

    public NotifyFollowedUserMoreAvailable(String aXml)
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
        aHandler.handleNotifyFollowedUserMoreAvailableMessage(this);
    }

    public CallableUserDetails getCallableUserDetails()
    {
        return mCallableUserDetails;
    }

    /**
     * Returns whatever the wrapper holds. After the no-argument constructor and with no setter
     * call, that is the wrapper's initial value.
     */
    public String getEventDescription()
    {
        return mEventDescription.getValue();
    }

    public void setEventDescription(String aEventDescription)
    {
        this.mEventDescription.setValue(aEventDescription);
    }
}
