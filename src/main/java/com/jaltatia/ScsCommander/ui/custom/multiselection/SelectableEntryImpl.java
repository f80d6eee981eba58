/*
 * A minimal SelectableEntry that holds the flag in one field and starts out not selected.
 */
package com.jaltatia.ScsCommander.ui.custom.multiselection;

public class SelectableEntryImpl implements SelectableEntry {

	private boolean mIsSelected;

	public void setSelected(boolean bSelected) {
		mIsSelected = bSelected;
	}

	public boolean isSelected() {
		return mIsSelected;
	}

}
