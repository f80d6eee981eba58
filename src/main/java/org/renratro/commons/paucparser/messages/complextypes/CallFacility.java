/*
 * Describes a call facility as a required facility enum, stored as its name text, plus an optional
 * nameOrNumber string. The getter turns the stored text back into FacilityEnum with valueOf.
 */
package org.renratro.commons.paucparser.messages.complextypes;

import org.renratro.commons.paucparser.pullparsabletypes.PullParsableComplexType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableEnumeratedStringType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class CallFacility extends PullParsableComplexType
{
    public enum FacilityEnum
    {
        cell, home, work, name_or_number, NOT_INITIALIZED
    }

    private PullParsableEnumeratedStringType mFacility = new PullParsableEnumeratedStringType("facility", true, this,
            FacilityEnum.class);
    private PullParsableStringType mNameOrNumber = new PullParsableStringType("nameOrNumber", false, this);

    public CallFacility(String inElementName, boolean inRequired, PullParsableComplexType inParent)
    {
        super(inElementName, inRequired, inParent);
    }

    public FacilityEnum getFacility()
    {
        // The text must match a constant name exactly. For example, "name_or_number" maps to
        // name_or_number, while "name-or-number" throws IllegalArgumentException.
        return FacilityEnum.valueOf(mFacility.getValue());
    }

    public void setFacility(FacilityEnum inValue)
    {
        // These constants do not override toString, so the stored text is the declared name,
        // underscore included. A null inValue throws NullPointerException.
        mFacility.setValue(inValue.toString());
    }

    public String getNameOrNumber()
    {
        return mNameOrNumber.getValue();
    }

    public void setNameOrNumber(String inValue)
    {
        mNameOrNumber.setValue(inValue);
    }
}
