/*
 * Activity that lets the user pick contacts to invite into a multi-user chat room. onCreate reads
 * the room's bare JID and moderator from the intent and asks the agent for the room's current
 * participants. It then builds a filtered contact list, keeps only available or away compound
 * contacts, removes anyone already in the room, and shows the rest in a multiple-choice list. Item
 * clicks keep mSelectedParticipantsList in step with the list's checked positions and recolor the
 * rows. The invite button sends a room invitation to each selected participant and then closes the
 * screen.
 */
package com.jaltatia.ScsCommander.ui;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.UniversalContactProvider.CompositeUniversalContactFilter;
import com.jaltatia.ScsCommander.UniversalContactProvider.FilteredContactList;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactDescriptor;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactType;
import com.jaltatia.ScsCommander.im.ChatParticipant;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppPresence;
import com.jaltatia.ScsCommander.ui.AbstractContactScreen.NumbersAndGroupsFirstSelectableContactSorter;
import com.jaltatia.ScsCommander.ui.AbstractContactScreen.SelectableContact;
import com.jaltatia.ScsCommander.ui.AbstractContactScreen.SelectableContactSorter;
import com.jaltatia.ScsCommander.ui.ContactScreen.filters.ContactTypeAndStateFilter;
import com.jaltatia.ScsCommander.ui.ContactScreen.filters.DisplayNamePrefixContactFilter;
import com.jaltatia.ScsCommander.ui.ContactScreen.filters.UndesirableContactsFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * This class is responsible for, giving the menu to invite an participant to a Multiuser chat room
 *
 */

public class InviteMUCParticipantScreen extends ApplicationKillableActivity implements FilteredContactList.UniversalContactListListener<SelectableContact>, View.OnClickListener, AdapterView.OnItemClickListener{

	/**
	 * Contacts that pass mCompositionFilter and mVisibilityFilter, sorted by mContactSorter; read
	 * once in onCreate to build the eligible list.
	 */
	private FilteredContactList<SelectableContact> mAllContactList;
	
	private SelectableContactSorter mContactSorter;
	
	private DisplayNamePrefixContactFilter mDisplayNameFilter;
	
	private UndesirableContactsFilter mUndesirableContactsFilter;
	
	private ContactTypeAndStateFilter mContactTypeAndStateFilter;
	
	/**
	 * Combines the undesirable-contacts filter with the type-and-state filter; both are set up
	 * before the contact list is created.
	 */
	private CompositeUniversalContactFilter mCompositionFilter;
	
	/**
	 * Holds only the display-name prefix filter.
	 */
	private CompositeUniversalContactFilter mVisibilityFilter;
	
	private String mRoomName;
	
	private String mChatModerator;
	
	/**
	 * Participants the user has checked; onItemClick adds and removes entries and the invite
	 * button reads them.
	 */
	private List<ChatParticipant> mSelectedParticipantsList;
	/**
	 * Snapshot of eligible participants, computed once in onCreate and backing the adapter.
	 */
	private List<ChatParticipant> mEligibleChatParticipantsList;
	/**
	 * Current room members from the agent; stays null when no agent is bound, and then nobody is
	 * excluded.
	 */
	private List<ChatParticipant> mExistingChatParticipantsList;

	private ListView mParticipantListView;
	private MultiUserChatParticipantAdapter mParticipantAdapter;
	/**
	 * Captured once in onCreate; null when no agent is bound, in which case no invitations are
	 * sent.
	 */
	private ScsAgentService.LocalBinder agent;

