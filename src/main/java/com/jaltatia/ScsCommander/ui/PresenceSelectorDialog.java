/*
 * Lets the user pick available, away or do-not-disturb and enter a status message, keeping up to
 * five recent messages per presence in shared preferences. Each presence button calls
 * processPresenceChange. That method records the choice, reloads the stored messages for that
 * presence into the auto-complete list, puts the newest one in the text box and highlights the
 * matching button. onStart seeds this from the current local presence. onOk moves the typed
 * message to the front of the stored list and announces the presence only when the agent is
 * connected or operational.
 */
package com.jaltatia.ScsCommander.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.ScsSharedPreferences;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppPresence;

import java.util.Arrays;
import java.util.LinkedList;

class PresenceSelectorDialog extends Dialog 
{
	/**
	 * Cap on stored status messages per presence, enforced in onOk.
	 */
	private static final int MAXIMUM_SUGGESTIONS_SIZE = 5;

	private AutoCompleteTextView mStatusMessage;
	private ImageView mAvailButton;
	private ImageView mAwayButton;
	private ImageView mDndButton;
	/**
	 * Stays AVAILABLE until onStart or a button tap changes it; onOk stores history under this
	 * value and announces it.
	 */
	private XmppPresence mSelectedPresence = XmppPresence.AVAILABLE;
	private ScsSharedPreferences mSharedPreferences;
	/**
	 * Backing list for the suggestions; the adapter copies it into an array, so every change is
	 * followed by a new adapter.
	 */
	private LinkedList<String> mSuggestedStatuses = new LinkedList<String>();
	
	public PresenceSelectorDialog(Context context) 
	{
		super(context);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.presence_selector_dialog);
		mSharedPreferences = ScsSharedPreferences.getInstance();

		//initialize the status message auto-complete-list
		mStatusMessage = (AutoCompleteTextView)findViewById(R.id.status_message_input_text);
		
