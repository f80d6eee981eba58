package com.jaltatia.ScsCommander.ui.AbstractContactScreen;

import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactDescriptor;

import java.util.Comparator;

/**
 * Defines requirements for a sorter for filterable list of contacts represented by allowing setting a header tag
 *
 */
public interface SelectableContactSorter extends Comparator<UniversalContactDescriptor> {

    /**
     * Set a list header tag for the given selectable contact and returns the same header tag
     *
     * @return tag that was set
     */
    public String setListHeaderTag(SelectableContact item);
}
