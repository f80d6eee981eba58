/*
 * Runs the chat screen for one far end, identified by the bare jid in the launching intent.
 * onCreate wires the views, gets the ImConversation from the chat manager, and starts a cursor
 * loader that fills the message list. It also registers two broadcast receivers; their events
 * drive presence, avatar, connection, observer, follow, chat-state and message-list updates.
 * Typing announces COMPOSING, a 5 second timer turns that into PAUSED, and sending, pausing or
 * destroying the screen returns to ACTIVE. Rich-presence buttons show QuickAction popups kept in
 * mQuickActionDialog, and file and speech input come back through onActivityResult.
 */
package com.jaltatia.ScsCommander.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaltatia.ScsCommander.DirectoryManager.AsyncResultHandler;
import com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator.ScsLocation;
import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCallContext;
import com.jaltatia.ScsCommander.ScsChatManager;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactDescriptor;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactType;
import com.jaltatia.ScsCommander.im.ImConversation;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ContactDescriptor;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsChatState;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppPresence;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppPresenceAndStatusMessage;
import com.jaltatia.ScsCommander.tools.FriendlyDateFormatter;
import com.jaltatia.ScsCommander.ui.custom.ImContactScreenCursorLoader;
import com.jaltatia.ScsCommander.ui.custom.ImConversationListAdapter;
import com.jaltatia.ScsCommander.ui.custom.PresenceIconSelector;
import com.jaltatia.ScsCommander.ui.utils.UiUtils;
import com.jaltatia.ScsCommander.utils.InsomniousTimer;
import com.jaltatia.ScsCommander.utils.ui.CalendarInfoStringCreator;
import com.jaltatia.ScsCommander.utils.ui.SoftKeyboardMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import org.jivesoftware.smack.util.StringUtils;

/**
 * 
 * Instant messaging window that enables IM from the user to its contact.
 *
 */
public class ImContactScreen extends ApplicationKillableFragmentActivity
{
	//**********************************************************************************
	//
	// Constants
	//
	//**********************************************************************************
	private static final String BROADCAST_RESOURCE_SUFFIX = "-bcast";
	
	/**
	 * Milliseconds the typing timer waits after the last edit before PAUSED is announced.
	 * afterTextChanged re-arms it on every non-empty change, so 5000 means five quiet seconds
	 * after the last keystroke.
	 */
	private static final int CHAT_STATE_TRANSITION_TIME_INTERVAL = 5000;
	
	//**********************************************************************************
	//
	// Statics
	//
	//**********************************************************************************
	
	/** Logging instance bound to ImContactScreen class */
	private static ScsLog Log = new ScsLog(ImContactScreen.class);
	
	/** Entry Dummy intent for the insomnious timer */
	private static Intent sDummyIntent = new Intent("com.jaltatia.ScsCommander.ui.ImContactScreen.ChatState.Timer");
	
	//**********************************************************************************
	//
	// Members
	//
	//**********************************************************************************
	
	/** Custom presence icon that represents the current presence state */
	private ImageView				mPresenceIconView;
	
	/** Custom rich-presence icon of being watched by user */
	private ImageView				mObserverRichPresenceButton;
	
	/** Custom rich-presence icon of geo-presence capabilities */
	private ImageView				mGeoPresenceRichPresenceButton;
	
	/** Progress indicator shown while the geo-presence location is queried */
	private ProgressBar				mGeoPresenceRichPresenceProgressBar;
	
	/** Custom rich-presence icon of follows me capabilities */
	private ImageView				mFollowRichPresenceButton;
	
	/** Custom rich-presence icon of calendar capabilities */
	private ImageView				mCalendarRichPresenceButton;
	
	/** Custom rich-presence icon of on-the-phone capabilities */
	private ImageView				mOnThePhoneRichPresenceButton;
	
	/**
	 * Shown while the agent reports a pending user action. It is hidden again by the no-pending
	 * broadcast and by every onResume. Hiding uses INVISIBLE rather than GONE, so the layout keeps
	 * its space.
	 */
	private ProgressBar				mUserActionInProgressBar;
	
	/** Displays the status message */
	private TextView				mStatusMessageView;
	
	/** IM Message edit control */
	private EditText				mEditTextView;
	
	/** Speech recognition control */
	private ImageView 				mMicButton;
	
	/** Make call control */
	private ImageButton				mCallButton;
	
	/** Conference control */
	private ImageButton				mConferenceButton;
	
	/** Send command control */
	protected Button				mSendButton;
	
	/** The different kind of on-screen visual feedback message boxes */
	private QuickAction				mQuickActionDialog;
	
	/** When True, Resume has been invoke and not Pause */
	protected boolean				mbResumed;

	/** Handle associated with the speech recognition dialog */
	protected final int 			SPEECH_REC_REQUEST = ScsCommander.getInstance().getNextHandle();
	
	/**
	 * Handle given to the file picker as the photo request code. onActivityResult forwards any of
	 * the five picker codes to mFilePicker.
	 */
	protected final int 			PICTURE_REQUEST = ScsCommander.getInstance().getNextHandle();

	/** Handle associated with the video picker dialog */
	protected final int 			VIDEO_REQUEST = ScsCommander.getInstance().getNextHandle();
	
	/** Handle associated with the audio picker dialog */
	protected final int 			AUDIO_REQUEST = ScsCommander.getInstance().getNextHandle();
	
	/** Handle associated with the general open file picker dialog */
	protected final int 			OPENFILE_REQUEST = ScsCommander.getInstance().getNextHandle();
	
	/** Handle associated with the gallery picker dialog */
	protected final int 			GALLERY_REQUEST = ScsCommander.getInstance().getNextHandle();
	
	/**
	 * Watches the root layout to report soft keyboard visibility. onEmoticonButtonClicked reads
	 * it, and onResume asks it to re-evaluate.
	 */
	private SoftKeyboardMonitor		mSoftKeyboardMonitor;
    
    /**
     * Set when the emoticon button is tapped while the keyboard is up. The popup is then shown
     * only after the keyboard hides, in handleOnKeyboardInvisible.
     */
    private boolean 				mEmoticonPopupPending;
    
    /**
     * Emoticon picker built once in onCreate. Its item positions line up with the smileys array
     * defined next to it.
     */
    private QuickAction 			mEmoticonQuickActionPopup;
    
    /**
     * Anchor used when the emoticon popup is shown after the keyboard closes.
     */
    private ImageView 				mEmoticonButton;
    
    /**
     * Bare jid from the intent's bare_jid extra. Both receivers compare incoming jids against it,
     * so broadcasts about other contacts are ignored.
     */
    private String					mFarEndBareJid;
    
    /**
     * Name from the display_name extra, substituted into the popup texts.
     */
    private String					mDisplayName;

    /**
     * Conversation shared with the chat manager. Sending, clearing, marking as read, the title and
     * the list loader all go through it.
     */
    protected ImConversation        mImConversation;

    /**
     * Kept so updateMessageList can restart the same loader with the same callbacks.
     */
    private ImContactScreenLoaderCallbacks mLoaderCallbacks;
    
    /**
     * Application chat manager, taken in onCreate before the conversation is looked up.
     */
    private ScsChatManager 			mChatManager;
    
    /**
     * Transcript list showing the conversation's messages.
     */
    private ListView				mImListView;
    
    /**
     * Cursor adapter whose cursor is replaced by the loader callbacks on each load.
     */
    private ImConversationListAdapter	mImConversationAdapter;
    
    /**
     * File chosen by the picker, held between filePicked and finished. It is set back to null in
     * both finished and finishedWithError.
     */
    private File					mFileToTransfer;
    
    /**
     * Picker for the current attach request. It is created from the options menu and set to null
     * when it finishes, so onActivityResult forwards results only while a picker is active.
     */
    private FileAttachmentPicker	mFilePicker;
    
    /** Is Typing custom icon */
    private ImageView mIsTypingIcon;
    
    /**
     * True while the speech recognizer is in front. onPause then skips announcing ACTIVE, so the
     * far end keeps seeing COMPOSING.
     */
    private boolean 			mbSpeechRecActive;
    
    /**
     * Timer whose expiry announces PAUSED. afterTextChanged arms it, and it is disarmed whenever
     * announceNewChatState runs with updateUi true.
     */
    private InsomniousTimer mIsTypingTimer = null;
    
    /**
     * Application singleton, assigned first in onCreate because nearly every later step uses it.
     */
    private ScsCommander			mApp;
    
