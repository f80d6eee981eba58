package com.jaltatia.ScsCommander.ui.AbstractContactScreen;

import android.app.Activity;

import com.jaltatia.ScsCommander.UniversalContactProvider.FilteredContactList;

/**
 * Handed to AbstractContactScreen so that each screen lists its contacts with its own adapter.
 */
public interface ContactListAdapterBuilder {

    public AbstractContactListAdapter newInstance(Activity hostingActivity, FilteredContactList<SelectableContact> contactList, ContactListViewOwner viewOwner);
}
