/*
 * Declares an element with no child fields of its own. Its nested factory lets generic code make
 * instances from an element name.
 */
package org.renratro.commons.paucparser.messages.complextypes;

import org.renratro.commons.paucparser.pullparsabletypes.PullParsableComplexType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableTypeFactory;

public class ExternalContact extends PullParsableComplexType
{
    /**
     * Builds each instance with the given element name, false for required, and a null parent.
     */
    public static class ExternalContactFactory implements PullParsableTypeFactory<ExternalContact>
    {
        public ExternalContact createInstance(String inElementName)
        {
            return new ExternalContact(inElementName, false, null);
        }
    }

    public ExternalContact(String inElementName, boolean inRequired, PullParsableComplexType inParent)
    {
        super(inElementName, inRequired, inParent);
    }
}
