/*
 * Holds a full location, made of a required fullJid string and an optional nested
 * locationInformation element. Both are built with this object as their parent. The nested factory
 * lets generic code make instances from an element name.
 */
package org.renratro.commons.paucparser.messages.complextypes;

import org.renratro.commons.paucparser.pullparsabletypes.PullParsableComplexType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableTypeFactory;

public class FullLocation extends PullParsableComplexType
{
    public static class FullLocationFactory implements PullParsableTypeFactory<FullLocation>
    {
        public FullLocation createInstance(String inElementName)
        {
            return new FullLocation(inElementName, false, null);
        }
    }

    private PullParsableStringType mFullJid = new PullParsableStringType("fullJid", true, this);
    /**
     * There is no setter for this element. Callers fill it in through the object that
     * getLocationInformation returns.
     */
    private LocationInformation mLocationInformation = new LocationInformation("locationInformation", false, this);

    public FullLocation(String inElementName, boolean inRequired, PullParsableComplexType inParent)
    {
        super(inElementName, inRequired, inParent);
    }

    public String getFullJid()
    {
        return mFullJid.getValue();
    }

    public void setFullJid(String inValue)
    {
        mFullJid.setValue(inValue);
    }

    public LocationInformation getLocationInformation()
    {
        return mLocationInformation;
    }
}
