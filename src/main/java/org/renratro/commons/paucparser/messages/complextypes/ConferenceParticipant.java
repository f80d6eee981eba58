/*
 * Describes one conference participant. It has a required handle string, three optional strings,
 * and three optional booleans. Each is a child element with this object as its parent. The nested
 * factory lets generic code make participants from element names, and every getter and setter
 * passes its value straight to its child.
 */
package org.renratro.commons.paucparser.messages.complextypes;

import org.renratro.commons.paucparser.pullparsabletypes.PullParsableBooleanType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableComplexType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableTypeFactory;

public class ConferenceParticipant extends PullParsableComplexType
{
    /**
     * Builds each participant with the given element name, false for required, and a null parent.
     */
    public static class ConferenceParticipantFactory implements PullParsableTypeFactory<ConferenceParticipant>
    {
        public ConferenceParticipant createInstance(String inElementName)
        {
            return new ConferenceParticipant(inElementName, false, null);
        }
    }

    /**
     * The handle is the only field passed true for required; the name and ids are all optional.
     */
    private PullParsableStringType mHandle = new PullParsableStringType("handle", true, this);
    private PullParsableStringType mName = new PullParsableStringType("name", false, this);
    private PullParsableStringType mSipId = new PullParsableStringType("sipId", false, this);
    private PullParsableStringType mImId = new PullParsableStringType("imId", false, this);
    /**
     * The talking, muted and local flags use primitive boolean setters, so callers cannot clear
     * them to null.
     */
    private PullParsableBooleanType mIsTalking = new PullParsableBooleanType("isTalking", false, this);
    private PullParsableBooleanType mIsMuted = new PullParsableBooleanType("isMuted", false, this);
    private PullParsableBooleanType mIsLocal = new PullParsableBooleanType("isLocal", false, this);

    /**
     * The children above are created after this super call returns, each with this participant as
     * its parent.
     */
    public ConferenceParticipant(String inElementName, boolean inRequired, PullParsableComplexType inParent)
    {
        super(inElementName, inRequired, inParent);
    }

    public String getHandle()
    {
        return mHandle.getValue();
    }

    public void setHandle(String inValue)
    {
        mHandle.setValue(inValue);
    }

    public String getName()
    {
        return mName.getValue();
    }

    public void setName(String inValue)
    {
        mName.setValue(inValue);
    }

    public String getSipId()
    {
        return mSipId.getValue();
    }

    public void setSipId(String inValue)
    {
        mSipId.setValue(inValue);
    }

    public String getImId()
    {
        return mImId.getValue();
    }

    public void setImId(String inValue)
    {
        mImId.setValue(inValue);
    }

    public boolean getIsTalking()
    {
        return mIsTalking.getValue();
    }

    public void setIsTalking(boolean inValue)
    {
        mIsTalking.setValue(inValue);
    }

    public boolean getIsMuted()
    {
        return mIsMuted.getValue();
    }

    public void setIsMuted(boolean inValue)
    {
        mIsMuted.setValue(inValue);
    }

    public boolean getIsLocal()
    {
        return mIsLocal.getValue();
    }

    public void setIsLocal(boolean inValue)
    {
        mIsLocal.setValue(inValue);
    }
}
