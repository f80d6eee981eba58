/*
 * Shows one root contact category as a horizontal row with a main checkbox and label, plus a
 * collapsible area that lists sub-entries, each with its own checkbox and count, and a
 * hide-offline checkbox. The constructor inflates the layout, wires the listeners and then builds
 * one row per SubContactEntry from the shared ExpandableContactData. Each sub-entry checkbox
 * writes its state back into its SubContactEntry and updates a running checked count, which sets
 * the main checkbox. Checking or unchecking the main checkbox pushes that state to every sub-entry
 * checkbox, and a flag stops the main box from doing so when it is set from code. The hide-offline
 * checkbox writes straight into the same data object.
 */
package com.jaltatia.ScsCommander.ui.ContactFilterActivity;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.logging.ScsLog;

import java.util.ArrayList;
import java.util.Collections;

public class ExpandableContactEntryView extends LinearLayout {

    private static ScsLog Log = new ScsLog(ExpandableContactEntryView.class);

    private ImageView mExpandButton;
    private TextView mMainEntryTextLabel;
    private CheckBox mMainEntryCheckbox;

    private TextView mCountLabel;
    private LayoutInflater mInflater;

    private boolean mbIsExpanded;

    private LinearLayout mExpandedContentArea;
    private LinearLayout mSubContactsArea;

    /**
     * One selectable sub-entry with a label, a contact count and a selection flag; a null label is
     * stored as an empty string, so sorting and setText never receive null.
     */
    public static class SubContactEntry implements Comparable<SubContactEntry> {
        private String mLabel;
        private int mCount;
        private boolean mbIsSelected;
        public SubContactEntry(String label, int count, boolean isSelected) {
            mLabel = label != null ? label : "";
            mCount = count;
            mbIsSelected = isSelected;
        }

        /**
         * Uses String.compareTo, so ordering is case-sensitive by UTF-16 value: "Zed" sorts before
         * "adam".
         */
        public int compareTo(SubContactEntry o) {
            return mLabel.compareTo(o.mLabel);
        }

        public String getLabel() {
            return mLabel;
        }

        public int getCount() {
            return mCount;
        }

        public boolean isSelected() {
            return mbIsSelected;
        }

        public void setSelected(boolean selected) {
            mbIsSelected = selected;
        }
    }

    /**
     * Holds the sub-entries and the hide-offline setting that the view reads at construction and
     * updates as the user toggles checkboxes.
     */
    public static class ExpandableContactData {
        private ArrayList<SubContactEntry> mSubContactEntries;
        private boolean mbHideOfflineContactsSetting;

        public ExpandableContactData(ArrayList<SubContactEntry> subContactEntries, boolean hideOfflineContactsSetting) {
            mSubContactEntries = subContactEntries;
            // Sorts the given list in place, so the caller's list is reordered too and the rows
            // are built in label order.
            Collections.sort(mSubContactEntries);
            mbHideOfflineContactsSetting = hideOfflineContactsSetting;
        }

        public ArrayList<SubContactEntry> getSubContactEntries() {
            return mSubContactEntries;
        }

        public boolean isHideOfflineContactsSet() {
            return mbHideOfflineContactsSetting;
        }

