/*
 * Implements ContactListAdapterBuilder by creating a ContactListAdapter on the contact_row layout,
 * and passes the activity, contact list and view owner through unchanged.
 */
package com.jaltatia.ScsCommander.ui.ContactScreen;

import android.app.Activity;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.UniversalContactProvider.FilteredContactList;
import com.jaltatia.ScsCommander.ui.AbstractContactScreen.AbstractContactListAdapter;
import com.jaltatia.ScsCommander.ui.AbstractContactScreen.ContactListAdapterBuilder;
import com.jaltatia.ScsCommander.ui.AbstractContactScreen.ContactListViewOwner;
import com.jaltatia.ScsCommander.ui.AbstractContactScreen.SelectableContact;

class ContactScreenListAdapterBuilder implements ContactListAdapterBuilder {

    /**
     * Each call creates a new adapter; none is cached or reused.
     */
    public AbstractContactListAdapter newInstance(Activity mainUiContext, FilteredContactList<SelectableContact> allContacts, ContactListViewOwner contactListViewOwner) {
        return new ContactListAdapter(mainUiContext, allContacts, R.layout.contact_row, contactListViewOwner);
    }
}
