/*
 * Declares an element with no child fields and no factory; it only passes its name, required flag
 * and parent to the base class.
 */
package org.renratro.commons.paucparser.messages.complextypes;

import org.renratro.commons.paucparser.pullparsabletypes.PullParsableComplexType;

public class FollowChangeType extends PullParsableComplexType
{
    public FollowChangeType(String inElementName, boolean inRequired, PullParsableComplexType inParent)
    {
        super(inElementName, inRequired, inParent);
    }
}
