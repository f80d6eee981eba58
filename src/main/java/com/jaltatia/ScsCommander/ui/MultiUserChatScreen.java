/*
 * Shows a multi-user chat room on top of ImContactScreen. It hides the one-to-one call, presence
 * and typing views, and adds group-info, add-participant and conference buttons. A broadcast
 * receiver is registered in onCreate and unregistered in onDestroy. It reacts to agent broadcasts
 * about participants joining or leaving and about the XMPP connection: it turns the room's input
 * views on or off through updateRoomViews, and it shows the invite and add buttons only when our
 * bare JID matches the moderator's. onResume repeats that moderator check and disables the room
 * when the agent has no participant list for it.
 */
package com.jaltatia.ScsCommander.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactDescriptor;
import com.jaltatia.ScsCommander.im.ChatParticipant;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

public class MultiUserChatScreen extends ImContactScreen implements View.OnClickListener
{
	private static ScsLog Log = new ScsLog(MultiUserChatScreen.class);
	
	private ImageButton mInviteToConfButton;
	private ImageButton mAddParticipants;
	/**
	 * Participants the agent reports for this room, fetched again in onResume and
	 * onConferenceButtonClicked; null when the agent returns no list.
	 */
	private List<ChatParticipant> mChatParticipantsList; 
	private ImageView   mChatAvatar;
	/**
	 * Fetched once in onCreate and possibly null, in which case the receiver and onResume skip the
	 * moderator checks entirely.
	 */
	private ScsAgentService.LocalBinder mAgent;
	private ScsCommander mApp;
	
	/**
	 * Lives from onCreate to onDestroy, so it keeps changing the views while the screen is paused
	 * or stopped.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.d("ScsCommander", "mReceiver :: onReceive() called and chat moderator  full JID is -  " + mImConversation.getChatModeratorJID());
			
			if(intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.MUC_LOGGEDINPARTICIPANT_LEFT"))
			{
				Log.d("ScsCommander", "mReceiver :: onReceive() called for SCS_AGENT_MUC_LOGGEDIN_PARTICIPANT_LEFT");

				// Only broadcasts naming this room change the input views, but the moderator check
				// below runs for every room's broadcast.
				if(intent.getStringExtra("room_name").equals(mImConversation.getFarEndBareJid()))
				{
					updateRoomViews(false);
				}
				
				if (mAgent != null) 
				{
					// This check compares bare addresses, as onResume does, so any resource of our
					// own account counts as moderator and shows the invite and add buttons.
					if (!mAgent.getOurBareJid().equals(StringUtils.parseBareAddress(mImConversation.getChatModeratorJID())))
					{
						mInviteToConfButton.setVisibility(View.GONE);
						mAddParticipants.setVisibility(View.GONE);
					}
					else
					{
						mInviteToConfButton.setVisibility(View.VISIBLE);
						mAddParticipants.setVisibility(View.VISIBLE);
					}
				}
			}
			else if(intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.MUC_LOGGEDINPARTICIPANT_JOINED"))
			{
				Log.d("ScsCommander", "mReceiver :: onReceive() called for SCS_AGENT_MUC_LOGGEDIN_PARTICIPANT_JOINED");
				
				// Same room filter as the left branch, here turning the input views back on.
				if(intent.getStringExtra("room_name").equals(mImConversation.getFarEndBareJid()))
				{
					updateRoomViews(true);
				}
				
				if (mAgent != null) 
				{
					if (!mAgent.getOurBareJid().equals(StringUtils.parseBareAddress(mImConversation.getChatModeratorJID())))
					{
						mInviteToConfButton.setVisibility(View.GONE);
						mAddParticipants.setVisibility(View.GONE);
					}
					else
					{
						mInviteToConfButton.setVisibility(View.VISIBLE);
						mAddParticipants.setVisibility(View.VISIBLE);
					}
				}
			
			}
			else if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_CONNECTED")) 
			{
				//connection established: enable the room UI if the conversation is still active.
				if (mImConversation.isConversationActive())
				{
					updateRoomViews(true);
				}				
			} 
			else if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_DISCONNECTED")) 
			{
				// An inactive conversation is left untouched on disconnect, matching the connect
				// branch.
				if(mImConversation.isConversationActive())
				{
					updateRoomViews(false);
				}
			}
		}
	};
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mApp = ScsCommander.getInstance();
		//hide the rich presence layout.
		findViewById(R.id.rich_presence_layout).setVisibility(View.GONE);
		
		mAddParticipants = (ImageButton)findViewById(R.id.muc_contact_add_participant);
		//hide the conference button initially
		mInviteToConfButton = (ImageButton)findViewById(R.id.im_contact_conf_button);
		mInviteToConfButton.setVisibility(View.GONE);
		findViewById(R.id.im_contact_call_button).setVisibility(View.GONE);
		findViewById(R.id.im_isType_anim_part).setVisibility(View.GONE);
		findViewById(R.id.im_contact_presence_icon).setVisibility(View.GONE);
		mChatAvatar = (ImageView)findViewById(R.id.muc_contact_avatar);
		//set it to visible
		mChatAvatar.setVisibility(View.VISIBLE);
		mAddParticipants.setVisibility(View.VISIBLE);
		ImageView mGroupInfo = (ImageView) findViewById(R.id.muc_group_info);
		mGroupInfo.setVisibility(View.VISIBLE);
		mGroupInfo.setOnClickListener(this);
		// The conference button gets no listener here; onResume attaches one only for the
		// moderator.
		mAddParticipants.setOnClickListener(this);
		
		//may be null if the ScsAgent service is not running.
		mAgent = ScsCommander.getInstance().getScsAgent();
		//hide add button for non-admins.
		mAddParticipants.setVisibility(View.GONE);
		//register for the receivers.
		IntentFilter filter = new IntentFilter();
		// These strings must equal the actions the agent broadcasts, since onReceive matches them
		// with equals.
		filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.MUC_LOGGEDINPARTICIPANT_LEFT");
		filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.MUC_LOGGEDINPARTICIPANT_JOINED");
		filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_OPERATIONAL");
		filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_CONNECTED");
		filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_DISCONNECTED");
		registerReceiver(mReceiver, filter);
		
	}

	public void onClick(View v)
	{
		// Add-participant and group-info each open a screen keyed by the room's bare JID plus the
		// moderator JID; the conference button leaves this screen instead.
		switch(v.getId())
		{
		case R.id.im_contact_conf_button:
			onConferenceButtonClicked();
			break;
		case R.id.muc_contact_add_participant:
			Intent intent = new Intent(this, InviteMUCParticipantScreen.class);
			intent.putExtra("bare_jid", mImConversation.getFarEndBareJid());
			intent.putExtra("chat_moderator", mImConversation.getChatModeratorJID());
			startActivity(intent);
			break;
		case R.id.muc_group_info:
			intent = new Intent(this, MultiUserChatInfoScreen.class);
			intent.putExtra("bare_jid", mImConversation.getFarEndBareJid());
			intent.putExtra("chat_moderator", mImConversation.getChatModeratorJID());
			startActivity(intent);
			break;
		default:break;
		}
		
	}
	
	/**
	 * Enables or disables the input, send, mic, add and conference views together and swaps the
	 * avatar background; visibility is not touched, so hidden buttons stay hidden.
	 */
	private void updateRoomViews(boolean enable)
	{
		findViewById(R.id.im_chat_input_text).setEnabled(enable);
		findViewById(R.id.im_chat_send_button).setEnabled(enable);
		findViewById(R.id.im_chat_input_mic).setEnabled(enable);
		findViewById(R.id.muc_contact_add_participant).setEnabled(enable);
		findViewById(R.id.im_contact_conf_button).setEnabled(enable);
		
		if (enable) 
			mChatAvatar.setBackgroundResource(R.drawable.groupchat_avatar_online);
		else 
			mChatAvatar.setBackgroundResource(R.drawable.groupchat_avatar_offline);
			
	}
	
