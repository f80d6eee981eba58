/*
 * Drives the contact list activity: per-contact buttons (call, instant message, e-mail, locate,
 * conference, roster, follow), top-bar actions on a multi-selection, an integrated dialpad, and
 * directory sync with the server. onCreate registers a broadcast receiver and starts an agent
 * result listener; onDestroy undoes both. Directory sync starts in onResume, on refresh and on
 * broadcasts: the enterprise directory is checked first, and the personal one is chained from the
 * broadcast handler once enterprise reports back. Static decline flags, set from the update
 * dialog's result and cleared by a manual refresh, stop repeated prompts. Multi-contact actions
 * expand group contacts asynchronously and count responses before acting.
 */
package com.jaltatia.ScsCommander.ui.ContactScreen;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.jaltatia.ScsCommander.ContactGroupManager.GroupMember;
import com.jaltatia.ScsCommander.DirectoryManager.AsyncResultHandler;
import com.jaltatia.ScsCommander.DirectoryManager.DirectoryManager;
import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCallContext;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.ScsFollowManager;
import com.jaltatia.ScsCommander.ScsSharedPreferences;
import com.jaltatia.ScsCommander.ServerCapabilitiesManager.ServerCapabilitiesManager;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactDescriptor;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactProvider;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactType;
import com.jaltatia.ScsCommander.UniversalContactProvider.utils.UpDownCounter;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsDirectoryType;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppPresence;
import com.jaltatia.ScsCommander.tools.AndroidFacilityLocalizer;
import com.jaltatia.ScsCommander.ui.AbstractContactScreen.AbstractContactListAdapter;
import com.jaltatia.ScsCommander.ui.AbstractContactScreen.AbstractContactScreen;
import com.jaltatia.ScsCommander.ui.AbstractContactScreen.SelectableContact;
import com.jaltatia.ScsCommander.ui.CheckboxListDialog;
import com.jaltatia.ScsCommander.ui.ContactSettingsActivity;
import com.jaltatia.ScsCommander.ui.DirectoryUpdateDialog;
import com.jaltatia.ScsCommander.ui.ScsUserFeedbackRenderer;
import com.jaltatia.ScsCommander.ui.custom.multiselection.SelectableEntry;
import com.jaltatia.ScsCommander.ui.topbar.TopBar;
import com.jaltatia.ScsCommander.ui.utils.UiUtils;
import com.jaltatia.ScsCommander.utils.EmailHelper;
import com.jaltatia.ScsCommander.utils.ToStringHelper;
import com.jaltatia.ScsCommander.utils.ui.PhoneTypeSelectorPopupDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.londatiga.android.QuickAction;

/**
 * Serves as both the concrete contact screen built on AbstractContactScreen and the click listener
 * for the buttons inside each list entry; the adapter calls back into the on...ButtonClicked
 * methods below.
 */
