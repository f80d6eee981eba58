/*
 * Runs the conference screen, which shows one of three panels: saved groups to start from, an
 * invite list being organized, or the live participant list. A ConferenceStateMachine decides
 * which panel is shown, and this activity serves as its client. Button taps, list taps, top-bar
 * actions, the back key and broadcast intents from the conference manager and agent go either to
 * the state machine or straight to the static ConferenceManager, whose ScsResult decides whether
 * failure feedback is shown. The activity owns the lists behind each adapter and edits them in
 * place before notifying the adapter. onCreate wires views and adapters before resetConferenceData
 * and the state machine exist, and each onResume reloads participants and lock state.
 */
package com.jaltatia.ScsCommander.ui.ConferenceScreen;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltatia.ScsCommander.ConferenceManager;
import com.jaltatia.ScsCommander.ConferenceManager.ConferenceActionSource;
import com.jaltatia.ScsCommander.ContactGroupManager.ContactGroup;
import com.jaltatia.ScsCommander.ContactGroupManager.GroupMember;
import com.jaltatia.ScsCommander.DirectoryManager.AsyncResultHandler;
import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.UniversalContactProvider.ContactGroupContactDescriptor;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactDescriptor;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactType;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ConferenceParticipant;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsCallFacility;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsSpeakerState;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppPresence;
import com.jaltatia.ScsCommander.tools.AndroidFacilityLocalizer;
import com.jaltatia.ScsCommander.ui.ConferenceScreen.StateMachine.ConferenceStateMachine;
import com.jaltatia.ScsCommander.ui.ConferenceScreen.StateMachine.ConferenceStateMachineClient;
import com.jaltatia.ScsCommander.ui.ConferenceScreen.adapters.ActiveConferenceParticipant;
import com.jaltatia.ScsCommander.ui.ConferenceScreen.adapters.OngoingConferenceListViewAdapter;
import com.jaltatia.ScsCommander.ui.ConferenceScreen.adapters.OrganizingConferenceListViewAdapter;
import com.jaltatia.ScsCommander.ui.ConferenceScreen.adapters.UniversalContactToInvite;
import com.jaltatia.ScsCommander.ui.ScsUserFeedbackRenderer;
import com.jaltatia.ScsCommander.ui.custom.multiselection.MultiSelectionListAdapter;
import com.jaltatia.ScsCommander.ui.custom.multiselection.SelectableEntry;
import com.jaltatia.ScsCommander.ui.topbar.ApplicationKillableTopBarContentProviderActivity;
import com.jaltatia.ScsCommander.ui.topbar.TopBar.TopBarButtonDescriptor;
import com.jaltatia.ScsCommander.ui.utils.SmoothScrollUtility;
import com.jaltatia.ScsCommander.ui.utils.UiUtils;
import com.jaltatia.ScsCommander.utils.CachingAsyncContactImageAndNameLoader;
import com.jaltatia.ScsCommander.utils.ToStringHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;
import net.londatiga.android.QuickAction.OnActionItemClickListener;

/**
 * Serves both as the state machine's client (the show*, participant and invite callbacks) and as
 * the multi-selection listener of the ongoing-conference adapter. Selection changes therefore flow
 * into the top bar's selection announcements, and top-bar buttons come back through
 * onActionButtonClicked and onSelectionButtonClicked.
 */
