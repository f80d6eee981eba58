/*
 * Describes a user who can be called, with four optional strings and one optional boolean, all
 * passed false for required. The required flag of the element as a whole comes from whoever
 * creates it. The voicemail being left response passes true, while CallRecord and the factory pass
 * false. Every accessor just reads or writes its child's value.
 */
package org.renratro.commons.paucparser.messages.complextypes;

import org.renratro.commons.paucparser.pullparsabletypes.PullParsableBooleanType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableComplexType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableTypeFactory;

public class CallableUserDetails extends PullParsableComplexType
{
    /**
     * Builds an instance with the given element name, false for required, and a null parent, for
     * generic code that makes these from element names.
     */
    public static class CallableUserDetailsFactory implements PullParsableTypeFactory<CallableUserDetails>
    {
        public CallableUserDetails createInstance(String inElementName)
        {
            return new CallableUserDetails(inElementName, false, null);
        }
    }

    private PullParsableStringType mName = new PullParsableStringType("name", false, this);
    private PullParsableStringType mSipId = new PullParsableStringType("sipId", false, this);
    private PullParsableStringType mExtension = new PullParsableStringType("extension", false, this);
    private PullParsableStringType mImId = new PullParsableStringType("imId", false, this);
    /**
     * This is the only non-string field. Its setter takes a primitive boolean, so null cannot be
     * passed.
     */
    private PullParsableBooleanType mIsLocal = new PullParsableBooleanType("isLocal", false, this);

    /**
     * inRequired decides whether this whole element is required. The same class is built as
     * required in one place and as optional in another.
     */
    public CallableUserDetails(String inElementName, boolean inRequired, PullParsableComplexType inParent)
    {
        super(inElementName, inRequired, inParent);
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

    public String getExtension()
    {
        return mExtension.getValue();
    }

    public void setExtension(String inValue)
    {
        mExtension.setValue(inValue);
    }

    public String getImId()
    {
        return mImId.getValue();
    }

    public void setImId(String inValue)
    {
        mImId.setValue(inValue);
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
