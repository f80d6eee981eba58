/*
 * Runs a contact list screen made of an edit field, a dial pad and a list view fed by a filtered
 * contact list from the universal contact provider. Two filters reach the provider: a composition
 * filter of undesirable contacts plus type and state settings, and a visibility filter holding the
 * name prefix and any filters a subclass adds. Visibility preferences are reapplied on create, on
 * resume and on the agent's broadcasts. The provider reports changes through
 * notifyListContentChanged, which refreshes the adapter on the UI thread. The public edit and dial
 * pad methods need onCreate to have run first, since they use the views it looks up.
 */
package com.jaltatia.ScsCommander.ui.AbstractContactScreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.ScsFollowManager;
import com.jaltatia.ScsCommander.ScsSharedPreferences;
import com.jaltatia.ScsCommander.UniversalContactProvider.CompositeUniversalContactFilter;
import com.jaltatia.ScsCommander.UniversalContactProvider.FilteredContactList;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactType;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.ui.ContactScreen.filters.ContactTypeAndStateFilter;
import com.jaltatia.ScsCommander.ui.ContactScreen.filters.DisplayNamePrefixContactFilter;
import com.jaltatia.ScsCommander.ui.ContactScreen.filters.UndesirableContactsFilter;
import com.jaltatia.ScsCommander.ui.custom.dialpadview.DialPadView;
import com.jaltatia.ScsCommander.ui.custom.dialpadview.OnDialPadButtonClickListener;
import com.jaltatia.ScsCommander.ui.custom.multiselection.MultiSelectionListAdapter;
import com.jaltatia.ScsCommander.ui.topbar.ApplicationKillableTopBarContentProviderActivity;
import com.jaltatia.ScsCommander.ui.utils.SmoothScrollUtility;

import java.util.ArrayList;

/**
 * A screen listing the contacts the user chose to see, above an edit field. In search mode the
 * typed text filters the list by name; in dial mode a dial pad enters a number, and its two
 * function buttons are handled by the subclass.
 */
