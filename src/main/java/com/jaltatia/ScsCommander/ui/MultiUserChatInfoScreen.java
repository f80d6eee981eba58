/*
 * Shows the participants of one multi-user chat room. The room's moderator, or any user when no
 * moderator is known, can select non-moderator participants to kick or destroy the room; other
 * users can only leave it. onCreate reads the room and moderator addresses from the launching
 * intent and fetches the participant list from the agent. onResume registers a receiver, binds the
 * list to MultiUserChatParticipantAdapter and picks moderator or non-moderator controls. Item
 * clicks fill mSelectedChatParticipantMap, which removeParticipant empties after
 * showChatRoomDialog is confirmed; the receiver prunes deleted participants, closes the screen
 * when we leave the room and toggles the button on connection changes.
 */
package com.jaltatia.ScsCommander.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.im.ChatParticipant;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Class displays the  info regarding multi usre chat room (participants) .
 * 
 *
 */
public class MultiUserChatInfoScreen extends ApplicationKillableActivity implements View.OnClickListener ,AdapterView.OnItemClickListener{
	
	private ListView   mParticipantlistview;
	private Button     mRemoveSelected;
	private List<ChatParticipant> mChatParticipantsList;
	private MultiUserChatParticipantAdapter mParticipantAdapter;
    private ScsAgentService.LocalBinder  mAgent;
	private ScsCommander mApp;
    // This map wil store the selected chatparticipant and there role
	private Map<String ,String> mSelectedChatParticipantMap ;
	/**
	 * Full address of the room creator; only its bare address is compared with mLoggedInUser.
	 */
	private String mChatModerator;
	private String mRoomName;
	private String mLoggedInUser;
	private TextView mRoomNameView;
	private TextView mModeratorView;
	/**
	 * Last confirmation dialog shown, kept so a disconnect broadcast can dismiss it.
	 */
	private AlertDialog mChatRoomAlertdialog;
	private static ScsLog Log = new ScsLog(MultiUserChatInfoScreen.class);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.muc_info_screen);
		mApp = ScsCommander.getInstance();
		mRoomName = getIntent().getStringExtra("bare_jid");
		mChatModerator =  getIntent().getStringExtra("chat_moderator");
		mAgent = mApp.getScsAgent();
		// Without an agent the participant list and logged-in user stay null, so onResume shows
		// the empty view and a non-null moderator never matches the user.
		if(mAgent != null ) {
			mChatParticipantsList = mAgent.getMUCChatParticipants(mRoomName);
			mLoggedInUser = mAgent.getOurBareJid();
		}
		mParticipantlistview = (ListView) findViewById(R.id.participant_listview);
		mRemoveSelected = (Button) findViewById(R.id.muc_remove_or_exit);
		// Multiple choice lets getCheckedItemPositions in onItemClick report several rows at once.
		mParticipantlistview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mRemoveSelected.setOnClickListener(this);
		mRoomNameView = (TextView) findViewById(R.id.muc_room_name_text);
		mModeratorView = (TextView) findViewById(R.id.muc_moderator);
		mRoomNameView.setText(StringUtils.parseName(mRoomName));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.MUC_PARTICIPANT_DELETED");
		filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.MUC_LOGGEDINPARTICIPANT_LEFT");
		filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_DISCONNECTED");
		filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_CONNECTED");
		// Registered here and unregistered in onPause, so the receiver only acts while the screen
		// is in front; the two calls must stay paired because unregisterReceiver throws for a
		// receiver that is not registered.
		registerReceiver(mParticipantListUpdateReceiver, filter);
		if( mChatParticipantsList != null ) {
		    mParticipantAdapter = new MultiUserChatParticipantAdapter(this,mChatParticipantsList);
		    mParticipantlistview.setAdapter(mParticipantAdapter);
		    // The map is created only with a participant list and is replaced empty on every
		    // resume; removeParticipant and the moderator path of onClick use it without a null
		    // check.
		    mSelectedChatParticipantMap = new HashMap<String, String>();
		}else {
			// no participant list: hide the remove button and show the empty view
			mRemoveSelected.setVisibility(View.INVISIBLE);
			((TextView)findViewById(R.id.empty_view)).setVisibility(View.VISIBLE);
			mModeratorView.setVisibility(View.INVISIBLE);
			findViewById(R.id.muc_contact_avatar).setBackgroundResource(R.drawable.groupchat_avatar_offline);
		}
		mModeratorView.setText(getResources().getString(R.string.muc_room_created_by) + " " +StringUtils.parseName(mChatModerator));
		// Example: moderator "owner@host/res" and logged-in "owner@host" share the bare address,
		// so the else branch wires item clicks and the delete icon; any other user gets an Exit
		// button and no selection.
		if( mChatModerator != null && !(StringUtils.parseBareAddress(mChatModerator)).equals(mLoggedInUser)) {
		    mRemoveSelected.setText(getResources().getString(R.string.exit));
		} else {
			mParticipantlistview.setOnItemClickListener(this);
			((ImageView)findViewById(R.id.muc_delete_room)).setOnClickListener(this);
			((ImageView) findViewById(R.id.muc_delete_room)).setVisibility(View.VISIBLE);
		}
	}
	
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mParticipantListUpdateReceiver);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void onClick(View v) {
		// Null when no agent or no ongoing chat object exists for the room; the delete and exit
		// paths check for that.
		MultiUserChat chat = (mAgent != null) ? mAgent.getOnGoingMUCObject(mRoomName) : null;
		switch (v.getId()) {
		case R.id.muc_remove_or_exit :
			// Only the room's moderator removes participants, and only when some are selected;
			// anyone else gets the leave dialog when a chat object exists.
			if( mChatModerator == null || (StringUtils.parseBareAddress(mChatModerator)).equals(mLoggedInUser)) {
				if( chat != null && !mSelectedChatParticipantMap.isEmpty()  ) {
				    showChatRoomDialog(chat ,R.string.remove, getResources().getString(R.string.muc_remove_selected_from_chat) );
				}
			}else if( chat != null ) {
				showChatRoomDialog(chat , R.string.muc_leave_chat,getResources().getString(R.string.muc_leave_chat_room_message));
			}			
			break;
		case R.id.muc_delete_room:
			if( chat != null ) {
			    showChatRoomDialog(chat , R.string.delete,getResources().getString(R.string.delete_group));
			}
		default:
			break;
		}
		
	}
	
	/**
	 * The title string id also picks the action in the OK handler: delete destroys the room, leave
	 * leaves and closes the screen, remove kicks the selected participants. Cancel only closes the
	 * dialog.
	 */
	private void showChatRoomDialog(final MultiUserChat muChat, final int title,String message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MultiUserChatInfoScreen.this);
		alertDialogBuilder.setTitle(title).setMessage(message);
		
		alertDialogBuilder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int id) {
				switch(title) {
				
				case R.string.delete:
					{
						try {
							// On XMPPException this returns before touching the owned-room
							// counter, so the count drops only after a successful destroy.
							muChat.destroy(ScsCommander.getInstance().getApplicationContext().getResources().getString(R.string.moderator_deleted_chat), null);
						} catch (XMPPException e) {
							e.printStackTrace();
							return;
						}
						Log.d("ScsCommander", "showChatRoomDialog :: logged in user is moderator and room was destroyed ");
					// Decrements the stored count of rooms owned, clamped at zero: a stored 3
					// becomes 2, and a stored 0 gives -1, which the next line turns back into 0.
					int  noOfGroupChatsAlreadyOwned = PreferenceManager.getDefaultSharedPreferences(ScsCommander.getInstance().getApplicationContext()).
							getInt("OWNER_OF_SCS_GROUP_CHATS", 0) -1;		
         			noOfGroupChatsAlreadyOwned = (( noOfGroupChatsAlreadyOwned >= 0) ? noOfGroupChatsAlreadyOwned : 0);
         			Log.d("ScsCommander", "showChatRoomDialog ROOM Was deleted by moderator thus decrementing the count of room owned noOfGroupChatsAlreadyOwned = " + noOfGroupChatsAlreadyOwned );
         			PreferenceManager.getDefaultSharedPreferences(ScsCommander.getInstance().getApplicationContext())
    				.edit().putInt("OWNER_OF_SCS_GROUP_CHATS", noOfGroupChatsAlreadyOwned).commit();
					}
					break;
				case R.string.muc_leave_chat:
					// Leaving the room ends this screen too, since there is no longer a room to
					// show.
					muChat.leave();
					finish();// finish info screen
					break;
				case R.string.remove:
				    removeParticipant(muChat);
				    break;
				default:
					break;
				}
		    }
		});
		alertDialogBuilder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			}
		});
		mChatRoomAlertdialog = alertDialogBuilder.create();
		mChatRoomAlertdialog.show();
	}
	
	protected void removeParticipant(MultiUserChat muChat) {
		// Walks the nick-to-role entries; moderators are skipped, a failed kick is logged and the
		// loop goes on, and the map is cleared afterwards, so a participant whose kick failed must
		// be selected again.
		Iterator<Entry<String, String>> mSelectedChatParticipantMapIterator =  mSelectedChatParticipantMap.entrySet().iterator();
		 while (mSelectedChatParticipantMapIterator.hasNext()) {
			 Entry<String, String> entry = mSelectedChatParticipantMapIterator.next();   
			 Log.d("ScsCommander", "removeParticipant :: selcted participant is " + entry.getKey() + "and role is " + entry.getValue() + "User joine as " + muChat.getNickname());
			 String role = entry.getValue();
			 String participant = entry.getKey();
			 // This braceless if governs the whole try statement below it.
			 if( !role.equals("moderator"))
			 try {
				// The reason text is formatted with the participant's nick.
				muChat.kickParticipant(participant,getResources().getString(R.string.muc_moderator_removed_txt,participant));
			 } catch (XMPPException e) {
			    Log.d("ScsCommander", "removeParticipant :: Exception in kicking participant - " + e.toString());
			    e.printStackTrace();
			 }
		 }
       mSelectedChatParticipantMap.clear();
	}
	
	private BroadcastReceiver mParticipantListUpdateReceiver = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.MUC_PARTICIPANT_DELETED")) {
				if( mChatParticipantsList != null ) {
					ChatParticipant deletedParticipant = (ChatParticipant) intent.getParcelableExtra("chat_participant");
				    // remove(Object) uses equals, so this relies on ChatParticipant equality
				    // matching the unparcelled copy against the listed instance.
				    mChatParticipantsList.remove( deletedParticipant );
				    mParticipantAdapter.notifyDataSetChanged();
			    }
			}else if( intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.MUC_LOGGEDINPARTICIPANT_LEFT")) {
				String roomName = intent.getStringExtra("room_name");
				// Other rooms' leave events are ignored; only leaving this room closes the screen.
				if( roomName.equals(mRoomName) ) {
					finish();
				}
			}else if(intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_DISCONNECTED")) {
				// While disconnected the button is disabled and any open confirmation is
				// dismissed, so no room action is confirmed offline.
				mRemoveSelected.setEnabled(false);
				if( mChatRoomAlertdialog != null && mChatRoomAlertdialog.isShowing() ) {
					mChatRoomAlertdialog.dismiss();
				}
			} else if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_CONNECTED")) {
					mRemoveSelected.setEnabled(true);
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
		// The array also holds false entries for rows that were unchecked; every recorded position
		// is re-synced into the map and row backgrounds on each click, not only the clicked one.
		SparseBooleanArray checkedItems = mParticipantlistview.getCheckedItemPositions();
		int count = mParticipantAdapter.getCount();
		Log.d("ScsCommander","MultiUserChatInfoScreen checkedItems.size() = " + checkedItems.size());
		for(int  i=0; i < checkedItems.size(); i++){
			int positionClicked = checkedItems.keyAt(i);// adapter position of a checked-state entry
			// SparseBooleanArray keys ascend, so the first key beyond the adapter ends the loop:
			// with count 3 and keys {0, 2, 4}, positions 0 and 2 are handled and the loop stops at
			// 4.
			if( count <= positionClicked) {
				break ; // we are getting a list which is greater than actual count hence break ;
			}
			Log.d("ScsCommander","MultiUserChatInfoScreen positionClicked = " + positionClicked);
			ChatParticipant MucParticipantChecked = (ChatParticipant) mParticipantAdapter.getItem(positionClicked);
			Log.d("ScsCommander","MultiUserChatInfoScreen Position checked = " + positionClicked);
			// child views are indexed from the first visible row; rows scrolled off screen have none
			View row = mParticipantlistview.getChildAt(positionClicked - mParticipantlistview.getFirstVisiblePosition());
			if(checkedItems.valueAt(i)) {
				Log.d("ScsCommander","MultiUserChatInfoScreen checkedItems checked = " + positionClicked);
				// A checked moderator is never added to the map and gets no selected background.
				if( !(MucParticipantChecked.getRole()).equalsIgnoreCase( "moderator")) {
					if (row != null) {
						row.setBackgroundResource(R.drawable.contact_row_bk_selected);
					}
				    mSelectedChatParticipantMap.put(MucParticipantChecked.getNick(), MucParticipantChecked.getRole());
				}
			}else {
				Log.d("ScsCommander","MultiUserChatInfoScreen Else ))))) checkedItems checked = " + positionClicked);
				if (row != null) {
					row.setBackgroundResource(R.drawable.contact_row_bk_unselected);
				}
			    // An unchecked row's nick is dropped from the selection whatever its role.
			    mSelectedChatParticipantMap.remove(MucParticipantChecked.getNick());
			}

		}
	}

}
