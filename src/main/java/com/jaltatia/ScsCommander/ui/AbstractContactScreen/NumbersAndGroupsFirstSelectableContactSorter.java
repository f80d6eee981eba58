package com.jaltatia.ScsCommander.ui.AbstractContactScreen;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.UniversalContactProvider.FilteredContactList;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactDescriptor;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactType;

/**
 * Dialed numbers first, then contact groups, then every other contact by display name. The header
 * tag names the first two sections and gives the first letter of the name for the rest.
 */
public class NumbersAndGroupsFirstSelectableContactSorter extends FilteredContactList.AlphabeticalSorter implements SelectableContactSorter {

    @Override
    public int compare(UniversalContactDescriptor lhs, UniversalContactDescriptor rhs) {
        int sectionDifference = getSection(lhs) - getSection(rhs);
        if (sectionDifference != 0) {
            return sectionDifference;
        }
        return super.compare(lhs, rhs);
    }

    @Override
    public String setListHeaderTag(SelectableContact item) {
        UniversalContactDescriptor descriptor = item.getUniversalContactDescriptor();
        String tag;
        if (getSection(descriptor) == 0) {
            tag = ScsCommander.getInstance().getString(R.string.list_header_numbers);
        } else if (getSection(descriptor) == 1) {
            tag = ScsCommander.getInstance().getString(R.string.list_header_groups);
        } else if (descriptor.getDisplayName() != null && descriptor.getDisplayName().length() > 0) {
            tag = descriptor.getDisplayName().substring(0, 1).toUpperCase();
        } else {
            tag = "#";
        }
        item.setListHeaderTag(tag);
        return tag;
    }

    private static int getSection(UniversalContactDescriptor descriptor) {
        if (descriptor.isOfType(UniversalContactType.DIALED_NUMBER_CONTACT)) {
            return 0;
        }
        if (descriptor.isOfType(UniversalContactType.CONTACT_GROUP_CONTACT)) {
            return 1;
        }
        return 2;
    }
}
