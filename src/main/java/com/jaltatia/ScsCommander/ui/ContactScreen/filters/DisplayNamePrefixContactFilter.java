/*
 * Matches contacts whose whole display name, or any space-separated word of it, starts with a
 * typed prefix, ignoring case. The prefix is stored lowercased and compared with lowercased names.
 * A null or empty prefix lets every contact through, and so does a dialed number contact.
 */
package com.jaltatia.ScsCommander.ui.ContactScreen.filters;

import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactDescriptor;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactFilter;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactType;

public class DisplayNamePrefixContactFilter extends UniversalContactFilter
{
    private String mDisplayNamePrefix = null;
	String mExcludedJid;

    public DisplayNamePrefixContactFilter() { }

    public DisplayNamePrefixContactFilter(String inNewDisplayNamePrefix)
    {
    	setDisplayNamePrefix(inNewDisplayNamePrefix);
    }

    public void setDisplayNamePrefix(String inNewDisplayNamePrefix)
    {
        if (inNewDisplayNamePrefix == null || inNewDisplayNamePrefix.length() == 0){
            if (mDisplayNamePrefix != null && mDisplayNamePrefix.length() > 0){
                mDisplayNamePrefix = null;
                notifyFilterChanged();
            }
        }
        else{
            // equalsIgnoreCase against a null field is false, so the first non-empty prefix always
            // notifies. A change only in case, such as "jo" to "JO", is ignored.
            if (! inNewDisplayNamePrefix.equalsIgnoreCase(mDisplayNamePrefix))
            {
                mDisplayNamePrefix = inNewDisplayNamePrefix.toLowerCase();
                notifyFilterChanged();
            }
        }
    }

    public String getDisplayNamePrefix()
    {
        return mDisplayNamePrefix;
    }

    @Override
    protected boolean doMatchTest(UniversalContactDescriptor candidate)
    {
        if(mDisplayNamePrefix == null || mDisplayNamePrefix.length() <= 0)
        {
            return true;
        }

        if (candidate.isOfType(UniversalContactType.DIALED_NUMBER_CONTACT))
        {
            return true;
        }

        String candidateDisplayName = candidate.getDisplayName();
        if (candidateDisplayName != null) {
            candidateDisplayName = candidateDisplayName.toLowerCase();

            // Example: "Anna Smith" with prefix "sm" matches through the word "smith". Empty parts
            // from double spaces cannot match, because an empty prefix returned earlier.
            for (String candidateDisplayNamePart: candidateDisplayName.split(" ")) {
                if (candidateDisplayNamePart.startsWith(mDisplayNamePrefix)) {
                    return true;
                }
            }

            // Catches prefixes that contain a space, e.g. "anna s" matching "anna smith", which no
            // single word can match.
            return candidateDisplayName.toLowerCase().startsWith(mDisplayNamePrefix);
        }
        else {
            return false;
        }

    }
}
