/*
 * Wraps one required directoryType value. The setter stores the DirectoryTypeEnum constant's name,
 * and the getter maps it back with valueOf.
 */
package org.renratro.commons.paucparser.messages.complextypes;

import org.renratro.commons.paucparser.pullparsabletypes.PullParsableComplexType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableEnumeratedStringType;

public class DirectoryType extends PullParsableComplexType
{
    public enum DirectoryTypeEnum
    {
        corporate, personal, NOT_INITIALIZED
    }

    private PullParsableEnumeratedStringType mDirectoryType = new PullParsableEnumeratedStringType("directoryType", true, this,
            DirectoryTypeEnum.class);

    public DirectoryType(String inElementName, boolean inRequired, PullParsableComplexType inParent)
    {
        super(inElementName, inRequired, inParent);
    }

    public DirectoryTypeEnum getDirectoryType()
    {
        // "corporate" gives corporate. Any other text, such as "Corporate", throws
        // IllegalArgumentException.
        return DirectoryTypeEnum.valueOf(mDirectoryType.getValue());
    }

    public void setDirectoryType(DirectoryTypeEnum inValue)
    {
        mDirectoryType.setValue(inValue.toString());
    }
}
