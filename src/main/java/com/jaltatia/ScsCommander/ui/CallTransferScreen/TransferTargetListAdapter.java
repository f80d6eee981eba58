package com.jaltatia.ScsCommander.ui.CallTransferScreen;

import android.app.Activity;
import android.view.ViewGroup;

import com.jaltatia.ScsCommander.UniversalContactProvider.FilteredContactList;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.ui.AbstractContactScreen.AbstractContactListAdapter;
import com.jaltatia.ScsCommander.ui.AbstractContactScreen.ContactListViewOwner;
import com.jaltatia.ScsCommander.ui.AbstractContactScreen.SelectableContact;

/**
 * Contact list adapter for transfer targets. Rows never expand, so the expansion hooks below
 * return -1 or false, or do nothing.
 */
public class TransferTargetListAdapter extends AbstractContactListAdapter {

    private static ScsLog Log = new ScsLog(TransferTargetListAdapter.class);
    private Activity  mActivity;
	
	public TransferTargetListAdapter(Activity activity,
			FilteredContactList<SelectableContact> contactList, int viewToInflateResourceId,
			ContactListViewOwner viewOwner) {
		super(activity, contactList, viewToInflateResourceId, viewOwner);
        mActivity = activity;
	}

	@Override
	//* does not need to be implemented as list does not support expanding
	public int getExpandableSectionResourceId() {	return -1; }
	
	@Override
	//* does not need to be implemented as list does not support expanding
	public void populateExpansionButtonRow(SelectableContact sc, ViewGroup expandedContent) {}

	@Override
	//* does not need to be implemented as list does not support expanding
	public boolean isExpandable(SelectableContact sc){ return false; }

}
