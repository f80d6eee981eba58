/*
 * Wraps one required callLogChangeType value. The setter stores the CallLogChangeTypeEnum
 * constant's name, and the getter maps that text back with valueOf.
 */
package org.renratro.commons.paucparser.messages.complextypes;

import org.renratro.commons.paucparser.pullparsabletypes.PullParsableComplexType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableEnumeratedStringType;

public class CallLogChangeType extends PullParsableComplexType
{
    public enum CallLogChangeTypeEnum
    {
        added, modified, deleted, NOT_INITIALIZED
    }

    private PullParsableEnumeratedStringType mCallLogChangeType = new PullParsableEnumeratedStringType("callLogChangeType", true, this,
            CallLogChangeTypeEnum.class);

    public CallLogChangeType(String inElementName, boolean inRequired, PullParsableComplexType inParent)
    {
        super(inElementName, inRequired, inParent);
    }

    public CallLogChangeTypeEnum getCallLogChangeType()
    {
        // Text such as "deleted" gives deleted. Text that names no constant, including a different
        // case such as "Deleted", throws IllegalArgumentException.
        return CallLogChangeTypeEnum.valueOf(mCallLogChangeType.getValue());
    }

    public void setCallLogChangeType(CallLogChangeTypeEnum inValue)
    {
        mCallLogChangeType.setValue(inValue.toString());
    }
}
