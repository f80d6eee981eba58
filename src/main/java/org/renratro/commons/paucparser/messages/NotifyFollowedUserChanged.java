/*
 * Represents a notification about a followed user, holding a callable-user-details element and a
 * follow-change-type element, both created with this message as their owner. The two getters hand
 * back the element objects themselves, so callers read or fill them in place rather than through
 * setters. Dispatch goes to the handler's followed-user-changed callback under
 * Request/Notification.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.CallableUserDetails;
import org.renratro.commons.paucparser.messages.complextypes.FollowChangeType;

public class NotifyFollowedUserChanged extends PaucMessage
{
    private CallableUserDetails        mCallableUserDetails = new CallableUserDetails("callableUserDetails", true, this);

    private FollowChangeType          mFollowChangeType    = new FollowChangeType( "followChangeType", true, this);

    public NotifyFollowedUserChanged()
    {

    }

    public NotifyFollowedUserChanged(String aXml)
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
        aHandler.handleNotifyFollowedUserChangedMessage(this);
    }

    /**
     * Returns the live field rather than a copy, so changes the caller makes show up in this
     * message.
     */
    public CallableUserDetails getCallableUserDetails()
    {
        return mCallableUserDetails;
    }

    public FollowChangeType getFollowChangeType()
    {
        return mFollowChangeType;
    }
}
