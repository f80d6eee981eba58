/*
 * Wraps one required callLogType value. The setter stores the CallLogTypeEnum constant's name, and
 * the getter maps it back with valueOf.
 */
package org.renratro.commons.paucparser.messages.complextypes;

import org.renratro.commons.paucparser.pullparsabletypes.PullParsableComplexType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableEnumeratedStringType;

public class CallLogType extends PullParsableComplexType
{
    public enum CallLogTypeEnum
    {
        inbound, outbound, missed, all, NOT_INITIALIZED
    }

    private PullParsableEnumeratedStringType mCallLogType = new PullParsableEnumeratedStringType("callLogType", true, this,
            CallLogTypeEnum.class);

    public CallLogType(String inElementName, boolean inRequired, PullParsableComplexType inParent)
    {
        super(inElementName, inRequired, inParent);
    }

    public CallLogTypeEnum getCallLogType()
    {
        return CallLogTypeEnum.valueOf(mCallLogType.getValue());
    }

    public void setCallLogType(CallLogTypeEnum inValue)
    {
        // Stores the constant's name, for example "missed". A null inValue throws
        // NullPointerException before anything is stored.
        mCallLogType.setValue(inValue.toString());
    }
}
