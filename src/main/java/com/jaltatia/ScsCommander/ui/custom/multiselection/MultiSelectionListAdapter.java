/*
 * An ArrayAdapter that tracks which entries are selected and switches rows between a normal mode
 * and a selection mode. The set mSelectedEntries is the record of selection: selection mode means
 * the set is non-empty. Every change goes through enforceItemSelectedSetting, which updates the
 * entry's own flag, the set and the listener together. getView wraps the subclass's doGetView,
 * tagging each row with its entry and attaching shared click handlers. Taps then toggle selection
 * while in selection mode and are forwarded as plain clicks otherwise, and a long press can start
 * selection mode when automatic mode is enabled.
 */
package com.jaltatia.ScsCommander.ui.custom.multiselection;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.logging.ScsLog;

import java.util.ArrayList;

/**
 * This class manages a multiselection of entries in a list using long press to
 * enter a selection mode
 * 
 */
public abstract class MultiSelectionListAdapter<T extends SelectableEntry> extends ArrayAdapter<T> {

	private static ScsLog Log = new ScsLog(MultiSelectionListAdapter.class);

	/**
	 * Selected entries, with membership decided by the entries' equals and hashCode. Its size is
	 * the selection count and drives isInSelectionMode.
	 */
	private java.util.HashSet<SelectableEntry> mSelectedEntries = new java.util.HashSet<SelectableEntry>();
	private OnMultiSelectionListener mMultiSelectionListener;
	/**
	 * When set, a long press on a row outside selection mode selects that row.
	 */
	private boolean mbAutomaticSelectionMode;
	private boolean mbSortingAllowedInSelectionMode;

	public MultiSelectionListAdapter(Context context, java.util.List<T> list) {
		// Resource id 0 is passed because getView is overridden and rows come from doGetView, not
		// from ArrayAdapter's own inflation.
		super(context, 0, list);
	}

	public abstract View doGetView(int position, View convertView, ViewGroup parent);

	public void enableAutomaticSelectionMode() {
		mbAutomaticSelectionMode = true;
	}

	public void disableAutomaticSelectionMode() {
		mbAutomaticSelectionMode = false;
	}

	public void enableSortingWhileInSelectionMode() {
		mbSortingAllowedInSelectionMode = true;
	}

	public void disableSortingWhileInSelectionMode() {
		mbSortingAllowedInSelectionMode = false;
	}

	/**
	 * True outside selection mode, or inside it when sorting has been enabled.
	 */
	public boolean isSortingAllowed() {
		return mbSortingAllowedInSelectionMode || !isInSelectionMode();
	}

	public void setMultiSelectionListener(final OnMultiSelectionListener listener) {
		mMultiSelectionListener = listener;
	}

	/**
	 * Clears the listener only if it is the one registered, so a stale caller cannot remove a
	 * newer listener.
	 */
	public void removeMultiSelectionListener(final OnMultiSelectionListener listener) {
		if (mMultiSelectionListener == listener) {
			mMultiSelectionListener = null;
		}
	}

	public boolean isInSelectionMode() {
		return mSelectedEntries.size() > 0;
	}

	/**
	 * A read-only view of the live set, so it reflects later selections rather than being a
	 * snapshot.
	 */
	public java.util.Collection<SelectableEntry> getSelectedEntries() {
		return java.util.Collections.unmodifiableCollection(mSelectedEntries);
	}

	protected void markItemAsSelected(View view) {
		enforceItemSelectedSetting(getSelectableEntryFromView(view), true, true);
	}

	protected void markItemAsDeselected(View view) {
		enforceItemSelectedSetting(getSelectableEntryFromView(view), false, true);
	}

	/**
	 * Relies on the entry tag set in getView; a view without that tag is ignored.
	 */
	protected void toggleItemSelection(View view) {
		SelectableEntry entry = getSelectableEntryFromView(view);
		if (entry != null) {
			enforceItemSelectedSetting(entry, !entry.isSelected(), true);
		}
	}

