/*
 * Preference screen for contact settings whose one custom item, the visible-groups entry, opens a
 * checkbox dialog listing roster groups that have members, with checked meaning visible.
 * Confirming writes the unchecked group names as the invisible-groups list in ScsSharedPreferences
 * and tells the agent the visible groups changed, unless every group was unchecked, in which case
 * the user is warned and the dialog reopens. Preference-change listening and analytics tracking
 * both begin in onResume and end in onPause. The static helpers for listing selectable groups and
 * formatting member counts are public, so code outside this screen can call them too.
 */
package com.jaltatia.ScsCommander.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.jaltatia.ScsCommander.AnalyticsManager;
import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.ScsSharedPreferences;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService.LocalBinder;
import com.jaltatia.ScsCommander.ui.CheckboxListDialog.CheckboxListEntry;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Set;

/*
 * Preferences activity for the contact settings
 */
public class ContactSettingsActivity extends PreferenceActivity
    implements SharedPreferences.OnSharedPreferenceChangeListener {
    
    public static ScsLog Log = new ScsLog(ContactSettingsActivity.class);

    /**
     * Fetched once in onCreate and used to report the start and stop of this activity.
     */
    private AnalyticsManager mAnalyticsManager;

    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.contact_settings);

        mAnalyticsManager = ScsCommander.getInstance().getAnalyticsManager();
    }
 
    /**
     * The onResume method.
     */
    @Override
    protected void onResume() 
    {
        super.onResume();

        //Disable "Visible groups" button unless there is more than one group to choose from
        PreferenceScreen prefs = getPreferenceScreen();
        // Looked up by the same string resource used as its key, and cast on the assumption that
        // the entry is a PreferenceScreen.
        PreferenceScreen button = (PreferenceScreen)prefs.findPreference(getString(R.string.visible_groups));
        ArrayList<String> groupsToSelectFrom = getGroupsToSelectFrom();
        // Recomputed on every resume so roster changes show; with zero or one selectable group
        // there is nothing to choose and the item is disabled.
        button.setEnabled(groupsToSelectFrom.size() > 1);
        
        //Register preference changed listener
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered here and unregistered in onPause, so changes are heard only while the screen
        // is in the foreground.
        sharedPref.registerOnSharedPreferenceChangeListener(this);

        mAnalyticsManager.onActivityStart(this);
    }

    /**
     * Returns list of groups that are available for selection by the user via UI
     * 
     */
    public static ArrayList<String> getGroupsToSelectFrom()
    {
        // Never null: an absent agent or an empty roster yields an empty list.
        ArrayList<String> allGroupsToSelectFrom = new ArrayList<String>();
        
        LocalBinder scsAgent = ScsCommander.getInstance().getScsAgent();
        if (scsAgent == null) {
            Log.e("ScsCommander", "getGroupsToSelectFrom SCS agent is null");
        }
        else if (scsAgent.getRosterGroupCount() > 0) {

            // The name set may be null, which is treated like no groups.
            Set<String> allRosterGroupNames = scsAgent.getRosterGroupNames();
            if (allRosterGroupNames != null) {
                for (String groupName : allRosterGroupNames) {
                    
                    // If the count lookup throws, the count stays 0 and the group is left out
                    // rather than aborting the whole list.
                    int rosterGroupMemberCount = 0;
                    try {
                        rosterGroupMemberCount = scsAgent.getRosterGroupMemberCount(groupName, true);
                    }
                    catch (Exception e) {
                        Log.e("ScsCommander", "getGroupsToSelectFrom caught " + e);
                    }
                    // Only groups with at least one member are offered.
                    if (rosterGroupMemberCount > 0) {
                        allGroupsToSelectFrom.add(groupName);
                    }

                }
            }

        }

        return allGroupsToSelectFrom;
    }

    /**
     * The onPause method.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPref.unregisterOnSharedPreferenceChangeListener(this);

        mAnalyticsManager.onActivityStop(this);
    }
    
    /**
     * The onPreferenceTreeClick method.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
    {
        Log.d("ScsCommander", "onPreferenceTreeClick");

        // Preferences without a key give null, which falls through to the default handling.
        String prefKey = preference.getKey();
        if ((prefKey != null) &&
            prefKey.equals(getResources().getString(R.string.visible_groups))) {
            onSetVisibleGroupsClicked();
            
            // Returning true marks the click as consumed.
            return true;
        }
        
        /**
         * Default handle any unknown clicks
         */
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
    
    /**
     * handle click on "Visible Groups" menu item
     */
    private void onSetVisibleGroupsClicked()
    {        
        // The group list is rebuilt at click time instead of reusing the one computed in onResume.
        ArrayList<String> groupsToSelectFrom = getGroupsToSelectFrom();
        
        final LocalBinder scsAgent = ScsCommander.getInstance().getScsAgent();

        if (scsAgent == null) {
            Log.e("ScsCommander", "onSetVisibleGroupsClicked SCS agent is null");
            
            ScsCommander.getInstance().getScsUserFeedbackRenderer().provideUserFeedback(getResources().getString(R.string.no_group_defined),
                                                                                       ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG,
                                                                                       getResources().getString(R.string.no_group_defined));
        }
        else {//Build one checkbox entry per group; checked means visible
            final ArrayList<CheckboxListEntry> entries = new ArrayList<CheckboxListEntry>();
            
            ScsSharedPreferences sharedPref = ScsSharedPreferences.getInstance();
            
            // Null when nothing has been saved yet; isInvisibleGroup treats null as no invisible
            // groups.
            LinkedList<String> invisibleGroupNames = sharedPref.getStringList(ScsSharedPreferences.getInvisibleRosterGroupsPreferenceKey(), null);
            
            for (String groupName : groupsToSelectFrom) {
                // The initial value is never used when a lookup throws, because that group is then
                // skipped entirely.
                boolean bIsInvisibleGroup = true;

                try {
                    String formattedMemberCountString = formatMemberCountString(this, scsAgent.getRosterGroupMemberCount(groupName, true));
                    bIsInvisibleGroup = isInvisibleGroup(groupName, invisibleGroupNames);
                    
                    // Details show the formatted member count, and the box starts checked for
                    // groups not in the saved invisible list.
                    entries.add(new CheckboxListEntry(groupName, formattedMemberCountString, !bIsInvisibleGroup));
                }
                catch (Exception e) {
                    Log.e("ScsCommander", "onSetVisibleGroupsClicked caught " + e);
                }
            }
            
            // With no entries the dialog shows the no-group message instead of a list.
            CheckboxListDialog checkboxListDialog = new CheckboxListDialog(this, 
                    entries, 
                    true,
                    R.string.no_group_defined,
                    R.string.visible_groups, 
                    -1, //no icon
                    R.string.ok, 
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id)
                        {
                            // The checkbox listeners inside the dialog update these same entry
                            // objects, so the ticks are read as they stand when OK is pressed.
                            onInvisibleGroupsSelected(entries);
                        }
            
                    }, R.string.cancel, null);        
                
            checkboxListDialog.show();
        }
    }

    private boolean isInvisibleGroup(String groupName, LinkedList<String> invisibleGroups)
    {
        if (invisibleGroups == null) {
            return false;
        }

        // Matching is by exact group name.
        return invisibleGroups.contains(groupName);
    }

    /**
     * this is called when the user confirmed the invisible groups selection
     */
    protected void onInvisibleGroupsSelected(ArrayList<CheckboxListEntry> entries)
    {
        ScsSharedPreferences sharedPref = ScsSharedPreferences.getInstance();
        LinkedList<String> invisibleGroupNames = new LinkedList<String>();
        
        //iterate through checkboxes 
        for (CheckboxListEntry entry : entries) {
            if (!entry.isChecked()) { //Not checked groups are the invisible ones
                invisibleGroupNames.add(entry.getTitle()); //Title has group name
            }
        }
        
        // Rejects hiding every group; for example three entries all unchecked give 3 == 3. An
        // empty entry list also satisfies 0 == 0, so confirming the no-group message reopens the
        // dialog as well.
        if (invisibleGroupNames.size() == entries.size()) {//User is not allowed to hide all the groups
            ScsCommander.getInstance().getScsUserFeedbackRenderer().provideUserFeedback(ScsCommander.getInstance().getResources().getString(R.string.must_select_one_group),
                                                                                       ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG,
                                                                                       null);
            // Reopening rebuilds the entries from the roster and the saved preferences, so the
            // rejected ticks are not kept.
            onSetVisibleGroupsClicked();
                                                                                       
        }
        else { //save it to preferences
            // Replaces the whole saved list, so only groups shown in this dialog can remain
            // invisible; names of groups that were not listed drop out.
            sharedPref.putStringList(ScsSharedPreferences.getInvisibleRosterGroupsPreferenceKey(), invisibleGroupNames);

            announceVisibleGroupsChanged();
        }
    }

    /**
     * Notifies the SCS agent that the visible groups in preferences were updated
     * 
     */
    private void announceVisibleGroupsChanged()
    {
        // Notification is skipped when the agent is not available; the preferences are already
        // saved.
        LocalBinder scsAgent = ScsCommander.getInstance().getScsAgent();
        if (scsAgent != null) {
            scsAgent.announceVisibleContactGroupsChanged();
        }
    }

    public static String formatMemberCountString(Context context, int rosterGroupMemberCount)
    {
        String formattedMemberCountString;

        // Exactly 1 uses the singular string; any other count, including 0, is formatted into the
        // plural string, for example 5 gives that string with 5 filled in.
        if (rosterGroupMemberCount == 1) {
            formattedMemberCountString =  context.getResources().getString(R.string.one_contact);                
        }
        else {
            formattedMemberCountString = String.format(context.getString(R.string.more_than_one_contact), rosterGroupMemberCount);
        }

        return formattedMemberCountString;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Only the HIDE_OFFLINE key is acted on; other preference changes are ignored here.
        if (key.equals("HIDE_OFFLINE")) {
            ScsCommander.getInstance().getScsAgent();
        }
    }
}
