/*
 * Request message in the ServerAction subcategory carrying one string, userToFollow. It is built
 * empty and set through setUserToFollow, or constructed from raw XML passed to the base class.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class FollowUser extends PaucMessage
{
    /**
     * Built with the flag true, as are the single string fields in DeleteFromRoster,
     * DeleteVoicemail, DisconnectCall and FindUser.
     */
    private PullParsableStringType mUserToFollow = new PullParsableStringType("userToFollow", true, this);

    public FollowUser()
    {
        super();
    }

    public FollowUser(String rawXml)
    {
        super(rawXml);
    }

    @Override
    public PaucCategory getCategory()
    {
        return PaucCategory.Request;
    }

    @Override
    public PaucSubCategory getSubCategory()
    {
        return PaucSubCategory.ServerAction;
    }

    @Override
    public void notifyHandler(PaucMessageHandler handler)
    {
        // Routes to the follow-user handler method chosen by this message's concrete type.
        handler.handleFollowUserMessage(this);
    }

    public String getUserToFollow()
    {
        return mUserToFollow.getValue();
    }

    public void setUserToFollow(String userToFollow)
    {
        mUserToFollow.setValue(userToFollow);
    }
}
