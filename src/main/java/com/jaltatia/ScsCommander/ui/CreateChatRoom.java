/*
 * Presents a room-name form, creates an XMPP multi-user chat through the agent service for the
 * participant JIDs passed in the launching intent, and opens the chat screen once the service
 * broadcasts that the logged-in participant joined the new room. Pressing create first checks a
 * count of owned rooms, kept in default shared preferences, against a cap of five. Below the cap,
 * the name becomes a lowercased room JID and creation runs on a worker thread. On success the
 * thread increments and saves the count; on failure it shows feedback and re-enables the button.
 * The receiver registered in onCreate and unregistered in onDestroy compares the broadcast room
 * name with mRoomName, so navigation needs createMUChatRoom to have set that field first.
 */
package com.jaltatia.ScsCommander.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsChatState;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * CreateChatRoom is a view which lets user to enter a ChatRoom name and
 * creates that ChatRoom.
 */
public class CreateChatRoom extends ApplicationKillableActivity implements
		View.OnClickListener {

	private static ScsLog Log = new ScsLog(CreateChatRoom.class);

	/**
	 * Participant JIDs from the "jid_array" extra, passed unchanged to createChatRoom; null if the
	 * extra is absent.
	 */
	private ArrayList<String> mParticipants;
	private ArrayList<String> mDestinationDisplayNames;
	private EditText mRoomNameET;
	private Button mCreateRoomButton, mCancelButton;
	private ScsCommander mApp;
	/**
	 * Full lowercased room JID built by createMUChatRoom; null until then, which the receiver
	 * checks before comparing names.
	 */
	private String mRoomName;
	/**
	 * Read from preferences on each create click, then incremented by the worker thread after a
	 * successful creation.
	 */
	private int mNoOfGroupChatsAlreadyOwned;
	/**
	 * With a stored count of 4 creation proceeds; with 5 or more the limit alert is shown instead.
	 */
	private final int MAX_LIMIT_OF_ROOMS_ALLOWED = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.create_chat_room);

		// Widens the window to full width while the height wraps the form's content.
		this.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);

		mApp = ScsCommander.getInstance();
		mRoomNameET = (EditText) findViewById(R.id.room_name);
		mCreateRoomButton = (Button) findViewById(R.id.create_room);
		mCancelButton = (Button) findViewById(R.id.cancel_room);

		mParticipants = getIntent()
				.getStringArrayListExtra("jid_array");

		mDestinationDisplayNames = getIntent()
				.getStringArrayListExtra("d_n_array");
		mCreateRoomButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.MUC_LOGGEDINPARTICIPANT_JOINED");
		// Must stay paired with the unregisterReceiver call in onDestroy, otherwise the activity's
		// receiver stays registered after it is gone.
		registerReceiver(mReceiver, intentFilter);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.create_room:
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(ScsCommander.getInstance()
							.getApplicationContext());
			// Defaults to 0 when the key has never been written, so a first-time user is always
			// below the cap.
			mNoOfGroupChatsAlreadyOwned = preferences.getInt("OWNER_OF_SCS_GROUP_CHATS", 0);

			Log.d("ScsCommander",
					"onClick :: for createChatRoom  here noOfGroupChatsAlreadyOwned = "
							+ mNoOfGroupChatsAlreadyOwned);
			if (mNoOfGroupChatsAlreadyOwned < MAX_LIMIT_OF_ROOMS_ALLOWED)
				createMUChatRoom();
			else
				showAlertForLimitReachedForMaxNoOfRooms();// can put a toast
															// also

			break;
		case R.id.cancel_room:
			this.finish();
			break;
		}
	}

	private void showAlertForLimitReachedForMaxNoOfRooms() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog
				.setTitle(getResources().getString(R.string.warning))
				.setMessage(
						getResources().getString(
								R.string.max_room_creation_message));

		alertDialog.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		alertDialog.create().show();
	}

	private void createMUChatRoom() {
		// Disabled before any work so repeated taps cannot start a second creation; only the
		// failure path re-enables it, and on success the screen closes when the join broadcast
		// arrives.
		mCreateRoomButton.setEnabled(false);
		mRoomName = mRoomNameET.getText().toString();
		final ScsAgentService.LocalBinder scsAgent = mApp.getScsAgent();
		if (scsAgent != null) {
			mRoomName = mRoomName + "@conference."
					+ scsAgent.getXmppDomain();
			mRoomName = mRoomName.toLowerCase(getResources().getConfiguration().locale);
			// The agent call runs on its own thread so the network round trip does not block the
			// UI thread.
			new Thread(new Runnable() {

				public void run() {
					ScsResult retScsResult = scsAgent.createChatRoom(mRoomName,
							mParticipants, ScsChatState.ACTIVE);
					if (retScsResult == ScsResult.SCS_OK) {
						Log.d("ScsCommander", "Successfully createChatRoom");
						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ScsCommander.getInstance()
								.getApplicationContext());
						// Adds one to the count read at click time and persists it, so the next
						// click compares the new total with the cap.
						mNoOfGroupChatsAlreadyOwned = mNoOfGroupChatsAlreadyOwned+1;
						Log.d("ScsCommander", "createMUChatRoom :: Successfully created ChatRoom incremented noOfGroupChatsAlreadyOwned "+mNoOfGroupChatsAlreadyOwned);
						//noOfGroupChatsAlreadyOwned will be >=1 when the userOfPhone will own a group chat

						preferences.edit().putInt("OWNER_OF_SCS_GROUP_CHATS", mNoOfGroupChatsAlreadyOwned).commit();

					} else {
						Log.e("ScsCommander", "Failed createChatRoom");
						mApp.getScsUserFeedbackRenderer().provideUserFeedback(
								retScsResult.getLocalizedString(),
								ScsUserFeedbackRenderer.TextDuration.LENGTH_SHORT, null);
						// View state may only be changed on the UI thread, hence the hop back
						// through runOnUiThread.
						CreateChatRoom.this.runOnUiThread(new Runnable() {
							public void run() {
								mCreateRoomButton.setEnabled(true);

							}
						});

					}
				}

			}).start();
		} else
			Log.e("ScsCommander", "createMUChatRoom failed agent is null");
	}
	private void setConfiguration(MultiUserChat muc, String roomDispName){
		try{
			Form form = muc.getConfigurationForm();
			Form submitForm = form.createAnswerForm();

			// Gives every non-hidden field that has a variable its default answer, so the answer
			// form starts from the server's defaults before the specific settings below overwrite
			// some of them.
			for (Iterator fields = submitForm.getFields(); fields.hasNext();) {
	           		FormField field = (FormField) fields.next();
            		if (!FormField.TYPE_HIDDEN.equals(field.getType()) && field.getVariable() != null) {
                		submitForm.setDefaultAnswer(field.getVariable());
		   		}
			}
			List<String> owners = new ArrayList<String>();
			owners.add("abc@"+"@conference.jaber.org");
			submitForm.setAnswer("muc#roomconfig_roomowners", owners);
			submitForm.setAnswer("muc#roomconfig_roomname",roomDispName);
			submitForm.setAnswer("muc#roomconfig_publicroom", true);
			submitForm.setAnswer("muc#roomconfig_persistentroom", true);
			muc.sendConfigurationForm(form);
			}catch(Exception e){
				Log.e("ScsCommander","XMPPException while setConfiguration() and exception is "+e.toString());
				e.printStackTrace();
			}
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent
					.getAction()
					.equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.MUC_LOGGEDINPARTICIPANT_JOINED")) {
				// Broadcasts for other rooms, or any arriving before a room name was built, are
				// ignored; the match is on the lowercased full room JID.
				if (mRoomName != null
						&& intent.getStringExtra("room_name").equals(
								mRoomName.toLowerCase(getResources().getConfiguration().locale))) {
					Intent chatScreenIntent = new Intent(
							"com.jaltatia.ScsCommander.intent.action.SHOW_MULTI_USER_CHAT_SCREEN");
					chatScreenIntent.putExtra("bare_jid", mRoomName);
					chatScreenIntent.putExtra("display_name", mApp.getScsAgent()
							.getUserName());
					chatScreenIntent.putExtra("room_name",
							StringUtils.parseName(mRoomName));

					chatScreenIntent.putExtra("chat_moderator", mApp.getScsAgent()
							.getOurFullJid());

					startActivity(chatScreenIntent);
					// Finishes so that going back from the chat screen does not return to this
					// creation form.
					finish();
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

}
