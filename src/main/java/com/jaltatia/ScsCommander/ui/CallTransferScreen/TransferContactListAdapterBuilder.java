/*
 * Supplies the call-transfer contact screen with its list adapter: each newInstance call returns a
 * new TransferTargetListAdapter over the given filtered contacts, passing the transfer target row
 * layout as the row view resource.
 */
package com.jaltatia.ScsCommander.ui.CallTransferScreen;

import android.app.Activity;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.UniversalContactProvider.FilteredContactList;
import com.jaltatia.ScsCommander.ui.AbstractContactScreen.AbstractContactListAdapter;
import com.jaltatia.ScsCommander.ui.AbstractContactScreen.ContactListAdapterBuilder;
import com.jaltatia.ScsCommander.ui.AbstractContactScreen.ContactListViewOwner;
import com.jaltatia.ScsCommander.ui.AbstractContactScreen.SelectableContact;

class TransferContactListAdapterBuilder implements ContactListAdapterBuilder
{
	@Override
	public AbstractContactListAdapter newInstance(
			Activity hostingActivity,
			FilteredContactList<SelectableContact> contactList,
			ContactListViewOwner viewOwner)
	{
		// The activity and view owner pass straight through; the adapter reports every contact as
		// non-expandable.
		return new TransferTargetListAdapter(hostingActivity, contactList, R.layout.transfer_target_contact_row, viewOwner);
	}
}