public abstract class AbstractContactScreen extends ApplicationKillableTopBarContentProviderActivity
        implements MultiSelectionListAdapter.OnMultiSelectionListener, ContactListViewOwner,
        FilteredContactList.UniversalContactListListener<SelectableContact> {

    private static ScsLog Log = new ScsLog(AbstractContactScreen.class);

    public enum EditMode {
        SEARCH,
        DIAL
    }

    private ContactListAdapterBuilder mListAdapterBuilder;
    private int mLayoutResourceId;
    /**
     * Starts as the constructor's mode and changes only through changeEditTextMode. The text
     * watcher reads it to decide whether typing filters the list.
     */
    private EditMode mEditMode;
    private int mDialpadButton1ImageResource;
    private int mDialpadButton2ImageResource;

    /**
     * The sorter also sets each added or changed contact's section header tag in
     * notifyListContentChanged, so the headers follow its ordering.
     */
    private SelectableContactSorter mContactSorter = new NumbersAndGroupsFirstSelectableContactSorter();
    /**
     * Created in onCreate rather than here. The receiver uses it, which works only because the
     * receiver is registered after this filter exists.
     */
    private UndesirableContactsFilter mUndesirableContactsFilter;
    private ContactTypeAndStateFilter mContactTypeAndStateFilter = new ContactTypeAndStateFilter();
    private DisplayNamePrefixContactFilter mDisplayNameFilter = new DisplayNamePrefixContactFilter();
    /**
     * Holds only the name filter until a subclass adds more through getVisibilityFilter.
     */
    private CompositeUniversalContactFilter mVisibilityFilter = new CompositeUniversalContactFilter();
    private FilteredContactList<SelectableContact> mContactList;
    private AbstractContactListAdapter mListAdapter;

    private EditText mEditText;
    private ListView mListView;
    private DialPadView mDialPad;

    /**
     * The contact settings screens announce their changes through the agent, and the follow manager
     * its follow states; nothing else applies them to the list.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are matched by their literal strings. An XMPP-operational broadcast reloads
            // the undesirable JIDs.
            if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_OPERATIONAL")) {
                mUndesirableContactsFilter.inititalizeUndesirableContactJids();
            } else if (intent.getAction().equals(ScsFollowManager.FOLLOW_MANAGER_CONTACT_FOLLOW_STATE_UPDATED_ACTION)) {
                // A missing "follow" extra reads as not followed.
                updateFollowedFlag(intent.getStringExtra("jid"), intent.getBooleanExtra("follow", false));
            } else {
                // The two remaining registered actions, visible groups changed and offline
                // visibility changed, both re-read all the visibility preferences.
                applyContactVisibilitySettings();
            }
        }
    };

    /**
     * @param dialpadButton2ImageResource -1 for no second dial pad button
     */
    public AbstractContactScreen(ContactListAdapterBuilder listAdapterBuilder, int layoutResourceId, EditMode initialEditMode,
            int dialpadButton1ImageResource, int dialpadButton2ImageResource) {
        mListAdapterBuilder = listAdapterBuilder;
        mLayoutResourceId = layoutResourceId;
        mEditMode = initialEditMode;
        mDialpadButton1ImageResource = dialpadButton1ImageResource;
        mDialpadButton2ImageResource = dialpadButton2ImageResource;
    }

    /**
     * The returned value goes straight back to the dial pad as the result of its function-button
     * callback.
     */
    protected abstract boolean handleDialpadButton1Clicked();

    protected abstract boolean handleDialpadButton2Clicked();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(mLayoutResourceId);

        mEditText = (EditText) findViewById(R.id.edit_text);
        mListView = (ListView) findViewById(R.id.contact_list);
        mDialPad = (DialPadView) findViewById(R.id.dialpad);

        mUndesirableContactsFilter = new UndesirableContactsFilter();
        // The settings are applied before the contact list is created, so its first filtering
        // already uses the user's choices.
        applyContactVisibilitySettings();
        // The composition filter is local and held only by the list. mVisibilityFilter is kept as
        // a field so subclasses can extend it later.
        CompositeUniversalContactFilter compositionFilter = new CompositeUniversalContactFilter();
        compositionFilter.addFilter(mUndesirableContactsFilter);
        compositionFilter.addFilter(mContactTypeAndStateFilter);
        mVisibilityFilter.addFilter(mDisplayNameFilter);

        // This screen is passed as the listener, so notifications can arrive from here on, before
        // mListAdapter is assigned two lines below.
        mContactList = ScsCommander.getInstance().getUniversalContactProvider().createFilteredContactList(this, mContactSorter,
                compositionFilter, mVisibilityFilter, new SelectableContact.Builder());
        // The builder receives this screen as the ContactListViewOwner that its rows ask for
        // scrolling.
        mListAdapter = mListAdapterBuilder.newInstance(this, mContactList, this);
        mListAdapter.setMultiSelectionListener(this);
        mListView.setAdapter(mListAdapter);

        mEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // In dial mode the text leaves the filter as it is. changeEditTextMode applies the
            // text once the screen switches back to search.
            public void afterTextChanged(Editable s) {
                if (mEditMode == EditMode.SEARCH) {
                    mDisplayNameFilter.setDisplayNamePrefix(s.toString());
                }
            }
        });

        findViewById(R.id.dialpad_toggle).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeEditTextMode(mEditMode == EditMode.SEARCH ? EditMode.DIAL : EditMode.SEARCH);
            }
        });

        // The dial pad is tied to the same edit field that getEnteredString reads.
        mDialPad.associateTextView(mEditText);
        mDialPad.setDialPadButtonClickListener(new OnDialPadButtonClickListener() {
            // Only the two function buttons are passed on. The digit and backspace callbacks do
            // nothing here.
            public void onDialpadButtonClicked(String digitText) {
            }

            public void onDialpadBackspaceButtonClicked() {
            }

            public void onDialpadBackspaceButtonLongClicked() {
            }

            public boolean onDialpadFunctionButton1Clicked(String functionButtonText) {
                return handleDialpadButton1Clicked();
            }

            public boolean onDialpadFunctionButton2Clicked(String functionButtonText) {
                return handleDialpadButton2Clicked();
            }
        });
        // Button 1 has a public setter so subclasses can change it later. Button 2 is set only
        // here, through the private helper.
        setDialpadButton1ImageResource(mDialpadButton1ImageResource);
        setDialpadImageResource(R.id.dialpad_button_2, mDialpadButton2ImageResource);
        // Applies the initial mode, so the input type, the dial pad's visibility and the name
        // filter match it before the first display.
        changeEditTextMode(mEditMode);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_OPERATIONAL");
        filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_VISIBLE_CONTACT_GROUPS_CHANGED_ACTION");
        filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_OFFLINE_CONTACTS_VISIBILITY_CHANGED_ACTION");
        filter.addAction(ScsFollowManager.FOLLOW_MANAGER_CONTACT_FOLLOW_STATE_UPDATED_ACTION);
        // Registered last, after the filters and list exist, so a broadcast that arrives at once
        // finds them set.
        registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the visibility preferences each time the screen returns to the front, in
        // addition to the broadcasts.
        applyContactVisibilitySettings();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        // The provider created this list, so the provider is also the one that disposes of it.
        ScsCommander.getInstance().getUniversalContactProvider().destroyFilteredContactList(mContactList);
        super.onDestroy();
    }

    public AbstractContactListAdapter getListAdapter() {
        return mListAdapter;
    }

    /**
     * Filters added here hide contacts from the list without removing them from it.
     */
    public CompositeUniversalContactFilter getVisibilityFilter() {
        return mVisibilityFilter;
    }

    public EditMode getCurrentEditMode() {
        return mEditMode;
    }

    /**
     * The entered text is kept across modes; it filters the list only in search mode.
     */
    public void changeEditTextMode(EditMode editMode) {
        Log.d("ScsCommander", "changeEditTextMode " + editMode);
        mEditMode = editMode;
        if (editMode == EditMode.DIAL) {
            mEditText.setInputType(InputType.TYPE_CLASS_PHONE);
            mDialPad.setVisibility(View.VISIBLE);
            // The prefix is set to null rather than to the digits, so a dialed number is not used
            // as a name filter.
            mDisplayNameFilter.setDisplayNamePrefix(null);
        } else {
            mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
            mDialPad.setVisibility(View.GONE);
            // Switching back to search reapplies whatever the field holds, including digits
            // entered on the dial pad.
            mDisplayNameFilter.setDisplayNamePrefix(getEnteredString());
        }
    }

    public String getEnteredString() {
        return mEditText.getText().toString();
    }

    public void setEnteredString(String enteredString) {
        mEditText.setText(enteredString);
        // The cursor moves to the end, so further typing continues after the new text.
        mEditText.setSelection(mEditText.getText().length());
    }

    public void requestEditTextFocus() {
        mEditText.requestFocus();
    }

    /**
     * @param imageResource -1 hides the button
     */
    public void setDialpadButton1ImageResource(int imageResource) {
        setDialpadImageResource(R.id.dialpad_button_1, imageResource);
    }

    private void setDialpadImageResource(int buttonId, int imageResource) {
        ImageView button = (ImageView) mDialPad.findViewById(buttonId);
        // -1 hides the button. Any other value is taken as a drawable id and also makes the button
        // visible, which undoes an earlier hide.
        if (imageResource == -1) {
            button.setVisibility(View.GONE);
        } else {
            button.setImageResource(imageResource);
            button.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void doSmoothScrollIfRowInVisible(View row) {
        SmoothScrollUtility.smoothScrollIfRowInVisible(row, mListView);
    }

    /**
     * Sets the section header of added and changed contacts, and refreshes the list on the main
     * thread.
     */
    @Override
    public void notifyListContentChanged(final SelectableContact contact, final FilteredContactList.NotificationType type) {
        // Header tags are set on the calling thread before the UI update is queued, so the adapter
        // finds them when it repaints. Only added and updated contacts get a tag.
        if (contact != null && (type == FilteredContactList.NotificationType.CONTACT_ADDED || type == FilteredContactList.NotificationType.CONTACT_UPDATED)) {
            mContactSorter.setListHeaderTag(contact);
        }
        runOnUiThread(new Runnable() {
            public void run() {
                // A notification queued before onCreate assigned the adapter is dropped.
                if (mListAdapter == null) {
                    return;
                }
                // Removal and clearing are reported to the adapter first. Every notification type
                // then ends in the general refresh.
                if (type == FilteredContactList.NotificationType.CONTACT_REMOVED) {
                    mListAdapter.notifySelectableEntryRemoved(contact);
                } else if (type == FilteredContactList.NotificationType.LIST_CLEARED) {
                    mListAdapter.notifyListCleared();
                }
                mListAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * The listed roster contact with the given JID shows whether the follow manager follows it.
     */
    private void updateFollowedFlag(String jid, boolean isFollowed) {
        // Every matching roster contact is updated, not only the first. Contacts that are not
        // roster contacts are skipped before getBareJid is called, and a null jid extra matches no
        // contact.
        for (SelectableContact contact : mContactList) {
            if (contact.getUniversalContactDescriptor().isOfType(UniversalContactType.ROSTER_CONTACT)
                    && contact.getUniversalContactDescriptor().getBareJid().equals(jid)) {
                contact.setFollowedFlag(isFollowed);
            }
        }
        // The list is refreshed even when no contact matched.
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Shows roster contacts and dialed numbers, and the directories and local groups the user
     * left visible; roster groups and offline contacts as set in the contact settings.
     */
    private void applyContactVisibilitySettings() {
        ScsSharedPreferences preferences = ScsSharedPreferences.getInstance();
        ArrayList<UniversalContactType> visibleTypes = new ArrayList<UniversalContactType>();
        // Roster contacts and dialed numbers are always visible. The four other types are each
        // visible unless their preference is set to false, and an unset preference counts as
        // visible.
        visibleTypes.add(UniversalContactType.ROSTER_CONTACT);
        visibleTypes.add(UniversalContactType.DIALED_NUMBER_CONTACT);
        if (preferences.getBoolean(ScsSharedPreferences.getCorporateContactsVisibilityFlagPreferenceKey(), true)) {
            visibleTypes.add(UniversalContactType.CORPORATE_DIR_CONTACT);
        }
        if (preferences.getBoolean(ScsSharedPreferences.getPersonalContactsVisibilityFlagPreferenceKey(), true)) {
            visibleTypes.add(UniversalContactType.PERSONAL_DIR_CONTACT);
        }
        if (preferences.getBoolean(ScsSharedPreferences.getNativeContactsVisibilityFlagPreferenceKey(), true)) {
            visibleTypes.add(UniversalContactType.NATIVE_PHONE_CONTACT);
        }
        if (preferences.getBoolean(ScsSharedPreferences.getLocalGroupsVisibilityFlagPreferenceKey(), true)) {
            visibleTypes.add(UniversalContactType.CONTACT_GROUP_CONTACT);
        }
        mContactTypeAndStateFilter.setVisibleContactTypes(visibleTypes);

        // Offline contacts show unless the hide preference is set, and it defaults to false.
        if (preferences.getBoolean(ScsSharedPreferences.getHideOfflineFlagPreferenceKey(), false)) {
            mContactTypeAndStateFilter.hideOfflineContacts();
        } else {
            mContactTypeAndStateFilter.showOfflineContacts();
        }
        // The invisible roster groups come straight from the stored list, or null when none is
        // stored.
        mContactTypeAndStateFilter.setInvisibleRosterGroups(preferences.getStringList(ScsSharedPreferences.getInvisibleRosterGroupsPreferenceKey(), null));
    }
}