	protected void toggleItemSelection(SelectableEntry entry) {
		if (entry != null) {
			enforceItemSelectedSetting(entry, !entry.isSelected(), true);
		}
	}

	/**
	 * Does nothing when the entry's flag already matches. Callbacks fire only when the set really
	 * changes, ordered so that a listener sees mode entry before the first add and the last
	 * removal before mode exit. For example, selecting A into an empty set calls
	 * onSelectionModeEntered and then onSelectionAdded(1, A); deselecting it calls
	 * onSelectionRemoved(0, A) and then onSelectionModeLeft.
	 */
	private void enforceItemSelectedSetting(SelectableEntry selectableEntry, boolean setSelectedTo, boolean bNotifyDataSetChanged) {
		if (selectableEntry != null) {
			if (selectableEntry.isSelected() != setSelectedTo) {
				Log.d("ScsCommander", "=->entry selection setting changed to " + setSelectedTo);
				int currentSize = mSelectedEntries.size();
				selectableEntry.setSelected(setSelectedTo);
				if (setSelectedTo) {
					if (mSelectedEntries.add(selectableEntry)) {
						if (mSelectedEntries.size() == 1) {
							announceSelectionModeEntered();
						}
						Log.d("ScsCommander", "entry selection setting changed to " + setSelectedTo);
						announceSelectionAdded(mSelectedEntries.size(), selectableEntry);
					}
				} else {
					if (mSelectedEntries.remove(selectableEntry)) {
						announceSelectionRemoved(mSelectedEntries.size(), selectableEntry);
						if (mSelectedEntries.size() == 0) {
							announceSelectionModeLeft();
						}
					}
				}
				Log.d("ScsCommander", "=->new selection count is " + mSelectedEntries.size() + " was " + currentSize);
				// Bulk callers pass false here and refresh once after their loop.
				if (bNotifyDataSetChanged) {
					notifyDataSetChanged();
				}
			}
		} else {
			Log.e("ScsCommander", "enforceItemSelectedSetting get a null selectableEntry", new Exception());
		}
	}

	public void selectEntry(final SelectableEntry selectableEntry) {
		enforceItemSelectedSetting(selectableEntry, true, true);
	}

	public void unselectEntry(final SelectableEntry selectableEntry) {
		enforceItemSelectedSetting(selectableEntry, false, true);
	}

