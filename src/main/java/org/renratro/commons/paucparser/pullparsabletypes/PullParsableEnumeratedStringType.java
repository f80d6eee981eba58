package org.renratro.commons.paucparser.pullparsabletypes;

/**
 * A string limited to the constant names of an enum. Every PAUC enum has the constant
 * NOT_INITIALIZED, which getValue returns while the element is not set.
 */
public class PullParsableEnumeratedStringType extends PullParsableStringType
{
    private Class<? extends Enum<?>> mAllowedValues;

    public PullParsableEnumeratedStringType(String inElementName, boolean inRequired,
            PullParsableComplexType inParent, Class<? extends Enum<?>> inAllowedValues)
    {
        super(inElementName, inRequired, inParent);

        mAllowedValues = inAllowedValues;
    }

    public String getValue()
    {
        return isSet() ? getText() : "NOT_INITIALIZED";
    }

    protected boolean isValidText(String inText)
    {
        for (Enum<?> value : mAllowedValues.getEnumConstants())
        {
            if (value.name().equals(inText))
            {
                return true;
            }
        }
        return false;
    }
}