	private static ScsLog Log = new ScsLog(InviteMUCParticipantScreen.class);
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.muc_info_screen);
		
		// The room JID drives the agent lookups, and its local part becomes the displayed room
		// name.
		mRoomName  = getIntent().getStringExtra("bare_jid");
		mChatModerator  = getIntent().getStringExtra("chat_moderator");
		
		agent = ScsCommander.getInstance().getScsAgent();
		if(agent != null) {
			mExistingChatParticipantsList = agent.getMUCChatParticipants(mRoomName);
		}
		
		TextView mucRoomNameTV = (TextView)findViewById(R.id.muc_room_name_text);
		TextView mucModeratorTV = (TextView)findViewById(R.id.muc_moderator);
		TextView dateTV = (TextView)findViewById(R.id.participant_seperator);
		
		// Smack's parseName keeps only the part of the moderator JID before the @.
		mucModeratorTV.setText(getResources().getString(R.string.muc_room_created_by) + " " +
				StringUtils.parseName(mChatModerator));
		
		dateTV.setText(R.string.available_contacts);
		
		// The layout's remove-or-exit button is reused here as the invite button.
		Button inviteButton = (Button) findViewById(R.id.muc_remove_or_exit);
		inviteButton.setText(R.string.invite_selected);
		inviteButton.setOnClickListener(this);
		
		
		mucRoomNameTV.setText(StringUtils.parseName(mRoomName));
		
		mUndesirableContactsFilter = new UndesirableContactsFilter();
		mContactTypeAndStateFilter = new ContactTypeAndStateFilter();
		mDisplayNameFilter = new DisplayNamePrefixContactFilter();
		
		// Must run before createMapOfAllAvailableContacts, which iterates mAllContactList assigned
		// here.
		fetchOnlineContactsList();
		mEligibleChatParticipantsList = getEligibleParticipantList(createMapOfAllAvailableContacts());
		
		mParticipantListView = (ListView) findViewById(R.id.participant_listview);
		mParticipantListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mParticipantAdapter = new MultiUserChatParticipantAdapter(this,mEligibleChatParticipantsList);
		mParticipantListView.setAdapter(mParticipantAdapter);
		mParticipantListView.setOnItemClickListener(this);
		
		// Created last; item clicks can only arrive after onCreate returns, so the list exists by
		// then.
		mSelectedParticipantsList = new ArrayList<ChatParticipant>();                   

	}
	
	
	private void fetchOnlineContactsList(){
		// Primes the undesirable-contacts filter before it is placed in the composite filter.
		mUndesirableContactsFilter.inititalizeUndesirableContactJids();
		
		mCompositionFilter = new CompositeUniversalContactFilter();
		mCompositionFilter.addFilter(mUndesirableContactsFilter);
		mCompositionFilter.addFilter(mContactTypeAndStateFilter);
		

		mVisibilityFilter = new CompositeUniversalContactFilter();
		mVisibilityFilter.addFilter(mDisplayNameFilter);
		
		mContactSorter = new NumbersAndGroupsFirstSelectableContactSorter();
		// This screen is registered as the list listener, but notifyListContentChanged takes no
		// action.
		mAllContactList = ScsCommander.getInstance().getUniversalContactProvider().createFilteredContactList(this, mContactSorter,       
				mCompositionFilter, mVisibilityFilter, new SelectableContact.Builder());
	}

	
	
	/**
	 * Removes current room members by bare address, so a member known by a full JID with a
	 * resource still matches a contact keyed by bare JID. Returns the remaining values as a new
	 * list, in HashMap iteration order.
	 */
	private List<ChatParticipant> getEligibleParticipantList(
			Map<String, ChatParticipant> allAvailableContactMap) {
		if(mExistingChatParticipantsList != null) { 
			for(ChatParticipant participant: mExistingChatParticipantsList) {
				allAvailableContactMap.remove(StringUtils.parseBareAddress(participant.getJid()));
			} 
		}
		return new ArrayList<ChatParticipant>(allAvailableContactMap.values());
	}


	/**
	 * Maps bare JID to a new ChatParticipant for each compound contact whose presence is AVAILABLE
	 * or AWAY; other presences and contact types are left out. If two contacts share a bare JID,
	 * the later one replaces the earlier.
	 */
	private Map<String, ChatParticipant> createMapOfAllAvailableContacts() {
		Map<String,ChatParticipant> allAvailableContacts = 
				new HashMap<String, ChatParticipant>();
		for(SelectableContact guy:mAllContactList) {
			UniversalContactDescriptor desc = guy.getUniversalContactDescriptor();
			if (desc.getPresence() == XmppPresence.AVAILABLE || 
					desc.getPresence() == XmppPresence.AWAY) {
				if (desc.isOfType(UniversalContactType.COMPOUND_CONTACT)) {
					Log.d("ScsCommander","Creating Map of Available contacts = " +
							desc.getDisplayName());
					String bareJid =  desc.getBareJid();
					String displayName = desc.getDisplayName();
					allAvailableContacts.put(bareJid, 
							new ChatParticipant("none","participant", bareJid, displayName));
				}
			}
		}
		return allAvailableContacts;
	}


	/**
	 * No action on list changes; the list shown stays the one computed in onCreate.
	 */
	@Override
	public void notifyListContentChanged(SelectableContact changedGuy,
			FilteredContactList.NotificationType type) {
	}
	


	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.muc_remove_or_exit) {
			// Without an agent or an ongoing room object no invitations are sent, but the screen
			// still finishes.
			MultiUserChat muc = agent != null ? agent.getOnGoingMUCObject(mRoomName) : null;
			if(muc != null && mSelectedParticipantsList != null) {
				for(ChatParticipant	participant: mSelectedParticipantsList) {
						// Each selected participant is invited with an empty reason string.
						muc.invite(participant.getJid(), "");
				}
			}
			
			finish();
		}
		
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Walks every entry in the checked-position map, not just the clicked row, so each
		// recorded row's background and selection membership are re-synced on any click. Entries
		// can be false for rows that were unchecked.
		SparseBooleanArray checkedItems = mParticipantListView.getCheckedItemPositions();

		Log.d("ScsCommander","MultiUserChatInfoScreen checkedItems.size() = " + checkedItems.size());
		for (int row = 0; row < checkedItems.size(); row++) {
			int pos = checkedItems.keyAt(row);               
			ChatParticipant item = (ChatParticipant) mParticipantAdapter.getItem(pos);
			// Child views are indexed relative to the first visible row
			View rowView = mParticipantListView.getChildAt(pos - mParticipantListView.getFirstVisiblePosition());
			if (checkedItems.valueAt(row)){
				// Rows scrolled off screen have no child view; only their selection state is
				// updated.
				if (rowView != null) {
					rowView.setBackgroundResource(R.drawable.contact_row_bk_selected);
				}
				// Guarded so that repeated clicks do not add the same participant twice.
				if (!mSelectedParticipantsList.contains(item)) {
					mSelectedParticipantsList.add(item);
				}
			}
			else {
				if (rowView != null) {
					rowView.setBackgroundResource(R.drawable.contact_row_bk_unselected);
				}
				mSelectedParticipantsList.remove(item);
			}

		}		
	}
}