	/**
	 * selects all items in list.
	 */
	public void selectAll() {
		// Each entry takes the same path, so listeners get one onSelectionAdded per newly selected
		// entry and a mode-entry callback only for the first.
		for (int i = 0; i < getCount(); ++i) {
			SelectableEntry entry = getItem(i);
			if (entry != null) {
				enforceItemSelectedSetting(entry, true, false);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * unselects all items in list.
	 */
	public void unselectAll() {
		// The set is copied first because enforceItemSelectedSetting removes from
		// mSelectedEntries, which would break a loop over the set itself.
		java.util.List<SelectableEntry> entries = new ArrayList<SelectableEntry>(mSelectedEntries);
		for (SelectableEntry entry : entries) {
			enforceItemSelectedSetting(entry, false, false);
		}
		notifyDataSetChanged();
	}

	public void notifyListCleared() {
		unselectAll();
	}

	/**
	 * Lets code that drops an entry from the data elsewhere keep the set and the reported counts
	 * in step.
	 */
	public void notifySelectableEntryRemoved(final SelectableEntry selectableEntry) {
		enforceItemSelectedSetting(selectableEntry, false, true);
	}

	private void announceSelectionRemoved(int newCount, SelectableEntry selectableEntry) {
		if (mMultiSelectionListener != null) {
			mMultiSelectionListener.onSelectionRemoved(newCount, selectableEntry);
		}
	}

	private void announceSelectionModeLeft() {
		if (mMultiSelectionListener != null) {
			mMultiSelectionListener.onSelectionModeLeft();
		}
	}

	private void announceSelectionAdded(int newCount, SelectableEntry selectableEntry) {
		if (mMultiSelectionListener != null) {
			mMultiSelectionListener.onSelectionAdded(newCount, selectableEntry);
		}
	}

	private void announceSelectionModeEntered() {
		if (mMultiSelectionListener != null) {
			mMultiSelectionListener.onSelectionModeEntered();
		}
	}

	private void announceEntryClicked(SelectableEntry selectableEntry, View view) {
		if (mMultiSelectionListener != null) {
			mMultiSelectionListener.onEntryClicked(selectableEntry, view);
		}
	}

	private void addSelectableEntryTagToView(View view, SelectableEntry selectableEntry) {
		view.setTag(R.id.tag_id_multi_selection_list_adapter_selectable_item, selectableEntry);
	}

	private SelectableEntry getSelectableEntryFromView(View view) {
		return (SelectableEntry) view.getTag(R.id.tag_id_multi_selection_list_adapter_selectable_item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Stays null when the position has no entry or doGetView throws. Such errors are logged,
		// not rethrown.
		View returnView = null;
		try {
			SelectableEntry selectableEntry = getItem(position);
			if (selectableEntry != null) {
				returnView = doGetView(position, convertView, parent);
				// Listeners and the tag are set again on every call, since doGetView may return a
				// recycled view or a new one.
				returnView.setOnLongClickListener(mLongClickListener);
				returnView.setOnClickListener(mClickListener);
				// This tag is how the click handlers and markItemAsSelected or
				// markItemAsDeselected find the entry behind a row.
				addSelectableEntryTagToView(returnView, selectableEntry);
				setViewBackground(returnView, selectableEntry.isSelected());
			} else {
				Log.e("ScsCommander", "no selectable entry for position " + position);
			}
		} catch (Exception e) {
			Log.e("ScsCommander", "getView caught exception", e);
		}
		return returnView;
	}

	/**
	 * subclasses should override this to set their backgrounds for selection
	 * modes. If selected is true, it means we are in selection mode and the
	 * view argument is selected.
	 * 
	 * @param view
	 * @param selected
	 */
	public abstract void setViewBackground(View view, boolean selected);

	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * Deselects first so the listener hears of the removal and the set does not keep an entry that
	 * has left the list.
	 */
	public void remove(T some) {
		unselectEntry(some);
		super.remove(some);
	}

	/**
	 * Without this, clearing would leave selection mode active with no rows.
	 */
	public void clear() {
		unselectAll();
		super.clear();
	}

	private View.OnLongClickListener mLongClickListener = new View.OnLongClickListener() {

		public boolean onLongClick(View view) {
			boolean returnValue = false;
			// A long press only starts selection mode. Once the mode is active, long presses are
			// left unconsumed and taps toggle selection instead.
			if (mbAutomaticSelectionMode && !isInSelectionMode()) {
				markItemAsSelected(view);
				returnValue = true;
			}
			return returnValue;
		}
	};

	private View.OnClickListener mClickListener = new View.OnClickListener() {

		public void onClick(View view) {
			// Rows without an entry tag are ignored.
			SelectableEntry selectableEntry = getSelectableEntryFromView(view);
			if (selectableEntry != null) {
				if (isInSelectionMode()) {
					toggleItemSelection(selectableEntry);
				} else {
					announceEntryClicked(selectableEntry, view);
				}
			}
		}
	};

	public int getSelectionCount() {
		return mSelectedEntries.size();
	}

	/**
	 * Receives callbacks from enforceItemSelectedSetting and from the click handler. The counts
	 * passed are the set size after the change.
	 */
	public interface OnMultiSelectionListener {

		public void onEntryClicked(SelectableEntry selectableEntry, View view);

		public void onSelectionModeEntered();

		public void onSelectionAdded(int newCount, SelectableEntry selectableEntry);

		public void onSelectionRemoved(int newCount, SelectableEntry selectableEntry);

		public void onSelectionModeLeft();

	}
}
