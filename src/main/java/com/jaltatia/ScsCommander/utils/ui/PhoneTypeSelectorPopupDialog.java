package com.jaltatia.ScsCommander.utils.ui;

import android.content.Context;
import android.view.View;

import com.jaltatia.ScsCommander.DirectoryManager.AsyncResultHandler;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactDescriptor;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.tools.AndroidFacilityLocalizer;

import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

/**
 * PhoneTypeSelectorPopupDialog - wrapper class for net.londatiga.android.QuickAction that lets the user pick one of
 * a contact's available phone number types.
 */
public class PhoneTypeSelectorPopupDialog {

	private static ScsLog Log = new ScsLog(PhoneTypeSelectorPopupDialog.class);
	private QuickAction mQuickActionDialog;
	/**
	 * Uses the application context from the ScsCommander singleton, taken when the object is
	 * constructed.
	 */
	private Context mContext = ScsCommander.getInstance().getApplicationContext();
	protected List<Integer> mAvailablePhoneNumberTypes;

	public PhoneTypeSelectorPopupDialog(final View anchorView, UniversalContactDescriptor uniVersalContactDescriptor, QuickAction.Style qaStyle) {
		this.mQuickActionDialog = new QuickAction(mContext,	qaStyle); 
			// The dialog is filled and shown asynchronously, and only when the lookup succeeds
			// with at least one type. Otherwise nothing is shown and the result is only logged.
			// Until then mAvailablePhoneNumberTypes stays null.
			uniVersalContactDescriptor.getAvailablePhoneNumberTypes(new AsyncResultHandler<List<Integer>>() {
			@Override
			public void processResult(ScsResult result, List<Integer> types) {				
				if(result == ScsResult.SCS_OK && types.size() > 0 ){
					// The stored list keeps the order in which action items are added, so a
					// clicked position maps back to its type through
					// getPhoneNumberTypeForPosition().
					mAvailablePhoneNumberTypes = types;
					populateQuickActionsAndShow(anchorView, types);
				} else {
					Log.d("ScsCommander", "PhoneTypeSelectorPopupDialog: " + result);
				}
			
			}
		});
		
	}

	/**
	 * sets OnActionItemClickListener
	 * 
	 * @param listener
	 */
	public void setListener(QuickAction.OnActionItemClickListener listener) {
		mQuickActionDialog.setOnActionItemClickListener(listener);
	}


	/**
	 *	returns integer value of PhoneType for choosed position in the list. 
	 *
	 * @param position
	 * @return phoneType, or -1 if it is not available
	 */
	public int getPhoneNumberTypeForPosition(int position) {
		// Returns -1 before the types have arrived, or for a position outside the list, where
		// get() throws and the exception is caught.
		if(mAvailablePhoneNumberTypes == null) {
			Log.e("ScsCommander", "getPhoneNumberTypeForPosition: list is null");
			return -1;
		}
		try {
			return (int) mAvailablePhoneNumberTypes.get(position);
		}
		catch(Exception e) {
			Log.e("ScsCommander", "getPhoneNumberTypeForPosition: caught exception", e);
			return -1;
		}
	}


	/**
	 * Adds an action item for each phone number type to the QuickAction
	 * and finally displays it anchored to the given view
	 * 
	 * @param anchorView
	 * @param typesOfPhoneNumbers
	 * 
	 */
	private void populateQuickActionsAndShow(View anchorView, List<Integer> typesOfPhoneNumbers) {		
		
		// Adds one item per type, in list order, titled with the localized name for that phone
		// type.
		for (int type : typesOfPhoneNumbers) {
			ActionItem actionItem = new ActionItem();
			actionItem.setTitle(mContext.getString(AndroidFacilityLocalizer.getStringResourceForPhoneType(type)));
			mQuickActionDialog.addActionItem(actionItem);
		}	

		mQuickActionDialog.show(anchorView);
	}

}