public class ConferenceScreen extends ApplicationKillableTopBarContentProviderActivity
		implements ConferenceStateMachineClient, MultiSelectionListAdapter.OnMultiSelectionListener {
	private static ScsLog Log = new ScsLog(ConferenceScreen.class);

	/**
	 * Assigned in onCreate from the application object and replaced on each onCreate. Every
	 * conference action on this screen goes through it, so none of those paths may run before
	 * onCreate.
	 */
	public static ConferenceManager mConfMgr;

	/**
	 * Cached lock state of the bridge. initializeUi reads it from the manager, and each LOCK
	 * broadcast overwrites it. It decides whether action button 0 locks or unlocks, and whether
	 * the lock icon is visible.
	 */
	private boolean mLocked = false;
	/**
	 * Handle of the participant last marked as speaking; an empty string means none. It is
	 * compared with each TALKER broadcast and reset to empty by resetConferenceData.
	 */
	private String mCurrentSpeaker = "";

	private ScsCommander mApp;

	// UI
	private View mSpinningProgressBar;
	private TextView mConferenceCaption;

	/**
	 * Views of the empty-conference panel. The saved-group header is only made visible when the
	 * asynchronous group fetch returns at least one group.
	 */
	private ViewGroup mEmptyConferenceLayout;
	private ViewGroup mEmptyConferenceSavedGroupHeader;
	private ViewGroup mEmptyConferenceButtonsLayout;
	/**
	 * Backed by mContactGroups itself, so the groups list must be cleared and refilled in place
	 * rather than reassigned. ArrayAdapter writes each group's toString into R.id.name.
	 */
	private ArrayAdapter<ContactGroup> mEmptyConferenceListViewAdapter;
	private ListView mEmptyConferenceListView;

	/**
	 * The organizing panel is shared by two states, organizing a new conference and adding to an
	 * ongoing one. Only the caption, the start button text and the myself section differ between
	 * them.
	 */
	private ViewGroup mOrganizingConferenceLayout;
	private ViewGroup mOngoingConferenceLayout;
	private ViewGroup mOngoingConferenceButtonsLayout;
	private ListView mParticipantsListView;

	private ViewGroup mOrganizingConferenceButtonsLayout;
	/**
	 * Its label is switched between start-call and add-to-call text by the two show methods that
	 * use the organizing panel.
	 */
	private TextView mOrganizingConferenceStartCallButton;
	private ListView mOrganizingConferenceListView;
	// My section
	private TextView mMyCallFacility;

	// Flags
	protected boolean mbInviteSelf;

	// list of contacts suggested to start conference with
	public static final String INTENT_SET_CONTACTS_TO_INVITE = "SET_CONTACTS_TO_INVITE_INTENT";

	/**
	 * Key of the parcelable list carried by INTENT_SET_CONTACTS_TO_INVITE. The receiver resolves
	 * that list into contact descriptors through their unique keys.
	 */
	public static final String CONTACTS_TO_INVITE_EXTRA = "c2i";

	/**
	 * Each of these lists is handed to an adapter, and the code here only clears and refills them,
	 * never reassigns them, so the adapters keep seeing current contents.
	 */
	private List<ContactGroup> mContactGroups = new ArrayList<ContactGroup>();
	/**
	 * Kept free of entries equal to one already present and sorted by display name each time
	 * contacts are appended.
	 */
	private List<UniversalContactToInvite> mParticipantsToInviteList = new ArrayList<UniversalContactToInvite>();
	/**
	 * Collects contacts whose phone lookup failed during inviteConferenceParticipants. Cleared by
	 * clearFailedConferenceInvitesList and resetConferenceData.
	 */
	private List<UniversalContactToInvite> mFailedConferenceInvitesList = new ArrayList<UniversalContactToInvite>();
	/**
	 * Holds both active and inactive entries. A participant who leaves is marked inactive and
	 * stays in the list, sorted after all active ones.
	 */
	private List<ActiveConferenceParticipant> mActiveConferenceParticipants = new ArrayList<ActiveConferenceParticipant>();

	/**
	 * Stands for the local user in the myself section. It is built with a null descriptor, and
	 * only its phone-type fields are set and read here. The popup compares a clicked contact
	 * against it by reference to decide which view to refresh.
	 */
	private UniversalContactToInvite mMyself = new UniversalContactToInvite((UniversalContactDescriptor) null);
	/**
	 * Cleared on both resume and pause, so contact images and names are reloaded each time the
	 * screen returns.
	 */
	private CachingAsyncContactImageAndNameLoader mCachingImageAndNameLoader = new CachingAsyncContactImageAndNameLoader();

	// Adapters
	private OngoingConferenceListViewAdapter mOngoingConferenceListViewAdapter;
	private OrganizingConferenceListViewAdapter mOrganizingConferenceListViewAdapter;

	/**
	 * Registered without a handler, so onReceive runs on the main thread and may touch the views
	 * and lists directly.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onReceiveBroadcastIntent(intent);
		}
	};

	/**
	 * Created at the end of onCreate. Every state-dependent decision (which panel, top-bar
	 * buttons, back handling) is delegated to it.
	 */
	private ConferenceStateMachine mStateMachine;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before any findViewById below, or each lookup would return null.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_conference_screen);

		// Register to broadcasts
		IntentFilter filter = new IntentFilter();
		// Agent actions (presence, connection) and conference-manager actions (enter, leave,
		// alias, mute, talker, lock), plus the invite-list request. onReceiveBroadcastIntent
		// compares each action string against this same set.
		filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.PRESENCE_CHANGED");
        filter.addAction("com.jaltatia.ScsCommander.ConferenceManager.ENTERED");
        filter.addAction("com.jaltatia.ScsCommander.ConferenceManager.LEFT");
        filter.addAction("com.jaltatia.ScsCommander.ConferenceManager.ALIAS");
        filter.addAction("com.jaltatia.ScsCommander.ConferenceManager.MUTE");
        filter.addAction("com.jaltatia.ScsCommander.ConferenceManager.TALKER");
        filter.addAction("com.jaltatia.ScsCommander.ConferenceManager.LOCK");
        filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_CONNECTED");
        filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_DISCONNECTED");
        filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_OPERATIONAL");
		filter.addAction(INTENT_SET_CONTACTS_TO_INVITE);

		// On API level 33 and later, a receiver registered at runtime is given an explicit export
		// flag. RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, filter);
		}

		// The static manager field is refreshed here, before any handler that uses it can fire.
		mApp = ScsCommander.getInstance();
		mConfMgr = mApp.getConferenceManager();

		// Save some UI elements
		mSpinningProgressBar = findViewById(R.id.waiting_for_participants_progress);
		mConferenceCaption = (TextView) findViewById(R.id.caption);

		mEmptyConferenceLayout = (ViewGroup) findViewById(R.id.empty_conference_layout);
		mEmptyConferenceSavedGroupHeader = (ViewGroup) findViewById(R.id.saved_group_header);
		mEmptyConferenceButtonsLayout = (ViewGroup) findViewById(R.id.empty_conference_buttons_layout);
		mEmptyConferenceListViewAdapter = new ArrayAdapter<ContactGroup>(this, R.layout.saved_group_row, R.id.name, mContactGroups);
		mEmptyConferenceListView = (ListView) findViewById(R.id.my_saved_groups_list);
		mEmptyConferenceListView.setAdapter(mEmptyConferenceListViewAdapter);
		mEmptyConferenceListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// showEmptyConferenceScreen clears and refills mContactGroups from an asynchronous
				// callback, so a tapped position can vanish before the tap is handled. Such a tap
				// is only logged.
				try {
					onSavedGroupClicked((ContactGroup) parent.getAdapter().getItem(position));
				} catch (IndexOutOfBoundsException e) {
					Log.d("ScsCommander", "onItemClick position gone:" + position);
				}
			}
		});

		// Save some UI elements
		mEmptyConferenceButtonsLayout = (ViewGroup) findViewById(R.id.empty_conference_buttons_layout);
		// The new-conference button is wired to onNewConferenceButtonClicked.
		mEmptyConferenceButtonsLayout.findViewById(R.id.new_conference_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				onNewConferenceButtonClicked();
			}
		});

		mOrganizingConferenceLayout = (ViewGroup) findViewById(R.id.organizing_conference_layout);
		mOrganizingConferenceButtonsLayout = (ViewGroup) findViewById(R.id.organizing_conference_buttons_layout);
		// Shares mParticipantsToInviteList, so removeParticipantFromInviteList and
		// appendParticipantsToInviteList only need to notify it after editing the list.
		mOrganizingConferenceListViewAdapter = new OrganizingConferenceListViewAdapter(this, 0, mParticipantsToInviteList);
		mOrganizingConferenceListView = (ListView) findViewById(R.id.invite_list);
		mOrganizingConferenceListView.setAdapter(mOrganizingConferenceListViewAdapter);
		mOrganizingConferenceButtonsLayout.findViewById(R.id.save_group_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				onOrganizingConferenceSaveGroupButtonClicked();
			}
		});
		mOrganizingConferenceStartCallButton = (TextView) findViewById(R.id.start_call_button);
		// Starting the call hands the invite list, and mMyself when self-invite is on, to the
		// state machine rather than calling the manager directly.
		mOrganizingConferenceStartCallButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				onStartCallButtonClicked();
			}
		});


		mOngoingConferenceLayout = (ViewGroup) findViewById(R.id.ongoing_conference_layout);
		mOngoingConferenceListViewAdapter = new OngoingConferenceListViewAdapter(this, mActiveConferenceParticipants, mCachingImageAndNameLoader);
		// Selection mode is entered and left by the adapter itself. Registering this activity as
		// listener routes those events to the onSelection* callbacks below, which update the top
		// bar.
		mOngoingConferenceListViewAdapter.enableAutomaticSelectionMode();
		mOngoingConferenceListViewAdapter.setMultiSelectionListener(this);
		mParticipantsListView = (ListView) findViewById(R.id.participants_list);
		mParticipantsListView.setAdapter(mOngoingConferenceListViewAdapter);
		mOngoingConferenceButtonsLayout = (ViewGroup) findViewById(R.id.ongoing_conference_buttons_layout);

		// Ending the call goes through a confirmation dialog before all participants are
		// disconnected.
		mOngoingConferenceButtonsLayout.findViewById(R.id.end_call_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				onEndCallButtonClicked();
			}
		});

		// Save some UI elements
		mMyCallFacility = (TextView) findViewById(R.id.participant_call_facility);

		// resetConferenceData calls unselectAll on the ongoing adapter, so it must run after that
		// adapter exists. The state machine is built last, with this activity as client, once
		// every view it may show is in place.
		resetConferenceData();
		mStateMachine = new ConferenceStateMachine(this);
	}

	@Override
	protected void onResume() {
		Log.d("ScsCommander", "onResume");
		super.onResume();

		// Rebuilt on every resume so the local user's name and default call facility follow the
		// agent's current settings.
		initializeSelfSection();

		// Pushes the manager's current participants and lock state into the state machine and lock
		// icon. This may switch the visible panel.
		initializeUi();

		// Drops cached images and names so rows reload with current contact data.
		mCachingImageAndNameLoader.clear();
		mStateMachine.handleActivityResumed();
	}

	@Override
	protected void onDestroy() {
		Log.d("ScsCommander", "onDestroy");
		// Pairs with the registration in onCreate, so broadcasts stop reaching a destroyed
		// activity.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		Log.d("ScsCommander", "onStart");
		super.onStart();
	}

	@Override
	protected void onPause() {
		Log.d("ScsCommander", "onPause");
		mCachingImageAndNameLoader.clear();
		super.onPause();
	}

	@Override
	protected void onStop() {
		Log.d("ScsCommander", "onStop");
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// The state machine returns true when it consumed the key, for example by stepping back a
		// panel. Only otherwise does the default back behavior run.
		if (!mStateMachine.handleBackNavigationButtonClicked()) {
			super.onBackPressed();
		}
	}

	/**
	 * Create the Activity options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.conference_screen_options_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item leads to the same bridge join, because the item id is never read. An
		// absent or non-operational agent shows a not-operational message and returns false.
		ScsAgentService.LocalBinder scsAgent = mApp.getScsAgent();
		if (scsAgent == null || !scsAgent.isOperational()) {
			mApp.getScsUserFeedbackRenderer().provideUserFeedback(
					getResources().getString(R.string.app_not_operational, getString(R.string.short_app_name)),
					ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, null);
			return false;
		}
		
		ScsCallFacility callFacility = scsAgent.getCallFacility();
		ScsResult res = ScsResult.SCS_UNKNOWN_ERROR;

		// The joining message is shown only when the agent's default call facility has a non-empty
		// text form.
		if (callFacility.getCallFacilityAsString(mApp) != null && callFacility.getCallFacilityAsString(this).length() > 0) {
			String joiningConfString = getResources().getString(R.string.joining_conference, callFacility.getCallFacilityAsString(mApp));
			mApp.getScsUserFeedbackRenderer().provideUserFeedback(joiningConfString, ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, null);
		}

		// Joins using the agent's default call facility. SCS_CALL_FACILITY_NOT_SET is excluded
		// from failure feedback here, as in every join and invite result check in this class.
		res = mConfMgr.joinConferenceBridge(mApp.getNextHandle(), ConferenceActionSource.ConfOptionJoin);

		if (res != ScsResult.SCS_OK && res != ScsResult.SCS_CALL_FACILITY_NOT_SET) {
			mApp.getScsUserFeedbackRenderer().provideUserFeedback(getResources().getString(R.string.operation_failed), ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, null);
		}

		return true;
	}

	@Override
	public boolean isInSelectionMode() {
		// Selection mode is derived from the adapter's count, so it is true whenever at least one
		// row is selected.
		return (mOngoingConferenceListViewAdapter.getSelectionCount() != 0);
	}

	@Override
	public int getSelectionCount() {
		return mOngoingConferenceListViewAdapter.getSelectionCount();
	}

	@Override
	public TopBarButtonDescriptor[] getActionButtons() {
		return mStateMachine.getTopBarActionButtons();
	}

	/**
	 * Button ids 0 to 2 match the action descriptors supplied by the state machine. Any other id
	 * is logged and leaves res at SCS_OK, so no feedback is shown.
	 */
	@Override
	public void onActionButtonClicked(int buttonId, View view) {
		ScsResult res = ScsResult.SCS_OK;

		switch (buttonId) {
		case 0: // lock / unlock
			// The choice follows the cached mLocked. The displayed lock state changes only when
			// the LOCK broadcast arrives, not when this call returns.
			if (isLocked()) {
				res = mConfMgr.unlockConferenceBridge(mApp.getNextHandle(), ConferenceActionSource.ConfScreenUnlockButton);
			} else {
				res = mConfMgr.lockConferenceBridge(mApp.getNextHandle(), ConferenceActionSource.ConfScreenLockButton);
			}
			break;

		case 1: // mute all
			res = mConfMgr.muteAllConferenceParticipants(mApp.getNextHandle(), ConferenceActionSource.ConfScreenMuteAllButton);
			break;

		case 2: // unmute all
			res = mConfMgr.unmuteAllConferenceParticipants(mApp.getNextHandle(), ConferenceActionSource.ConfScreenUnmuteAllButton);
			break;

		default:
			Log.e("ScsCommander", "onActionButtonClicked: invalid id: " + buttonId);
			break;

		}

		// A lock, unlock or mute-all result of SCS_OK or SCS_CALL_FACILITY_NOT_SET counts as
		// success.
		if (res != ScsResult.SCS_OK && res != ScsResult.SCS_CALL_FACILITY_NOT_SET) {
			UiUtils.showOperationFailedFeedback();
		}
	}

	@Override
	public TopBarButtonDescriptor[] getSelectionButtons() {
		return mStateMachine.getTopBarSelectionButtons();
	}

	@Override
	public void onSelectionButtonClicked(int buttonId, View view) {
		// Only active participants are gathered. Selected rows of participants who already left
		// are skipped, so no request is sent for them.
		ArrayList<ActiveConferenceParticipant> participants = new ArrayList<ActiveConferenceParticipant>();
		getSelectedParticipants(participants, true); // get active participants only
		boolean bFailed = false;

		Log.d("ScsCommander", "onSelectionButtonClicked: " + buttonId);

		switch (buttonId) {
		case 3: // disconnect

			// Each participant gets its own request with a new handle. One failure only sets
			// bFailed and the loop continues, so a single feedback message covers any number of
			// failures.
			for (ActiveConferenceParticipant p : participants) {
				ScsResult res = mConfMgr.disconnectConferenceParticipant(p.getDetails().getParticipantHandle(), mApp.getNextHandle(),
						ConferenceActionSource.ConfScreenDiscButton);
				if (res != ScsResult.SCS_OK) {
					bFailed = true;
				}
			}
			break;

		case 4: // mute

			for (ActiveConferenceParticipant p : participants) {
				ScsResult res = mConfMgr.muteConferenceParticipant(p.getDetails().getParticipantHandle(), mApp.getNextHandle(),
						ConferenceActionSource.ConfScreenMuteButton);
				if (res != ScsResult.SCS_OK) {
					bFailed = true;
				}
			}
			break;

		case 5: // unmute

			for (ActiveConferenceParticipant p : participants) {
				ScsResult res = mConfMgr.unmuteConferenceParticipant(p.getDetails().getParticipantHandle(), mApp.getNextHandle(),
						ConferenceActionSource.ConfScreenUnmuteButton);
				if (res != ScsResult.SCS_OK) {
					bFailed = true;
				}
			}
			break;

		default:
			Log.e("ScsCommander", "onActionButtonClicked: invalid id: " + buttonId);
			break;
		}

		if (bFailed) {
			UiUtils.showOperationFailedFeedback();
		}

		// Clear selection
		mOngoingConferenceListViewAdapter.unselectAll();
	}

	@Override
	public int getNumberOfSelectionButtonsToShowAsIcons() {
		// Fixed at two, independent of state, unlike the action-button count.
		return 2;
	}

	@Override
	public int getNumberOfActionButtonsToShowAsIcons() {
		return mStateMachine.getNumberOfActionButtonsToShowAsIcons();
	}

	@Override
	public int getActionModePreferences() {
		return mStateMachine.getActionModePreferences();
	}

	@Override
	public int getSelectionModePreferences() {
		return mStateMachine.getSelectionModePreferences();
	}

	@Override
	public void onSelectionDoneClicked() {
		// Clear selection
		mOngoingConferenceListViewAdapter.unselectAll();
	}

	@Override
	public void onBackNavigationButtonClicked() {
		mStateMachine.handleBackNavigationButtonClicked();
	}

	@Override
	public int getDesiredCommonActionBarButtons() {
		return mStateMachine.getDesiredCommonActionBarButtons();
	}

	/**
	 * Removes the first entry equal to the argument and refreshes. A contact not in the list
	 * leaves it unchanged.
	 */
	public void removeParticipantFromInviteList(UniversalContactToInvite participantToRemove) {
		mParticipantsToInviteList.remove(participantToRemove);
		mOrganizingConferenceListViewAdapter.notifyDataSetChanged();
	}

	/**
	 * The per-row handlers below unwrap the row's ConferenceParticipant and pass its handle to the
	 * manager through the private helpers, each of which shows feedback on any result other than
	 * SCS_OK.
	 */
	public void onClearAliasButtonClicked(ActiveConferenceParticipant participant) {
		ConferenceParticipant p = participant.getDetails();
		clearAliasForParticipant(p);
	}

	public void onSetAliasButtonClicked(ActiveConferenceParticipant participant) {
		ConferenceParticipant p = participant.getDetails();
		setAliasForParticipant(p);
	}

	public void onUnmuteButtonClicked(ActiveConferenceParticipant participant) {
		ConferenceParticipant p = participant.getDetails();
		unmuteParticipant(p, ConferenceActionSource.ConfScreenUnmuteButton);
	}

	public void onMuteButtonClicked(ActiveConferenceParticipant participant) {
		ConferenceParticipant p = participant.getDetails();
		muteParticipant(p, ConferenceActionSource.ConfScreenMuteButton);
	}

	public void onDisconnectedButtonClicked(ActiveConferenceParticipant participant) {
		ConferenceParticipant p = participant.getDetails();
		disconnectParticipant(p, ConferenceActionSource.ConfScreenDiscButton);
	}

	public void doSmoothScrollIfRowInVisible(View rowView) {
		// Delegates to the utility with the participants list, so an expanded row partly off
		// screen is scrolled into view.
		SmoothScrollUtility.smoothScrollIfRowInVisible(rowView, mParticipantsListView);
	}

	@Override
	public void onSelectionAdded(int selectionCount, SelectableEntry entry) {
		announceSelectionCountChanged(selectionCount);
	}

	@Override
	public void onSelectionModeEntered() {
		Log.d("ScsCommander", "=->onSelectionModeEntered");
		// Any expanded row buttons are collapsed before the top bar switches into selection mode.
		mOngoingConferenceListViewAdapter.removeButtonExpansion();
		announceSelectionModeEntered(mOngoingConferenceListViewAdapter.getSelectionCount());
	}

	@Override
	public void onSelectionModeLeft() {
		Log.d("ScsCommander", "=->onSelectionModeLeft");
		announceSelectionModeLeft();
	}

	@Override
	public void onSelectionRemoved(int selectionCount, SelectableEntry entry) {
		announceSelectionCountChanged(selectionCount);
	}

	@Override
	public void onEntryClicked(SelectableEntry entry, View entryView) {
		// Only participant rows react to a plain click: their action-button row is toggled open or
		// closed.
		if (entry instanceof ActiveConferenceParticipant) {
			ActiveConferenceParticipant participant = (ActiveConferenceParticipant) entry;
			mOngoingConferenceListViewAdapter.toggleButtonExpansion(entryView, true, participant);
		}
	}

	///////////////////////////////////////////////////////////////////////
	/// STATE BOUND METHODS
	///////////////////////////////////////////////////////////////////////
	@Override
	public void showEmptyConferenceScreen() {
		// Each show method sets all six panel and button-bar visibilities, so whichever state came
		// before, exactly one panel is left visible.
		mConferenceCaption.setText(getString(R.string.empty_conference_room));
		mEmptyConferenceButtonsLayout.setVisibility(View.VISIBLE);
		mEmptyConferenceLayout.setVisibility(View.VISIBLE);
		mOrganizingConferenceButtonsLayout.setVisibility(View.GONE);
		mOrganizingConferenceLayout.setVisibility(View.GONE);
		mOngoingConferenceButtonsLayout.setVisibility(View.GONE);
		mOngoingConferenceLayout.setVisibility(View.GONE);

		// Redraws with the current list at once. The fresh group list arrives later through the
		// callback below.
		mEmptyConferenceListViewAdapter.notifyDataSetChanged();

		mApp.getContactGroupManager().getAllGroups(new AsyncResultHandler<Collection<ContactGroup>>() {
			@Override
			public void processResult(ScsResult res, Collection<ContactGroup> groups) {
				// On success with at least one group, the list is replaced and sorted by group
				// name, and the header is shown. With no groups or a failure, the header is hidden
				// and mContactGroups is left as it was.
				if (res == ScsResult.SCS_OK) {
					if (groups != null && groups.size() > 0) {
						mEmptyConferenceSavedGroupHeader.setVisibility(View.VISIBLE);

						mContactGroups.clear();
						mContactGroups.addAll(groups);
						Collections.sort(mContactGroups, new Comparator<ContactGroup>() {

							@Override
							public int compare(ContactGroup lhs, ContactGroup rhs) {
								return lhs.getName().compareTo(rhs.getName());
							}
						});
						mEmptyConferenceListViewAdapter.notifyDataSetChanged();
					} else {
						mEmptyConferenceSavedGroupHeader.setVisibility(View.GONE);
					}
				} else {
					mEmptyConferenceSavedGroupHeader.setVisibility(View.GONE);
					Log.e("ScsCommander", "showEmptyConferenceScreen failed: " + res);
				}
			}
		});

		// The empty panel is a top-level state, so no back button is offered.
		hideBackButton();
	}

	@Override
	public void showOrganizingConferenceScreen() {
		mConferenceCaption.setText(getString(R.string.organizing_a_conference));
		mEmptyConferenceButtonsLayout.setVisibility(View.GONE);
		mEmptyConferenceLayout.setVisibility(View.GONE);
		mOrganizingConferenceButtonsLayout.setVisibility(View.VISIBLE);
		mOrganizingConferenceLayout.setVisibility(View.VISIBLE);
		mOngoingConferenceButtonsLayout.setVisibility(View.GONE);
		mOngoingConferenceLayout.setVisibility(View.GONE);

		mOrganizingConferenceStartCallButton.setText(getString(R.string.start_call));

		// Once the user removes themselves, the myself section stays hidden until
		// resetConferenceData sets mbInviteSelf again.
		if (mbInviteSelf) {
			mOrganizingConferenceLayout.findViewById(R.id.myself_section).setVisibility(View.VISIBLE);
		} else {
			mOrganizingConferenceLayout.findViewById(R.id.myself_section).setVisibility(View.GONE);
		}
		mOrganizingConferenceListViewAdapter.notifyDataSetChanged();

		showBackButton();
	}

	@Override
	public void showOngoingConferenceScreen() {
		// The caption is computed from the active participant count, not from a fixed string.
		setOngoingConferenceCaption();
		mEmptyConferenceButtonsLayout.setVisibility(View.GONE);
		mEmptyConferenceLayout.setVisibility(View.GONE);
		mOrganizingConferenceButtonsLayout.setVisibility(View.GONE);
		mOrganizingConferenceLayout.setVisibility(View.GONE);
		mOngoingConferenceButtonsLayout.setVisibility(View.VISIBLE);
		mOngoingConferenceLayout.setVisibility(View.VISIBLE);

		// Any selection left from earlier is cleared whenever the ongoing panel is shown.
		mOngoingConferenceListViewAdapter.unselectAll();
		mOngoingConferenceListViewAdapter.notifyDataSetChanged();
		hideBackButton();
	}

	@Override
	public void showAddToOngoingConferenceScreen() {
		mConferenceCaption.setText(getString(R.string.adding_to_ongoing_conference));
		mEmptyConferenceButtonsLayout.setVisibility(View.GONE);
		mEmptyConferenceLayout.setVisibility(View.GONE);
		mOrganizingConferenceButtonsLayout.setVisibility(View.VISIBLE);
		mOrganizingConferenceLayout.setVisibility(View.VISIBLE);
		mOngoingConferenceButtonsLayout.setVisibility(View.GONE);
		mOngoingConferenceLayout.setVisibility(View.GONE);

		mOrganizingConferenceStartCallButton.setText(getString(R.string.add_to_call));
		// The user is already on the call when adding to it, so the myself section is always
		// hidden here, whatever mbInviteSelf holds.
		mOrganizingConferenceLayout.findViewById(R.id.myself_section).setVisibility(View.GONE);
		mOrganizingConferenceListViewAdapter.notifyDataSetChanged();

		showBackButton();
	}

	@Override
	public void setOngoingConferenceCaption() {
		// Counts only active entries. For example, four listed with one inactive gives a
		// three-person caption.
		mConferenceCaption.setText(getString(R.string.n_person_conference, getActiveConferenceParticipantsCount()));
	}

	@Override
	public void resetConferenceData() {
		// Restores self-invite and empties every list. The adapters backed by them must be
		// notified separately before they redraw.
		mbInviteSelf = true;

		mActiveConferenceParticipants.clear();
		// Clearing the selection and announcing the exit keeps the top bar out of selection mode
		// once the participant list is gone.
		mOngoingConferenceListViewAdapter.unselectAll();
		announceSelectionModeLeft();

		mContactGroups.clear();
		mCurrentSpeaker = "";
		mFailedConferenceInvitesList.clear();
		mParticipantsToInviteList.clear();
	}

	@Override
	public void seedParticipantsList(Collection<ConferenceParticipant> participants) {
		// Replaces all entries with fresh wrappers. The list is re-sorted and the adapter notified
		// after each addition. An empty collection clears the list without a notify.
		mActiveConferenceParticipants.clear();
		for (ConferenceParticipant conferenceParticipant : participants) {
			ActiveConferenceParticipant accp = new ActiveConferenceParticipant(conferenceParticipant);
			mActiveConferenceParticipants.add(accp);
			sortActiveConferenceParticipantsList();
			mOngoingConferenceListViewAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void addActiveConferenceParticipant(ConferenceParticipant participantToAdd) {
		Log.d("ScsCommander", "addActiveConferenceParticipant");
		Log.d("ScsCommander", "handle=" + participantToAdd.getParticipantHandle() + "; name=" + participantToAdd.getDisplayName() + "; extension="
				+ participantToAdd.getExtension() + "; isMuted=" + participantToAdd.isMuted() + "; speakerState=" + participantToAdd.getSpeakerState());

		// First lets try finding an identical participant (entity)
		ActiveConferenceParticipant n = getFromActiveConferenceParticipantList(participantToAdd);
		// A match by ActiveConferenceParticipant equality means this participant is already
		// listed, possibly inactive after leaving, so it is reactivated instead of added again.
		if (n != null) {
			Log.d("ScsCommander", "addActiveConferenceParticipant making participant active");
			n.setActive();
		} else {
			// An inactive participant with the same name and extension is replaced by the new entry
			ActiveConferenceParticipant accp = getInactiveParticipantMatchingIdentityOf(participantToAdd);
			if (accp != null) {
				Log.d("ScsCommander", "addActiveConferenceParticipant matched by identity : removing it");
				mActiveConferenceParticipants.remove(accp);
			}
			Log.d("ScsCommander", "addActiveConferenceParticipant added");
			n = new ActiveConferenceParticipant(participantToAdd);
			mActiveConferenceParticipants.add(n);
		}
		// Keeps active entries first after every change, then refreshes the rows.
		sortActiveConferenceParticipantsList();
		mOngoingConferenceListViewAdapter.notifyDataSetChanged();
	}

	@Override
	public void removeAllConferenceParticipants() {
		// Clears through the adapter rather than through mActiveConferenceParticipants directly.
		mOngoingConferenceListViewAdapter.clear();
		mOngoingConferenceListViewAdapter.notifyDataSetChanged();
	}

	@Override
	public int removeActiveConferenceParticipant(ConferenceParticipant participantToRemove) {
		Log.d("ScsCommander", "removeConferenceParticipant");
		Log.d("ScsCommander", "handle=" + participantToRemove.getParticipantHandle() + "; name=" + participantToRemove.getDisplayName() + "; extension="
				+ participantToRemove.getExtension() + "; isMuted=" + participantToRemove.isMuted() + "; speakerState=" + participantToRemove.getSpeakerState());

		// A leaving participant is only marked inactive and sorted to the end. The returned count
		// drops accordingly, for example from 3 to 2. An unknown participant is logged and the
		// count is returned unchanged.
		ActiveConferenceParticipant p = getFromActiveConferenceParticipantList(participantToRemove);
		if (p != null) {
			p.setInactive();
		} else {
			Log.e("ScsCommander", "removeConferenceParticipant: trying to remove participant that is not in the conference");
		}
		sortActiveConferenceParticipantsList();
		mOngoingConferenceListViewAdapter.notifyDataSetChanged();
		return getActiveConferenceParticipantsCount();
	}

	@Override
	public int getActiveConferenceParticipantsCount() {
		int count = 0;
		for (ActiveConferenceParticipant accp : mActiveConferenceParticipants) {
			if (accp.isActive()) {
				count++;
			}
		}
		return count;
	}

	@Override
	public void setParticipantsToInviteList(Collection<UniversalContactDescriptor> participantsToInvite) {
		// Replaces the invite list. Appending afterwards also takes care of duplicates, sorting
		// and notification.
		mParticipantsToInviteList.clear();
		appendParticipantsToInviteList(participantsToInvite);
	}

	@Override
	public void appendParticipantsToInviteList(Collection<UniversalContactDescriptor> newParticipantsToInviteList) {
		// contains relies on UniversalContactToInvite equality, so a contact already present is
		// skipped. The sort puts null display names first, then names in String order, so Bob,
		// null, Ann becomes null, Ann, Bob.
		for (UniversalContactDescriptor contact : newParticipantsToInviteList) {
			UniversalContactToInvite newContactToInvite = new UniversalContactToInvite(contact);
			if (!mParticipantsToInviteList.contains(newContactToInvite)) {
				Log.d("ScsCommander", "appendParticipantsToInviteList: adding " + contact.toString());
				mParticipantsToInviteList.add(newContactToInvite);
			}
		}
		Collections.sort(mParticipantsToInviteList, new Comparator<UniversalContactToInvite>() {

			@Override
			public int compare(UniversalContactToInvite lhs, UniversalContactToInvite rhs) {
				String lhsName = lhs.getUniversalContactDescriptor().getDisplayName();
				String rhsName = rhs.getUniversalContactDescriptor().getDisplayName();
				if (lhsName != null) {
					return rhsName != null ? lhsName.compareTo(rhsName) : 1;
				} else {
					return rhsName != null ? -1 : 0;
				}
			}
		});
		mOrganizingConferenceListViewAdapter.notifyDataSetChanged();

	}

	/**
	 * Builds one popup item per available phone type, in list order. A clicked position therefore
	 * indexes straight back into availablePhoneNumberTypes.
	 */
	public void setCallFacilityViaPopup(View view, final UniversalContactToInvite clickedContact) {
		final QuickAction qa = new QuickAction(this, QuickAction.Style.ICS_LIKE);
		final List<Integer> availablePhoneNumberTypes = clickedContact.getAvailablePhoneNumberTypes();
		for (Integer phoneType : availablePhoneNumberTypes) {
			ActionItem item = new ActionItem();
			item.setTitle(getString(AndroidFacilityLocalizer.getStringResourceForPhoneType(phoneType)));
			qa.addActionItem(item);
		}

		qa.setOnActionItemClickListener(new OnActionItemClickListener() {
			@Override
			public void onItemClick(int position, Object tag) {
				// Picking the type already chosen does nothing. mMyself is not in the adapter, so
				// its label is set directly, while other contacts are refreshed through the
				// adapter.
				if (availablePhoneNumberTypes.get(position).intValue() != clickedContact.getPhoneTypeToCall()) {
					clickedContact.setPhoneTypeToCall(availablePhoneNumberTypes.get(position));

					if (clickedContact == mMyself) {
						mMyCallFacility.setText(getString(AndroidFacilityLocalizer.getStringResourceForPhoneType(availablePhoneNumberTypes.get(position))));
					} else {
						mOrganizingConferenceListViewAdapter.notifyDataSetChanged();
					}
				}
			}
		});

		qa.show(view);
	}

	/**
	 * Clear the list of participants for which conference invitations failed.
	 */
	@Override
	public void clearFailedConferenceInvitesList() {
		// Called so a new round of invitations starts with an empty failure list.
		mFailedConferenceInvitesList.clear();
	}

	@Override
	public void inviteConferenceParticipants(List<UniversalContactToInvite> participantsToInviteList, UniversalContactToInvite myselfToInvite,
			final ConferenceActionSource src) {
		// Without an operational agent, nothing is invited and the state machine is not told the
		// invitations were sent.
		ScsAgentService.LocalBinder scsAgent = mApp.getScsAgent();
		if (scsAgent == null || !scsAgent.isOperational()) {
			Log.e("ScsCommander", "inviteMyselfToConference: null scsAgent or app not operational or null conf mgr:" + scsAgent);
			UiUtils.showFeedback(getString(R.string.app_not_operational, getString(R.string.short_app_name)));
			return;
		}

		// The local user joins using the call facility of the phone type chosen in the popup. A
		// failure to obtain that facility is caught and logged, and the other contacts are still
		// invited.
		if (myselfToInvite != null) {
			ScsResult res = ScsResult.SCS_OK;
			try {
				ScsCallFacility callFacility = scsAgent.getCallFacility(myselfToInvite.getPhoneTypeToCall());
				res = mConfMgr.joinConferenceBridge(mApp.getNextHandle(), callFacility, ConferenceActionSource.InviteMyself);

				if (res != ScsResult.SCS_OK && res != ScsResult.SCS_CALL_FACILITY_NOT_SET) {
					Log.e("ScsCommander", "processResult: failed to invite myself to conf: " + res);
					UiUtils.showOperationFailedFeedback();
				}

				Log.d("ScsCommander", "inviteConferenceParticipants: calling myself with call facility " + callFacility.getCallFacility().toString());

			} catch (Exception e) {
				Log.e("ScsCommander", "inviteMyselfToConference: failed to obtain call facility for phone type " + myselfToInvite.getPhoneTypeToCall());
			}
		}

		// contactIndex counts from 1 and participantLimit is the total; for three contacts the
		// invites carry 1/3, 2/3 and 3/3. Both are copied into final locals because the lookups
		// answer through callbacks.
		int i = 1;
		final int participantLimit = participantsToInviteList.size();
		for (final UniversalContactToInvite contactToInvite : participantsToInviteList) {
			final int contactIndex = i++;

			// Dialed-number contacts use their primary number, while others use the number for the
			// phone type chosen for them. In both cases only the first returned number is dialed,
			// and a failed lookup adds the contact to mFailedConferenceInvitesList.
			if (contactToInvite.getUniversalContactDescriptor().isOfType(UniversalContactType.DIALED_NUMBER_CONTACT)) {
				contactToInvite.getUniversalContactDescriptor().getPrimaryPhoneNumbers(true, new AsyncResultHandler<List<String>>() {
					@Override
					public void processResult(ScsResult result, List<String> phones) {
						if (result == ScsResult.SCS_OK) {
							Log.d("ScsCommander", "inviteConferenceParticipants: calling " + contactToInvite.getUniversalContactDescriptor().getDisplayName()
									+ " on " + phones.get(0));
							ScsResult res = mConfMgr.inviteToConferenceBridge(phones.get(0), false, null, mApp.getNextHandle(), src, contactIndex,
									participantLimit);

							if (res != ScsResult.SCS_OK && res != ScsResult.SCS_CALL_FACILITY_NOT_SET) {
								Log.e("ScsCommander", "processResult: failed to invite myself to conf: " + res);
								UiUtils.showOperationFailedFeedback();
							}

						} else {
							Log.e("ScsCommander", "processResult: failed to invite " + contactToInvite.getUniversalContactDescriptor() + "; error code: "
									+ result);
							mFailedConferenceInvitesList.add(contactToInvite);
						}

					}
				});

			} else {
				contactToInvite.getUniversalContactDescriptor().getPhoneNumberForType(contactToInvite.getPhoneTypeToCall(), true,
						new AsyncResultHandler<List<String>>() {

							@Override
							public void processResult(ScsResult result, List<String> phones) {
								if (result == ScsResult.SCS_OK) {
									Log.d("ScsCommander", "inviteConferenceParticipants: calling " + contactToInvite.getUniversalContactDescriptor().getDisplayName()
											+ " on " + phones.get(0));
									ScsResult res = mConfMgr
											.inviteToConferenceBridge(phones.get(0), false, null, mApp.getNextHandle(), src, contactIndex, participantLimit);

									if (res != ScsResult.SCS_OK && res != ScsResult.SCS_CALL_FACILITY_NOT_SET) {
										Log.e("ScsCommander", "processResult: failed to invite myself to conf: " + res);
										UiUtils.showOperationFailedFeedback();
									}
								} else {
									Log.e("ScsCommander", "processResult: failed to invite " + contactToInvite.getUniversalContactDescriptor()
											+ "; error code: " + result);
									mFailedConferenceInvitesList.add(contactToInvite);
								}

							}
						});
			}
		}

		// Let the state machine decide what to do once the invitations are sent
		mStateMachine.handleConferenceParticipantsInvitedEvent();
	}

	@Override
	public void showSpinningProgressBar() {
		// INVISIBLE rather than GONE keeps the bar's space, so the layout does not shift as it is
		// toggled.
		mSpinningProgressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideSpinningProgressBar() {
		mSpinningProgressBar.setVisibility(View.INVISIBLE);
	}

	@Override
	public void updateTopBarActionButton(TopBarButtonDescriptor buttonDescriptor) {
		// The top-bar overrides here only delegate to the base activity, so the state machine can
		// reach them through its client interface.
		super.updateTopBarActionButton(buttonDescriptor);
	}

	@Override
	public void updateTopBarSelectionButton(TopBarButtonDescriptor buttonDescriptor) {
		super.updateTopBarSelectionButton(buttonDescriptor);
	}

	@Override
	public boolean isConferenceLocked() {
		// Answers from the cached flag, not from the manager.
		return mLocked;
	}

	@Override
	public void refreshAllTopBarButtons() {
		super.refreshAllTopBarButtons();
	}

	/** Keep track of the active speaker and change its display accordingly */
	private void handleNewActiveSpeakerChange(ConferenceParticipant newSpeaker) {
		// If we have a new speaker, handle change.
		if (newSpeaker != null && (!mCurrentSpeaker.equals(newSpeaker.getParticipantHandle()) || newSpeaker.getSpeakerState() != ScsSpeakerState.NOT_SPEAKING))
		{
			// Taken when the talker's handle differs from mCurrentSpeaker, or when it is the same
			// handle with a speaker state other than NOT_SPEAKING. The old row is reset and the
			// new one marked. In the other branch (a null talker, or the current handle now
			// NOT_SPEAKING), the current row becomes WAS_SPEAKING and mCurrentSpeaker keeps its
			// value.
			changeActiveSpeaker(mCurrentSpeaker, newSpeaker.getParticipantHandle());
			mCurrentSpeaker = newSpeaker.getParticipantHandle();
		} else { // No one is now speaking
			changeActiveSpeaker(mCurrentSpeaker, null);
		}
	}

	/**
	 * Called when the "end call" button/soft key is clicked. Requests the confirmation from the user that he would like to end the conference (thus disconnecting all participants).
	 */
	private void onEndCallButtonClicked() {
		// The end-call button never disconnects directly; the dialog's positive button does.
		showDisconnectAllConfirmationDialog();
	}

	private void onNewConferenceButtonClicked() {
	}

	private void onStartCallButtonClicked() {
		// mMyself is passed only while self-invite is on. The state machine decides whether to
		// invite now or add to an ongoing call.
		mStateMachine.handleStartCallEvent(mParticipantsToInviteList, mbInviteSelf ? mMyself : null, ConferenceActionSource.ConfScreenStartButton);
	}

	private void onOrganizingConferenceSaveGroupButtonClicked() {
		// An empty invite list makes the button do nothing. Each invitee becomes a GroupMember of
		// its descriptor's type, key and display name, and the list is sent as a parcelable extra.
		if (mParticipantsToInviteList.size() > 0) {
			Intent intent = new Intent("com.jaltatia.ScsCommander.intent.action.SHOW_SAVE_TO_GROUP_SCREEN");
			ArrayList<GroupMember> group = new ArrayList<GroupMember>();
			for (UniversalContactToInvite ci : mParticipantsToInviteList) {
				group.add(new GroupMember(ci.getUniversalContactDescriptor().getType_doNotTestResult(), ci.getUniversalContactDescriptor().getKey(), ci
						.getUniversalContactDescriptor().getDisplayName()));
			}
			intent.putExtra("mode", 0);
			intent.putParcelableArrayListExtra("member", group);
			startActivityForResult(intent, 0);
		}
	}

	private void onSavedGroupClicked(ContactGroup group) {
		if (group != null) {
			Log.d("ScsCommander", "onSavedGroupClicked: " + group.toDetailedString());
			// The group is resolved by id into a group descriptor, whose sub-contacts are fetched
			// asynchronously and handed to the state machine as the contacts to invite.
			ContactGroupContactDescriptor cgcd = (ContactGroupContactDescriptor) mApp.getUniversalContactProvider().getContactDescriptor(
					UniversalContactType.CONTACT_GROUP_CONTACT, group.getId());
			if (cgcd != null) {
				cgcd.getSubContacts(true, new AsyncResultHandler<Collection<UniversalContactDescriptor>>() {

					@Override
					public void processResult(ScsResult result, Collection<UniversalContactDescriptor> subContacts) {
						if (result == ScsResult.SCS_OK) {

							mStateMachine.handleParticipantsToInviteEvent(subContacts);

						} else {
							UiUtils.showOperationFailedFeedback();
						}
					}
				});
			} else {
				UiUtils.showOperationFailedFeedback();
				Log.e("ScsCommander", "onSavedGroupClicked: contactGroupDescritor is null: " + group.getId());
			}
		} else {
			Log.e("ScsCommander", "onSavedGroupClicked: null group");
		}
	}

	/**
	 * Any participants move the state machine to the ongoing view through seeding, and none fires
	 * the no-participants event. The return value is always true.
	 */
	private boolean initializeUi() {
		// Get participants:
		Collection<ConferenceParticipant> participants = mConfMgr.getParticipants();

		if (participants.size() > 0) {
			mStateMachine.seedParticipantsList(participants);
		} else {
			mStateMachine.handleNoParticipantsEvent();
		}

		mLocked = mConfMgr.getIsLocked();
		updateLockedConferenceUi();

		return true;
	}

	private void updateLockedConferenceUi() {
		// INVISIBLE keeps the icon's space so the caption does not shift when the lock changes.
		findViewById(R.id.conference_lock_icon).setVisibility(isLocked() ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * The entered text is sent as-is, even if empty. The row changes only when the manager's ALIAS
	 * broadcast arrives, and setParticipantAlias clears the alias on an empty value.
	 */
	private void setAliasForParticipant(final ConferenceParticipant participant) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(participant.getDisplayName());
		builder.setMessage(getResources().getString(R.string.enter_alias, participant.getDisplayName()));

		final EditText input = new EditText(this);
		builder.setView(input);

		builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				String newAlias = input.getText().toString();
				mConfMgr.setParticipantAlias(participant.getParticipantHandle(), newAlias);
			}
		});

		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Do nothing.
			}
		});
		builder.show();
	}

	private void clearAliasForParticipant(ConferenceParticipant participant) {
		// Clearing is sent by handle. The row is updated later by the ALIAS broadcast, not here.
		ScsResult result = mConfMgr.clearParticipantAlias(participant.getParticipantHandle());
		if (result != ScsResult.SCS_OK) {
			UiUtils.showOperationFailedFeedback();
		}
	}

	private void unmuteParticipant(ConferenceParticipant participant, ConferenceActionSource src) {
		ScsResult res = mConfMgr.unmuteConferenceParticipant(participant.getParticipantHandle(), mApp.getNextHandle(), src);
		if (res != ScsResult.SCS_OK) {
			UiUtils.showOperationFailedFeedback();
		}
	}

	private void muteParticipant(ConferenceParticipant participant, ConferenceActionSource src) {
		ScsResult res = mConfMgr.muteConferenceParticipant(participant.getParticipantHandle(), mApp.getNextHandle(), src);
		if (res != ScsResult.SCS_OK) {
			UiUtils.showOperationFailedFeedback();
		}
	}

	private void disconnectParticipant(ConferenceParticipant participant, ConferenceActionSource src) {
		ScsResult res = mConfMgr.disconnectConferenceParticipant(participant.getParticipantHandle(), mApp.getNextHandle(), src);
		if (res != ScsResult.SCS_OK) {
			UiUtils.showOperationFailedFeedback();
		}
	}

	/**
	 * Handles notifications received from background services and other activities such as participant, presence and connection changes.
	 */
	private void onReceiveBroadcastIntent(Intent intent) {
		Log.d("ScsCommander", "onReceiveBroadcastIntent");

		// Exactly one branch runs per action. Each one either forwards to the state machine or
		// edits the participant list and refreshes the adapter.
		if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.PRESENCE_CHANGED")) {

			String jid = intent.getStringExtra("jid");
			String presence = intent.getStringExtra("presence_state");
			String statusMessage = intent.getStringExtra("status_message");
			boolean isLocationProvider = intent.getBooleanExtra("is_location_provider", false);
			Log.d("ScsCommander", "New presence for " + jid + " : " + presence + " (" + statusMessage + ") LocationProvider? = " + isLocationProvider);

			// XmppPresence.valueOf needs presence_state to name one of its constants exactly.
			mStateMachine.handlePresenceChangeEvent(jid, XmppPresence.valueOf(presence), statusMessage, isLocationProvider);

		} else if (intent.getAction().equals("com.jaltatia.ScsCommander.ConferenceManager.ENTERED")) {
			// ENTERED, LEFT, TALKER and MUTE carry a parceled ConferenceParticipant under the same
			// conference_participant key.
			ConferenceParticipant newParticipant = intent.getParcelableExtra("conference_participant");

			// Add a row representing this participant
			mStateMachine.handleNewParticipantEvent(newParticipant);

		} else if (intent.getAction().equals("com.jaltatia.ScsCommander.ConferenceManager.LEFT")) {
			ConferenceParticipant leavingParticipant = intent.getParcelableExtra("conference_participant");
			mStateMachine.handleParticipantRemovedEvent(leavingParticipant);

		} else if (intent.getAction().equals("com.jaltatia.ScsCommander.ConferenceManager.TALKER")) {
			ConferenceParticipant talkerParticipant = intent.getParcelableExtra("conference_participant");
			handleNewActiveSpeakerChange(talkerParticipant);

			mOngoingConferenceListViewAdapter.notifyDataSetChanged();

		} else if (intent.getAction().equals("com.jaltatia.ScsCommander.ConferenceManager.LOCK")) {
			// A missing extra reads as unlocked. The icon and the state machine's lock button are
			// updated together.
			mLocked = intent.getBooleanExtra("conference_lock", false);
			updateLockedConferenceUi();

			mStateMachine.notifyLockStateChanged(mLocked);

		} else if (intent.getAction().equals("com.jaltatia.ScsCommander.ConferenceManager.MUTE")) {
			ConferenceParticipant participantToUpdate = intent.getParcelableExtra("conference_participant");

			updateConferenceParticipant(participantToUpdate);
			mOngoingConferenceListViewAdapter.notifyDataSetChanged();
		} else if (intent.getAction().equals("com.jaltatia.ScsCommander.ConferenceManager.ALIAS")) {
			// For ALIAS, the conference_participant extra is the participant handle string, not a
			// parceled participant.
			String handle = intent.getStringExtra("conference_participant");
			String newAlias = intent.getStringExtra("conference_alias");
			setParticipantAlias(handle, newAlias);

		} else if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_OPERATIONAL")) {
			// Once the agent is operational, the state machine is resumed and participants and
			// lock state are reloaded, as on onResume.
			mStateMachine.handleActivityResumed();

			initializeUi();
		} else if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_DISCONNECTED") || intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_CONNECTED")) {
			// Connecting and disconnecting are handled alike: both report that no participants are
			// known.
			mStateMachine.handleNoParticipantsEvent();

		} else if (intent.getAction().equals(INTENT_SET_CONTACTS_TO_INVITE)) {
			final ArrayList contacts = intent.getParcelableArrayListExtra(CONTACTS_TO_INVITE_EXTRA);

			// The parceled keys are resolved into descriptors asynchronously. A failed resolution
			// is only logged, and the invite list stays as it was.
			ContactGroupContactDescriptor.getSubContactsByUniqueKeys(contacts, true, new AsyncResultHandler<Collection<UniversalContactDescriptor>>() {

				@Override
				public void processResult(ScsResult result, Collection<UniversalContactDescriptor> participants) {
					if (result == ScsResult.SCS_OK) {
						mStateMachine.handleParticipantsToInviteEvent(participants);
					} else {
						Log.e("ScsCommander", "onReceiveBroadcastIntent: INTENT_SET_CONTACTS_TO_INVITE:getSubContactsByUniqueKeys for "
								+ ToStringHelper.toString(contacts) + " failed: " + result);
					}
				}
			});
		}
	}

	///////////////////////////////////////////////////////////////////////
	/// HELPER METHODS
	///////////////////////////////////////////////////////////////////////
	private boolean isLocked() {
		return mLocked;
	}

	private void initializeSelfSection() {
		// Looked up inside the organizing panel, because the myself row lives there.
		final ViewGroup myselfSection = (ViewGroup) mOrganizingConferenceLayout.findViewById(R.id.myself_section);
		ViewGroup myself = (ViewGroup) mOrganizingConferenceLayout.findViewById(R.id.myself);

		TextView name = (TextView) myself.findViewById(R.id.participant_name);
		UniversalContactDescriptor selfContactDescriptor = mApp.getUniversalContactProvider().getSelfContactDescriptor();
		// Falls back to a generic string resource when the provider has no self descriptor.
		if (selfContactDescriptor != null) {
			name.setText(selfContactDescriptor.getDisplayName());
		} else {
			name.setText(getString(R.string.Me));
		}

		// Get my own call facility:
		int callFacilityIdx = 3;
		// Without an agent, the default index set above is kept and the failure is logged.
		ScsAgentService.LocalBinder scsAgent = mApp.getScsAgent();

		if (scsAgent != null) {
			ScsCallFacility callFacility = scsAgent.getCallFacility();
			callFacilityIdx = callFacility.getCallFacility().toAndroidPhoneType();
		} else {
			Log.e("ScsCommander", "onCreate: null scsagent");
		}

		// Maps the phone type to a string resource id and sets it as the label. mMyself keeps the
		// same type for the join.
		mMyCallFacility.setText(AndroidFacilityLocalizer.getStringResourceForPhoneType(callFacilityIdx));
		mMyself.setPhoneTypeToCall(callFacilityIdx);
		// A fixed set of phone types offered in the popup for the local user, in this order. Popup
		// positions index into this list.
		List<Integer> availablePhoneNumberTypes = new ArrayList<Integer>();
		availablePhoneNumberTypes.add(2);
		availablePhoneNumberTypes.add(3);
		availablePhoneNumberTypes.add(1);
		availablePhoneNumberTypes.add(0);
		mMyself.setAvailablePhoneNumberTypes(availablePhoneNumberTypes);

		View button1 = myself.findViewById(R.id.button_1);
		button1.setVisibility(View.VISIBLE);
		// The first button opens the phone-type popup for mMyself.
		button1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setCallFacilityViaPopup(v, mMyself);
			}
		});

		myself.findViewById(R.id.button_2).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The second button drops the user from the invite and hides the section until the
				// next reset.
				mbInviteSelf = false;
				myselfSection.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Only inactive entries are considered, matched on display name and extension. Both must be
	 * non-null on participantToAdd for the equals calls.
	 */
	private ActiveConferenceParticipant getInactiveParticipantMatchingIdentityOf(ConferenceParticipant participantToAdd) {
		if (participantToAdd != null) {
			for (ActiveConferenceParticipant accp : mActiveConferenceParticipants) {
				if (!accp.isActive() && participantToAdd.getDisplayName().equals(accp.getDetails().getDisplayName())
						&& participantToAdd.getExtension().equals(accp.getDetails().getExtension())) {
					return accp;
				}
			}
		}
		return null;
	}

	private ActiveConferenceParticipant getFromActiveConferenceParticipantList(ConferenceParticipant participantToGet) {
		// Wraps the argument so the search uses ActiveConferenceParticipant equality. The first
		// match in list order is returned, or null.
		ActiveConferenceParticipant newParticipantToFind = new ActiveConferenceParticipant(participantToGet);

		for (ActiveConferenceParticipant accp : mActiveConferenceParticipants) {
			if (accp.equals(newParticipantToFind)) {
				return accp;
			}
		}

		return null;
	}

	/** Change the active speaker which will also modify the visual if needed. */
	private void changeActiveSpeaker(String currentSpeakerHandle, String newSpeakerHandle) {
		// Handle details of old and new speakers appropriately.
		boolean removedActiveSpeaker = false;
		// When there is no new speaker, the search for one is treated as already done, so the loop
		// can stop as soon as the old speaker is reset.
		boolean setNewActiveSpeaker = newSpeakerHandle == null ? true : false;

		for (ActiveConferenceParticipant accp : mActiveConferenceParticipants) {
			// Set old active speaker
			ConferenceParticipant participant = accp.getDetails();
			// Example: current a, new b. Row a becomes NOT_SPEAKING, row b becomes IS_SPEAKING,
			// and the loop breaks once both are done. With no new speaker, row a becomes
			// WAS_SPEAKING instead.
			if (!removedActiveSpeaker && participant.getParticipantHandle().equals(currentSpeakerHandle)) {
				if (newSpeakerHandle == null) {
					participant.setSpeakerState(ScsSpeakerState.WAS_SPEAKING);
				} else {
					participant.setSpeakerState(ScsSpeakerState.NOT_SPEAKING);
				}

				removedActiveSpeaker = true;
				// If we just remove the active speaker and we don't have
				// another speaker to add we can leave
				if (setNewActiveSpeaker) {
					break;
				}
			}
			// Set new active speaker
			if (!setNewActiveSpeaker && participant.getParticipantHandle().equals(newSpeakerHandle)) {
				participant.setSpeakerState(ScsSpeakerState.IS_SPEAKING);

				setNewActiveSpeaker = true;
				if (removedActiveSpeaker) {
					break;
				}
			}
		}
		// Notifies even when neither handle matched a row, so the list redraws after every speaker
		// change.
		mOngoingConferenceListViewAdapter.notifyDataSetChanged();
	}

	private void showDisconnectAllConfirmationDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(getString(R.string.disconnect_all_question));

		builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Disconnecting all is sent only after the user confirms, with its own action
				// source.
				mConfMgr.disconnectAllConferenceParticipants(mApp.getNextHandle(), ConferenceActionSource.ConfScreenDiscAllButton);
			}
		});

		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Do nothing.
			}
		});

		builder.show();
	}

	private void updateConferenceParticipant(ConferenceParticipant participantToUpdate) {
		Log.d("ScsCommander", "participantToUpdate");
		Log.d("ScsCommander", "handle=" + participantToUpdate.getParticipantHandle() + "; name=" + participantToUpdate.getDisplayName() + "; extension="
				+ participantToUpdate.getExtension() + "; isMuted=" + participantToUpdate.isMuted() + "; speakerState=" + participantToUpdate.getSpeakerState());

		// A MUTE update for an unknown participant adds a new entry instead of being dropped.
		// Either way the list is re-sorted and refreshed.
		ActiveConferenceParticipant p = getFromActiveConferenceParticipantList(participantToUpdate);
		if (p != null) {
			p.update(participantToUpdate);
		} else {
			mActiveConferenceParticipants.add(new ActiveConferenceParticipant(participantToUpdate));
		}
		sortActiveConferenceParticipantsList();
		mOngoingConferenceListViewAdapter.notifyDataSetChanged();
	}

	/** Sets an Alias for a participant */
	private void setParticipantAlias(String participantHandle, String alias) {
		// A null handle is ignored. Only the first entry with the handle is changed, and a null or
		// empty alias clears it instead of setting it.
		if (participantHandle == null) {
			return;
		}

		for (ActiveConferenceParticipant accp : mActiveConferenceParticipants) {
			if (accp.getDetails().getParticipantHandle().equals(participantHandle)) {
				if (alias == null || alias.length() == 0) {
					accp.getDetails().clearAlias();
				} else {
					accp.getDetails().setAlias(alias);
				}
				mOngoingConferenceListViewAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	private void getSelectedParticipants(ArrayList<ActiveConferenceParticipant> participants, boolean onlyActive) {
		// The caller's list is emptied first, so its contents reflect only the current selection.
		// onlyActive drops participants who have left.
		participants.clear();
		for (SelectableEntry se : mOngoingConferenceListViewAdapter.getSelectedEntries()) {
			if (se != null && se instanceof ActiveConferenceParticipant) {
				ActiveConferenceParticipant participant = (ActiveConferenceParticipant) se;

				if (onlyActive && !participant.isActive()) {
					continue;
				}

				participants.add(participant);
			}
		}
	}

	/**
	 * Sort the list of participants such that all inactive contacts are listed last.
	 */
	private void sortActiveConferenceParticipantsList() {
		// Active entries come before inactive ones, and within each group
		// ConferenceParticipant.compareTo decides. Collections.sort is stable, so entries that
		// compare equal keep their order.
		Collections.sort(mActiveConferenceParticipants, new Comparator<ActiveConferenceParticipant>() {

			@Override
			public int compare(ActiveConferenceParticipant lhs, ActiveConferenceParticipant rhs) {
				if (lhs.isActive()) {
					if (rhs.isActive()) {
						return lhs.getDetails().compareTo(rhs.getDetails());
					} else {
						return -1; // put the unactive rhs last
					}
				} else {
					if (rhs.isActive()) {
						return 1; // put the unactive lhs last
					} else {
						return lhs.getDetails().compareTo(rhs.getDetails());
					}
				}
			}
		});
	}
}
