/*
 * Pairs an original name with an alias in one element. originalName is passed true for the
 * required flag and alias is passed false. The nested factory lets generic code, such as a
 * MultiElement, make instances from an element name.
 */
package org.renratro.commons.paucparser.messages.complextypes;

import org.renratro.commons.paucparser.pullparsabletypes.PullParsableComplexType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableTypeFactory;

public class AliasMapping extends PullParsableComplexType
{
    /**
     * Builds each instance with the given element name, false for required, and a null parent.
     */
    public static class AliasMappingFactory implements PullParsableTypeFactory<AliasMapping>
    {
        public AliasMapping createInstance(String inElementName)
        {
            return new AliasMapping(inElementName, false, null);
        }
    }

    private PullParsableStringType mOriginalName = new PullParsableStringType("originalName", true, this);
    private PullParsableStringType mAlias = new PullParsableStringType("alias", false, this);

    public AliasMapping(String inElementName, boolean inRequired, PullParsableComplexType inParent)
    {
        super(inElementName, inRequired, inParent);
    }

    public String getOriginalName()
    {
        return mOriginalName.getValue();
    }

    public void setOriginalName(String inValue)
    {
        mOriginalName.setValue(inValue);
    }

    public String getAlias()
    {
        return mAlias.getValue();
    }

    public void setAlias(String inValue)
    {
        mAlias.setValue(inValue);
    }
}