		// Built from the still-empty list, so no suggestions exist until onStart runs
		// processPresenceChange.
		mStatusMessage.setAdapter(new ArrayAdapter<String>(context, R.layout.auto_complete_list, mSuggestedStatuses.toArray(new String[]{})));
		// Suggestions appear after a single typed character.
		mStatusMessage.setThreshold(1);
		mStatusMessage.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			public void onFocusChange(View v, boolean hasFocus)
			{
				if(hasFocus)
				{
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}	
		});


		//initialize the presence selector radio buttons
		mAvailButton = (ImageView)findViewById(R.id.button_presence_available);
		mAvailButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onAvailable();
			}	
		});

		mAwayButton = (ImageView)findViewById(R.id.button_presence_away);
		mAwayButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onAway();
			}	
		});
		
		mDndButton = (ImageView)findViewById(R.id.button_presence_dnd);
		mDndButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onDnd();
			}	
		});
		
		//ok and cancel buttons
		Button okButton = (Button)findViewById(R.id.select_presence_ok_button);
		okButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onOk();
			}	
		});
		
		Button cancelButton = (Button)findViewById(R.id.select_presence_cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onCancel();
			}
		});		
	}
	
	public AutoCompleteTextView getStatusMessage()
	{
		return mStatusMessage;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Runs each time the dialog is shown, so the selection follows the current local presence
		// rather than the last button tapped.
		initializeViews(ScsCommander.getInstance().getLocalPresenceManager().getPresenceState());
	}

	private void initializeViews(XmppPresence presenceState)
	{
		// Presence values with no case here change nothing, leaving the previous selection and
		// text in place.
		switch(presenceState)
		{
			case AVAILABLE:
			case CHAT:
				onAvailable();
				break;

			case AWAY:
			case EXTENDED_AWAY:
				onAway();
				break;

			case DO_NOT_DISTURB:
				onDnd();
				break;
		}
	}

	/**
	 * Highlights exactly one button: CHAT shares the available button, EXTENDED_AWAY shares the
	 * away button, and any other value clears all three.
	 */
	private void setSelectedPresenceButton(XmppPresence presenceState)
	{
		switch(presenceState)
		{
			case AVAILABLE:
			case CHAT:
				mAwayButton.setSelected(false);
				mDndButton.setSelected(false);
				mAvailButton.setSelected(true);
				break;

			case AWAY:
			case EXTENDED_AWAY:
				mAwayButton.setSelected(true);
				mDndButton.setSelected(false);
				mAvailButton.setSelected(false);
				break;

			case DO_NOT_DISTURB:
				mAwayButton.setSelected(false);
				mDndButton.setSelected(true);
				mAvailButton.setSelected(false);
				break;
				
			default:
				mAwayButton.setSelected(false);
				mDndButton.setSelected(false);
				mAvailButton.setSelected(false);
				break;
		}
	}

	protected void onDnd() 
	{
		processPresenceChange(XmppPresence.DO_NOT_DISTURB, "");
	}

	protected void onAway() 
	{
		processPresenceChange(XmppPresence.AWAY, "");
	}

	protected void onAvailable()
	{
		processPresenceChange(XmppPresence.AVAILABLE, "");
	}
	
	/**
	 * Each call throws away whatever was typed and shows the newest stored message for the new
	 * presence instead.
	 */
	private void processPresenceChange(XmppPresence presence, String defaultStatusMessage)
	{
		mSelectedPresence = presence;

		//stored status messages for this presence.
		String key = generateSharedPreferenceKey(mSelectedPresence);
		// The fallback is a one-element list holding defaultStatusMessage, so a presence with no
		// saved history offers just that default.
		LinkedList<String> values = mSharedPreferences.getStringList(key, new LinkedList<String>(Arrays.asList(defaultStatusMessage)));
		mSuggestedStatuses.clear();
		mSuggestedStatuses.addAll(values);

		//update the auto complete list values
		mStatusMessage.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.auto_complete_list, mSuggestedStatuses.toArray(new String[0])));
		
		//update the view with the selected presence.
		if (values.size() > 0)
		{
			// The first entry is the newest, because onOk always puts the entered message at the
			// front.
			setStatusMessageText(values.getFirst());
		}
		else
		{
			setStatusMessageText("");
		}
		setSelectedPresenceButton(mSelectedPresence);
	}
	
	protected void onOk()
	{
		//put the entered status first in the suggestions.
		String statusMessage = mStatusMessage.getText().toString();		
		// Dropping an existing copy first keeps the history free of duplicates when a stored
		// message is entered again.
		mSuggestedStatuses.remove(statusMessage);

		LinkedList<String> result = new LinkedList<String>();
		result.addAll(mSuggestedStatuses);
		result.addFirst(statusMessage);
		// Example: with stored [a, b, c, d, e] and new text x, result is [x, a, b, c, d, e], six
		// entries, so e is removed; entering c instead gives [c, a, b, d, e].
		while (result.size() > MAXIMUM_SUGGESTIONS_SIZE)
		{
			result.removeLast();
		}
				
		//persist the selections.
		String key = generateSharedPreferenceKey(mSelectedPresence);

		// Saved under the selected presence's key, so each presence keeps its own history.
		mSharedPreferences.putStringList(key, result);

		//announce this to the other end.
		ScsAgentService.LocalBinder mAgent = ScsCommander.getInstance().getScsAgent();
		// The history is saved even when offline; only the announcement requires an agent that is
		// connected or operational.
		if(mAgent == null || !(mAgent.isConnected() || mAgent.isOperational()))
		{
			ScsCommander.getInstance().getScsUserFeedbackRenderer().provideUserFeedback(ScsCommander.getInstance().getApplicationContext().getResources().getString(R.string.need_online_to_set_presence),
																						ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG,
																						null);
		}
		else
		{
			ScsCommander.getInstance().getLocalPresenceManager().announceNewLocalPresenceStateAndStatusMessage(mSelectedPresence, statusMessage);
		}
		
		// Closes the dialog in both branches.
		dismiss();
	}
	
    protected void onCancel()
	{
    	dismiss();
	}

    static String generateSharedPreferenceKey(XmppPresence presence)
    {
		// The key is the presence's toString() followed by _msg; toLowerCase applies only to the
		// suffix, so the presence part keeps its case.
		return presence.toString()+("_msg").toLowerCase();
    }
    
    private void setStatusMessageText(String text)
    {
    	mStatusMessage.setText(text);
    	// Selecting the whole text lets the user's first keystroke replace the suggested message.
    	mStatusMessage.selectAll();
    }
}
