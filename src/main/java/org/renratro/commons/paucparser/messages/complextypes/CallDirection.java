/*
 * Wraps one required callDirection value as CallDirectionEnum. The setter stores the constant's
 * name as text, and the getter turns that text back into a constant with valueOf.
 */
package org.renratro.commons.paucparser.messages.complextypes;

import org.renratro.commons.paucparser.pullparsabletypes.PullParsableComplexType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableEnumeratedStringType;

public class CallDirection extends PullParsableComplexType
{
    public enum CallDirectionEnum
    {
        inbound, outbound, NOT_INITIALIZED
    }

    private PullParsableEnumeratedStringType mCallDirection = new PullParsableEnumeratedStringType("callDirection", true, this,
            CallDirectionEnum.class);

    public CallDirection(String inElementName, boolean inRequired, PullParsableComplexType inParent)
    {
        super(inElementName, inRequired, inParent);
    }

    public CallDirectionEnum getCallDirection()
    {
        // valueOf matches exactly and is case-sensitive. "outbound" gives outbound, but
        // "Outbound", or any text that names no constant, throws IllegalArgumentException.
        return CallDirectionEnum.valueOf(mCallDirection.getValue());
    }

    public void setCallDirection(CallDirectionEnum inValue)
    {
        mCallDirection.setValue(inValue.toString());
    }
}
