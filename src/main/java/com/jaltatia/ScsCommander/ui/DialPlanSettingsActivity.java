/*
 * Shows the dial plan rules kept by ScsDialPlanManager as a preference list and lets the user
 * edit, reorder, enable, disable, reset, add and delete them. onCreate builds one nested
 * PreferenceScreen per rule from the manager's rule count, then ties each rule's fields to that
 * rule's active checkbox. A long press opens a context menu whose actions call the manager by
 * 1-based rule number. Add and delete-all change the rule count. Menu actions that change the list
 * restart the activity, so the hierarchy is rebuilt from the manager. While resumed, a
 * shared-preference listener refreshes a rule's title and summary when its active flag, prefix or
 * suffix length changes, and analytics start and stop events carry the current rule count.
 */
package com.jaltatia.ScsCommander.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupMenu;

import com.jaltatia.ScsCommander.AnalyticsManager;
import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.ScsDialPlanManager;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.ui.utils.FloatingMenuButton;

import java.util.ArrayList;

/**
 * Acts as its own SharedPreferences listener, and onResume and onPause limit the registration to
 * the time the activity is in the foreground.
 */
public class DialPlanSettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private static ScsLog Log = new ScsLog(DialPlanSettingsActivity.class);

    private ScsDialPlanManager mDialPlanMgr;
    private AnalyticsManager mAnalyticsManager;
    /**
     * One-slot parameter list for analytics events; it starts empty and onCreate adds a null slot
     * so the set(0, ...) calls in onResume and onPause have an element to replace, otherwise they
     * would throw IndexOutOfBoundsException.
     */
    private ArrayList<Pair<Integer, Object>> mParams = new ArrayList<Pair<Integer, Object>>(1);

    @Override
    public void onBackPressed()
    {
        Log.d("ScsCommander", "onBackPressed");
        super.onBackPressed();
    }

    @Override
    protected void onResume()
    {
        Log.d("ScsCommander", "onResume");
        // Listening only between onResume and onPause means preference changes made while the
        // activity is in the background do not call back into it.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        super.onResume();
        // send an analytics event
        mParams.set(0, new Pair<Integer, Object>(2, mDialPlanMgr.getNumberOfDialPlanRules()));
        // The slot pairs the key 2 with the rule count read at this moment, so the event reflects
        // rules added or deleted before this instance was created.
        mAnalyticsManager.onActivityStart(this, mParams);
    }

    @Override
    protected void onPause()
    {
        Log.d("ScsCommander", "onPause");
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
        // send an analytics event
        mParams.set(0, new Pair<Integer, Object>(2, mDialPlanMgr.getNumberOfDialPlanRules()));
        mAnalyticsManager.onActivityStop(this, mParams);
        // The floating button is shown by every getMenuInflater call, so it is hidden here when
        // the activity leaves the foreground.
        FloatingMenuButton.getInstance().dismiss();
    }

    @Override
    protected void onStop()
    {
        Log.d("ScsCommander", "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        Log.d("ScsCommander", "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        Log.d("ScsCommander", "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        Log.d("ScsCommander", "onRestoreInstanceState");

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d("ScsCommander", "onActivityResult");

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onContentChanged()
    {
        Log.d("ScsCommander", "onContentChanged");
        super.onContentChanged();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
    {
        Log.d("ScsCommander", "onPreferenceTreeClick");
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        Log.d("ScsCommander", "onNewIntent " + intent.toString());
        super.onNewIntent(intent);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        Log.d("ScsCommander", "onCreateContextMenu");
        // inflate menu from XML resource
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.dialplan_settings_context_menu, menu);

        // The cast relies on the menu being opened from the list view registered in onCreate,
        // whose menu info is an AdapterContextMenuInfo.
        AdapterView.AdapterContextMenuInfo aMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // adjust menu according to position. The first DP rule cannot be
        // moved up, whereas the last rule cannot be moved down
        final int stPos = aMenuInfo.position + 1;
        // stPos is 1-based: the row at list position 0 is rule 1, so only that rule hides Move up.
        if (stPos == 1)
        {
            menu.findItem(R.id.dialplan_ctx_move_up).setVisible(false);
        }
        else
        {
            menu.findItem(R.id.dialplan_ctx_move_up).setVisible(true);
        }
        int nPosMax = getNumberOfDialPlanRules();
        // With three rules, a long press on list position 2 gives stPos 3, equal to the count, so
        // Move down is hidden; a count of -1 hides it too.
        if ((nPosMax == -1) || (nPosMax == stPos))
        {
            menu.findItem(R.id.dialplan_ctx_move_down).setVisible(false);
        }
        else
        {
            menu.findItem(R.id.dialplan_ctx_move_down).setVisible(true);
        }
        // set enable / disable state
        ScsDialPlanManager.ScsDialPlanRule dpRule = getDialPlanRule(stPos);
        // A missing rule is treated like an inactive one, so the menu offers Enable rather than
        // Disable.
        if ((dpRule == null) || (dpRule.isActive() == false))
        {
            menu.findItem(R.id.dialplan_ctx_disable).setVisible(false);
            menu.findItem(R.id.dialplan_ctx_enable).setVisible(true);
        }
        else
        {
            menu.findItem(R.id.dialplan_ctx_disable).setVisible(true);
            menu.findItem(R.id.dialplan_ctx_enable).setVisible(false);
        }

        // The header uses the same 1-based number as each rule screen's title, e.g. the rule title
        // string followed by " 3".
        String menuTitle = getResources().getString(R.string.dial_plan_rule_screen_title) + " " + stPos;
        menu.setHeaderTitle(menuTitle);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Log.d("ScsCommander", "onContextItemSelected");
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        try
        {
            // Converts the row position to the manager's 1-based rule number, matching the
            // numbering used when the menu was built.
            final int stPos = menuInfo.position + 1;
            getDialPlanRule(stPos);

            switch (item.getItemId())
            {
                case R.id.dialplan_ctx_disable:
                    disableDialPlanRule(stPos);
                    break;
                case R.id.dialplan_ctx_enable:
                    enableDialPlanRule(stPos);
                    break;
                case R.id.dialplan_ctx_move_down:
                    moveDialPlanRuleDown(stPos);
                    break;
                case R.id.dialplan_ctx_move_up:
                    moveDialPlanRuleUp(stPos);
                    break;
                case R.id.dialplan_ctx_delete:
                    deleteDialPlanRule(stPos);
                    break;
                case R.id.dialplan_ctx_reset:
                    resetDialPlanRuleDown(stPos);
                    break;
            }

            // The activity restarts after any item that gets this far, even an id no case matches,
            // so the list is rebuilt from the manager's updated state rather than patched in
            // place.
            restartSelf();
            return true;
        }
        catch (IndexOutOfBoundsException e)
        {
            // An IndexOutOfBoundsException thrown anywhere in the try block returns false, which
            // skips the restart and leaves the list as it was.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The wrappers from here on pass the 1-based rule number straight to a ScsDialPlanManager call
     * and return its result.
     */
    private boolean resetDialPlanRuleDown(int position)
    {
        return mDialPlanMgr.resetDialPlanRuleUp(position);
    }

    private boolean moveDialPlanRuleUp(int position)
    {
        return mDialPlanMgr.moveDialPlanRuleUp(position);
    }

    private boolean moveDialPlanRuleDown(int position)
    {
        return mDialPlanMgr.moveDialPlanRuleDown(position);
    }

    private boolean enableDialPlanRule(int position)
    {
        return mDialPlanMgr.enableDialPlanRule(position);
    }

    private boolean disableDialPlanRule(int position)
    {
        return mDialPlanMgr.disableDialPlanRule(position);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The manager must be fetched first, since createPreferenceHierarchy reads the rule count
        // and the rules from it.
        mDialPlanMgr = ScsCommander.getInstance().getDialPlanManager();
        setPreferenceScreen(createPreferenceHierarchy());
        // Dependencies are set only after setPreferenceScreen, because findPreference searches the
        // installed screen; called earlier, the lookups would return null.
        fixPreferenceHierarchy();

        // long press on a rule in the list opens the context menu
        registerForContextMenu(getListView());
        mAnalyticsManager = ScsCommander.getInstance().getAnalyticsManager();
        // add one param for the analytics event
        mParams.add(null);
    }

    /**
     * Creates an empty per-rule screen and fills its title, summary and key; the caller then adds
     * the rule's preferences to it.
     */
    private PreferenceScreen createDialPlanScreen(int position)
    {
        PreferenceScreen dialPlanScreen = getPreferenceManager().createPreferenceScreen(this);
        setDialPlanScreenDetails(dialPlanScreen, position);
        return dialPlanScreen;
    }

    /**
     * Used both while building the list and by updateDialPlanListEntry, so a refreshed entry is
     * formatted the same way as a new one. Without a rule for the position, the screen keeps the
     * plain numbered title and the bare prefix label as its summary.
     */
    private void setDialPlanScreenDetails(PreferenceScreen screen, int position)
    {
        Log.d("ScsCommander", "setDialPlanScreenDetails " + position);
        String title = getResources().getString(R.string.dial_plan_rule_screen_title);
        title += " " + position;
        String summary = getResources().getString(R.string.dial_plan_rule_screen_prefix);
        ScsDialPlanManager.ScsDialPlanRule dpRule = getDialPlanRule(position);
        if (dpRule != null)
        {
            // The rule decides how its active state is folded into the numbered title.
            title = dpRule.getActiveAsString(this, title);
            String suffixLen = "";
            // Suffix length picks the wording: above 1 formats the plural string, below 0 shows
            // getSuffixLengthAsString alone, and 0 or 1 format the singular string.
            if (dpRule.getSuffixLength() > 1)
            {
                // plural form
                suffixLen = getResources().getString(R.string.dial_plan_characters,
                                                     dpRule.getSuffixLengthAsString(this));
            }
            else if (dpRule.getSuffixLength() < 0)
            {
                // special value, shown as is
                suffixLen = dpRule.getSuffixLengthAsString(this);
            }
            else
            {
                suffixLen = getResources().getString(R.string.dial_plan_character, dpRule.getSuffixLengthAsString(this));
            }
            // The summary has two lines: the prefix label with the prefix in quotes, then the
            // suffix label with the formatted length, so a prefix of 00 gives a first line ending
            // in : "00".
            summary += ": \"" + dpRule.getPrefix() + "\" \n";
            summary += getResources().getString(R.string.dial_plan_rule_screen_suffix);
            summary += ": " + suffixLen;
        }
        screen.setTitle(title);
        screen.setSummary(summary);
        // This screen key is what updateDialPlanListEntry later looks up to refresh the entry.
        screen.setKey(ScsDialPlanManager.getScreenKey(position));
    }

    private CheckBoxPreference createIsActivePreference(int position)
    {
        CheckBoxPreference isActive = new CheckBoxPreference(this);
        // Each per-rule preference is keyed through a ScsDialPlanManager key builder with the rule
        // number, so values are stored per rule and fixPreferenceHierarchy can find them again.
        isActive.setKey(ScsDialPlanManager.getIsActiveKey(position));
        isActive.setTitle(R.string.dial_plan_is_active_title);
        isActive.setSummary(R.string.dial_plan_is_active_summary);
        isActive.setSummaryOn(R.string.dial_plan_is_active_summary_on);
        isActive.setSummaryOff(R.string.dial_plan_is_active_summary_off);
        // With false, the dependent fields are disabled while the box is unchecked, so an inactive
        // rule's fields cannot be edited.
        isActive.setDisableDependentsState(false);
        // A default only applies while no value is stored under the key, for example for a rule
        // just added through the options menu.
        isActive.setDefaultValue(false); // inactive by default
        isActive.setEnabled(true);
        return isActive;
    }

    private EditTextPreference createPrefixPreference(int position)
    {
        EditTextPreference prefix = new EditTextPreference(this);
        prefix.setKey(ScsDialPlanManager.getPrefixKey(position));
        prefix.setTitle(R.string.dial_plan_prefix_title);
        prefix.setSummary(R.string.dial_plan_prefix_summary);
        prefix.setPositiveButtonText(R.string.ok);
        prefix.setNegativeButtonText(R.string.cancel);
        return prefix;
    }

    private ListPreference createSuffixLengthPreference(int position)
    {
        ListPreference suffixLength = new ListPreference(this);
        suffixLength.setKey(ScsDialPlanManager.getSuffixLengthKey(position));
        suffixLength.setTitle(R.string.dial_plan_suffix_length_title);
        suffixLength.setSummary(R.string.dial_plan_suffix_length_summary);
        suffixLength.setEntries(R.array.DialPlanSuffixLength);
        suffixLength.setEntryValues(R.array.DialPlanSuffixLengthValues);
        suffixLength.setValueIndex(0); // set to 1st entry - 0
        suffixLength.setNegativeButtonText(R.string.cancel);
        return suffixLength;
    }

    private ListPreference createAbsorbPreference(int position)
    {
        ListPreference absorb = new ListPreference(this);
        absorb.setKey(ScsDialPlanManager.getAbsorbLengthKey(position));
        absorb.setTitle(R.string.dial_plan_absorb_length_title);
        absorb.setSummary(R.string.dial_plan_absorb_length_summary);
        absorb.setEntries(R.array.DialPlanAbsorbLength);
        absorb.setEntryValues(R.array.DialPlanAbsorbLengthValues);
        absorb.setValueIndex(0);
        absorb.setNegativeButtonText(R.string.cancel);
        return absorb;
    }

    private EditTextPreference createInsertPreference(int position)
    {
        EditTextPreference insert = new EditTextPreference(this);
        insert.setKey(ScsDialPlanManager.getInsertKey(position));
        insert.setTitle(R.string.dial_plan_insert_title);
        insert.setSummary(R.string.dial_plan_insert_summary);
        insert.setPositiveButtonText(R.string.ok);
        insert.setNegativeButtonText(R.string.cancel);
        return insert;
    }

    private CheckBoxPreference createInterceptPreference(int position)
    {
        CheckBoxPreference intercept = new CheckBoxPreference(this);
        intercept.setKey(ScsDialPlanManager.getInterceptKey(position));
        intercept.setTitle(R.string.dial_plan_intercept_title);
        intercept.setSummaryOn(R.string.dial_plan_intercept_summary_on);
        intercept.setSummaryOff(R.string.dial_plan_intercept_summary_off);
        intercept.setDefaultValue(true); // active by default
        intercept.setEnabled(true);
        return intercept;
    }

    private boolean deleteDialPlanRule(int position)
    {
        return mDialPlanMgr.deleteDialPlanRule(position);
    }

    private ScsDialPlanManager.ScsDialPlanRule getDialPlanRule(int position)
    {
        return mDialPlanMgr.getDialPlanRule(position);
    }

    private int getNumberOfDialPlanRules()
    {
        return mDialPlanMgr.getNumberOfDialPlanRules();
    }

    /**
     * Root entries are the per-rule screens in rule order 1 to n. Each screen holds the active
     * checkbox, then a category with prefix and suffix length, then a category with absorb, insert
     * and intercept.
     */
    private PreferenceScreen createPreferenceHierarchy()
    {
        // Root
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        root.setTitle(R.string.dial_plan_screen_title);
        root.setSummary(R.string.dial_plan_screen_summary);

        // helper screen
        PreferenceScreen screen = null;

        int nRules = getNumberOfDialPlanRules();
        // With no rules, the root holds only a title-only category carrying the no-rules message.
        // A negative count skips both this branch and the loop, which leaves the root empty.
        if (nRules == 0)
        {
            PreferenceCategory pcatNoDpList = new PreferenceCategory(this);
            pcatNoDpList.setTitle(R.string.dial_plan_main_screen_no_rules_title);
            root.addPreference(pcatNoDpList);
            return root;
        }

        PreferenceCategory pCat = null;
        for (int nRow = 1; nRow <= nRules; nRow++)
        {
            screen = createDialPlanScreen(nRow);
            // create and add the 'enabled' switch
            screen.addPreference(createIsActivePreference(nRow));
            // read only category - prefix and suffix length
            pCat = new PreferenceCategory(this);
            pCat.setTitle(R.string.dial_plan_read_only_category_title);
            screen.addPreference(pCat);
            pCat.addPreference(createPrefixPreference(nRow));
            pCat.addPreference(createSuffixLengthPreference(nRow));
            // read/write category - others
            pCat = new PreferenceCategory(this);
            pCat.setTitle(R.string.dial_plan_read_write_category_title);
            screen.addPreference(pCat);
            pCat.addPreference(createAbsorbPreference(nRow));
            pCat.addPreference(createInsertPreference(nRow));
            pCat.addPreference(createInterceptPreference(nRow));
            root.addPreference(screen);
        }
        return root;
    }

    /**
     * Makes each field of each rule depend on that rule's active checkbox key. The loop bound must
     * match createPreferenceHierarchy, because a key with no preference would make findPreference
     * return null.
     */
    private void fixPreferenceHierarchy()
    {
        int nRules = getNumberOfDialPlanRules();
        for (int nRow = 1; nRow <= nRules; nRow++)
        {
            String isActiveKey = ScsDialPlanManager.getIsActiveKey(nRow);
            Preference pref = findPreference(ScsDialPlanManager.getPrefixKey(nRow));
            pref.setDependency(isActiveKey);

            pref = findPreference(ScsDialPlanManager.getAbsorbLengthKey(nRow));
            pref.setDependency(isActiveKey);

            pref = findPreference(ScsDialPlanManager.getInsertKey(nRow));
            pref.setDependency(isActiveKey);

            pref = findPreference(ScsDialPlanManager.getSuffixLengthKey(nRow));
            pref.setDependency(isActiveKey);

            pref = findPreference(ScsDialPlanManager.getInterceptKey(nRow));
            pref.setDependency(isActiveKey);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        Log.d("ScsCommander", "onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.dialplansettingsmenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Log.d("ScsCommander", "onOptionsItemSelected");
        // Both options change the rule count and then restart, so the list is rebuilt with the new
        // number of screens; any other item is ignored but still reported as handled.
        if (item.getItemId() == R.id.delete_all_dp_rules)
        {
            Log.d("ScsCommander", "onOptionsItemSelected selected to delete all DP rules");
            deleteAllDialPlanRules();
            restartSelf();
        }
        else if (item.getItemId() == R.id.add_dp_rule)
        {
            Log.d("ScsCommander", "onOptionsItemSelected selected to add new DP rule");
            addNewDialPlanRule();
            restartSelf();
        }

        return true;
    }

    private void deleteAllDialPlanRules()
    {
        // Only the count is set to zero; the list is built from that count, so no rule screens
        // appear after the restart.
        mDialPlanMgr.setNumberOfDialPlanRules(0);
    }

    private void addNewDialPlanRule()
    {
        // Raising the count by one adds a screen for the next rule number on restart. Its fields
        // start from their defaults unless values are already stored under those keys.
        mDialPlanMgr.incrementNumberOfDialPlanRules();
    }

    /**
     * Starts a fresh instance and finishes this one, so onCreate runs again and rebuilds the whole
     * hierarchy from the manager; this instance's onPause then unregisters its listener and sends
     * the stop event.
     */
    private void restartSelf()
    {
        Intent intent = new Intent();
        intent.setClass(this, DialPlanSettingsActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        Log.d("ScsCommander", "onSharedPreferenceChanged key: " + key);
        // The changed key ends in its rule's number, which selects the single entry to refresh.
        if (isDialPlanListUpdateRequired(key) == true)
        {
            Log.d("ScsCommander", "onSharedPreferenceChanged change required");
            int row = getDialPlanRuleNumberFromKey(key);
            Log.d("ScsCommander", "onSharedPreferenceChanged change required rule " + row);
            updateDialPlanListEntry(row);
        }
    }

    /**
     * Refreshes one rule's entry in place by rewriting its title and summary; if no
     * PreferenceScreen carries the screen key for the position, nothing is changed.
     */
    private void updateDialPlanListEntry(int position)
    {
        PreferenceScreen root = getPreferenceScreen();
        Preference pref = root.findPreference(ScsDialPlanManager.getScreenKey(position));
        if ((pref == null) || (pref instanceof PreferenceScreen == false))
        {
            return;
        }
        Log.d("ScsCommander", "updateDialPlanListEntry " + position);
        setDialPlanScreenDetails((PreferenceScreen)pref, position);
        onContentChanged();
    }

    /**
     * Takes the text after the last underscore as the rule number, so a key ending in _3 gives 3.
     * A null key gives -1, text that Integer.decode rejects gives 0, and a key with no underscore
     * is decoded whole. Because decode reads a leading 0 as octal, _010 gives 8.
     */
    private int getDialPlanRuleNumberFromKey(String key)
    {
        if (key == null)
        {
            Log.e("ScsCommander", "getDialPlanRuleNumberFromKey key is null");
            return -1;
        }
        String strPosition = key.substring(key.lastIndexOf("_") + 1);
        int nPos = 0;
        try
        {
            nPos = Integer.decode(strPosition);
        }
        catch (Exception e)
        {
            nPos = 0;
        }
        return nPos;
    }

    /**
     * Matches the key against the prefixes of the three per-rule keys that appear in a rule's
     * title or summary; a null key is logged and ignored.
     */
    private boolean isDialPlanListUpdateRequired(String key)
    {
        if (key == null)
        {
            Log.e("ScsCommander", "isDialPlanListUpdateRequired key is null");
            return false;
        }
        if (key.startsWith(ScsDialPlanManager.getIsActiveKeyPrefix()) == true)
        {
            return true;
        }
        if (key.startsWith(ScsDialPlanManager.getPrefixKeyPrefix()) == true)
        {
            return true;
        }
        if (key.startsWith(ScsDialPlanManager.getSuffixLengthKeyPrefix()) == true)
        {
            return true;
        }
        return false;
    }

    // build the options menu into a throwaway popup menu so that
    // the floating menu button gets shown
    @Override
    protected void onPostResume()
    {
        super.onPostResume();

        // PopupMenu exists from API level 11, so older devices skip this step.
        if (Build.VERSION.SDK_INT >= 11)
        {
            final Menu menu = new PopupMenu(DialPlanSettingsActivity.this, null).getMenu();
            // Passing the menu through onCreateOptionsMenu reaches getMenuInflater, whose override
            // shows the floating button; the popup itself is never shown.
            onCreateOptionsMenu(menu);
        }
    }

    /**
     * Every inflater request shows the floating menu button, so building either the options menu
     * or the context menu displays it; onPause dismisses it.
     */
    @Override
    public MenuInflater getMenuInflater()
    {
        FloatingMenuButton.getInstance().show(this);
        return super.getMenuInflater();
    }
}