    /**
     * Thread whose looper delivers mPresenceReceiver broadcasts. onDestroy quits it after that
     * receiver is unregistered.
     */
    private HandlerThread			mHandlerThread;
	
	/** Presence changed broadcast receiver */
    private BroadcastReceiver mPresenceReceiver = new BroadcastReceiver()
    {
        // Runs on mHandlerThread, not the UI thread, because this receiver is registered with that
        // thread's handler. The list refresh it triggers is therefore moved to the UI thread by
        // onImConversationMessageListChange.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (action.equals("com.jaltatia.ScsCommander.NEW_MUC_PRESENCE_IN_CONVERSATION"))
            {
                final String farEndBareJid = intent.getStringExtra("far_end_bare_jid");
                Log.d("ScsCommander", "onImConversationChanged " + farEndBareJid + ":" + mFarEndBareJid);

                // Only updates for the conversation shown here reload the list; room presence for
                // any other far end is dropped.
                if (mFarEndBareJid.equals(farEndBareJid))
                {
                	onImConversationMessageListChange();
                }
            }            
        }
    };

    
	/** IM message activity broadcast receiver */
    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        // Dispatches on the intent action and runs on the main thread, since mReceiver is
        // registered without a handler. Each branch that carries a contact jid first compares it
        // with mFarEndBareJid.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (action.equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.PRESENCE_CHANGED"))
            {
            	String fullJid = intent.getStringExtra("jid");
            	// Presence intents carry a full jid. Stripping the resource part after the slash
            	// gives the bare form that mFarEndBareJid holds.
            	String bareJid = StringUtils.parseBareAddress(fullJid);
            	
            	if (mFarEndBareJid.equals(bareJid))
            	{
            		String presenceState = intent.getStringExtra("presence_state");
            		String statusMessage = intent.getStringExtra("status_message");
            		boolean isGeoLocationProvider = intent.getBooleanExtra("is_location_provider", false);
            		boolean isCalendarPresenceAvailable = intent.getBooleanExtra("has_calendar_info", false);
                    boolean onThePhone = intent.getBooleanExtra("is_on_the_phone", false);
            		
            		// XmppPresence.valueOf expects presence_state to hold a constant name exactly.
            		// An unmatched name throws IllegalArgumentException and a missing extra throws
            		// NullPointerException, and this branch catches neither.
            		onPresenceChange(XmppPresence.valueOf(presenceState), statusMessage, isGeoLocationProvider, isCalendarPresenceAvailable, onThePhone);
            	}
            }
            else if (action.equals("com.jaltatia.ScsCommander.NEW_MESSAGE_IN_CONVERSATION"))
            {
                final String farEndBareJid = intent.getStringExtra("far_end_bare_jid");
                Log.d("ScsCommander", "onImConversationChanged " + farEndBareJid + ":" + mFarEndBareJid);

                // New messages for this far end reload the transcript; messages for other
                // conversations are ignored.
                if (mFarEndBareJid.equals(farEndBareJid))
                {
                	onImConversationMessageListChange();
                }
            }
            else if (action.equals("com.jaltatia.ScsCommander.AvatarCacheManager.AVATAR_CHANGED_ACTION"))
            {
        		// Any avatar change redraws this contact's avatar, whichever contact the broadcast
        		// was about.
        		updateAvatarImage();            	
            }
            else if (action.equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_DISCONNECTED"))
            {            	
            	// All three connection actions call updateWindowControls, which reads the agent's
            	// current state rather than the event, so the order in which they arrive does not
            	// matter.
            	updateWindowControls();
            }
            else if (action.equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_CONNECTED"))
            {
               	updateWindowControls();
            }
            else if (action.equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_OPERATIONAL"))
            {            
            	updateWindowControls();
            }
            else if (action.equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.OBSERVER_ADDED"))
            {
                String jid = intent.getStringExtra("jid");

                if (jid.equals(mFarEndBareJid))
                {
                	// Observer add and remove broadcasts repaint the watcher icon directly from
                	// the action, without asking the observer manager.
                	updateObserverRichPresenceButtonState(true);
                }
            }
            else if (action.equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.OBSERVER_REMOVED"))
            {
                String jid = intent.getStringExtra("jid");
				
                if (jid.equals(mFarEndBareJid))
                {
                	updateObserverRichPresenceButtonState(false);
                }
            }
            else if (action.equals("com.jaltatia.ScsCommander.ScsFollowManager.intent.action.FOLLOW_STATE_UPDATED"))
            {
                String jid = intent.getStringExtra("jid");
                // A missing follow extra counts as not followed.
                boolean follow = intent.getBooleanExtra("follow", false);
                
                if (jid.equals(mFarEndBareJid))
                {
                	updateFollowRichPresenceButtonState(follow);
                }
            }
            else if (action.equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_USER_ACTION_PENDING_ACTION"))
            {
            	// Pending and no-pending user action broadcasts only toggle the progress indicator
            	// in the header.
            	showUserActionInProgress();
            }
            else if (action.equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_NO_USER_ACTION_PENDING_ACTION"))
            {
                hideUserActionInProgress();
            }
            else if (action.equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.CHAT_STATE"))
            {
                String jid = intent.getStringExtra("full_jid");
                String chatStateString = intent.getStringExtra("chat_state");
                
                // Needs both extras and a known far end. A label fromXmppChatStateLabel cannot
                // parse, or any other failure, is logged by the catch below and otherwise ignored.
                if (jid != null && chatStateString != null && mFarEndBareJid != null)
                {
	    			try
					{
	                   	ScsChatState newState = ScsChatState.fromXmppChatStateLabel(chatStateString);
	                   	// Chat states arrive with a full jid, so the resource is stripped before
	                   	// comparing with the bare far-end jid.
	                   	jid = StringUtils.parseBareAddress(jid);
	                	if (mFarEndBareJid.equals(jid))
	                	{
	                	    updateChatStateUi(newState);
	                	}
					}
	    			catch (Exception e)
					{
	    				Log.e("ScsCommander", "onReceive caught exception: " + e.getMessage(), e);
					}
                }
            }
        }
    };

	/** SCS Agent result listener */
	private ScsResultListener mResultListener = new ScsResultListener(toString())
	{
		// Answer to the queryLocation call made in onGeoPresenceRichPresenceButtonClicked. It
		// swaps the progress bar back for the geo button and lists each returned location in a
		// popup. A null or empty list shows the no-location popup instead. The result code and
		// missing capability name are not consulted.
		@Override
		public void onQueryCurrentLocationResult(ScsResult result, String missingCapabilityName, final ArrayList<ScsLocation> locations, int handle)
		{
			dismissQuickActionDialog();
			
			mGeoPresenceRichPresenceProgressBar.setVisibility(View.GONE);
			mGeoPresenceRichPresenceButton.setVisibility(View.VISIBLE);
			
			// Only a non-empty list builds the location popup; null and empty lists both fall
			// through to the no-location popup.
			if (locations != null && locations.size() != 0)
			{
				mQuickActionDialog  = new QuickAction(ImContactScreen.this);

		        for (ScsLocation locationInfo : locations)
				{
					ActionItem item = new ActionItem();
					
					// Each title is the location text followed by its friendly date in
					// parentheses, so two fixes at one place are told apart by time.
					item.setTitle(locationInfo.getAsText() + " (" + FriendlyDateFormatter.getFriendlyDateString(locationInfo.getDate(), getResources(), true, true) + ")");
					mQuickActionDialog.addActionItem(item);
				}

				// The popup is anchored on the geo button, which was made visible again just
				// above.
				mQuickActionDialog.show(mGeoPresenceRichPresenceButton);
	        	
				mQuickActionDialog.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener()
				{
			        @Override
		        	public void onItemClick(int index, Object actionItemId)
					{
		        		dismissQuickActionDialog();
		        		
		        		ArrayList<ScsLocation> singleLocation = new ArrayList<ScsLocation>();
		        		
		        		// The tapped index is used directly on locations, which lines up because
		        		// items were added in list order.
		        		singleLocation.add(locations.get(index));
		        		
	    				// Show the selected location on the map screen
	    				Intent intent = new Intent("com.jaltatia.ScsCommander.intent.action.SHOW_MAP_SCREEN");
	    				
	    				intent.putParcelableArrayListExtra("locations", singleLocation);

	    				// With is_live false, the map screen gets this one stored location. The
	    				// live path from the geo button passes jids instead.
	    				intent.putExtra("is_live", false);

	    				// Started through the application object rather than this activity, which
	    				// requires FLAG_ACTIVITY_NEW_TASK.
	    				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    					
	    				mApp.startActivity(intent);
					}
				});
			}
			else
			{
				showNoLocationPopup();
			}
		}
		
		// Reports the outcome of a makeCall issued from onCallButtonClicked.
		// SCS_CALL_FACILITY_NOT_SET shows nothing. SCS_OK or any non-empty feedback text goes to
		// the feedback renderer; anything else shows the generic failure. Example: a failed result
		// that carries the feedback "busy" still shows "busy".
		@Override
		public void onMakeCallResult(ScsResult result, String userFeedback, int handle)
		{
			Log.d("ScsCommander", "onMakeCallResult(" + handle + "):" + result + "; nl resp=" + userFeedback);
			
			if (result != ScsResult.SCS_CALL_FACILITY_NOT_SET)
			{			
				if (result == ScsResult.SCS_OK || (userFeedback != null && userFeedback.length() != 0))
				{
					mApp.getScsUserFeedbackRenderer().provideUserFeedback(userFeedback, ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, null);
				}
				else
				{
					UiUtils.showOperationFailedFeedback();
				}
			}
		}
	};
	
    private FileAttachmentPicker.FileAttachmentPickerOwner mPickerOwner = new FileAttachmentPicker.FileAttachmentPickerOwner()
	{
		// Only remembers the file; the transfer itself starts in finished(). This method returns
		// false in every case.
		@Override
		public boolean filePicked(File file, FileAttachmentPicker.FileSource fileSource)
		{
			boolean transferFile = false;
			
			if (file != null)
			{
				Log.d("ScsCommander", "filePicked file " + file.getAbsolutePath());
				
				mFileToTransfer = file;
			}
			else
			{
				Log.w("ScsCommander", "filePicked file is null");
			}
					
			return transferFile; 
		}
		
		// Shows the error feedback and drops both the pending file and the picker, so a later
		// finished call would find nothing to send.
		@Override
		public void finishedWithError(int error, FileAttachmentPicker.FileSource fileSource)
		{
			Log.w("ScsCommander", "finishedWithError finished with error " + error);
			
			UiUtils.showFeedback(error);
			
			mFileToTransfer = null;
			mFilePicker = null;
		}
		
		// Sends the remembered file, if any, through onTransferFileSelected and shows a failure
		// notice when that returns false. The file and picker are cleared either way, so the next
		// attach starts fresh.
		@Override
		public void finished()
		{
			Log.d("ScsCommander", "finished");

			if (mFileToTransfer != null)
			{
				boolean ret = onTransferFileSelected(mFileToTransfer);
				
				if (ret == false)
				{
					UiUtils.showOperationFailedFeedback();
				}
			}
			
			mFileToTransfer = null;
			mFilePicker = null;
		}
		
		@Override
		public Activity getOwnerActivity()
		{
			return ImContactScreen.this;
		}

		// The five handle getters give the picker the same request codes that onActivityResult
		// checks before forwarding results back to it.
		@Override
		public int getVideoRequestHandle()
		{
			return VIDEO_REQUEST;
		}

		@Override
		public int getPhotoRequestHandle()
		{
			return PICTURE_REQUEST;
		}

		@Override
		public int getAudioRequestHandle()
		{
			return AUDIO_REQUEST;
		}

		@Override
		public int getOpenFileRequestHandle()
		{
			return OPENFILE_REQUEST;
		}

		@Override
		public int getGalleryRequestHandle()
		{
			return GALLERY_REQUEST;
		}
	};
    
    
	//**********************************************************************************
	//
	// Implementation
	//
	//**********************************************************************************

	protected void updateChatStateUi(ScsChatState state)
	{
		// COMPOSING shows the animated typing icon and PAUSED the static stopped-typing icon.
		// Every other state stops any running animation and hides the icon. The default label
		// comes first only in text; the switch still matches the named cases.
		switch (state)
		{
		default:
			AnimationDrawable animation;

			Drawable drawable = mIsTypingIcon.getDrawable();
			
			// Only an AnimationDrawable is stopped. After PAUSED the icon holds a static image,
			// and before any state it may hold none.
			if (drawable != null && drawable instanceof AnimationDrawable)
			{
				// Stop the typing animation if it is still running
				animation = (AnimationDrawable)drawable;
				
				if (animation.isRunning()) animation.stop();
			}
			
			mIsTypingIcon.setVisibility(View.GONE);
			break;
		case COMPOSING:
			mIsTypingIcon.setVisibility(View.VISIBLE);
			// The cast below needs the is_typing resource to load as an AnimationDrawable.
			mIsTypingIcon.setImageResource(R.drawable.is_typing);
			
			// Start the typing animation
			animation = (AnimationDrawable)mIsTypingIcon.getDrawable();
			animation.start();
			break;
		case PAUSED:
			mIsTypingIcon.setVisibility(View.VISIBLE);
			mIsTypingIcon.setImageResource(R.drawable.stopped_typing);
			break;
		}
	}
	
	protected void updateWindowControls()
	{
    	// Maps the agent to three tiers. Operational enables every control. Connected but not
    	// operational keeps text, send, mic, calendar and on-the-phone, and disables call,
    	// conference, follow, observer and geo. Disconnected, or no agent at all, disables them
    	// all. The initial true values are overwritten on every path.
    	boolean isOperational = true;
    	boolean isFeatureConnectable = true;
    	boolean isConnected = true;
		ScsAgentService.LocalBinder agent = mApp.getScsAgent();

		if (agent != null)
    	{
    		if (agent.isOperational())
    		{
    			isOperational = true;
    			isFeatureConnectable = true;
    			isConnected = true;
    		}
    		else if (agent.isConnected() == false)
    		{
    			isOperational = false;
    			isFeatureConnectable = false;
    			isConnected = false;
    		}
    		else
    		{
    			isOperational = false;
    			isFeatureConnectable = true;
    			isConnected = true;
    		}
    	}
    	else
    	{
    		Log.w("ScsCommander", "updateWindowControls SCS agent is null");
    		isOperational = false;
			isFeatureConnectable = false;
			isConnected = false;
    	}
    	
    	// Edit text, send and mic follow isConnected. Call, conference, follow, observer and geo
    	// need isOperational. Calendar and on-the-phone follow isFeatureConnectable, which is set
    	// the same as isConnected on every path.
    	mEditTextView.setEnabled(isConnected);
    	mEditTextView.setClickable(isConnected);
    	mSendButton.setEnabled(isConnected);
    	mCallButton.setEnabled(isOperational);
    	mConferenceButton.setEnabled(isOperational);
    	mMicButton.setEnabled(isConnected);
    	mFollowRichPresenceButton.setEnabled(isOperational);
    	mObserverRichPresenceButton.setEnabled(isOperational);
    	mCalendarRichPresenceButton.setEnabled(isFeatureConnectable);
    	mGeoPresenceRichPresenceButton.setEnabled(isOperational);
    	mOnThePhoneRichPresenceButton.setEnabled(isFeatureConnectable);

		// The geo progress bar is hidden and the button restored on every refresh, even if a
		// location query is still outstanding.
		mGeoPresenceRichPresenceProgressBar.setVisibility(View.GONE);
		mGeoPresenceRichPresenceButton.setVisibility(View.VISIBLE);
		
		// Presence is read from the agent only when it can serve it. Otherwise the contact shows
		// offline with an empty status and every rich-presence icon inactive.
		if (isFeatureConnectable)
    	{
    		queryUpdatePresence();
    	}
    	else
    	{
    		onPresenceChange(XmppPresence.OFFLINE, "", false, false, false);
    	}
		
		// Observer and follow icons are repainted from their managers on each refresh, so a state
		// missed while away is corrected on resume.
		updateObserverRichPresenceButtonState();
		updateFollowRichPresenceButtonState();
	}
	
	/**
	 * Returns true only when the chat manager accepts the send. A null file or unknown far end
	 * returns false, which makes finished() show a failure notice.
	 */
	protected boolean onTransferFileSelected(File file)
	{
		boolean transferFile = false;
		
		Log.d("ScsCommander", "onTransferFileSelected " + file);
		
		if (file == null)
		{
			Log.e("ScsCommander", "onTransferFileSelected file is null");
		}
		else if (mFarEndBareJid != null)
		{
			transferFile = mChatManager.sendFile(mFarEndBareJid, file, true);
		}
		else
		{
			Log.e("ScsCommander", "onTransferFileSelected can't find full jid " + file.getName());
		}
		
		return transferFile; 
	}

	/**
	 * Replaces any open popup with one item saying no location is known for the contact, anchored
	 * on the geo button. Tapping the item closes it.
	 */
	protected void showNoLocationPopup()
	{
		dismissQuickActionDialog();
		
		mQuickActionDialog  = new QuickAction(ImContactScreen.this);		
       	ActionItem item = new ActionItem();

        // The string resource takes the display name as its format argument.
        item.setTitle(getResources().getString(R.string.no_location_info_for, mDisplayName));
 		mQuickActionDialog.addActionItem(item);
 		mQuickActionDialog.show(mGeoPresenceRichPresenceButton);
    	
		mQuickActionDialog.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener()
		{
	        @Override
        	public void onItemClick(int index, Object actionItemId)
			{
        		dismissQuickActionDialog();				
			}
		});
	}
	
	/**
	 * Asks the follow manager for the current state. The overload below takes the state directly,
	 * as the follow broadcast does.
	 */
	private void updateFollowRichPresenceButtonState()
	{
		boolean followed = isFollowed();
		
		updateFollowRichPresenceButtonState(followed);
	}
	protected void updateFollowRichPresenceButtonState(boolean followed)
	{
		mFollowRichPresenceButton.setImageResource(followed == true ? R.drawable.im_contact_rich_presence_follow_active_button: R.drawable.im_contact_rich_presence_follow_inactive_button);
	}
	
	/**
	 * Asks the observer manager for the current state. The overload below is also called straight
	 * from the observer add and remove broadcasts.
	 */
	private void updateObserverRichPresenceButtonState()
	{
		boolean isObserver = isObserver();
		
		updateObserverRichPresenceButtonState(isObserver);
	}
	protected void updateObserverRichPresenceButtonState(boolean isObserver)
	{
		mObserverRichPresenceButton.setImageResource(isObserver ? R.drawable.im_contact_rich_presence_watcher_active_button: R.drawable.im_contact_rich_presence_watcher_inactive_button);
	}
	
	private boolean isObserver()
	{
		return mApp.getObserverManager().isObserver(mFarEndBareJid);
	}
	
	private boolean isFollowed()
	{
		return mApp.getFollowManager().isUserFollowed(mFarEndBareJid);
	}
	
    /**
     * mApp and the content view come first, then mFarEndBareJid, which the receivers compare
     * against. The conversation comes next, since the title, adapter and loader all need it.
     * mIsTypingTimer is created near the end; the text watcher uses it only once onResume sets
     * mbResumed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	Log.d("ScsCommander", "onCreate");
    	
        super.onCreate(savedInstanceState);
        
    	mApp = ScsCommander.getInstance();
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.im_contact_screen);

        Window window = getWindow();
        // Keeps the keyboard closed when the screen opens. Tapping the input switches the mode to
        // visible in its click listener.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        // Later lookups, receiver filtering and the loader id all depend on this extra; onCreate
        // does not check it for null.
        mFarEndBareJid = getIntent().getStringExtra("bare_jid");
        
        // Remove all messages from this IM conversation that are waiting in queue for
        // the screen reader to play back.
        mApp.getScsUserFeedbackRenderer().removeMessagesFromSpeakQueue(mFarEndBareJid);
                        
        // Locate custom presence status icon
        mPresenceIconView = (ImageView) this.findViewById(R.id.im_contact_presence_icon);

    	// Locate custom rich-presence watched by icon
        mObserverRichPresenceButton = (ImageView) this.findViewById(R.id.im_contact_rich_presence_watcher_icon);

        mObserverRichPresenceButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	onWatcherRichPresenceButtonClicked();
            }
        });

    	// Locate custom rich-presence calendar icon
        mCalendarRichPresenceButton = (ImageView) this.findViewById(R.id.im_contact_rich_presence_calendar_icon);
        
        mCalendarRichPresenceButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
            	onCalendarRichPresenceButtonClicked();
            }
        });
        
    	// Locate custom rich-presence geo-presence icon
        mGeoPresenceRichPresenceButton = (ImageView) this.findViewById(R.id.im_contact_rich_presence_geo_presence_icon);
        
        mGeoPresenceRichPresenceButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	onGeoPresenceRichPresenceButtonClicked();
            }
        });

    	// Locate custom rich-presence geo-presence progress icon
        mGeoPresenceRichPresenceProgressBar = (ProgressBar) this.findViewById(R.id.im_contact_rich_presence_geo_presence_progress_icon);

    	// Locate custom rich-presence follow me icon
        mFollowRichPresenceButton = (ImageView) this.findViewById(R.id.im_contact_rich_presence_follow_icon);
        
        mFollowRichPresenceButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	onFollowRichPresenceButtonClicked();
            }
        });
		
    	// Locate custom rich-presence on the phone icon
        mOnThePhoneRichPresenceButton = (ImageView) this.findViewById(R.id.im_contact_rich_presence_on_the_phone_icon);
        
        mOnThePhoneRichPresenceButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	onOnThePhoneRichPresenceButtonClicked();
            }
        });
                
        // Locate custom user action pending action icon
        mUserActionInProgressBar = (ProgressBar) this.findViewById(R.id.im_contact_user_action_pending);
        
        // Locate simple status message textview
        mStatusMessageView = (TextView) this.findViewById(R.id.im_contact_status_text);
                        
        mDisplayName = getIntent().getStringExtra("display_name");

        String roomName = getIntent().getStringExtra("room_name");
        String chatModerator = getIntent().getStringExtra("chat_moderator");
        // descriptor_required defaults to true when the extra is absent.
        boolean bDescriptorRequired = getIntent().getBooleanExtra("descriptor_required", true);

        mEditTextView = (EditText) this.findViewById(R.id.im_chat_input_text);
        mEditTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
        		Window window = getWindow();
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
        });

        // An Enter key-down sends the message and returns true to consume the key. Other keys, and
        // Enter key-up, return false and keep default handling.
        mEditTextView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
               // if the event is a key down event on the enter button
               if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    (keyCode == KeyEvent.KEYCODE_ENTER)) {
                  // Send the edit text content to the outside world
            	   sendMessage();
                  return true;
               }
               return false;
            }
        });
        
        mEditTextView.addTextChangedListener(new TextWatcher()
        {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				// Changes made while not resumed, such as text set in onActivityResult, announce
				// nothing. Non-empty text announces COMPOSING and restarts the 5 s timer; an
				// emptied field announces ACTIVE. Example: typing and then stopping for 5 s gives
				// COMPOSING, then PAUSED from the timer. Clearing the field after send gives
				// ACTIVE.
				if (mbResumed)
				{
					if (mEditTextView.getText().length() > 0)
					{
						announceNewChatState(ScsChatState.COMPOSING, true);
						
						// Disarm the user is typing timer in case is was already armed and re-arm it for another 5 seconds 
						mIsTypingTimer.disarmTimer();
						mIsTypingTimer.armTimer(CHAT_STATE_TRANSITION_TIME_INTERVAL, sDummyIntent);
					}
					else
					{
						announceNewChatState(ScsChatState.ACTIVE, true);
					}
				}				
			}
        	
        });

        // The chat manager must be set before the conversation lookup below and before any send or
        // clear call.
        mChatManager = mApp.getChatManager();

        // Get the ImConversation with the far end
        mImConversation = mChatManager.getImConversation(mFarEndBareJid, null, mDisplayName, true, roomName, bDescriptorRequired, chatModerator);

        TextView isLoggedInView = (TextView) this.findViewById(R.id.im_contact_name_text);
        // The header title comes from the conversation rather than from the display_name extra.
        isLoggedInView.setText(mImConversation.getTitle());
        
        // View instance that displays the message history related to the IM conversation
        mImListView = (ListView) findViewById(R.id.im_chat_listview);
        
        // Always scrolls to the newest message and anchors the list at the bottom, as a chat
        // transcript.
        mImListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        mImListView.setStackFromBottom(true);
        
        // The adapter starts with no cursor; the loader's onLoadFinished supplies one.
        mImConversationAdapter = new ImConversationListAdapter(this, null, mImConversation);

        // The loader set up next is keyed by the hash of the far-end bare jid. updateMessageList
        // restarts it under the same id, so both must hash the same jid.
        mImListView.setAdapter(mImConversationAdapter);

		// Ensure a loader is initialized and active.
        mLoaderCallbacks = new ImContactScreenLoaderCallbacks(mImConversationAdapter);
		
        // use the hash of the far end bare jid as loader id
        getSupportLoaderManager().initLoader(mImConversation.getFarEndBareJid().hashCode(), null, mLoaderCallbacks);

		// Register local broadcast receiver to pick up user events
		IntentFilter filter = new IntentFilter();
        
        // Monitor presence changes
        filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.PRESENCE_CHANGED");

        // Awake ourself when there is a new event
        filter.addAction("com.jaltatia.ScsCommander.NEW_MESSAGE_IN_CONVERSATION");

        // Monitor IM/Avatar changes
        filter.addAction("com.jaltatia.ScsCommander.AvatarCacheManager.AVATAR_CHANGED_ACTION");
        
        // Monitor User action change to show progress icon
        filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_USER_ACTION_PENDING_ACTION");

        // Monitor User action change to un-show progress icon
        filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_NO_USER_ACTION_PENDING_ACTION");

        // Pick XMPP connection changes
        filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_CONNECTED");
        // Connected, disconnected and operational broadcasts all lead to updateWindowControls.
        filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_DISCONNECTED");
        filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_OPERATIONAL");
        
        // Add Observer state update
        filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.OBSERVER_ADDED");
        // Observer add and remove are handled as separate actions, each carrying the jid extra.
        filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.OBSERVER_REMOVED");
        
        // Add follow state update
        filter.addAction("com.jaltatia.ScsCommander.ScsFollowManager.intent.action.FOLLOW_STATE_UPDATED");
        
		// Register for chat state announcements
		filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.CHAT_STATE");
		
		// From TIRAMISU on, runtime receivers take an export flag. RECEIVER_NOT_EXPORTED keeps
		// other apps from sending to this one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(mReceiver, filter);
		}

        // A dedicated looper thread delivers room presence broadcasts so their handling starts off
        // the main thread; onDestroy quits it.
        HandlerThread handlerThread = new HandlerThread("ImContactScreen_HandlerThread");
        handlerThread.start();
        mHandlerThread = handlerThread;
        Looper looper = handlerThread.getLooper();
        Handler handler = new Handler(looper);

        filter = new IntentFilter();

        filter.addAction("com.jaltatia.ScsCommander.NEW_MUC_PRESENCE_IN_CONVERSATION");
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            // The null permission means senders need none. The handler makes onReceive run on
            // mHandlerThread.
            registerReceiver(mPresenceReceiver, filter, null, handler, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(mPresenceReceiver, filter, null, handler);
        }

        // Starts delivery of agent callbacks such as location and call results to this listener;
        // onDestroy stops it.
        mResultListener.start(this);
        
        mSendButton = (Button) this.findViewById(R.id.im_chat_send_button);

        mSendButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
            	sendMessage();        	
            }
        });
        
    	// locate Make call button
        mCallButton = (ImageButton) this.findViewById(R.id.im_contact_call_button);
        mCallButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onCallButtonClicked();
            }
        });
        
    	// locate Conference button
        mConferenceButton = (ImageButton) this.findViewById(R.id.im_contact_conf_button);
        mConferenceButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onConferenceButtonClicked();
            }
        });

        // Speech rec icon
        mMicButton = (ImageView) this.findViewById(R.id.im_chat_input_mic);
        
        // The mic gets a click listener only if some activity can handle ACTION_RECOGNIZE_SPEECH.
        // Otherwise it shows a disabled icon and stays disabled.
        PackageManager pm = getPackageManager();

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);

        // Check if speech to text service is present
        if (list.size() != 0)
        {
            mMicButton.setOnClickListener(new View.OnClickListener()
    		{
    		 @Override
    		 public void onClick(View v)
    		 {
    		     Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    		     intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    		     intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getResources().getString(R.string.speak_text));

    		     try
    		     {
	    		     // The flag is set just after launching, so the onPause that follows as the
	    		     // recognizer comes to the front keeps the COMPOSING state announced next.
	    		     startActivityForResult(intent, SPEECH_REC_REQUEST);
	    		     mbSpeechRecActive = true;
    				 announceNewChatState(ScsChatState.COMPOSING, true);
    		     }
    		     catch (ActivityNotFoundException anfe)
    		     {
	 					// If no recognizer answers at click time, a message is shown and no chat
	 					// state changes.
	 					mApp.getScsUserFeedbackRenderer().provideUserFeedback(getResources().getString(R.string.speech_recognizer_absent), ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, getResources().getString(R.string.speech_recognizer_absent));
    		     }
    		 }
    		});
            
            mMicButton.setImageDrawable(getResources().getDrawable(R.drawable.speech_rec_white));
        }
        else
        {
            mMicButton.setImageDrawable(getResources().getDrawable(R.drawable.speech_rec_white_disabled));
            mMicButton.setEnabled(false);
        }

        // Eleven emoticon items are added, in the same order as the smileys array below.
        mEmoticonQuickActionPopup  = new QuickAction(ImContactScreen.this);
       	ActionItem item = new ActionItem();
       	
       	item.setIcon(getResources().getDrawable(R.drawable.im_chat_smiley_android_smile));
 		mEmoticonQuickActionPopup.addActionItem(item);

       	item.setIcon(getResources().getDrawable(R.drawable.im_chat_smiley_android_cry));
 		mEmoticonQuickActionPopup.addActionItem(item);

       	item.setIcon(getResources().getDrawable(R.drawable.im_chat_smiley_android_angry));
 		mEmoticonQuickActionPopup.addActionItem(item);

       	item.setIcon(getResources().getDrawable(R.drawable.im_chat_smiley_android_blush));
 		mEmoticonQuickActionPopup.addActionItem(item);

       	item.setIcon(getResources().getDrawable(R.drawable.im_chat_smiley_android_grin));
 		mEmoticonQuickActionPopup.addActionItem(item);

       	item.setIcon(getResources().getDrawable(R.drawable.im_chat_smiley_android_cool));
 		mEmoticonQuickActionPopup.addActionItem(item);

       	item.setIcon(getResources().getDrawable(R.drawable.im_chat_smiley_android_conf));
 		mEmoticonQuickActionPopup.addActionItem(item);
       	item.setIcon(getResources().getDrawable(R.drawable.im_chat_smiley_android_kiss));
 		mEmoticonQuickActionPopup.addActionItem(item);

       	item.setIcon(getResources().getDrawable(R.drawable.im_chat_smiley_android_sad));
 		mEmoticonQuickActionPopup.addActionItem(item);

       	item.setIcon(getResources().getDrawable(R.drawable.im_chat_smiley_android_scared));
 		mEmoticonQuickActionPopup.addActionItem(item);

       	item.setIcon(getResources().getDrawable(R.drawable.im_chat_smiley_android_gasp));
 		mEmoticonQuickActionPopup.addActionItem(item);

 		// Position i is inserted when popup item i is tapped. For example, index 4 inserts ":-D".
 		final String[] smileys = {":-)", ":'-(", ":O",":-[", ":-D", "B-)", "o_O", ":-*", ":(", ":-!", ":-O"};
       	
 		mEmoticonQuickActionPopup.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener()
		{
	        @Override
        	public void onItemClick(int index, Object actionItemId)
			{
        		try
        		{
        			// The smiley is inserted at the cursor. An out-of-range index or selection
        			// throws, and the catch logs it instead of crashing.
        			mEditTextView.getText().insert(mEditTextView.getSelectionStart(), smileys[index]);            		
        		}
        		catch (Exception e)
        		{
        			Log.e("ScsCommander", "Invalid index: " + index, e);
        		}
			}
		});

        mEmoticonButton = (ImageView) this.findViewById(R.id.im_chat_emoticon);

        mEmoticonButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
            	onEmoticonButtonClicked(view);
            }
        });

        mIsTypingIcon = (ImageView)this.findViewById(R.id.im_is_typing);
        
        // With updateUi false, announcing PAUSED leaves the timer itself untouched.
        mIsTypingTimer = new InsomniousTimer(new InsomniousTimer.InsomniousTimerUser()
        {
			@Override
			public void onTimerExpired(Intent expiredTimerKey)
			{
				Log.d("ScsCommander", "onTimerExpired");
				announceNewChatState(ScsChatState.PAUSED, false);
			}        	
        });
        
        updateAvatarImage();
        
        // The monitor watches the root layout. Its callbacks let the emoticon popup wait until the
        // keyboard has closed.
        mSoftKeyboardMonitor = new SoftKeyboardMonitor(findViewById(R.id.im_contact_screen_layout));
        
        mSoftKeyboardMonitor.setOnSoftkeyboardChangeListener(new SoftKeyboardMonitor.OnSoftkeyboardChangeListener()
		{
			@Override
			public void onKeyboardVisible(View monitoredView)
			{
				handleOnKeyboardVisible();
			}
			
			@Override
			public void onKeyboardInvisible(View monitoredView)
			{
				handleOnKeyboardInvisible();
			}
		});
        
    }
    
    /**
     * Dismissing and nulling together make a repeated call a no-op and leave no old popup on
     * screen when a new one is stored.
     */
    private void dismissQuickActionDialog()
    {
    	if (mQuickActionDialog != null)
    	{
    		mQuickActionDialog.dismiss();
    		mQuickActionDialog = null;
    	}
	}
    
    /**
     * Shows one popup line saying whether isObserver() holds for the contact. Tapping it only
     * closes it; no observer state changes.
     */
    protected void onWatcherRichPresenceButtonClicked()
	{
		dismissQuickActionDialog();
		
		mQuickActionDialog  = new QuickAction(ImContactScreen.this);
      	ActionItem item = new ActionItem();
      	
      	if (isObserver())
		{
           	item.setTitle(getResources().getString(R.string.is_observing_location, mDisplayName));
		}
		else
		{
           	item.setTitle(getResources().getString(R.string.is_not_observing_location, mDisplayName));
		}
		
		mQuickActionDialog.addActionItem(item);
		mQuickActionDialog.show(mObserverRichPresenceButton);
    	
		mQuickActionDialog.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener()
		{
	        @Override
        	public void onItemClick(int index, Object actionItemId)
			{
        		dismissQuickActionDialog();				
			}
		});
	}

    /**
     * Shows the agent's calendar information for the contact, formatted by
     * CalendarInfoStringCreator, in a popup on the calendar button. Without an agent nothing
     * happens.
     */
    protected void onCalendarRichPresenceButtonClicked()
	{
		ScsAgentService.LocalBinder agent = mApp.getScsAgent();		
		
		if (agent != null)
    	{
        	mQuickActionDialog  = new QuickAction(ImContactScreen.this);
          	ActionItem item = new ActionItem();
          	
         	item.setTitle(CalendarInfoStringCreator.toString(agent.getCalendarPresenceInformation(mFarEndBareJid), getApplicationContext()));
    		mQuickActionDialog.addActionItem(item);
    		mQuickActionDialog.show(mCalendarRichPresenceButton);
        	
    		mQuickActionDialog.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener()
    		{
    	        @Override
            	public void onItemClick(int index, Object actionItemId)
    			{
    	        	dismissQuickActionDialog();
    			}
    		});
    	}
	}

    /**
     * If the contact provides location, opens the map with its jid. Otherwise it asks the agent
     * for known locations and swaps the geo button for a progress bar until
     * onQueryCurrentLocationResult arrives. A query the agent refuses shows the no-location popup
     * at once. Nothing happens without an agent.
     */
    protected void onGeoPresenceRichPresenceButtonClicked()
	{
		ScsAgentService.LocalBinder agent = mApp.getScsAgent();
		
		if (agent != null)
    	{
    		if (agent.isLocationProvider(mFarEndBareJid))
    		{
    			ArrayList<String> jids = new ArrayList<String>();
    			
    			jids.add(mFarEndBareJid);
    			
				// Show the contact's live location on the map screen
				Intent intent = new Intent("com.jaltatia.ScsCommander.intent.action.SHOW_MAP_SCREEN");
				
				intent.putStringArrayListExtra("jids", jids);

				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
				mApp.startActivity(intent);
    		}
    		else
    		{
     			// The handle 0 comes back in the result callback, which does not use it.
     			ScsResult result = agent.queryLocation(mFarEndBareJid, mResultListener, 0);
    			
    			if (result != ScsResult.SCS_OK)
    			{
    				showNoLocationPopup();
    			}
    			else
    			{
    				// updateWindowControls and the result callback both swap these back, so the
    				// spinner cannot stay up across a reconnect.
    				mGeoPresenceRichPresenceButton.setVisibility(View.GONE);
    				mGeoPresenceRichPresenceProgressBar.setVisibility(View.VISIBLE);
    			}
    		}
    	}
	}

    /**
     * Shows one popup line saying whether the follow manager reports the contact as followed.
     * Tapping it only closes it.
     */
    protected void onFollowRichPresenceButtonClicked()
	{
		dismissQuickActionDialog();
		
		mQuickActionDialog  = new QuickAction(ImContactScreen.this);		
       	ActionItem item = new ActionItem();
        
		if (isFollowed())
		{
         	item.setTitle(getResources().getString(R.string.you_are_following, mDisplayName));
		}
		else
		{
         	item.setTitle(getResources().getString(R.string.you_are_not_following, mDisplayName));
		}

		mQuickActionDialog.addActionItem(item);
		mQuickActionDialog.show(mFollowRichPresenceButton);
    	
		mQuickActionDialog.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener()
		{
	        @Override
        	public void onItemClick(int index, Object actionItemId)
			{
        		dismissQuickActionDialog();				
			}
		});
	}

    /**
     * Builds the text from the agent's on-the-phone info. Null info or not on the phone gives the
     * not-on-phone text; otherwise the remote party is added when it has text. The popup is only
     * shown when an agent is present.
     */
    protected void onOnThePhoneRichPresenceButtonClicked()
	{
		dismissQuickActionDialog();
		
		mQuickActionDialog  = new QuickAction(ImContactScreen.this);		
       	ActionItem item = new ActionItem();

       	ScsAgentService.LocalBinder agent = mApp.getScsAgent();		
		
		if (agent != null)
    	{
    		ContactDescriptor.OnThePhonePresenceInfo onThePhonePresenceInfo = agent.getOnThePhonePresenceInformation(mFarEndBareJid);

            if (onThePhonePresenceInfo == null || onThePhonePresenceInfo.isOnThePhone() == false)
            {
	         	item.setTitle(getResources().getString(R.string.is_not_on_phone, mDisplayName));
            }
            else
            {
            	String remotePartyDetails = onThePhonePresenceInfo.getRemotePartyDetails();
            	
            	// Example: with remote party details present, the on-phone-with text takes two
            	// arguments, the display name and the details.
            	if (remotePartyDetails != null && remotePartyDetails.length() > 0)
            	{
    	         	item.setTitle(getResources().getString(R.string.is_on_phone_with, mDisplayName, remotePartyDetails));
            	}
            	else
            	{
    	         	item.setTitle(getResources().getString(R.string.is_on_phone, mDisplayName));
            	}
            }

    		mQuickActionDialog.addActionItem(item);
    		mQuickActionDialog.show(mOnThePhoneRichPresenceButton);
        	
    		mQuickActionDialog.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener()
    		{
    	        @Override
            	public void onItemClick(int index, Object actionItemId)
    			{
    	        	dismissQuickActionDialog();				
    			}
    		});
    	}
	}
    
	/**
	 * With the keyboard hidden, the popup appears at once. Otherwise the keyboard is hidden first
	 * and the pending flag lets handleOnKeyboardInvisible show the popup afterwards.
	 */
	protected void onEmoticonButtonClicked(View view)
	{
        if (mSoftKeyboardMonitor.isKeyboardVisible() == false)
        {
        	mEmoticonQuickActionPopup.show(view);
            
			mEmoticonPopupPending = false;
        }
        else
        {
            mEmoticonPopupPending = true;
	        
	        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        
	        inputManager.hideSoftInputFromWindow(mEditTextView.getWindowToken(), 0); 
        }
	}

	protected void handleOnKeyboardInvisible()
	{
		// Clearing the flag first means one tap shows the popup at most once, even if the keyboard
		// toggles again.
		if (mEmoticonPopupPending)
		{
			mEmoticonPopupPending = false;
			
        	mEmoticonQuickActionPopup.show(mEmoticonButton);
		}
	}

	protected void handleOnKeyboardVisible()
	{
	}

	/**
	 * Restarting the loader under the far-end jid's hash runs a fresh query, and onLoadFinished
	 * then swaps the adapter's cursor. The guard covers calls made before onCreate has set up the
	 * loader.
	 */
	private void updateMessageList()
	{
		Log.d("ScsCommander", "updateMessageList");
		
		if (mLoaderCallbacks != null && mImConversation != null)
		{
			getSupportLoaderManager().restartLoader(mImConversation.getFarEndBareJid().hashCode(), null, mLoaderCallbacks);
		}
	}
	
    /**
     * Use to hook the java option list menus from android to the phone options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.im_contact_screen_options_menu, menu);
        return true;
    }
    
    /**
     * Called when the menu is displayed 
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
		return true;
    }
 
    /**
     * Called when one of the menu items is selected
     * Used to clear the conversation or to attach a file
     */
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Clear and attach are checked separately. Every selection returns true, handled or not.
        if (item.getItemId() == R.id.clear_conversation) {
            mChatManager.clearImConversation(mImConversation, true);
        }
        if(item.getItemId() == R.id.attach_file) {
        	// The picker reports through mPickerOwner and is kept so onActivityResult can forward
        	// its results to it.
        	mFilePicker = new FileAttachmentPicker(mPickerOwner, mSendButton);
        }
        return true;
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
    	Log.d("ScsCommander", "onActivityResult " + requestCode + " " + resultCode);
    	
    	// Any returning activity ends the speech state, including the file pickers.
    	mbSpeechRecActive = false;
    	
	    // A speech result fills the input and announces PAUSED, and a cancelled recognizer
	    // announces nothing here. Every other request code announces ACTIVE.
	    if (requestCode == SPEECH_REC_REQUEST)
	    {
	        if (resultCode == Activity.RESULT_OK)
	        {
	            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

	            // The recognizer lists hypotheses best first, so the first is used. The cursor is
	            // then put at the end of the inserted text.
	            mEditTextView.setText(results.get(0));
	            mEditTextView.requestFocus();
	            mEditTextView.setSelection(mEditTextView.getText().length());
				// Announce that a new, paused, chat state has been entered
				announceNewChatState(ScsChatState.PAUSED, true);
	        }
	    }
	    else
	    {
	    	announceNewChatState(ScsChatState.ACTIVE, true);
	    }
	    // Picker results go to the active picker; if none exists, the result is only logged.
	    if (requestCode == PICTURE_REQUEST || requestCode == VIDEO_REQUEST ||
	    	requestCode == GALLERY_REQUEST || requestCode == AUDIO_REQUEST || requestCode == OPENFILE_REQUEST)
	    {
	    	if (mFilePicker != null) {
	    		mFilePicker.onActivityResult(requestCode, resultCode, data);
	    	} else {
	    		Log.w("ScsCommander", "onActivityResult FilePicker is null " + requestCode + " " + resultCode);	        		    		
			}
		}
	    
	    super.onActivityResult(requestCode, resultCode, data);
	}

	private void updateAvatarImage()
	{
		final ImageView avatarImageView = (ImageView) findViewById(R.id.im_contact_avatar);
	    
		// The framed avatar is rebuilt from the far-end jid on every call, including each avatar
		// change broadcast.
		final Drawable framedAvatar = FramedAvatarBitmap.getFramedAvatar(mFarEndBareJid, FramedAvatarBitmap.FrameType.WHITE_FRAME_WITH_SHADOW);
		
        avatarImageView.setImageDrawable(framedAvatar);
	}
	
	/**
	 * Reads presence, status and three rich-presence flags from the agent. A missing agent or no
	 * presence record shows offline with an empty status and all flags off.
	 */
	protected void queryUpdatePresence()
	{
		ScsAgentService.LocalBinder agent = mApp.getScsAgent();
		XmppPresenceAndStatusMessage presenceAndStatus = null;
		boolean isGeoLocationProvider = false;
		boolean isCalendarInfoAvailable = false;
    	boolean onThePhone = false;
		
		if (agent != null)
    	{
    		presenceAndStatus = agent.getUserXmppPresenceAndStatus(mFarEndBareJid);
    		isGeoLocationProvider = agent.isLocationProvider(mFarEndBareJid);
    		isCalendarInfoAvailable = agent.hasCalendarInformation(mFarEndBareJid);
    		onThePhone = agent.isOnThePhone(mFarEndBareJid);
    	}
    	else
    	{
    		Log.e("ScsCommander", "queryUpdatePresence SCS agent is null");
    	}
		
		if (presenceAndStatus != null)
		{
			onPresenceChange(presenceAndStatus.getPresence(), presenceAndStatus.getStatusMessage(), isGeoLocationProvider, isCalendarInfoAvailable, onThePhone);
		}
		else
		{
			onPresenceChange(XmppPresence.OFFLINE, "", false, false, false);
		}
	}
	
	@Override
	protected void onRestart()
	{
		Log.d("ScsCommander", "onRestart");
		
		super.onRestart();
	}

	@Override
	protected void onStart()
	{
		// Messages are marked read both here and in onStop, so messages that arrive while the
		// screen is visible are covered too.
		Log.d("ScsCommander", "onStart");
		
		// Mark this message as read
		mChatManager.markMessagesAsRead(mImConversation);
		
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		Log.d("ScsCommander", "onStop");
		
		// Mark this message as read
		mChatManager.markMessagesAsRead(mImConversation);
		
		super.onStop();
	}

	/**
	 * Refreshes what may have changed while away: controls, presence, the action indicator and the
	 * keyboard state. mbResumed is set before the broadcast, so text changes from then on announce
	 * chat states.
	 */
	@Override
	protected void onResume() {
		Log.d("ScsCommander", "onResume");
		
        super.onResume();
        
        mbSpeechRecActive = false;
        
        mEditTextView.requestFocus();

        updateWindowControls();
		
		hideUserActionInProgress();

		mSoftKeyboardMonitor.reEvaluate();
		
		// Mark onResume in effect
		mbResumed = true;
		
        // Announce the far end of the conversation now in focus
        announceNewUserFarBareJid(mFarEndBareJid);
	}
	
	/**
	 * Broadcasts which far end is now in front; onPause sends null to clear it.
	 */
	private void announceNewUserFarBareJid(String farendBareJid)
	{
        Intent intent = new Intent();
        
        intent.setAction("com.jaltatia.ScsCommander.ui.ImContactScreen.UserChangeAction");
        intent.putExtra("IM_USER_FAREND_BAREJID_EXTRA", farendBareJid);

        sendBroadcast(intent);		
	}

	@Override
    public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		// Regaining focus redraws the typing indicator from the chat state stored on the
		// conversation, which may have changed while another window had focus.
		if (hasFocus)
		{
			if (mImConversation != null)
			{
				updateChatStateUi(mImConversation.getChatState());
			}
		}
    }
    
	private void showUserActionInProgress()
	{
		mUserActionInProgressBar.setVisibility(View.VISIBLE);
	}

	private void hideUserActionInProgress()
	{
		mUserActionInProgressBar.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onPause()
	{
		Log.d("ScsCommander", "onPause");
		
		// Cleared first, so text changes during and after pause announce nothing.
		mbResumed = false;
		
		super.onPause();

		// Keep the composing state while the speech recognizer is in front
		if (mbSpeechRecActive == false)
		{
			announceNewChatState(ScsChatState.ACTIVE, true);
		}
		
        // A null extra tells listeners that no conversation is in front.
        announceNewUserFarBareJid(null);
	}
		
	protected void onImConversationMessageListChange()
	{
		// mPresenceReceiver calls this from its handler thread, so the loader restart and adapter
		// refresh are posted to the UI thread.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				updateMessageList();
				
				mImConversationAdapter.notifyDataSetChanged();
			}
		});
	}

	
	protected void onPresenceChange(XmppPresence presence, String statusMessage, boolean isGeoLocationProvider, boolean isCalendarPresenceAvailable, boolean onThePhone)
	{
		// A null status is treated as empty, and each " - " separator becomes a line break. For
		// example, "Away - lunch" shows as two lines.
		if (statusMessage == null)
			statusMessage = "";

		statusMessage = statusMessage.replace(" - ", "\r\n");

		mStatusMessageView.setText(statusMessage);
    	
    	mPresenceIconView.setImageResource(PresenceIconSelector.getDrawableFromPresenceState(presence));

        mGeoPresenceRichPresenceButton.setImageResource(isGeoLocationProvider == true ? R.drawable.im_contact_rich_presence_geo_presence_active_button: R.drawable.im_contact_rich_presence_geo_presence_inactive_button);
        
        mCalendarRichPresenceButton.setImageResource(isCalendarPresenceAvailable == true ? R.drawable.im_contact_rich_presence_calendar_active_button: R.drawable.im_contact_rich_presence_calendar_inactive_button);

        mOnThePhoneRichPresenceButton.setImageResource(onThePhone == true ? R.drawable.im_contact_rich_presence_on_the_phone_active_button: R.drawable.im_contact_rich_presence_on_the_phone_inactive_button);
    }
		

	protected void sendMessage()
	{
		Log.d("ScsCommander", "sendMessage");
		
		// ACTIVE is announced first, even for empty text. A full jid whose resource ends in -bcast
		// asks for confirmation; on confirm the jid is reset with updateJid(null) before sending.
		// Example: resource "desk-bcast" shows the dialog, while "desk" sends directly. Non-empty
		// text is cleared and the keyboard hidden in both cases.
		boolean sendMessage = true;
		
		// Announce the active chat state to the selected contact
		announceNewChatState(ScsChatState.ACTIVE, true);
		
		// Handle message send
        final String message = mEditTextView.getText().toString();
		
        if (message != null && message.length() != 0)
        {
        	String jid = mImConversation.getFarEndFullJid();
        	
        	// With no full jid known, the message is sent directly without the broadcast check.
        	if (jid != null)
        	{
        		String resource = StringUtils.parseResource(jid); 
        		
        		if (resource != null && resource.endsWith(BROADCAST_RESOURCE_SUFFIX))
        		{
        			// show alert dialog
        			new AlertDialog.Builder(this)
        			.setIcon(android.R.drawable.ic_dialog_alert)
        			.setTitle(R.string.send_ims_title)
        			.setMessage(R.string.really_send_ims)
        			.setPositiveButton(R.string.confirm_positive, new DialogInterface.OnClickListener()
        				{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// drop the broadcast resource from the conversation jid
								mImConversation.updateJid(null);
								
								mChatManager.sendMessage(mImConversation, message);
							}
        				})
        			.setNegativeButton(R.string.confirm_negative, null)
                    .show();
        			
        			// The dialog's positive button sends instead, using the message captured
        			// above, so clearing the field below does not lose it.
        			sendMessage = false;
        		}
        	}
        	
        	if (sendMessage)
        	{
        		mChatManager.sendMessage(mImConversation, message);
        	}

        	mEditTextView.setText("");

            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            
            inputManager.hideSoftInputFromWindow(mEditTextView.getWindowToken(), 0);
        }
	}
	
	/**
	 * With an agent present, looks up the contact descriptor. An unknown contact shows a failure,
	 * and an unsupported call shows not-allowed. Phone numbers arrive asynchronously, and makeCall
	 * runs once per returned number, each reporting to mResultListener. An empty list places no
	 * call, and nothing happens without an agent.
	 */
	protected void onCallButtonClicked()
	{
		ScsAgentService.LocalBinder agent = mApp.getScsAgent();
		
		if (agent != null)
		{
			UniversalContactDescriptor contactDescriptor = mApp.getUniversalContactProvider().getContactDescriptorByJid(mFarEndBareJid);

			if (contactDescriptor != null)
			{
				if (contactDescriptor.isCallOperationSupported())
				{
					// The contact type is captured here and placed in each call context built in
					// the callback.
					final UniversalContactType contactType = contactDescriptor.getType_doNotTestResult();

					AsyncResultHandler<List<String>> phoneNumbersHandler = new AsyncResultHandler<List<String>>()
					{
                        @Override
                        public void processResult(ScsResult callResult, List<String> phoneNumbers)
                        {
                            if (callResult == ScsResult.SCS_OK)
                            {
                                // The agent is read again when the callback runs, and the calls
                                // are skipped if it is gone by then.
                                final ScsAgentService.LocalBinder scsAgent = mApp.getScsAgent();

                                if (scsAgent != null)
                                {
                                    Log.i("ScsCommander", "onCallButtonClicked::processResult: calling: " + phoneNumbers);

                                    for (String number : phoneNumbers)
                                    {
                                        ScsResult result = scsAgent.makeCall(number, false, new ScsCallContext(ScsCallContext.CallOrigination.ImScreen, contactType), mResultListener, 0);

                                        if (result != ScsResult.SCS_OK)
                                        {
                                            UiUtils.showOperationFailedFeedback(result);

                                            Log.e("ScsCommander", "onCallButtonClicked failed " + result);
                                        }
                                    }
                                }
                            }
                            else
                            {
                                Log.e("ScsCommander", "onCallButtonClicked::processResult: " + callResult);

                                UiUtils.showOperationFailedFeedback();
                            }
                        }
                    };

					// The callback may run after this method has returned, which is why it
					// captures contactType as final.
					contactDescriptor.getPrimaryPhoneNumbers(true, phoneNumbersHandler);
				}
				else
				{
					Log.d("ScsCommander", "not supported");
					UiUtils.showFeedback(R.string.operation_not_allowed);
				}
			}
			else
			{
				Log.d("ScsCommander", "null contact for " + mFarEndBareJid);
				UiUtils.showOperationFailedFeedback();
			}
		}
	}
	
	/**
	 * Broadcasts a one-element list holding the contact's unique key to the conference tab, then
	 * closes this screen. An unknown contact shows a failure and keeps the screen open.
	 */
	protected void onConferenceButtonClicked()
	{
		// Get the contact descriptor
        UniversalContactDescriptor contactDescriptor = mApp.getUniversalContactProvider().getContactDescriptorByJid(mFarEndBareJid);
        
        if (contactDescriptor != null)
		{
			ArrayList uniqueKeys = new ArrayList();
			
			uniqueKeys.add(contactDescriptor.getUniqueKey());
			
			Intent intent = new Intent();
			
			intent.setAction("com.jaltatia.ScsCommander.ui.SWITCH_TO_CONFERENCE_TAB_INTENT");
			intent.putParcelableArrayListExtra("c2i", uniqueKeys);
			sendBroadcast(intent);
			
			// Close the IM screen
			finish();
		}
		else
		{
			UiUtils.showOperationFailedFeedback();
		}
	}

	/**
	 * Skips any far end whose bare jid contains "conference", so such jids get no chat states.
	 * Otherwise updateUi true disarms the typing timer before the agent sends the state; failures
	 * are only logged. Example: a keystroke's COMPOSING disarms the timer, then the watcher
	 * re-arms it for 5 s.
	 */
	protected void announceNewChatState(ScsChatState state, boolean updateUi)
	{
		String farendJid = mImConversation.getFarEndBareJid();

        if (farendJid.contains("conference") == false)
        {
        	Log.d("ScsCommander", "announceNewChatState jid: " + farendJid + " " + state.name() + " " + updateUi);

        	if (updateUi)
	        {
	       		mIsTypingTimer.disarmTimer();
	        }

        	ScsAgentService.LocalBinder agent = mApp.getScsAgent();
				
			if (agent == null)
			{
				Log.e("ScsCommander", "announceNewChatState failed agent is null");
			}
			else
			{
				// Inform the far end of the new chat state
				ScsResult result = agent.changeChatState(farendJid, state);

				if (result != ScsResult.SCS_OK)
				{
					Log.e("ScsCommander", "Failed to change the chat state");
				}
			}
        }
	}
	
	@Override
	protected void onDestroy()
	{
		Log.d("ScsCommander", "onDestroy");
		
		// ACTIVE is sent before teardown so the far end is not left on COMPOSING or PAUSED. This
		// needs mImConversation and the timer, both set in onCreate.
		announceNewChatState(ScsChatState.ACTIVE, true);
		
		unregisterReceiver(mReceiver);
		
		unregisterReceiver(mPresenceReceiver);
		
		// The handler thread is quit only after its receiver is unregistered, so no new broadcast
		// is posted to a stopped looper.
		mHandlerThread.quit();

        mResultListener.stop(this);
        
		super.onDestroy();
	}

	/**
	 * Creates the cursor loader for the adapter's conversation and hands each finished cursor to
	 * the adapter. On reset, the adapter's cursor is set to null.
	 */
	private class ImContactScreenLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor>
	{
		/**
		 * The same adapter as the activity's mImConversationAdapter, passed in at construction.
		 */
		private ImConversationListAdapter mImConversationAdapter;
		
		ImContactScreenLoaderCallbacks(ImConversationListAdapter imConversationAdapter)
		{
			mImConversationAdapter = imConversationAdapter;
		}
		
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle bundle)
		{
			Log.d("ScsCommander", "onCreateLoader " + id);
			
			// Only one loader is used, so the ID is not checked.
			return new ImContactScreenCursorLoader(mImConversationAdapter.getContext(), mImConversationAdapter.getImConversation());
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
		{
			Log.d("ScsCommander", "onLoadFinished " + loader.toString());
			
			// Each reload replaces the adapter's cursor with the new result.
			mImConversationAdapter.changeCursor(cursor);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader)
		{
			Log.d("ScsCommander", "onLoaderReset " + loader.toString());
			
			mImConversationAdapter.changeCursor(null);
		}
	}
}