	@Override
	protected void onResume()
	{
	    super.onResume();
		
		if(mAgent != null)
		{
			mChatParticipantsList = mAgent.getMUCChatParticipants(mImConversation.getFarEndBareJid());
			// This only disables the room; enabling comes later from a JOINED or XMPP_CONNECTED
			// broadcast.
			if(mChatParticipantsList == null)
				updateRoomViews(false);
			
			if(StringUtils.parseBareAddress(mImConversation.getChatModeratorJID()).equals(mAgent.getOurBareJid()))
			{
				mAddParticipants.setVisibility(View.VISIBLE);
				mInviteToConfButton.setVisibility(View.VISIBLE);
				// Because the listener is attached only here, a non-moderator's tap on the
				// conference button never reaches onClick.
				mInviteToConfButton.setOnClickListener(this);
				Drawable dr = getApplicationContext().getResources().getDrawable(R.drawable.action_add_to_group);
				// Multiplying by white keeps each channel and adding white then saturates it, e.g.
				// a channel of 80 becomes min(80 + 255, 255) = 255, so the icon turns solid white
				// while keeping its alpha.
				dr.setColorFilter(new LightingColorFilter(Color.WHITE, Color.WHITE));
				mAddParticipants.setImageDrawable(dr);
			}
		}	
	}
	
	/**
	 * Collects the contact keys of the room's participants, broadcasts them to the conference tab
	 * and closes this screen.
	 */
	protected void onConferenceButtonClicked()
	{
		ArrayList contacts = new ArrayList();
		mChatParticipantsList = mAgent.getMUCChatParticipants(mImConversation.getFarEndBareJid());
		
		if(mChatParticipantsList == null)
			return;
		
		for(ChatParticipant chatParticipant : mChatParticipantsList)
		{
			// Participant JIDs can carry a resource, so they are reduced to the bare address
			// before the contact lookup; participants with no matching contact are dropped, e.g.
			// three participants with one known contact yield a one-key list.
			String bareJid = StringUtils.parseBareAddress(chatParticipant.getJid());
			UniversalContactDescriptor contact = mApp.getUniversalContactProvider().getContactDescriptorByJid(bareJid);
			if(contact != null)
				contacts.add(contact.getUniqueKey());
		}

		//broadcast the participants to the conference tab.
		Intent intent = new Intent();
		intent.setAction("com.jaltatia.ScsCommander.ui.SWITCH_TO_CONFERENCE_TAB_INTENT");
		// Receivers read the contact keys under the c2i extra.
		intent.putParcelableArrayListExtra("c2i", contacts);
		sendBroadcast(intent);
		// The screen closes right after sending; it does not wait for the conference tab to handle
		// the broadcast.
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.muc_screen_menu_options, menu);
		return true;	
	}
	
	/**
	 * Returns true without changes, so the menu inflated in onCreateOptionsMenu is shown every
	 * time.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) 
	{
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
	{
        // Every item, handled or not, is reported as consumed by the true returned below.
        switch (item.getItemId()) 
        {
	        case R.id.clear_muc_conversation:
	        	mApp.getChatManager().clearImConversation(mImConversation, true);
	        	break;
        }
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
    	super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Pairs with registerReceiver in onCreate so the receiver does not outlive the activity.
		unregisterReceiver(mReceiver);
	}
}