public class ContactScreen extends
		AbstractContactScreen implements OnContactEntryClickListener {
	private static ScsLog Log = new ScsLog(ContactScreen.class);
	/**
	 * Broadcast action that switches the screen to dial mode; its optional extras "dialed_number"
	 * and "call_only" are read in onReceiveBroadcastIntent.
	 */
	public static final String INTENT_SHOW_INTEGRATED_DIALER = "SHOW_INTEGRATED_DIALER_INTENT";

	/**
	 * Request codes for the directory update dialog, one per directory type; onActivityResult uses
	 * them to set the matching decline flag.
	 */
	public static final int ENTERPRISE_DIRECTORY_UPDATE_DIALOG_ACTIVITY_REQUEST_CODE = 0;
	public static final int PERSONAL_DIRECTORY_UPDATE_DIALOG_ACTIVITY_REQUEST_CODE = 1;
	/**
	 * Top-bar button ids; getSelectionButtons creates them and onSelectionButtonClicked switches
	 * on them, so the two places must use the same constants.
	 */
	private static final int TOP_BAR_BUTTON_ID_SEL_CONFERENCE = 0;
	private static final int TOP_BAR_BUTTON_ID_SEL_SEND_IM = 1;
	private final static int TOP_BAR_BUTTON_ID_SEL_EMAIL = 2;
	private final static int TOP_BAR_BUTTON_ID_SEL_SAVE_TO_GROUP = 3;
	private final static int TOP_BAR_BUTTON_ID_SEL_SHOW_ON_MAP = 4;
	private final static int TOP_BAR_BUTTON_ID_CREATE_CHAT_ROOM = 5;

	/**
	 * Set and cleared only by onSelectionModeEntered and onSelectionModeLeft; onPrepareOptionsMenu
	 * reads it through isInSelectionMode.
	 */
	protected boolean mbIsInSelectionMode;
	/**
	 * Static, so the adapter of the most recently created instance is the one every method here
	 * uses; it is assigned in onCreate only when the base class supplies a ContactListAdapter.
	 */
	public static ContactListAdapter mListAdapter;
	/**
	 * Static decline flags outlive a single activity instance; while set,
	 * initiateDirectorySyncFromServer returns SCS_DECLINED for that directory instead of checking
	 * it again.
	 */
	public static boolean mbEnterpriseDirUpdateDeclined;
	public static boolean mbPersonalDirUpdateDeclined;
	/**
	 * Left false, onResume syncs without showing a progress dialog, and an out-of-date directory
	 * is updated directly rather than through the prompt dialog, except on a first enterprise
	 * sync.
	 */
	private static boolean PROMPT_FOR_DIRECTORY_UPDATE = false;
	private ScsCommander mApp;
	private DirectoryManager mDirectoryManager;
	/**
	 * Handle returned by the last updateDirectory call; update success and failure broadcasts
	 * chain the personal sync only when their handle equals this one.
	 */
	private String mCurrentDirectoryUpdateHandle;

	/**
	 * Receives results of asynchronous agent requests (calls, roster add and delete) made with
	 * this listener and turns them into user feedback; started in onCreate and stopped in
	 * onDestroy.
	 */
	private ScsResultListener mResultListener = new ScsResultListener(
			this.toString()) {

		@Override
		public void onMakeCallResult(ScsResult eResult, String sNLResponse,
				int iHandle) {
			Log.d("ScsCommander", "onMakeCallResult(" + iHandle + "):" + eResult
					+ "; nl resp=" + sNLResponse);

			// A result of SCS_CALL_FACILITY_NOT_SET gives no feedback at all.
			if (eResult != ScsResult.SCS_CALL_FACILITY_NOT_SET) {
				// A generic failure message is shown only when the call failed and the server sent
				// no response text; otherwise the server's text is shown as given, for success as
				// well as failure.
				if ( eResult != ScsResult.SCS_OK && (sNLResponse == null || sNLResponse.length() == 0)) {
					UiUtils.showOperationFailedFeedback(eResult);
				} else {
					mApp.getScsUserFeedbackRenderer()
							.provideUserFeedback(sNLResponse,
									ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, null);
				}
			}
		}

		@Override
		public void onAddToRosterResult(ScsResult eResult, String sNLResponse,
				int iHandle) {
			Log.d("ScsCommander", "onAddToRosterResult(" + eResult
					+ "; nl resp=" + sNLResponse);
			if (eResult != ScsResult.SCS_OK) {
				UiUtils.showOperationFailedFeedback(eResult);
			} else {
				UiUtils.showFeedback(R.string.SCS_OK);
			}
		}

		@Override
		public void onDeleteFromRosterResult(ScsResult eResult,
				String sNLResponse, int iHandle) {
			Log.d("ScsCommander", "onDeleteFromRosterResult(" + eResult
					+ "; nl resp=" + sNLResponse);
			if (eResult != ScsResult.SCS_OK) {
				UiUtils.showOperationFailedFeedback(eResult);
			} else {
				UiUtils.showFeedback(R.string.SCS_OK);
			}
		}
	};
	
	/**
	 * Forwards every action registered in onCreate to onReceiveBroadcastIntent, which tells them
	 * apart by action string.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onReceiveBroadcastIntent(intent);
		}
	};

	/**
	 * Hands the base class the adapter builder, the layout, the initial edit mode (search) and the
	 * two dialpad button images; the plus image is swapped again when the dialer broadcast
	 * arrives.
	 */
	public ContactScreen() {
		super(new ContactScreenListAdapterBuilder(),
				R.layout.contacts_screen, EditMode.SEARCH,
				R.drawable.dialpad_plus_button,
				R.drawable.dialpad_call_button);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("ScsCommander", "onCreate this=" + this);
		super.onCreate(savedInstanceState);

		mApp = ScsCommander.getInstance();
		// The listener must be started before any agent request passes it; onDestroy stops it in
		// mirror order.
		mResultListener.start(this);
		
		mDirectoryManager = mApp.getDirectoryManager();

		// Register for broadcasts.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_OPERATIONAL");
		filter.addAction("com.jaltatia.ScsCommander.DirectoryManager.ENTERPRISE_DIRECTORY_UP_TO_DATE_INFO_INTENT");
		filter.addAction("com.jaltatia.ScsCommander.DirectoryManager.PERSONAL_DIRECTORY_UP_TO_DATE_INFO_INTENT");
		filter.addAction(INTENT_SHOW_INTEGRATED_DIALER);
		filter.addAction("com.jaltatia.ScsCommander.DirectoryManager.DIRECTORY_UPDATE_SUCCEEDED_INTENT");
		filter.addAction("com.jaltatia.ScsCommander.DirectoryManager.DIRECTORY_UPDATE_FAILED");
		filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_PERSONAL_DIRECTORY_CHANGED");
		// The receiver is registered before the adapter check below; if the activity finishes
		// there, onDestroy still runs and unregisters it.
		registerReceiver(mReceiver, filter);

		// Only a ContactListAdapter offers the selection and click-listener hooks used here, so
		// any other adapter, or none, ends the activity.
		AbstractContactListAdapter listAdapter = getListAdapter();
		if (listAdapter == null
				|| !(listAdapter instanceof ContactListAdapter)) {
			Log.e("ScsCommander",
					"onCreate: Aborting activity: null adapter");
			finish();
		} else {
			mListAdapter = (ContactListAdapter) listAdapter;
			// The adapter is set up to enter selection mode on its own and not to re-sort entries
			// while a selection is active, so selected rows keep their places.
			mListAdapter.enableAutomaticSelectionMode();
			mListAdapter.disableSortingWhileInSelectionMode();
			mListAdapter.setMultiSelectionListener(this);
			mListAdapter.setContactEntryClickListener(this);
		}
	}

	@Override
	protected void onResume() {
		Log.d("ScsCommander", "onResume this=" + this);
		super.onResume();

		// Sync the directories every time the screen is brought up,
		// unless a sync is already in progress.
		if (isAppOperational() ) {
			// With prompting on, an update already in progress re-opens its progress dialog for
			// enterprise first, then personal; only when neither runs does a new sync start.
			if ( PROMPT_FOR_DIRECTORY_UPDATE ) {
				if (showUpdateDirectoryDialogIfInProgress(ScsDirectoryType.ENTERPRISE) == true ||
					showUpdateDirectoryDialogIfInProgress(ScsDirectoryType.PERSONAL) == true) {
					// skip if already in progress
				} else {
					initiateDirectoriesSyncFromServer(true);
				}
			} else if (mDirectoryManager.isDirectoryUpdateInProgress(ScsDirectoryType.ENTERPRISE) == false &&
						mDirectoryManager.isDirectoryUpdateInProgress(ScsDirectoryType.PERSONAL) == false) {
				// Without prompting, a sync starts only if neither directory is updating; an
				// update in progress is left alone with no dialog, and nothing happens while the
				// agent is not operational.
				initiateDirectoriesSyncFromServer(true);
			} else {
				// skip if already in progress
			}
		}
	}

	@Override
	protected void onPause() {
		Log.d("ScsCommander", "onPause this=" + this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.d("ScsCommander", "onDestroy this=" + this);
		// Unregistering and stopping the listener before super.onDestroy pairs with the
		// registration order in onCreate.
		unregisterReceiver(mReceiver);
		mResultListener.stop(this);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.contact_screen_options_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// "Select none" is offered only while a selection exists; the group item stays hidden
		// whatever the state, so the group branch in onOptionsItemSelected is reachable only if
		// this changes.
		menu.findItem(R.id.contact_select_none).setVisible(isInSelectionMode());
		
		// The group option is disabled
		menu.findItem(R.id.contact_select_group).setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if ( item.getItemId() == R.id.contact_select_none) {
			mListAdapter.unselectAll();
		}
		else if ( item.getItemId() == R.id.contact_select_all) {
			mListAdapter.selectAll();	
		}
		else if (item.getItemId() == R.id.contact_refresh) {

			// A manual refresh clears both decline flags, so a user who declined an update earlier
			// can be prompted and synced again.
			mbEnterpriseDirUpdateDeclined = false;
			mbPersonalDirUpdateDeclined = false;
			// The || stops at the first directory found updating, so at most one progress dialog
			// opens; otherwise a sync starts, but only when the agent is operational.
			if (showUpdateDirectoryDialogIfInProgress(ScsDirectoryType.ENTERPRISE) == true ||
					showUpdateDirectoryDialogIfInProgress(ScsDirectoryType.PERSONAL) == true) {
				// skip if already in progress
			} else {
				if (isAppOperational()) {
					initiateDirectoriesSyncFromServer(true);
					UiUtils.showFeedback(R.string.refreshing_contacts);
				}
			}

		} else if (item.getItemId() == R.id.contact_select_group) {
			
			// Group names come from the settings screen; an empty list gives the same "no group
			// defined" feedback as a missing agent.
			final ArrayList<String> groupsToSelectFrom = ContactSettingsActivity.getGroupsToSelectFrom();

			ScsAgentService.LocalBinder oLocalBinder = mApp.getScsAgent();
			if  (oLocalBinder == null || groupsToSelectFrom.size() == 0) {
				Log.e("ScsCommander","onOptionsItemSelected SCS agent is null");				
				
				// Indicate no groups to select from
				mApp.getScsUserFeedbackRenderer().provideUserFeedback(
						getResources().getString(R.string.no_group_defined), ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG,
						getResources().getString(R.string.no_group_defined));

				
			} else {

				final ScsAgentService.LocalBinder scsAgent = oLocalBinder;

			    // If the user has multiple roster groups to choose from, 
			    // they will all get merged in and choosing/unchecking 1 
			    // group will not uncheck another containing it.
			    final ArrayList<CheckboxListDialog.CheckboxListEntry> entries = new ArrayList<CheckboxListDialog.CheckboxListEntry>();

			    // Each group becomes an unchecked dialog entry with its formatted member count; a
			    // group whose count query throws is logged and left out of the dialog.
			    for (String groupName : groupsToSelectFrom) {
					try {
						int iGroupMemberCount = scsAgent.getRosterGroupMemberCount(groupName,true);

						String sMemberCount = ContactSettingsActivity.formatMemberCountString(this, iGroupMemberCount); 
						entries.add(new CheckboxListDialog.CheckboxListEntry(groupName, sMemberCount, false));

					} catch (Exception e) {    
						Log.e("ScsCommander","onOptionsItemSelected caught " + e);
					}
				}
			    
			    
			    // Build the dialog 
			    CheckboxListDialog dialog = new CheckboxListDialog(this, entries, true, 
					    										   R.string.no_group_defined, 
					                                               R.string.group_menu_title, 
					                                                -1,
					                                               R.string.ok, 
					                                               new DialogInterface.OnClickListener() {

			    	@Override
					public void onClick(DialogInterface dialog, int which) {

			    		List<String> groupMembers;
			    		ArrayList<String> membersList;
			    		ArrayList<String> checkedNames = new ArrayList<String>();
			    		
						// Titles of the checked entries are the group names, which are looked up
						// again in the agent's roster.
						for (CheckboxListDialog.CheckboxListEntry member : entries) {
							if (member.isChecked() == true) {
								checkedNames.add(member.getTitle());
							}
						}

						if (checkedNames.size() > 0) {
							for (String name : checkedNames) {
								// Every user key of each checked group is selected as a roster
								// contact, so a user in two checked groups is simply selected
								// twice; unchecking does not remove anyone.
								groupMembers = scsAgent.getUsersByRosterGroupName(name);
								
								if ( groupMembers != null) {									
									membersList = new ArrayList<String>();
									membersList.addAll(groupMembers);

									for (String memberKey : membersList) {
										 mListAdapter.selectContactByKeyAndType(memberKey, UniversalContactType.ROSTER_CONTACT);
									}
								}
							}
						}
					}
			    	
			    	},
			    	R.string.cancel, 
			    	null);
	
				dialog.show();
			}
		}

		// Returns true for any item, handled or not.
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		Log.d("ScsCommander", "onActivityResult: " + requestCode + " rc=" + resultCode);
		if (requestCode == ENTERPRISE_DIRECTORY_UPDATE_DIALOG_ACTIVITY_REQUEST_CODE || 
			requestCode == PERSONAL_DIRECTORY_UPDATE_DIALOG_ACTIVITY_REQUEST_CODE) {
			// 100: update dialog failed to start, 101: user declined the sync
			if (resultCode == DirectoryUpdateDialog.RESULT_UPDATE_FAILED) {
				mApp.getScsUserFeedbackRenderer().provideUserFeedback(
						getResources().getString(R.string.failed_to_download_dir), ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, null);
			} else if (resultCode == DirectoryUpdateDialog.RESULT_UPDATE_DECLINED) {
				// A declined dialog sets only the flag of the directory it was opened for, read
				// back from the request code.
				if (requestCode == ENTERPRISE_DIRECTORY_UPDATE_DIALOG_ACTIVITY_REQUEST_CODE) {
					mbEnterpriseDirUpdateDeclined = true;
				} else if (requestCode == PERSONAL_DIRECTORY_UPDATE_DIALOG_ACTIVITY_REQUEST_CODE) {
					mbPersonalDirUpdateDeclined = true;
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected boolean handleDialpadButton1Clicked() {
		// The plus button acts only in dial mode; it adds the typed number to the provider as a
		// dialed-number contact and returns true only then.
		EditMode editMode = getCurrentEditMode();
		if ( editMode == EditMode.DIAL ) {
			UniversalContactProvider uniContactProvider = mApp.getUniversalContactProvider();
			
			String enteredString = getEnteredString();
			
			// Create ad hoc contact
			if ( enteredString == null || enteredString.length() <= 0) {
				UiUtils.showFeedback(R.string.phone_number_cannot_be_empty);
			} else {
				// The typed string serves as both the number and the display name of the injected
				// contact; onSelectionModeLeft withdraws such contacts through the provider.
				uniContactProvider.injectDialedNumberContact(enteredString, enteredString /*display name*/);
				return true;
			}
		} else {
			Log.e("ScsCommander", "handleDialpadBackspaceButtonEvent while edit mode was " + editMode);
		}
		return false;
	}

	/**
	 * 
	 * @return true if a call was placed for the entered string. 
	 */
	@Override
	protected boolean handleDialpadButton2Clicked() {
		EditMode editMode = getCurrentEditMode();
		if ( editMode == EditMode.DIAL ) {
			ScsAgentService.LocalBinder scsAgent = mApp.getScsAgent();
			// Calling needs an operational agent; otherwise the user is told the app is not
			// operational and false is returned.
			if ( scsAgent != null && scsAgent.isOperational() ) {
				String enteredString = getEnteredString();
				if ( enteredString.length() > 0 ) {
					// Dial from our SCS server
					ScsResult err = scsAgent.makeCall(enteredString, true, new ScsCallContext(ScsCallContext.CallOrigination.ContactScreenDialPad), mResultListener, mApp.getNextHandle());
					// A failed makeCall shows feedback at once, but the method still returns true
					// because a call was attempted; the later outcome arrives at
					// mResultListener.onMakeCallResult.
					if ( err != ScsResult.SCS_OK)
					{
						UiUtils.showOperationFailedFeedback(err);
					}
					return true;
				} else {
					String needToEnterNumber = getString(R.string.enter_number);
					mApp.getScsUserFeedbackRenderer().provideUserFeedback(needToEnterNumber,
							ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, null);
				}
			} else {
				String errorMessage = getString(R.string.app_not_operational, getString(R.string.short_app_name));
				mApp.getScsUserFeedbackRenderer().provideUserFeedback(errorMessage,
						ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG,
						null);
			}
		} else {
			Log.e("ScsCommander", "handleDialpadCallButtonEvent while edit mode was " + editMode);
		}
		
		return false;
	}
	
	@Override
	public TopBar.TopBarButtonDescriptor[] getSelectionButtons() {
		// Array order decides display order: chat room comes before locate even though its id is
		// higher, because clicks are dispatched by id, not by position.
		final TopBar.TopBarButtonDescriptor[] selectionButtons = {
		  new TopBar.TopBarButtonDescriptor(TOP_BAR_BUTTON_ID_SEL_CONFERENCE, getString(R.string.conference),
		      R.drawable.selection_cab_conference, false, true),
		  new TopBar.TopBarButtonDescriptor(TOP_BAR_BUTTON_ID_SEL_SEND_IM, getString(R.string.send_im), 
				  R.drawable.transparent_spacer, false, true),
		  new TopBar.TopBarButtonDescriptor(TOP_BAR_BUTTON_ID_SEL_EMAIL, getString(R.string.send_email),
		      R.drawable.transparent_spacer, false, true),
		  new TopBar.TopBarButtonDescriptor(TOP_BAR_BUTTON_ID_SEL_SAVE_TO_GROUP,
		      getString(R.string.save_to_local_group), R.drawable.transparent_spacer,
		      false, true),
		 new TopBar.TopBarButtonDescriptor(TOP_BAR_BUTTON_ID_CREATE_CHAT_ROOM, 
				 getString(R.string.create_chat_room), R.drawable.transparent_spacer, false, true),
		 new TopBar.TopBarButtonDescriptor(TOP_BAR_BUTTON_ID_SEL_SHOW_ON_MAP, 
				 getString(R.string.locate), R.drawable.transparent_spacer, false, true)};

		return selectionButtons;
	}

	@Override
	public int getSelectionCount() {
		return mListAdapter.getSelectionCount();
	}

	@Override
	public boolean isInSelectionMode() {
		return mbIsInSelectionMode;
	}

	@Override
	public void onSelectionButtonClicked(int iButtonId, View oButtonView) {
		
		// The selection is copied into a local list before the switch because unselectAll runs at
		// the end whatever button was pressed.
		ArrayList<SelectableContact> selection = new ArrayList<SelectableContact>();
		mListAdapter.getSelectedContacts(selection);
		Log.d("ScsCommander", "onSelectionButtonClicked: " + iButtonId);
		
		switch (iButtonId) {
		case TOP_BAR_BUTTON_ID_SEL_CONFERENCE:
			inviteContactToConference(selection);
			break;
		case TOP_BAR_BUTTON_ID_SEL_SEND_IM:
			sendImToContactSelection(selection);
			break;
		case TOP_BAR_BUTTON_ID_SEL_EMAIL:
			sendEmailToContactSelection(selection);
			break;
		case TOP_BAR_BUTTON_ID_SEL_SAVE_TO_GROUP:
			// Each selected contact becomes a GroupMember of type, key and display name, passed as
			// the "member" extra with mode 0 to the save-to-group screen.
			Intent intent = new Intent("com.jaltatia.ScsCommander.intent.action.SHOW_SAVE_TO_GROUP_SCREEN");
			ArrayList<GroupMember> selectedMembers = new ArrayList<GroupMember>();
			for (SelectableContact contact : selection)
			{
				selectedMembers.add(new GroupMember(contact.getUniversalContactDescriptor().getType_doNotTestResult(), contact.getUniversalContactDescriptor().getKey(), contact.getUniversalContactDescriptor().getDisplayName()));
			}
			intent.putExtra("mode", 0);
			intent.putParcelableArrayListExtra("member", selectedMembers);
			startActivityForResult(intent, 0);
			break;
		case TOP_BAR_BUTTON_ID_SEL_SHOW_ON_MAP:
			locateContactSelection(selection);
			break;
		case TOP_BAR_BUTTON_ID_CREATE_CHAT_ROOM:
			createChatRoom(selection);
			break;
		default:
			Log.e("ScsCommander", "onSelectionButtonClicked: invalid id: " + iButtonId);
			break;
		}

		// Clearing the selection after any button, including an unknown id, ends selection mode
		// once the action has been started.
		mListAdapter.unselectAll();
	}
	
	/**
	 * Opens the create-room dialog for selected contacts that can receive instant messages, have a
	 * bare JID and are not offline; group contacts are expanded into their members first.
	 */
	private void createChatRoom(ArrayList<SelectableContact> oUniSelection) {
		if (applicationIsOperational()) {
			collectQualifiedContactsAndPerformAction(oUniSelection, 
					new ContactQualificationTest() {
						// For example, a contact that supports IM and has a JID but whose presence
						// is OFFLINE fails this test and is listed as unavailable.
						public boolean test(UniversalContactDescriptor uniDescr) {
							String jid = uniDescr.getBareJid();
							
							return (uniDescr.isSendImOperationSupported() && jid != null && jid.length() > 0 && 
									uniDescr.getPresence() != XmppPresence.OFFLINE);
						}
					}, new ContactBasedActionToPerform() {
						public void run(final Set<UniversalContactDescriptor> qualifiedContacts, 
								final List<UniversalContactDescriptor> usContacts) {

							// Nothing qualified gives only the "not available for group chat"
							// feedback; the dialog is not opened.
							if (!qualifiedContacts.isEmpty()) {
								Runnable actionOnOk = new Runnable() {
									public void run() {
										String jid;
										ArrayList<String> bareJidArr = new ArrayList<String> ();
										ArrayList<String> displayNames = new ArrayList<String> ();

										// JIDs and display names are added in the same loop, so
										// index i of both lists refers to the same contact, which
										// the create-room dialog can rely on.
										for (UniversalContactDescriptor contact : qualifiedContacts) {
											 jid = contact.getBareJid();
											 if (jid != null && jid.length() > 0) {
												 bareJidArr.add(jid);
												 displayNames.add(contact.getDisplayName());
											 }
										}
										
										if (bareJidArr.size() != 0) {
											Intent intent = new Intent(
													"com.jaltatia.ScsCommander.intent.action.SHOW_CREATE_ROOM_DIALOG");
											intent.putStringArrayListExtra("jid_array", bareJidArr);
											intent.putExtra("d_n_array", displayNames);
											startActivity(intent);
										} else {
											Log.d("ScsCommander", ":: Create Chat room, JID size was 0");
											UiUtils.showFeedback(R.string.no_jid_found);
										}
									}
								};
								
								// If some contacts failed the test, the user first sees their
								// names and must press continue before the room dialog opens;
								// otherwise it opens at once.
								if (usContacts.size() > 0) {
									showMissingResourcesDialogForContacts(usContacts, 
											R.string.unavailable_contacts_for_some_intro,
											R.string.available_contact_for_some_conclusion, actionOnOk);
								} else {
									Log.d("ScsCommander", ":: Create Chat room, there we no unqualified names");
									actionOnOk.run();
								}
							} else {
								Log.d("ScsCommander", ":: Create Chat room,qualified contacts were empty");
								UiUtils.showFeedback(R.string.selected_contact_not_available_for_group_chat);
							}
						}
					});			
		} else {
			Log.d("ScsCommander", ":: Create Chat room, XMPP is not operational");
			UiUtils.showOperationFailedFeedback(ScsResult.SCS_XMPP_NOT_CONNECTED);
		}		
	}

	@Override
	public void onSelectionDoneClicked() {
		mListAdapter.unselectAll();
	}

	/**
	 * Places a call to every callable string of the contact; the strings are fetched
	 * asynchronously, and the agent is looked up only once they arrive.
	 */
	@Override
	public void onCallButtonClicked(final SelectableContact oSelectableContact) {
		Log.d("ScsCommander", "onCallButtonClicked: " + oSelectableContact.getUniversalContactDescriptor());

		// Contacts that do not support calling get "operation not allowed" and no lookup is made.
		if (oSelectableContact.getUniversalContactDescriptor()
				.isCallOperationSupported()) {

			// The contact type is captured before the async request so each call's context records
			// where the contact came from.
			final UniversalContactType eContactType = oSelectableContact
					.getUniversalContactDescriptor().getType_doNotTestResult();

			// SCS agent can be used to make a call, if available
			oSelectableContact.getCallableStrings(new AsyncResultHandler<List<String>>() {

								@Override
								public void processResult(ScsResult result, List<String> oCallableStrings) {
									
									if (result == ScsResult.SCS_OK) {
										// If the agent is gone by the time the strings arrive, no
										// call is made and nothing is shown.
										ScsAgentService.LocalBinder oScsAgent = mApp.getScsAgent();
										if (null != oScsAgent) {
											Log.i("ScsCommander", "onCallButtonClicked::processResult: calling: " + oCallableStrings);
											
											// A contact with several callable strings gives
											// several makeCall requests, each with its own handle
											// from the application; a failure of one does not stop
											// the rest.
											for (String sCallable : oCallableStrings) {
												ScsResult err = oScsAgent.makeCall(sCallable,
														false, new ScsCallContext(ScsCallContext.CallOrigination.ContactScreenCallContact,
														eContactType), mResultListener,
														mApp.getNextHandle());
				
												if ( err != ScsResult.SCS_OK)
												{
													UiUtils.showOperationFailedFeedback(err);
													Log.e("ScsCommander", "onCallButtonClicked failed " + err);
												}
											}
										}
										
									} else {
										Log.e("ScsCommander", "onCallButtonClicked::processResult: " + result);
										UiUtils.showOperationFailedFeedback();
									}
								}
							});
		}
		else {
			Log.d("ScsCommander", "not supported");
			UiUtils.showFeedback(R.string.operation_not_allowed);
		}
	}

	@Override
	public boolean onCallButtonLongClicked(View oAnchorView,
			SelectableContact oSelectableContact) {
		Log.d("ScsCommander", "onCallButtonLongClicked: " + oSelectableContact.getUniversalContactDescriptor());
		showPhoneTypeSelectionPopup(oAnchorView, oSelectableContact);
		return true;
	}

	/**
	 * Opens the detail card for the contact, choosing the local-group card for contact-group
	 * entries, and in debug builds also logs the contact's phone data.
	 */
	@Override
	public void onDetailsButtonClicked(final SelectableContact oSelectableContact) {
		Log.d("ScsCommander", "onDetailsButtonClicked: " + oSelectableContact.getUniversalContactDescriptor());
		Intent intent;
		if (oSelectableContact.getUniversalContactDescriptor().isOfType(
				UniversalContactType.CONTACT_GROUP_CONTACT)) {
			intent = new Intent(
					"com.jaltatia.ScsCommander.intent.action.SHOW_DETAILED_LOCAL_GROUP_CARD");
		} else {
			intent = new Intent(
					"com.jaltatia.ScsCommander.intent.action.SHOW_DETAILED_CONTACT_CARD");
		}
		// The card finds the contact by this unique key, not by position in the list.
		intent.putExtra("c_unique_key",
				oSelectableContact.getUniqueKey());
		// The activity is started from the application object rather than this activity, so
		// Android requires FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mApp.startActivity(intent);
		
		// The debug-only queries below only log their results: available phone types, the number
		// for each type, the primary type and the primary numbers.
		if (mApp.isDebugBuild()) {
			Log.d("ScsCommander", "onDetailsButtonClicked: dumping details for contact " + oSelectableContact.getUniversalContactDescriptor().toString());
			oSelectableContact.getUniversalContactDescriptor().getAvailablePhoneNumberTypes(new AsyncResultHandler<List<Integer>>() {
				
				@Override
				public void processResult(ScsResult result, List<Integer> oPhoneTypes) {

					Log.d("ScsCommander", "getAvailablePhoneNumberTypes returned result :  " + result + ": " + ToStringHelper.toString(oPhoneTypes));
					if (oPhoneTypes != null) 
					{
						for (final Integer eType : oPhoneTypes) {
							oSelectableContact.getUniversalContactDescriptor().getPhoneNumberForType(eType, true, new AsyncResultHandler<List<String>>() {
								
								@Override
								public void processResult(ScsResult result, List<String> oPhoneNumbers) {
									
									Log.d("ScsCommander", "getCallableStringForPhoneNumberType for " + getString(AndroidFacilityLocalizer.getStringResourceForPhoneType(eType)) + " returned " + ToStringHelper.toString(oPhoneNumbers));
									
								}
							});
						}
					}
				}
			});
			oSelectableContact.getUniversalContactDescriptor().getPrimaryPhoneNumberType(new AsyncResultHandler<Integer>() {
				
				@Override
				public void processResult(ScsResult result, Integer eType) {

					Log.d("ScsCommander", "getPrimaryPhoneNumberType returned result :  " + result + ": " + getString(AndroidFacilityLocalizer.getStringResourceForPhoneType(eType)));
					
				}
			});
			oSelectableContact.getUniversalContactDescriptor().getPrimaryPhoneNumbers(false, new AsyncResultHandler<List<String>>() {
				
				@Override
				public void processResult(ScsResult result, List<String> oPhoneNumbers) {

					Log.d("ScsCommander", "getPrimaryPhoneNumbers returned result :  " + result + ": " + ToStringHelper.toString(oPhoneNumbers));
					
				}
			});
		}
	}

	@Override
	public void onAddToConferenceButtonClicked(
			final SelectableContact oSelectableContact) {
		Log.d("ScsCommander", "onAddToConferenceButtonClicked: " + oSelectableContact.getUniversalContactDescriptor());
		inviteContactToConference(oSelectableContact);		
	}

	@Override
	public void onLocateButtonClicked(final SelectableContact oSelectableContact) {
		Log.d("ScsCommander", "onLocateButtonClicked: " + oSelectableContact.getUniversalContactDescriptor());
		
		// Any location value other than NOT_SUPPORTED passes here, but locateContactSelection
		// qualifies only TRUE, so other values end with the "no contact with location" feedback.
		if (oSelectableContact.getUniversalContactDescriptor().isLocationProvider() != UniversalContactDescriptor.Trit.NOT_SUPPORTED ) {
			ArrayList<SelectableContact> oUniSelection = new ArrayList<SelectableContact>();	
			oUniSelection.add(oSelectableContact);
			locateContactSelection(oUniSelection);

		} else {
			Log.d("ScsCommander", "not supported");
			UiUtils.showFeedback(R.string.operation_not_allowed);
		}
	}
	
	@Override
	public void onSendEmailButtonClicked(final SelectableContact oSelectableContact) {
		Log.d("ScsCommander", "onSendEmailButtonClicked: " + oSelectableContact.getUniversalContactDescriptor());
		
		// A single contact is wrapped in a list so the same path as the multi-selection e-mail
		// action is used.
		if (oSelectableContact.getUniversalContactDescriptor().isSendEmailOperationSupported()) {
			ArrayList<SelectableContact> oUniSelection = new ArrayList<SelectableContact>();	
			oUniSelection.add(oSelectableContact);
			sendEmailToContactSelection(oUniSelection);

		} else {
			Log.d("ScsCommander", "not supported");
			UiUtils.showFeedback(R.string.operation_not_allowed);
		}
	}

	/**
	 * Asks the agent to add the contact's bare JID to the roster; the outcome arrives later in
	 * mResultListener.onAddToRosterResult, while a request the agent refuses at once is reported
	 * here.
	 */
	@Override
	public void onAddToRosterButtonClicked(
			final SelectableContact oSelectableContact) {
		final UniversalContactDescriptor oDescriptor = oSelectableContact
				.getUniversalContactDescriptor();
		Log.d("ScsCommander", "onAddToRosterButtonClicked: " + oDescriptor);
		// A missing or empty bare JID gives "operation failed" before the agent is consulted.
		String strJid = oDescriptor.getBareJid(); 
		if (strJid != null && strJid.length() > 0) {
			ScsAgentService.LocalBinder oScsAgent = mApp.getScsAgent();
			if (oScsAgent != null) {
				Log.d("ScsCommander", "onAddToRosterButtonClicked adding " + oDescriptor.getBareJid());
				if ( oScsAgent.isOperational() ) {
					ScsResult res = oScsAgent.addToRoster(oDescriptor.getBareJid(), mResultListener,
							mApp.getNextHandle());
					
					if ( res != ScsResult.SCS_OK )
					{
						Log.e("ScsCommander", "onAddToRosterButtonClicked addToRoster failed " + res);
						UiUtils.showOperationFailedFeedback(res);
					}
				} else {
					Log.d("ScsCommander", "onAddToRosterButtonClicked app not operational");
					UiUtils.showFeedback(R.string.app_not_operational);
				}
			}
		} else {
			Log.d("ScsCommander", "Invalid JID: " + oDescriptor.getBareJid());
			UiUtils.showFeedback(R.string.operation_failed);
		}
	}

	@Override
	public void onNotifyMeButtonClicked(
			final SelectableContact oSelectableContact) {
		Log.d("ScsCommander", "onNotifyMeButtonClicked: " + oSelectableContact.getUniversalContactDescriptor());
		
		// Follow is only attempted for contacts that support it and have a bare JID; a null JID
		// returns quietly, and the result of followUser is shown only when it is not SCS_OK.
		if (oSelectableContact.getUniversalContactDescriptor().isFollowOperationSupported()) {
			String strJid = oSelectableContact.getUniversalContactDescriptor().getBareJid();
			if (strJid != null) {
				ScsResult res = followUser(strJid);
				if ( res != ScsResult.SCS_OK )
				{
					Log.e("ScsCommander", "onNotifyMeButtonClicked failed ");
					UiUtils.showOperationFailedFeedback(res);
				}
			}
		} else {
			Log.d("ScsCommander", "not supported");
			UiUtils.showFeedback(R.string.operation_not_allowed);
		}
	}

	@Override
	public void onStopNotifyingMeButtonClicked(
			final SelectableContact oSelectableContact) {
		Log.d("ScsCommander", "onStopNotifyingMeButtonClicked: " + oSelectableContact.getUniversalContactDescriptor());
		
		if (oSelectableContact.getUniversalContactDescriptor().isFollowOperationSupported()) {
			String strJid = oSelectableContact.getUniversalContactDescriptor().getBareJid();
			if (strJid != null) {
				ScsResult res = unfollowUser(strJid);
				if ( res != ScsResult.SCS_OK )
				{
					Log.e("ScsCommander", "onStopNotifyingMeButtonClicked failed ");
					UiUtils.showOperationFailedFeedback(res);
				}
			}
		} else {
			UiUtils.showFeedback(R.string.operation_not_allowed);
		}
	}

	/**
	 * Selecting through the entry button goes through the adapter, which triggers onSelectionAdded
	 * and, for the first entry, onSelectionModeEntered.
	 */
	@Override
	public void onSelectButtonClicked(final SelectableContact oSelectableContact) {
		Log.d("ScsCommander", "onSelectButtonClicked: " + oSelectableContact.getUniversalContactDescriptor());
		mListAdapter.selectContact(oSelectableContact);
	}

	@Override
	public void onSendImButtonClicked(final SelectableContact oSelectableContact) {
		Log.d("ScsCommander", "onSendImButtonClicked: " + oSelectableContact.getUniversalContactDescriptor());
		
		if (applicationIsOperational()) {
			if (oSelectableContact.getUniversalContactDescriptor().isSendImOperationSupported()) {
				// A contact-group entry cannot open a one-to-one chat, so it is passed to
				// sendImToContactSelection, which expands its members and may open the quick
				// multi-recipient sender.
				if (oSelectableContact.getUniversalContactDescriptor().isOfType(UniversalContactType.CONTACT_GROUP_CONTACT)) {
					ArrayList<SelectableContact> oUniSelection = new ArrayList<SelectableContact>();	
					oUniSelection.add(oSelectableContact);
					sendImToContactSelection(oUniSelection);
				} else {
					// Other contacts open the chat screen directly with their bare JID and display
					// name; a null JID gives "no JID found".
					String strJid = oSelectableContact.getUniversalContactDescriptor().getBareJid();
					if (strJid != null) {
						Intent intent = new Intent("com.jaltatia.ScsCommander.intent.action.SHOW_IM_CONTACT_SCREEN");
						intent.putExtra("bare_jid", strJid);
						intent.putExtra("display_name", oSelectableContact.getUniversalContactDescriptor().getDisplayName());
						startActivityForResult(intent, 0);
					} else {
						UiUtils.showFeedback(R.string.no_jid_found);
					}
				}
			} else {
				Log.d("ScsCommander", "not supported");
				UiUtils.showFeedback(R.string.operation_not_allowed);
			}
		} else {
			UiUtils.showOperationFailedFeedback(ScsResult.SCS_XMPP_NOT_CONNECTED);
		}
	}

	@Override
	public void onSelectionAdded(int iNumSelectedEntries, SelectableEntry oEntry) {
		announceSelectionCountChanged(iNumSelectedEntries);
	}

	@Override
	public void onSelectionModeEntered() {
		Log.d("ScsCommander", "=->onSelectionModeEntered");

		mbIsInSelectionMode = true;

		// Any expanded entry buttons are collapsed when selection starts, and the top bar is told
		// the current selection count.
		mListAdapter.removeButtonExpansion();
		announceSelectionModeEntered(mListAdapter.getSelectionCount());
	}

	@Override
	public void onSelectionModeLeft() {
		Log.d("ScsCommander", "=->onSelectionModeLeft");

		mbIsInSelectionMode = false;

		announceSelectionModeLeft();

		// Leaving selection mode withdraws dialed-number contacts from the provider, the
		// counterpart of injectDialedNumberContact used by the dialpad plus button.
		mApp.getUniversalContactProvider().withdrawAllDialedNumberContacts();
	}

	@Override
	public void onSelectionRemoved(int iNumSelectedEntries, SelectableEntry oEntry) {
		announceSelectionCountChanged(iNumSelectedEntries);
	}

	@Override
	public void onEntryClicked(final SelectableEntry oEntry, final View oView) {
		// Tapping a contact row expands or collapses its buttons; entries that are not
		// SelectableContact are ignored.
		if (oEntry instanceof SelectableContact) {
			final SelectableContact oContact = (SelectableContact) oEntry;
			mListAdapter.toggleButtonExpansion(oView, true, oContact);
		}
	}

	/**
	 * Handles the broadcasts registered for in onCreate.
	 *
	 * @param oIntent
	 */
	private void onReceiveBroadcastIntent(Intent oIntent) {
		Log.d("ScsCommander", "onReceiveBroadcastIntent intent: " + oIntent);
		// XMPP becoming operational starts a full directory sync, enterprise first.
		if (oIntent.getAction().equals(
				"com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_OPERATIONAL")) {
			initiateDirectoriesSyncFromServer(true);
		} else if (oIntent.getAction().equals(
				INTENT_SHOW_INTEGRATED_DIALER)) {
			// The dialer broadcast switches to dial mode, pre-fills the number when one is given
			// and focuses the input.
			changeEditTextMode(EditMode.DIAL);
			String strNumber = oIntent.getStringExtra("dialed_number");
			boolean bCallOnly = oIntent.getBooleanExtra("call_only", false);

			if (strNumber != null) {
				setEnteredString(strNumber);
			}

			// With "call_only" set, -1 is passed instead of the plus image, so the entry can be
			// called but not added as a contact.
			if (bCallOnly) {
				setDialpadButton1ImageResource(-1);
			} else {
				setDialpadButton1ImageResource(R.drawable.dialpad_plus_button);
			}
			requestEditTextFocus();
		} else if (oIntent
				.getAction()
				.equals("com.jaltatia.ScsCommander.DirectoryManager.ENTERPRISE_DIRECTORY_UP_TO_DATE_INFO_INTENT")) {
			// Missing extras default to success, up to date and not first sync, so a bare
			// broadcast chains the personal sync as if enterprise were current.
			boolean bSuccess = oIntent.getBooleanExtra("success", true);
			if (bSuccess) {
				boolean bFirstSync = oIntent.getBooleanExtra(
						"first_sync", false);
				boolean bIsUpToDate = oIntent.getBooleanExtra(
						"is_up_to_date", true);
				if (bIsUpToDate == false) {
					Log.d("ScsCommander", "onReceiveBroadcastIntent: ENTERPRISE_DIRECTORY_UP_TO_DATE_INFO_INTENT not up-to-date");
					// A first enterprise sync always goes through the prompt dialog even with
					// prompting off; later out-of-date results update directly through
					// updateDirectory.
					if (PROMPT_FOR_DIRECTORY_UPDATE || bFirstSync == true) {
						showUpdateDirectoryDialogBuilder(bFirstSync, ScsDirectoryType.ENTERPRISE);
					} else {
						updateDirectory(ScsDirectoryType.ENTERPRISE);				
					}
				} else {
					Log.d("ScsCommander", "onReceiveBroadcastIntent: ENTERPRISE_DIRECTORY_UP_TO_DATE_INFO_INTENT up-to-date");
					// The personal directory may have changed even though the enterprise one did not.
					initiateDirectorySyncFromServer(ScsDirectoryType.PERSONAL, true);
				}
			} else {
				Log.e("ScsCommander", "onReceiveBroadcastIntent: ENTERPRISE_DIRECTORY_UP_TO_DATE_INFO_INTENT reported failure");
				mApp.getScsUserFeedbackRenderer().provideUserFeedback(
						getResources().getString(R.string.failed_to_sync_dir),
						ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, null);
				// No need to wait for enterprise - check if personal is up-to-date.
				initiateDirectorySyncFromServer(ScsDirectoryType.PERSONAL, true);
			}
		} else if (oIntent
				.getAction()
				.equals("com.jaltatia.ScsCommander.DirectoryManager.PERSONAL_DIRECTORY_UP_TO_DATE_INFO_INTENT")) {
			boolean bSuccess = oIntent.getBooleanExtra("success", true);
			if (bSuccess) {
				boolean bFirstSync = oIntent.getBooleanExtra(
						"first_sync", false);
				boolean bIsUpToDate = oIntent.getBooleanExtra(
						"is_up_to_date", true);

				if (bIsUpToDate == false) {
					Log.d("ScsCommander", "onReceiveBroadcastIntent: PERSONAL_DIRECTORY_UP_TO_DATE_INFO_INTENT not up-to-date");
					
					// Unlike enterprise, the personal directory is prompted for only when
					// prompting is on; first_sync alone does not open the dialog.
					if (PROMPT_FOR_DIRECTORY_UPDATE) {
						showUpdateDirectoryDialogBuilder(bFirstSync, ScsDirectoryType.PERSONAL);
					} else {
						updateDirectory(ScsDirectoryType.PERSONAL);
					}
				} else {
					Log.d("ScsCommander", "onReceiveBroadcastIntent: PERSONAL_DIRECTORY_UP_TO_DATE_INFO_INTENT up-to-date");					
				}
			} else {
				Log.e("ScsCommander","onReceiveBroadcastIntent: PERSONAL_DIRECTORY_UP_TO_DATE_INFO_INTENT reported failure");
				mApp.getScsUserFeedbackRenderer().provideUserFeedback(
						getResources().getString(R.string.failed_to_sync_dir),
						ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, null);
			}
		} else if (oIntent.getAction().equals("com.jaltatia.ScsCommander.DirectoryManager.DIRECTORY_UPDATE_SUCCEEDED_INTENT")) {
			// Success and failure of an update are handled the same way: either one ends the
			// enterprise step, so the personal check can start.
			String sDirUpdateHandle = oIntent.getStringExtra("dir_update_handle");
			String sScsDirType = oIntent.getStringExtra("dir_update_dir_type");
			Log.d("ScsCommander", "onReceiveBroadcastIntent: DIRECTORY_UPDATE_SUCCEEDED_INTENT " + sScsDirType + "; " + sDirUpdateHandle);
			try {
				// Enum.valueOf throws for a null or unknown type name; the catch logs it and skips
				// the chaining.
				if (ScsDirectoryType.valueOf(sScsDirType) == ScsDirectoryType.ENTERPRISE) {
					// Only the update this screen started is followed up; an enterprise update
					// with any other handle, started elsewhere, does not trigger the personal
					// sync.
					if (sDirUpdateHandle != null && sDirUpdateHandle.equals(mCurrentDirectoryUpdateHandle)) {
						initiateDirectorySyncFromServer(ScsDirectoryType.PERSONAL, true);
					}
				}
			} catch (Exception e) {
				Log.e("ScsCommander", "onReceiveBroadcastIntent: " + sScsDirType + " caught exception: " + e.getMessage(), e);
			}			
		} else if (oIntent.getAction().equals("com.jaltatia.ScsCommander.DirectoryManager.DIRECTORY_UPDATE_FAILED")) {
			String sDirUpdateHandle = oIntent.getStringExtra("dir_update_handle");
			String sScsDirType = oIntent.getStringExtra("dir_update_dir_type");
			Log.d("ScsCommander", "onReceiveBroadcastIntent: DIRECTORY_UPDATE_FAILED_INTENT " + sScsDirType + "; " + sDirUpdateHandle);
			try {
				if (ScsDirectoryType.valueOf(sScsDirType) == ScsDirectoryType.ENTERPRISE) {
					if (sDirUpdateHandle != null && sDirUpdateHandle.equals(mCurrentDirectoryUpdateHandle)) {
						initiateDirectorySyncFromServer(ScsDirectoryType.PERSONAL, true);
					}
				}
			} catch (Exception e) {
				Log.e("ScsCommander", "onReceiveBroadcastIntent: " + sScsDirType + " caught exception: " + e.getMessage(), e);
			}
		} else if (oIntent
				  .getAction()
				  .equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_PERSONAL_DIRECTORY_CHANGED")) {
			
			// Only the personal directory is re-synced here.
			mbPersonalDirUpdateDeclined = false;
			// A personal directory change clears its decline flag, then syncs only if no update of
			// either directory runs and the agent is operational, passing false so no failure
			// feedback is shown.
			if (mDirectoryManager.isDirectoryUpdateInProgress(ScsDirectoryType.ENTERPRISE) == false &&
					mDirectoryManager.isDirectoryUpdateInProgress(ScsDirectoryType.PERSONAL) == false) {
				if (isAppOperational()) {
					Log.d("ScsCommander", "onReceiveBroadcastIntent: updating personal directory");
					ScsResult rc = initiateDirectorySyncFromServer(ScsDirectoryType.PERSONAL, false);
					Log.d("ScsCommander", "onReceiveBroadcastIntent: rc = " + rc.toString());
				}
			}
		}
	}

	/**
	 * Starts an update through the directory manager and keeps its handle so the success and
	 * failure broadcasts can be matched.
	 */
	private void updateDirectory(ScsDirectoryType eDirectoryType) {
		mCurrentDirectoryUpdateHandle = mDirectoryManager.updateDirectory(eDirectoryType);
		Log.d("ScsCommander", "updateDirectory: update handle is " + mCurrentDirectoryUpdateHandle);
		// A null handle means the update did not start; the user gets "failed to download
		// directory" and no chaining broadcast follows.
		if (mCurrentDirectoryUpdateHandle == null) {
			mApp.getScsUserFeedbackRenderer().provideUserFeedback(
					getResources().getString(
							R.string.failed_to_download_dir),
					ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, null);
		}
	}
	
		/**
		 * Both follow helpers return SCS_INVALID_STATE when the application has no follow manager,
		 * otherwise the manager's own result; the caller shows feedback for anything but SCS_OK.
		 */
		private ScsResult unfollowUser(String sJidToUnfollow) {
			ScsFollowManager follow = mApp.getFollowManager();
			if ( follow == null ) {
				Log.e("ScsCommander", "unfollowUser ScsFollowManager is null");
				return ScsResult.SCS_INVALID_STATE;
			}

			ScsResult res = follow.unfollowUser(sJidToUnfollow, false, ScsFollowManager.FollowCommandSource.Contact);
			return res;
		}

		private ScsResult followUser(String sJidToFollow) {

			ScsFollowManager follow = mApp.getFollowManager();
			if ( follow == null ) {
				Log.e("ScsCommander", "followUser ScsFollowManager is null");
				return ScsResult.SCS_INVALID_STATE;
			}

			ScsResult res = follow.followUser(sJidToFollow, false, ScsFollowManager.FollowCommandSource.Contact);
			return res;
		}

		/**
		 * Collects the unique keys of the selected contacts and broadcasts them as "c2i" so the
		 * conference tab can take over the invitation.
		 */
		@SuppressWarnings({ "rawtypes", "unchecked" })
		private ScsResult inviteContactToConference(ArrayList<SelectableContact> selectedContacts) {
		
			// The list is raw because putParcelableArrayListExtra needs Parcelable elements; each
			// unique key must be Parcelable at run time for the extra to be written.
			ArrayList c2iKeys = new ArrayList();
			for (SelectableContact c : selectedContacts) {
				c2iKeys.add(c.getUniqueKey());
			}
	
			Intent intent = new Intent();
			intent.setAction("com.jaltatia.ScsCommander.ui.SWITCH_TO_CONFERENCE_TAB_INTENT");
			intent.putParcelableArrayListExtra("c2i", c2iKeys);
			sendBroadcast(intent);
	
			// Returns SCS_OK unconditionally; no caller here checks the result.
			return ScsResult.SCS_OK;
		}

		/**
		 * Single-contact form used by the entry button; it wraps the contact in a list and reuses
		 * the selection path.
		 */
		private ScsResult inviteContactToConference(final SelectableContact oSelectableContact) {
			ArrayList<SelectableContact> selectedContacts = new ArrayList<SelectableContact>();
			selectedContacts.add(oSelectableContact);
			
			return inviteContactToConference(selectedContacts);
		}

		/**
		 * True only when the agent binder exists and reports itself operational; a missing agent
		 * counts as not operational.
		 */
		private boolean isAppOperational() {
			boolean bOxyMoron = false;
	
			ScsAgentService.LocalBinder scsAgent = mApp.getScsAgent();
			if (scsAgent != null) {
				bOxyMoron = scsAgent.isOperational();
			}
			return bOxyMoron;
		}

		/**
		 * Shows the update directory dialog if the given directory type is in
		 * progress.
		 * 
		 * @return true iff a dialog has been shown.
		 */
		public boolean showUpdateDirectoryDialogIfInProgress(final ScsDirectoryType eDirectoryType) {

			// Used by onResume and refresh; when an update of this directory already runs, the
			// dialog is opened in "already in progress" mode rather than starting another update.
			boolean bIsInProgress = mDirectoryManager
					.isDirectoryUpdateInProgress(eDirectoryType);

			if (bIsInProgress) {
				Intent oIntent = new Intent(
						"com.jaltatia.ScsCommander.intent.action.SHOW_DIRECTORY_UPDATE_DIALOG");
				// The directory type is passed by ordinal, so the dialog has to map it back with
				// the same enum order.
				oIntent.putExtra("dir_type", eDirectoryType.ordinal());
				oIntent.putExtra("first_sync", false);
				oIntent.putExtra("dir_update_already_in_progress", true);
				// The request code tells onActivityResult which directory a decline belongs to.
				final int iReqCode = (eDirectoryType == ScsDirectoryType.ENTERPRISE) ? ENTERPRISE_DIRECTORY_UPDATE_DIALOG_ACTIVITY_REQUEST_CODE
						: PERSONAL_DIRECTORY_UPDATE_DIALOG_ACTIVITY_REQUEST_CODE;
				startActivityForResult(oIntent, iReqCode);
			}

			return bIsInProgress;
		}

		/**
		 * Opens the update dialog for a fresh update of the given directory; its result comes back
		 * through onActivityResult with the same request codes as the in-progress dialog.
		 */
		private void showUpdateDirectoryDialogBuilder(boolean bFirstSync, ScsDirectoryType eScsDirectoryType) {
			Intent oIntent = new Intent(
					"com.jaltatia.ScsCommander.intent.action.SHOW_DIRECTORY_UPDATE_DIALOG");
			oIntent.putExtra("dir_type", eScsDirectoryType.ordinal());
			oIntent.putExtra("first_sync", bFirstSync);
			oIntent.putExtra("dir_update_already_in_progress", false);
			final int iReqCode = (eScsDirectoryType == ScsDirectoryType.ENTERPRISE) ? ENTERPRISE_DIRECTORY_UPDATE_DIALOG_ACTIVITY_REQUEST_CODE
					: PERSONAL_DIRECTORY_UPDATE_DIALOG_ACTIVITY_REQUEST_CODE;
			startActivityForResult(oIntent, iReqCode);
		}

		/**
		 * Will try to sync enterprise directory first. The rest of directories will 
		 * be synced from server when sync of enterprise is complete(ENTERPRISE_DIRECTORY_UP_TO_DATE_INFO_INTENT).
		 */
		private ScsResult initiateDirectoriesSyncFromServer(boolean bShowFailureFeedback) {
			// If the enterprise check does not start (declined, not supported by the server, or
			// failed), no up-to-date broadcast will chain the personal check, so it is started
			// here instead.
			ScsResult res = initiateDirectorySyncFromServer(ScsDirectoryType.ENTERPRISE, true);
			// For example, with mbEnterpriseDirUpdateDeclined set the enterprise step returns
			// SCS_DECLINED and the result of the personal step is returned.
			if (res != ScsResult.SCS_OK) {
				return initiateDirectorySyncFromServer(ScsDirectoryType.PERSONAL, true);
			} 
			else {
				return res; 
			}
		}

		/**
		 * Checks the server capability and the decline flag for the directory, then asks the
		 * directory manager whether it is up to date; the answer arrives later as an
		 * UP_TO_DATE_INFO broadcast.
		 */
		private ScsResult initiateDirectorySyncFromServer(final ScsDirectoryType eDirectoryType, final boolean bShowFailureFeedback) {
			ServerCapabilitiesManager oServerCapabilitiesManager = mApp.getServerCapabilitiesManager();

			/*
			 * Checking the capabilities of the server first. The capabilities
			 * can be turned on and off dynamically, and the client has to behave
			 * accordingly.
			 */

			if (eDirectoryType == ScsDirectoryType.ENTERPRISE) {

				// The capability is queried on each sync, so a directory switched off on the
				// server returns SCS_NOT_IMPLEMENTED without contacting the directory manager.
				if (oServerCapabilitiesManager.isSupported(
						"EnterpriseDirectory", false, false)) {
					// Once the user declined the enterprise directory update, do not prompt again until a manual refresh.
					if (mbEnterpriseDirUpdateDeclined)
					{
						Log.i("ScsCommander", "initiateDirectorySyncFromServer: user already declined enterprise dir update - do not reprompt");
						return ScsResult.SCS_DECLINED;
					}

				} else {
					Log.i("ScsCommander",
							"initiateDirectorySyncFromServer: server does not support directory for "
									+ eDirectoryType);
					return ScsResult.SCS_NOT_IMPLEMENTED;
				}
				
				
			} else if (eDirectoryType == ScsDirectoryType.PERSONAL) {

				if (oServerCapabilitiesManager.isSupported(
						"PersonalDirectory", false, false)) {
				
					// Once the user declined the personal directory update, do not prompt again until a manual refresh.
					if (mbPersonalDirUpdateDeclined)
					{
						Log.i("ScsCommander", "initiateDirectorySyncFromServer: user already declined personal dir update - do not reprompt");
						return ScsResult.SCS_DECLINED;
					}
				} else {
					Log.i("ScsCommander",
							"initiateDirectorySyncFromServer: server does not support directory for "
									+ eDirectoryType);
					return ScsResult.SCS_NOT_IMPLEMENTED;
				}
			}

			// SCS_OK here means only that the check was started, not that the directory is
			// current.
			ScsResult res = mDirectoryManager.isDirectoryUpToDate(eDirectoryType);
			// A failed start shows "failed to sync directory" only when the caller asked for
			// feedback; the personal-directory-changed broadcast passes false.
			if (res != ScsResult.SCS_OK) {
				Log.e("ScsCommander", "initiateDirectorySyncFromServer " + eDirectoryType.toString() + " failed " + res);
				if (bShowFailureFeedback) {
					mApp.getScsUserFeedbackRenderer().provideUserFeedback(
							getResources().getString(
									R.string.failed_to_sync_dir),
							ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, null);
				}
			}
			// The result is returned so initiateDirectoriesSyncFromServer can decide whether to
			// start the personal check itself.
			return res;
		}
	

	
	/**
	 * The values returned by the overrides below are passed as is to the base screen and top bar,
	 * which interpret them.
	 */
	@Override
	public int getDesiredCommonActionBarButtons() {
		return 7;
	}

	@Override
	public int getNumberOfActionButtonsToShowAsIcons() {
		return 0;
	}

	@Override
	public void onActionButtonClicked(int id, View oButtonView) {
	}

	@Override
	public TopBar.TopBarButtonDescriptor[] getActionButtons() {
		return null;
	}

	@Override
	public void onBackNavigationButtonClicked() {
	}

	@Override
	public int getActionModePreferences() {
		return 0;
	}

	@Override
	public int getSelectionModePreferences() {
		return 1;
	}

	@Override
	public int getNumberOfSelectionButtonsToShowAsIcons() {
		return 2;
	}

	/**
	 * Long-pressing the call button lets the user pick which phone number type is primary for this
	 * contact; contacts that cannot be called get "operation not allowed".
	 */
	private void showPhoneTypeSelectionPopup(View oAnchorView,
			final SelectableContact oSelectableContact) {
		if (oSelectableContact.getUniversalContactDescriptor().isCallOperationSupported()) {
			final PhoneTypeSelectorPopupDialog oPopupWindow = new PhoneTypeSelectorPopupDialog(
					oAnchorView,
					oSelectableContact.getUniversalContactDescriptor(),
					QuickAction.Style.MODERN_DARK);
			oPopupWindow
					.setListener(new QuickAction.OnActionItemClickListener() {
						public void onItemClick(int iPosition, Object oObject) {
							try {
								// The tapped position is mapped back to a phone number type by the
								// popup itself, since it built the list.
								int eNewPrimaryPhoneType = oPopupWindow
										.getPhoneNumberTypeForPosition(iPosition);
								Log.d("ScsCommander",
										"showPhoneTypeSelectionPopup new primary phone number type for "
										+ oSelectableContact
										.getUniqueKey().toString()
										+ " is "
										+ eNewPrimaryPhoneType);
								ScsSharedPreferences oShPrefs = ScsSharedPreferences
										.getInstance();
								// The choice is stored per contact unique key in the shared
								// preferences, and the adapter is told to redraw so the entry
								// shows the new primary number.
								oShPrefs.setPrimaryPhoneNumberType(
										oSelectableContact.getUniqueKey(),
										eNewPrimaryPhoneType);
								mListAdapter.notifyDataSetChanged();
							} catch (Exception e) {
								// Any failure while mapping or saving the choice is only logged;
								// the previous primary type stays in effect.
								Log.e("ScsCommander",
										"showPhoneTypeSelectionPopup for "
										+ oSelectableContact
										.toString()
										+ " " + iPosition);
							}
						}
					});

		} else {
			Log.d("ScsCommander", "showPhoneTypeSelectionPopup: not supported");
			UiUtils.showFeedback(R.string.operation_not_allowed);
		}
	}

	/**
	 * Turns descriptors into display names for showMissingResourcesDialog.
	 */
	private void showMissingResourcesDialogForContacts(List<UniversalContactDescriptor> contacts,
			int introStringId, int conclusionStringId, Runnable actionOnOk) {
		ArrayList<String> names = new ArrayList<String>();
		
		for (UniversalContactDescriptor contact: contacts) {
			names.add(contact.getDisplayName());
		}
		
		showMissingResourcesDialog(names, introStringId, conclusionStringId, actionOnOk);
	}
	
	/**
	 * Shows which contacts lack what an action needs and runs actionOnOk only if the user presses
	 * continue; cancel drops the action.
	 */
	private void showMissingResourcesDialog(List<String> names, int introStringId, 
			int conclusionStringId, final Runnable actionOnOk) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(null);
		
		StringBuilder message = new StringBuilder();
		// For example, intro "X", names "n1" and "n2" and conclusion "Y" give "X", a blank line, "
		// - n1", "    - n2", a blank line, then "Y".
		if (introStringId != -1) {
			message.append(getString(introStringId));
			message.append("\n\n");
		}
		for (String name : names) {
			message.append("    - ");
			message.append(name);
			message.append("\n");
		}
		
		// The conclusion is appended only when an intro id was given, so passing -1 for the intro
		// drops both texts and leaves just the name list.
		if (introStringId != -1)  {
			message.append("\n");
			message.append(getString(conclusionStringId));
		}
		
		builder.setMessage(message.toString());
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.continue_string,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (actionOnOk != null) {
							actionOnOk.run();
						}
					}
				});
		builder.show();	
	}
		
	
	/**
	 * Opens the map screen for selected contacts, or members of selected groups, that have a bare
	 * JID and report location as TRUE.
	 */
	private void locateContactSelection(ArrayList<SelectableContact> oUniSelection) {
		if (applicationIsOperational()) {
			collectQualifiedContactsAndPerformAction(oUniSelection, 
			new ContactQualificationTest() {
				public boolean test(UniversalContactDescriptor uniDescr) {
					String jid = uniDescr.getBareJid();
					
					return (jid != null && jid.length() > 0 && 
							uniDescr.isLocationProvider() == UniversalContactDescriptor.Trit.TRUE);
				}
			}, new ContactBasedActionToPerform() {
				public void run(final Set<UniversalContactDescriptor> qualifiedContacts, 
								final List<UniversalContactDescriptor> usContacts) {

					if (!qualifiedContacts.isEmpty()) {
						Runnable actionOnOk = new Runnable() {
							public void run() {
								ArrayList<String> bareJidArrL = new ArrayList<String> ();
								String jid;
								
								for (UniversalContactDescriptor contact : qualifiedContacts) {
									 jid = contact.getBareJid();
									 if (jid != null && jid.length() > 0) {
										 bareJidArrL.add(jid);
									 }
								}

								// The screen is started from the application object, so
								// FLAG_ACTIVITY_NEW_TASK is added.
								Intent intent = new Intent("com.jaltatia.ScsCommander.intent.action.SHOW_MAP_SCREEN");
								intent.putStringArrayListExtra("jids", new ArrayList<String>(bareJidArrL));
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								mApp.startActivity(intent);
							}
						};
						
						// Contacts without location are listed first and the map opens only after
						// continue; with none missing it opens at once.
						if (usContacts.size() > 0) {
							showMissingResourcesDialogForContacts(usContacts, 
									R.string.location_missing_for_some_intro, 
									R.string.location_missing_for_some_conclusion,
									actionOnOk);
						} else {
							actionOnOk.run();
						}						
					} else {
						UiUtils.showFeedback(R.string.no_contact_with_location);
					}
				}
			});
		} else {
			UiUtils.showOperationFailedFeedback(ScsResult.SCS_XMPP_NOT_CONNECTED);
		}
	}

	/**
	 * Sends an instant message to selected contacts, or group members, that support IM and have a
	 * non-empty bare JID.
	 */
	private void sendImToContactSelection(ArrayList<SelectableContact> oUniSelection) {
		if (applicationIsOperational()) {
			collectQualifiedContactsAndPerformAction(oUniSelection, new ContactQualificationTest() {
				public boolean test(UniversalContactDescriptor uniDescr) {
					String jid = uniDescr.getBareJid();
					
					return (uniDescr.isSendImOperationSupported() && jid != null && jid.length() > 0);
				}		
			}, new ContactBasedActionToPerform() {
				public void run(final Set<UniversalContactDescriptor> qualifiedContacts, 
								final List<UniversalContactDescriptor> usContacts) {

					if (!qualifiedContacts.isEmpty()) {
						Runnable actionOnOk = new Runnable() {
							public void run() {
								ArrayList<String> bareJidArrL = new ArrayList<String> ();
								ArrayList<String> displayNames = new ArrayList<String> ();
								String jid;
								
								for (UniversalContactDescriptor contact : qualifiedContacts) {
									 jid = contact.getBareJid();
									 if (jid != null && jid.length() > 0) {
										 bareJidArrL.add(jid);
										 displayNames.add(contact.getDisplayName());
									 }
								}
								if (bareJidArrL.size() != 0) {
									// A single recipient opens the one-to-one chat screen; two or
									// more open the quick sender dialog with parallel JID and
									// display-name lists.
									if (bareJidArrL.size() == 1 ) {
										Intent intent = new Intent("com.jaltatia.ScsCommander.intent.action.SHOW_IM_CONTACT_SCREEN");
										intent.putExtra("bare_jid", bareJidArrL.get(0));
										intent.putExtra("display_name", displayNames.get(0));
										startActivityForResult(intent, 0);
									} else {
										Intent intent = new Intent("com.jaltatia.ScsCommander.intent.action.SHOW_QUICK_IM_SENDER_DIALOG");
										intent.putStringArrayListExtra("jid_array", bareJidArrL);
										intent.putExtra("d_n_array", displayNames);
										startActivity(intent);
									}
								} else {
									UiUtils.showFeedback(R.string.no_jid_found);
								}
							}
						};
						
						if (usContacts.size() > 0) {
							showMissingResourcesDialogForContacts(usContacts, 
									R.string.jid_missing_for_some_intro, 
									R.string.jid_missing_for_some_conclusion,
									actionOnOk);
						} else {
							actionOnOk.run();
						}						
					} else {
						UiUtils.showFeedback(R.string.no_jid_found);
					}
				}
			});
		} else {
			UiUtils.showOperationFailedFeedback(ScsResult.SCS_XMPP_NOT_CONNECTED);
		}
	}
	
	/**
	 * Gathers the primary e-mail addresses of every selected contact, expanding groups into
	 * members, and hands them to sendEmailToEmailAddressList once each lookup has answered.
	 */
	private void sendEmailToContactSelection(ArrayList<SelectableContact> oUniSelection) {
		
		// Addresses found and names of contacts without an address are filled in by the callbacks
		// and shared between them.
		final List<String> finalEmailAddresses = new ArrayList<String>();
		final List<String> usEmailNames = new ArrayList<String>();
		
		// One count per selected entry; each entry, group or single, decrements it once when its
		// lookups are done, and the mail step runs when decrement reports true.
		final UpDownCounter responseCounter = new UpDownCounter(oUniSelection.size());
		
		for (SelectableContact oSContact : oUniSelection) {
			// A group counts as one entry in the outer counter, however many members it has.
			final UniversalContactDescriptor uniDescriptor = oSContact.getUniversalContactDescriptor();
			
			if (uniDescriptor.isOfType(UniversalContactType.CONTACT_GROUP_CONTACT)) {
				// iterate through the contact group members and add the emails
				// from each member to the overall collection
				uniDescriptor.getSubContacts(false, new AsyncResultHandler<Collection<UniversalContactDescriptor>>() {
					@Override
					public void processResult(ScsResult result,
							Collection<UniversalContactDescriptor> value) {	
						// Each group gets its own counter sized to its member count; a group whose
						// member lookup fails counts as one unavailable name and decrements the
						// outer counter directly.
						if (result == ScsResult.SCS_OK) {
							final UpDownCounter subResponseCounter = new UpDownCounter(value.size());
							
							for (final UniversalContactDescriptor subContact : value) {
								subContact.getPrimaryEmailAddresses(new AsyncResultHandler<List<String>>() {

									@Override
									public void processResult(ScsResult result,
											List<String> emailAddresses) {
										
										// Success with an empty list and failure both add the
										// member's display name to the list of contacts with no
										// address.
										if (result == ScsResult.SCS_OK) {
											if (emailAddresses.size() > 0) {
												finalEmailAddresses.addAll(emailAddresses);
											} else {
												usEmailNames.add(subContact.getDisplayName());
											}
										} else {
											usEmailNames.add(subContact.getDisplayName());
										}
										
										// Because && short-circuits, the outer counter is
										// decremented only when the group's own counter reports
										// true; for example, with one single contact and a
										// three-member group the outer count 2 drops to 1 on the
										// single, and to 0 only on the third member's reply.
										if (subResponseCounter.decrement() && responseCounter.decrement()) {
											sendEmailToEmailAddressList(finalEmailAddresses, usEmailNames);
										}										
									}					
								});
							}
						} else {
							usEmailNames.add(uniDescriptor.getDisplayName());
							
							if (responseCounter.decrement()) {
								sendEmailToEmailAddressList(finalEmailAddresses, usEmailNames);
							}
						}
					}
				});
			} else {
				// A plain contact needs one lookup, and its reply decrements the outer counter
				// directly.
				uniDescriptor.getPrimaryEmailAddresses(new AsyncResultHandler<List<String>>() {
					@Override
					public void processResult(ScsResult result,
							List<String> emailAddresses) {
						
						if (result == ScsResult.SCS_OK) {
							if (emailAddresses.size() > 0) {
								finalEmailAddresses.addAll(emailAddresses);
							} else {
								usEmailNames.add(uniDescriptor.getDisplayName());
							}
						} else {
							usEmailNames.add(uniDescriptor.getDisplayName());
						}
						
						if (responseCounter.decrement()) {
							sendEmailToEmailAddressList(finalEmailAddresses, usEmailNames);
						}
					}					
				});
			}
		}		
	}
	
	/**
	 * Opens the mail composer for the gathered addresses; with no addresses at all the user gets
	 * "no e-mail found" and no composer.
	 */
	private void sendEmailToEmailAddressList(List<String> emailAddressListL, List<String> usEmailNames) {
		if (!emailAddressListL.isEmpty()) {
			final List<String> emailList = emailAddressListL;
			Runnable actionOnOk = new Runnable() {
				public void run() {
					new EmailHelper(ContactScreen.this, emailList).sendEmail();
				}
			};
			
			// If some contacts had no address, their names are shown first and the composer opens
			// only after continue.
			if (usEmailNames.size() > 0) {
				showMissingResourcesDialog(usEmailNames, 
						R.string.email_missing_for_some_intro, 
						R.string.email_missing_for_some_conclusion,
						actionOnOk);
			} else {
				actionOnOk.run();
			}						
		} else {
			mApp.getScsUserFeedbackRenderer().provideUserFeedback(
					getResources().getString(R.string.no_email_found),
					ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, null);
		}		
	}
	
	/**
	 * Shared engine for the chat-room, locate and IM actions: it splits the selection into
	 * contacts passing the test and usContacts, expanding groups asynchronously, and runs the
	 * action once per selection when the counter reports true.
	 */
	private void collectQualifiedContactsAndPerformAction(ArrayList<SelectableContact> oUniSelection,
			final ContactQualificationTest qualificationTest,
			final ContactBasedActionToPerform actionToPerform) {
		
		// A set holds the passing contacts so a descriptor reached twice, for instance through two
		// groups, is kept once if the descriptors compare equal; usContacts is a list and keeps
		// duplicates.
		final Set<UniversalContactDescriptor> qualifiedContacts = new HashSet<UniversalContactDescriptor>();
		final List<UniversalContactDescriptor> usContacts = new ArrayList<UniversalContactDescriptor>();
		
		// The count starts at the number of selected entries, and each entry, group or not,
		// decrements it exactly once.
		final UpDownCounter responseCounter = new UpDownCounter(oUniSelection.size());
		
		for (SelectableContact oSContact : oUniSelection) {
			final UniversalContactDescriptor uniDescriptor = oSContact.getUniversalContactDescriptor();
			
			if (uniDescriptor.isOfType(UniversalContactType.CONTACT_GROUP_CONTACT)) {
				// iterate through the contact group members
				uniDescriptor.getSubContacts(false, new AsyncResultHandler<Collection<UniversalContactDescriptor>>() {
					@Override
					public void processResult(ScsResult result, Collection<UniversalContactDescriptor> contacts) {	
						// Every member of a group is tested on its own, so a group can add both
						// passing and failing members.
						if (result == ScsResult.SCS_OK) {							
							for (UniversalContactDescriptor subContact : contacts) {
								if (qualificationTest.test(subContact)) {
									qualifiedContacts.add(subContact);
								} else {
									usContacts.add(subContact);
								}
							}							
						} else {
							// When the member lookup fails, the group descriptor itself is listed
							// in usContacts, so its name appears in the missing-resources dialog.
							usContacts.add(uniDescriptor);
						}						
							
						if (responseCounter.decrement()) {
							actionToPerform.run(qualifiedContacts, usContacts);
						}
					}
				});
			} else {
				// Plain contacts are tested synchronously, so a selection without groups finishes
				// within this loop.
				if (qualificationTest.test(uniDescriptor)) {
					qualifiedContacts.add(uniDescriptor);
				} else {
					usContacts.add(uniDescriptor);
				}
				
				if (responseCounter.decrement()) {
					actionToPerform.run(qualifiedContacts, usContacts);
				}
	
			}
		}
	}
	
	/**
	 * Same check as isAppOperational: true only with an agent binder that reports itself
	 * operational.
	 */
	private boolean applicationIsOperational() {
		boolean bOxyMoron = false;

		ScsAgentService.LocalBinder scsAgent = mApp.getScsAgent();
		if (scsAgent != null) {
			bOxyMoron = scsAgent.isOperational();
		}
		return bOxyMoron;
	}
	
	/**
	 * Decides whether a single descriptor can take part in an action; called once per plain
	 * contact and once per group member.
	 */
	private interface ContactQualificationTest {
		public boolean test(UniversalContactDescriptor contact);
	}

	/**
	 * Receives the passing contacts and usContacts after all lookups are done, and decides whether
	 * to act directly or to show the missing-resources dialog first.
	 */
	private interface ContactBasedActionToPerform {
		public void run(Set<UniversalContactDescriptor> qualifiedContacts, 
				List<UniversalContactDescriptor> usContacts);
	}
}
