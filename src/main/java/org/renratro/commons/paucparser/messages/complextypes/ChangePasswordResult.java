/*
 * Wraps one required changePasswordResult value. The setter stores the ChangePasswordResultEnum
 * constant's name, and the getter maps that text back with valueOf.
 */
package org.renratro.commons.paucparser.messages.complextypes;

import org.renratro.commons.paucparser.pullparsabletypes.PullParsableComplexType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableEnumeratedStringType;

public class ChangePasswordResult extends PullParsableComplexType
{
    public enum ChangePasswordResultEnum
    {
        success, invalidOldPassword, isOldPassword, trivial, tooShort, tooLong, lockedOut, NOT_INITIALIZED
    }

    private PullParsableEnumeratedStringType mChangePasswordResult = new PullParsableEnumeratedStringType("changePasswordResult", true, this,
            ChangePasswordResultEnum.class);

    public ChangePasswordResult(String inElementName, boolean inRequired, PullParsableComplexType inParent)
    {
        super(inElementName, inRequired, inParent);
    }

    public ChangePasswordResultEnum getChangePasswordResult()
    {
        // The match is exact and case-sensitive. "tooShort" gives tooShort, but "tooshort", or
        // text that names no constant, throws IllegalArgumentException.
        return ChangePasswordResultEnum.valueOf(mChangePasswordResult.getValue());
    }

    public void setChangePasswordResult(ChangePasswordResultEnum inValue)
    {
        mChangePasswordResult.setValue(inValue.toString());
    }
}
