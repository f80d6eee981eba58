/*
 * Combines several UniversalContactFilter objects into one filter that matches a contact only when
 * every contained filter matches it. The composite registers itself as each child's change
 * listener. A change in any child, or adding or removing a child through this class, is passed on
 * through notifyFilterChanged.
 */
package com.jaltatia.ScsCommander.UniversalContactProvider;

import java.util.ArrayList;

public class CompositeUniversalContactFilter extends UniversalContactFilter implements UniversalContactFilterChangeListener {

    private ArrayList<UniversalContactFilter> mContactFilters;

    public CompositeUniversalContactFilter() {
        mContactFilters = new ArrayList<UniversalContactFilter>();
    }

    /**
     * Unlike addFilter, this adds children without a duplicate check and without firing a change
     * notification.
     */
    public CompositeUniversalContactFilter(UniversalContactFilter[] contactFilters, UniversalContactFilterChangeListener listener) {
        mContactFilters = new ArrayList<UniversalContactFilter>();
        for (UniversalContactFilter uf : contactFilters) {
            mContactFilters.add(uf);
            uf.setUniversalContactFilterChangeListener(this);
        }
    }

    public void addFilter(UniversalContactFilter contactFilter) {
        if (!mContactFilters.contains(contactFilter)) {
            mContactFilters.add(contactFilter);
            contactFilter.setUniversalContactFilterChangeListener(this);
            notifyFilterChanged();
        }
    }

    public void removeFilter(UniversalContactFilter contactFilter) {
        mContactFilters.remove(contactFilter);
        // Notifies even when the filter was not in the list.
        notifyFilterChanged();

    }

    @Override
    protected boolean doMatchTest(UniversalContactDescriptor contact) {
        boolean match = true;
        for (UniversalContactFilter uf : mContactFilters) {
            // Stops at the first filter that fails, and children are tested in the order they were
            // added; with no filters match stays true, so an empty composite accepts every
            // contact.
            match = uf.matches(contact);
            if (!match)
                break;
        }
        return match;
    }

    @Override
    public void notifyUniversalContactFilterChanged() {
        notifyFilterChanged();
    };

}
