/*
 * Lets the user choose which contact sources are shown (roster groups, personal directory,
 * corporate directory, saved local groups and native phone contacts) and whether offline contacts
 * are hidden. onCreate first loads the stored flags from ScsSharedPreferences, then builds a
 * filter entry for each source that has contacts, and for personal and corporate directories only
 * when the server reports that capability. OK writes the checkbox and group selections back to
 * preferences, notifies the SCS agent and closes, while Cancel closes without saving anything. A
 * select-all checkbox sets every entry that exists, and a long press on Cancel turns on the roster
 * group expansion UI.
 */
package com.jaltatia.ScsCommander.ui.ContactFilterActivity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.ScsSharedPreferences;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactProvider;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactType;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.ui.ApplicationKillableActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ContactFilterActivity extends ApplicationKillableActivity
{
    private static ScsLog                           Log = new ScsLog(ContactFilterActivity.class);
    
    /**
     * Holds the roster group sub-entries and the hide-offline setting shared with the roster entry
     * view. It stays null when no roster entry was built, and both onOk and the offline
     * announcement check for that before using it.
     */
    private ExpandableContactEntryView.ExpandableContactData mExpandableContactData;
    private LinearLayout                            mGroupListLayout;
    private CheckBox                                mSelectAllCheckbox;
    /**
     * Null when nothing was stored, which isVisibleRosterGroup treats as every group being
     * visible.
     */
    private LinkedList<String>                      mInvisibleRosterGroups;
    private boolean                                 mNativeContactsVisibilityFlag;
    /**
     * This and the other source checkboxes stay null when their entry was not shown; every use
     * checks for null first.
     */
    private CheckBox                                mNativeContactsCheckbox;
    private boolean                                 mCorporateContactsVisibilityFlag;
    private boolean                                 mPersonalContactsVisibilityFlag;
    private boolean                                 mLocalGroupsVisibilityFlag;
    private CheckBox                                mLocalGroupCheckbox;
    private CheckBox                                mPersonalDirectoryCheckbox;
    private CheckBox                                mCorporateDirectoryCheckbox;
    /**
     * The hide-offline value as stored when the screen opened, kept so the agent is notified only
     * when OK changes it.
     */
    private boolean                                 mInitialOfflineContactsHidden;
    
    /**
     * Set by the long press on Cancel, after which further long presses do nothing.
     */
    protected boolean mbBackdoorActivated;
    private ExpandableContactEntryView mExpandableRosterGroupsEntry;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d("ScsCommander", "onCreate this=" + this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_filter);
        
        mGroupListLayout = (LinearLayout) findViewById(R.id.group_list);

        ScsSharedPreferences scsSharedPreferences = ScsSharedPreferences.getInstance();
        
        // Defaults when nothing is stored: every source visible, offline contacts not hidden, and
        // a null invisible-group list.
        mInvisibleRosterGroups = scsSharedPreferences.getStringList(ScsSharedPreferences.getInvisibleRosterGroupsPreferenceKey(), null);
        mNativeContactsVisibilityFlag = scsSharedPreferences.getBoolean(ScsSharedPreferences.getNativeContactsVisibilityFlagPreferenceKey(), true);
        mCorporateContactsVisibilityFlag = scsSharedPreferences.getBoolean(ScsSharedPreferences.getCorporateContactsVisibilityFlagPreferenceKey(), true);
        mPersonalContactsVisibilityFlag = scsSharedPreferences.getBoolean(ScsSharedPreferences.getPersonalContactsVisibilityFlagPreferenceKey(), true);
        mLocalGroupsVisibilityFlag = scsSharedPreferences.getBoolean(ScsSharedPreferences.getLocalGroupsVisibilityFlagPreferenceKey(), true);
        mInitialOfflineContactsHidden = scsSharedPreferences.getBoolean(ScsSharedPreferences.getHideOfflineFlagPreferenceKey(), false);
        
        mSelectAllCheckbox = (CheckBox) findViewById(R.id.select_all_checkbox);
        mSelectAllCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                onSelectAllCheckboxChange(buttonView, isChecked);
            }
          });
        
        // The stored flags must already be loaded here because each populate method uses them for
        // the initial checkbox state. The roster entry is added to group_list in code, while the
        // other entries already exist in the layout and are only filled and shown.
        populateRosterGroupFilterEntries();
        populatePersonalDirectoryContactFilterEntry();
        populateCorporateDirectoryContactFilterEntry();
        populateLocalGroupFilterEntry();
        populateNativeContactFilterEntry();

        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onOk();
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onCancel();
            }
        });

        // long press on cancel enables the roster group expansion UI
        findViewById(R.id.cancel).setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // Takes effect only once. If no roster entry was built, only the flag is set.
                // Returning true consumes the long press so the click does not also fire.
                if (!mbBackdoorActivated)
                {
                    mbBackdoorActivated = true;
                    if (mExpandableRosterGroupsEntry != null)
                    {
                        mExpandableRosterGroupsEntry.enableExpansionUi();
                    }
                }
                    
                return true;
            }
        });
    }

    private void populateRosterGroupFilterEntries()
    {
        // Passed as the last argument to the roster entry view.
        boolean filterByGroupSupported = ScsCommander.getInstance().getServerCapabilitiesManager().
                isSupported("FilterByRosterGroup", false, false);

        Log.i("ScsCommander", "populateRosterGroupFilterEntries: filterByGroupSupported " + filterByGroupSupported);

        UniversalContactProvider universalContactProvider = ScsCommander.getInstance().getUniversalContactProvider();
        if (universalContactProvider != null)
        {
            // The roster count is one less than the provider reports; for example, a provider
            // count of 1 gives 0 and no roster entry is built.
            int rosterContactCount = universalContactProvider.getContactCount(UniversalContactType.ROSTER_CONTACT) - 1;
            ArrayList<ExpandableContactEntryView.SubContactEntry> subContactEntries = new ArrayList<ExpandableContactEntryView.SubContactEntry>();

            if(rosterContactCount > 0)
            {
                // Without a bound agent no roster entry is added, and mExpandableContactData stays
                // null, so OK saves no roster group settings.
                ScsAgentService.LocalBinder binder = ScsCommander.getInstance().getScsAgent();
                if(binder == null)
                {
                    Log.e("ScsCommander", "ExpandableContactEntryView SCS agent is null");
                }
                else
                {
                    // With named groups, each group that has at least one member becomes a
                    // sub-entry. With no groups, a single "default" entry holds the whole count;
                    // for example, a provider count of 6 gives a "default" entry of 5.
                    if(binder.getRosterGroupCount() > 0)
                    {
                        Set<String> rosterGroupNames = binder.getRosterGroupNames();
                        if(rosterGroupNames != null)
                        {
                            Iterator<String> iter = rosterGroupNames.iterator();
                            while(iter.hasNext())
                            {
                                String rosterGroup = iter.next();
                                int rosterGroupMemberCount = 0;
                                try
                                {
                                    // A failure for one group counts it as empty, so only that
                                    // group is skipped and the loop goes on to the rest.
                                    rosterGroupMemberCount = binder.getRosterGroupMemberCount(rosterGroup, true);
                                }
                                catch(Exception e)
                                {
                                    Log.e("ScsCommander", "getGroupsToSelectFrom caught " + e);
                                    rosterGroupMemberCount = 0;
                                }
                                if(rosterGroupMemberCount > 0)
                                {
                                    // A group starts selected unless its name is in the stored
                                    // invisible list.
                                    subContactEntries.add(new ExpandableContactEntryView.SubContactEntry(rosterGroup, rosterGroupMemberCount,
                                            isVisibleRosterGroup(rosterGroup)));
                                }
                            }
                        }
                    }
                    else
                    {
                        subContactEntries.add(new ExpandableContactEntryView.SubContactEntry("default", rosterContactCount,
                                isVisibleRosterGroup("default")));
                    }

                    // onOk later reads the selections and the hide-offline flag back from this
                    // same object.
                    mExpandableContactData = new ExpandableContactEntryView.ExpandableContactData(subContactEntries,
                            mInitialOfflineContactsHidden);
                    mExpandableRosterGroupsEntry = new ExpandableContactEntryView(this, null,
                                                    rosterContactCount,
                                                    R.string.team,
                                                    mExpandableContactData,
                                                    filterByGroupSupported);

                    mGroupListLayout.addView(mExpandableRosterGroupsEntry, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }

        }
        else
        {
            Log.e("ScsCommander", "populateRosterGroupEntries: null contact provider");
        }
    }
    
    private void selectAllRosterGroupEntries()
    {
        if (mExpandableRosterGroupsEntry != null)
        {
            mExpandableRosterGroupsEntry.selectAll();
        }
        
    }

    private void unselectAllRosterGroupEntries()
    {
        if (mExpandableRosterGroupsEntry != null)
        {
            mExpandableRosterGroupsEntry.unselectAll();
        }
    }
    
    
    /**
     * Returns the entry's checkbox only when a contact provider exists and the source has at least
     * one contact. In that case it makes the entry visible, sets the title and a count label such
     * as "(12)", and applies the stored checked state. Otherwise it returns null and leaves the
     * entry as the layout defines it.
     */
    private CheckBox populateFilterEntry(int layoutId, int titleStringId, boolean checked, UniversalContactType contactType)
    {
        ViewGroup entryLayout = (ViewGroup) findViewById(layoutId);

        UniversalContactProvider contactProvider = ScsCommander.getInstance().getUniversalContactProvider();
        if (contactProvider != null)
        {
            int contactCount = contactProvider.getContactCount(contactType);

            if (contactCount > 0)
            {
                entryLayout.setVisibility(View.VISIBLE);
                CheckBox checkbox = (CheckBox) entryLayout.findViewById(R.id.checkbox);

                TextView textLocalGroups = (TextView) entryLayout.findViewById(R.id.label);
                textLocalGroups.setText(titleStringId);

                TextView textLocalGroupCount = (TextView) entryLayout.findViewById(R.id.count);
                textLocalGroupCount.setText("(" + Integer.toString(contactCount) + ")");

                CheckBox checkBox = (CheckBox) entryLayout.findViewById(R.id.checkbox);
                checkBox.setChecked(checked);
                return checkbox;
            }
        }
        return null;
    }
    
    private void populateLocalGroupFilterEntry()
    {
        // Local groups and native contacts are offered whenever they have contacts, with no server
        // capability check.
        mLocalGroupCheckbox = populateFilterEntry(R.id.local_groups_filter, R.string.my_saved_groups_lower,
                mLocalGroupsVisibilityFlag, UniversalContactType.CONTACT_GROUP_CONTACT);
    }
    
    
    private void populateCorporateDirectoryContactFilterEntry()
    {
        // The corporate entry is built only when the server supports EnterpriseDirectory;
        // otherwise its checkbox stays null and its stored flag is never rewritten.
        if (ScsCommander.getInstance().getServerCapabilitiesManager().isSupported("EnterpriseDirectory", false, false))
        {
            mCorporateDirectoryCheckbox = populateFilterEntry(R.id.corporate_directory_filter, R.string.corporate_directory,
                    mCorporateContactsVisibilityFlag, UniversalContactType.CORPORATE_DIR_CONTACT);
        }
    }
    
    private void populatePersonalDirectoryContactFilterEntry()
    {
        if (ScsCommander.getInstance().getServerCapabilitiesManager().isSupported("PersonalDirectory", false, false))
        {
            mPersonalDirectoryCheckbox = populateFilterEntry(R.id.personal_directory_filter, R.string.personal_directory,
                    mPersonalContactsVisibilityFlag, UniversalContactType.PERSONAL_DIR_CONTACT);
        }
    }
    
    
    private void populateNativeContactFilterEntry()
    {
        mNativeContactsCheckbox = populateFilterEntry(R.id.native_contacts_filter, R.string.my_contacts,
                mNativeContactsVisibilityFlag, UniversalContactType.NATIVE_PHONE_CONTACT);
        
    }
    
    
    
    /**
     * A group is visible unless it appears in the stored invisible list; with no stored list,
     * every group is visible.
     */
    private boolean isVisibleRosterGroup(String group)
    {
        
        if(mInvisibleRosterGroups != null)
        {
            return !mInvisibleRosterGroups.contains(group);
        }
        else
        {
            return true;
        }
    }


    /**
     * Only settings that had an entry on screen are written, so a source that was not shown keeps
     * its earlier stored value.
     */
    private void onOk()
    {
        ScsSharedPreferences scsSharedPreferences = ScsSharedPreferences.getInstance();
        
        if(mExpandableContactData != null)
        {
            // roster groups 
            LinkedList<String> invisibleGroups = new LinkedList<String>();
            LinkedList<String> visibleGroups = new LinkedList<String>();
        
            // Each roster group goes into exactly one of the two lists, and both lists are stored
            // in full, replacing the previous ones.
            for(ExpandableContactEntryView.SubContactEntry groupEntry : mExpandableContactData.getSubContactEntries())
            {
                if(!groupEntry.isSelected())
                    invisibleGroups.add(groupEntry.getLabel());
                else
                    visibleGroups.add(groupEntry.getLabel());
            }

            scsSharedPreferences.putStringList(ScsSharedPreferences.getInvisibleRosterGroupsPreferenceKey(),
                    invisibleGroups);
            scsSharedPreferences.putStringList(ScsSharedPreferences.getVisibleRosterGroupsPreferenceKey(),
                    visibleGroups);
            // commit writes synchronously, so the value is stored before the agent is notified
            // below.
            scsSharedPreferences.edit().putBoolean(ScsSharedPreferences.getHideOfflineFlagPreferenceKey(),
                    mExpandableContactData.isHideOfflineContactsSet()).commit();
        }
            
        // local groups
        setVisibilityFlag(mLocalGroupCheckbox, ScsSharedPreferences.getLocalGroupsVisibilityFlagPreferenceKey(), scsSharedPreferences);
        // natives
        setVisibilityFlag(mNativeContactsCheckbox, ScsSharedPreferences.getNativeContactsVisibilityFlagPreferenceKey(), scsSharedPreferences);
        // corporate
        setVisibilityFlag(mCorporateDirectoryCheckbox, ScsSharedPreferences.getCorporateContactsVisibilityFlagPreferenceKey(), scsSharedPreferences);
    	// personal
        setVisibilityFlag(mPersonalDirectoryCheckbox, ScsSharedPreferences.getPersonalContactsVisibilityFlagPreferenceKey(), scsSharedPreferences);

        // The visible-groups announcement is sent on every OK, but the offline announcement only
        // when the flag changed.
        announceVisibleGroupsChanged();
        announceOfflineContactsVisibilityChangedIfRequired();

        finish();
    }

    /**
     * Stores the checkbox state under the given key, if the checkbox exists.
     */
    private void setVisibilityFlag(CheckBox checkbox, String key, ScsSharedPreferences scsSharedPreferences)
    {
        // A null checkbox means the entry was never shown, so nothing is written for that key.
        if(checkbox != null)
        {
            scsSharedPreferences.edit().putBoolean(key, checkbox.isChecked()).commit();
        }
    }

    private void onCancel()
    {
        // Nothing is persisted before onOk, so finishing here discards every change made on the
        // screen.
        finish();
    }
    
    /**
     * Applies the same checked state to the roster group entries and to each source checkbox that
     * exists; any checkbox that is null is skipped.
     */
    private void onSelectAllCheckboxChange(CompoundButton buttonView, boolean checked)
    {
        if (checked)
        {
            selectAllRosterGroupEntries();
        }
        else
        {
            unselectAllRosterGroupEntries();
        }
        if (mLocalGroupCheckbox != null)
        {
            mLocalGroupCheckbox.setChecked(checked);
        }

        if (mNativeContactsCheckbox != null)
        {
            mNativeContactsCheckbox.setChecked(checked);
        }
        
        if (mPersonalDirectoryCheckbox != null)
        {
            mPersonalDirectoryCheckbox.setChecked(checked);
        }
       
        if (mCorporateDirectoryCheckbox != null)
        {
            mCorporateDirectoryCheckbox.setChecked(checked);
        }
    }

    
    
    /**
     * notify the SCS agent to refresh its list of contacts due to the new values
     * of the "visible" attribute
     */
    private void announceVisibleGroupsChanged()
    {
        ScsAgentService.LocalBinder binder = ScsCommander.getInstance().getScsAgent();
        // When no agent is bound, the preferences are still saved but no refresh is requested.
        if(binder != null)
            binder.announceVisibleContactGroupsChanged();
    }
    
    /**
     * Notify the SCS agent to apply the change in the hide flag for offline contacts
     */
    private void announceOfflineContactsVisibilityChangedIfRequired()
    {
        if(mExpandableContactData != null)
        {
            // The agent is notified only when the flag differs from its value on opening; for
            // example, opening with false and pressing OK with true sends true, while leaving it
            // at false sends nothing.
            if(mExpandableContactData.isHideOfflineContactsSet() != mInitialOfflineContactsHidden)
            {
                ScsAgentService.LocalBinder binder = ScsCommander.getInstance().getScsAgent();
                if(binder != null)
                    binder.announceOfflineContactsVisibilityChanged(mExpandableContactData.isHideOfflineContactsSet());
            }
        }
    }

}