        /**
         * Private, but the enclosing view's hide-offline listener can still call it because
         * nested-class members are visible to the top-level class.
         */
        private void setHideOfflineContacts(boolean hideOfflineContactsSetting) {
            mbHideOfflineContactsSetting = hideOfflineContactsSetting;
        }
    }
    /**
     * When false, the sub-contacts area and its separator stay hidden; enableExpansionUi can
     * switch it to true later.
     */
    private boolean mbSubGroupFilteringEnabled;
    private ArrayList<CheckBox> mSubEntriesCheckboxes = new ArrayList<CheckBox>();
    /**
     * Number of sub-entry checkboxes currently checked, kept between 0 and the number of
     * sub-entries.
     */
    private int mCheckedCount = 0;
    /**
     * True only while onSubEntryCheckBoxChanged sets the main checkbox, so
     * onMainEntryCheckBoxChanged does not push that value back to every sub-entry.
     */
    private boolean mbMainEntryCheckBoxProgramaticallyChanged;
    private ImageView mOfflineAreaSeparator;
    private CheckBox mHideOfflineCheckbox;
    private int mTotalContactCount;
    private ExpandableContactData mExpandableContactData;
    /**
     * rootCategoryId is a string resource id passed to setText, and totalCount is shown in the
     * count label. The data object must be assigned before the hide-offline checkbox reads it and
     * before initializeExpansionArea runs, and every view must be looked up before that final
     * call.
     */
    public ExpandableContactEntryView(Context context, AttributeSet attributeSet, int totalCount,
            int rootCategoryId, ExpandableContactData expandableContactData, boolean hasSubGroups) {
        super(context, attributeSet);

        mbSubGroupFilteringEnabled = hasSubGroups;
        mbIsExpanded = false;
        mTotalContactCount = totalCount;
        mExpandableContactData = expandableContactData;

        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setVisibility(View.VISIBLE);

        mInflater = (LayoutInflater) this
                .getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Attaching to this view makes the inflated children part of it, so the later findViewById
        // calls on this resolve them.
        mInflater.inflate(R.layout.contact_filter_expandable_entry, this, true);

        mExpandButton = (ImageView) this.findViewById(R.id.expandable_sign);
        mExpandButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onExpandButtonClicked();
            }
        });

        mMainEntryTextLabel = (TextView) this.findViewById(R.id.label);
        mMainEntryTextLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onExpandButtonClicked();
            }
        });

        mMainEntryTextLabel.setText(rootCategoryId);

        mMainEntryCheckbox = (CheckBox) this.findViewById(R.id.checkbox);
        mMainEntryCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onMainEntryCheckBoxChanged(buttonView, isChecked);
            }

        });

        mOfflineAreaSeparator = (ImageView)this.findViewById(R.id.offline_separator);

        mHideOfflineCheckbox = (CheckBox)this.findViewById(R.id.hide_offline_checkbox);
        // The initial value is set before the listener is attached, so it does not write back into
        // the data object.
        mHideOfflineCheckbox.setChecked(mExpandableContactData.isHideOfflineContactsSet());
        mHideOfflineCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mExpandableContactData.setHideOfflineContacts(isChecked);
            }
        });
        mExpandedContentArea = (LinearLayout)this.findViewById(R.id.expanded_content);
        mSubContactsArea = (LinearLayout)this.findViewById(R.id.sub_contacts);
        mCountLabel = (TextView) this.findViewById(R.id.count);
        initializeExpansionArea();
    }

    /**
     * Sub-rows are built even when the area is hidden, so enableExpansionUi only has to make them
     * visible. The area is shown only when there is at least one entry and sub-group filtering is
     * enabled.
     */
    private void initializeExpansionArea() {
        mCountLabel.setText("(" + mTotalContactCount + ")");
        ArrayList<SubContactEntry> subContactEntries = mExpandableContactData.getSubContactEntries();
        if (subContactEntries == null || subContactEntries.size() == 0 || !mbSubGroupFilteringEnabled) {
            mOfflineAreaSeparator.setVisibility(View.GONE);
            mSubContactsArea.setVisibility(View.GONE);
        } else {
            mOfflineAreaSeparator.setVisibility(View.VISIBLE);
            mSubContactsArea.setVisibility(View.VISIBLE);
        }
        View row = null;
        for (SubContactEntry entry : subContactEntries) {
            row = mInflater.inflate(R.layout.contact_filter_single_entry, null);
            row.setBackgroundColor(Color.TRANSPARENT);
            TextView labelTextView = (TextView) row.findViewById(R.id.label);
            labelTextView.setText(entry.getLabel());

            TextView countTextView = (TextView) row.findViewById(R.id.count);
            countTextView.setText("(" + Integer.toString(entry.getCount()) + ")");

            CheckBox checkBox = (CheckBox) row.findViewById(R.id.checkbox);
            checkBox.setTag(entry);
            // The listener is attached before setChecked below, so each pre-selected entry runs
            // onSubEntryCheckBoxChanged and builds up mCheckedCount. For example, with three
            // entries and two selected, the count reaches 2, the main box stays unchecked, and the
            // area expands. Unselected entries cause no call, because a CompoundButton notifies
            // only on a real change.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onSubEntryCheckBoxChanged(buttonView, isChecked);
                }
            });
            checkBox.setChecked(entry.isSelected());

            // Kept so that selectAll, unselectAll and the main checkbox can drive every sub-entry.
            mSubEntriesCheckboxes.add(checkBox);
            mSubContactsArea.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Hides the separator of the last row only, so no line is drawn below the final entry.
        if (row != null) {
            View rowSeparator = row.findViewById(R.id.separator);
            rowSeparator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Each setChecked that changes a box runs onSubEntryCheckBoxChanged, so the count, the main
     * checkbox and the SubContactEntry flags follow along.
     */
    public void selectAll() {
        for (CheckBox box : mSubEntriesCheckboxes) {
            box.setChecked(true);
        }
    }

    public void unselectAll() {
        for (CheckBox box : mSubEntriesCheckboxes) {
            box.setChecked(false);
        }
    }

    /**
     * Shows the sub-contacts area only if there are entries, and leaves the expanded or collapsed
     * state unchanged.
     */
    public void enableExpansionUi() {
        if (mExpandableContactData.getSubContactEntries() != null && mExpandableContactData.getSubContactEntries().size() > 0) {
            mOfflineAreaSeparator.setVisibility(View.VISIBLE);
            mSubContactsArea.setVisibility(View.VISIBLE);
            mbSubGroupFilteringEnabled = true;
        }
    }

    /**
     * Toggles the expanded state and swaps the expand or collapse icon to match.
     */
    private void onExpandButtonClicked() {
        if (!mbIsExpanded) {
            mbIsExpanded = true;
            mExpandButton.setImageResource(R.drawable.filter_collapse);
            mExpandedContentArea.setVisibility(View.VISIBLE);
        }
        else {
            mbIsExpanded = false;
            mExpandButton.setImageResource(R.drawable.filter_expand);
            mExpandedContentArea.setVisibility(View.GONE);
        }
    }

    /**
     * Called for every state change of a sub-entry checkbox, whether the user or code made it.
     */
    protected void onSubEntryCheckBoxChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // The clamp keeps the count within the entry count. With three entries and a count of
            // 3, another checked event leaves it at 3.
            mCheckedCount = mCheckedCount < mExpandableContactData.getSubContactEntries().size() ? mCheckedCount +1: mCheckedCount;
        } else {
            mCheckedCount = mCheckedCount > 0 ? mCheckedCount - 1 : mCheckedCount;
        }
        // Checking a sub-entry while the area is collapsed expands it, so a selection is never
        // hidden.
        if (mCheckedCount > 0 && !mbIsExpanded) {
            onExpandButtonClicked();
            if (mbSubGroupFilteringEnabled) {
                mExpandedContentArea.setVisibility(View.VISIBLE);
            }
        }
        // Raises the flag around the main checkbox update. With three entries, unchecking one
        // leaves a count of 2, so the main box is cleared without unchecking the other two.
        mbMainEntryCheckBoxProgramaticallyChanged = true;
        if (mCheckedCount == mExpandableContactData.getSubContactEntries().size())
            mMainEntryCheckbox.setChecked(true);
        else
            mMainEntryCheckbox.setChecked(false);
        mbMainEntryCheckBoxProgramaticallyChanged = false;
        // Writes the choice into the SubContactEntry stored as the tag, which keeps the shared
        // ExpandableContactData in step with the UI.
        SubContactEntry entry = (SubContactEntry) buttonView.getTag();
        entry.setSelected(isChecked);
    }

    /**
     * Runs only for changes not made by onSubEntryCheckBoxChanged. When the user checks it with
     * three unchecked sub-entries, the first sub-entry update clears the main box, since 1 is not
     * 3, and the last one checks it again, so it ends matching.
     */
    protected void onMainEntryCheckBoxChanged(CompoundButton buttonView, boolean isChecked) {
        if (!mbMainEntryCheckBoxProgramaticallyChanged) {
            for (CheckBox box : mSubEntriesCheckboxes) {
                box.setChecked(isChecked);
            }
        }
    }

}
