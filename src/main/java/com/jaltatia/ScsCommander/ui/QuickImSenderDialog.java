/*
 * Small dialog that sends one text message to every recipient passed in the launching intent,
 * given as parallel lists of JIDs ("jid_array") and display names ("d_n_array") matched by index.
 * Text comes from typing or from the platform speech recognizer, whose first result replaces the
 * input. Sending goes through the application's chat manager, which fetches a conversation for
 * each recipient, and the dialog closes after the loop. Empty text does nothing, and a missing
 * chat manager reports a failure and keeps the dialog open.
 */
package com.jaltatia.ScsCommander.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsChatManager;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;

import java.util.ArrayList;
import java.util.List;

public class QuickImSenderDialog extends ApplicationKillableActivity
{
	private static ScsLog Log = new ScsLog(QuickImSenderDialog.class);

	// controls
	private EditText mTextInput;
	private ImageView mMicButton;
	private ImageView mEmoticonButton;
	private Button mSendButton;
	private Button mCancelButton;
	private ArrayList<String> mDestinationJids;
	private ArrayList<String> mDestinationDisplayNames;
	/**
	 * Request code for the speech recognizer; onActivityResult only uses results that carry this
	 * code together with RESULT_OK.
	 */
	private static final int SPEECH_REC_RESULT = 0;

	@Override
	protected void onCreate(Bundle icicle)
	{
		Log.d("ScsCommander", "onCreate this=" + this);
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.quick_im_sender);

		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		mTextInput = (EditText) findViewById(R.id.text_input);
		mMicButton = (ImageView) findViewById(R.id.mic);
		mEmoticonButton = (ImageView) findViewById(R.id.emoticon);
		mSendButton = (Button) findViewById(R.id.send);
		mCancelButton = (Button) findViewById(R.id.cancel);

		// Both lists are read as sent; onSendButtonClicked walks the JID list and pairs each entry
		// with the name at the same index.
		mDestinationJids = getIntent().getStringArrayListExtra("jid_array");
		mDestinationDisplayNames = getIntent().getStringArrayListExtra("d_n_array");

		mTextInput.setOnKeyListener(new View.OnKeyListener()
			{
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{
				    // Checking ACTION_DOWN sends once per Enter press, since the key-up event also
				    // reaches this listener and returns false.
				    if (event.getAction() == KeyEvent.ACTION_DOWN)
				    {
				        if (keyCode == KeyEvent.KEYCODE_ENTER)
				        {
				        	onSendButtonClicked();
				            return true;
				        }
				    }
				    return false;
				}
			});

		// The mic is hidden when no activity handles speech recognition; the click listener is
		// still attached below.
		if (speechRecSupported() == false)
		{
			mMicButton.setVisibility(View.GONE);
		} 
		mMicButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onMicButtonClicked();
			}
		});

		// Emoticons are not supported; hide the button
		mEmoticonButton.setVisibility(View.GONE);
		mEmoticonButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onEmoticonButtonClicked();
			}
		});

		mSendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onSendButtonClicked();
			}
		});

		mCancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onCancelButtonClicked();
			}
		});
	}

	/**
	 * Asks the package manager for activities resolving the recognize-speech intent; any match
	 * counts as supported.
	 */
	private boolean speechRecSupported()
	{
		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(
				new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() > 0)
		{
			return true;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d("ScsCommander", "onActivityResult " + requestCode + " " + resultCode);
		if (requestCode == SPEECH_REC_RESULT && resultCode == Activity.RESULT_OK)
		{
			// the resulting text is in the getExtras:
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			// Only the first candidate is used, and it replaces the current text rather than being
			// appended to it.
			mTextInput.setText(matches.get(0));
			// set the editText cursor to the end of the text
			mTextInput.requestFocus();
			// Puts the cursor after the recognized text so typing continues at the end.
			mTextInput.setSelection(mTextInput.getText().length());
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// The emoticon button is hidden, so there is nothing to do
	private void onEmoticonButtonClicked()
	{
	}

	/**
	 * Click on the MIC button
	 */
	private void onMicButtonClicked()
	{
		// launch speech to text activity
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		// Free-form model for dictated chat text; the prompt string is shown by the recognizer.
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
				getString(R.string.speak_text));
		try
		{
			// If no recognizer resolves at launch, ActivityNotFoundException is caught and the
			// user is told.
			startActivityForResult(intent, SPEECH_REC_RESULT);
		}
		catch (ActivityNotFoundException e)
		{
			// speech recognition activity not found
			ScsCommander.getInstance().getScsUserFeedbackRenderer().provideUserFeedback(
					getResources().getString(R.string.speech_recognizer_absent),
					ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG,
					getResources().getString(R.string.speech_recognizer_absent));
		}
	}

	/**
	 * Click on the send button
	 */
	private void onSendButtonClicked()
	{
		String text = mTextInput.getText().toString();
		// Empty input is ignored without closing the dialog.
		if (text == null || text.length() == 0)
		{
			return;
		}

		ScsChatManager chatManager = ScsCommander.getInstance().getChatManager();
		if (chatManager == null)
		{
			Log.e("ScsCommander", "ChatManager is null");
			ScsCommander.getInstance().getScsUserFeedbackRenderer().provideUserFeedback(
					getResources().getString(R.string.operation_failed),
					ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG,
					null);
			return;
		}

		int i = 0;
		// Each JID gets its own send of the same text; a missing name list or a name index past
		// its end leaves an empty display name, with the exception logged.
		for (String jid : mDestinationJids)
		{
			String displayName = "";
			try
			{
				displayName = mDestinationDisplayNames.get(i++);
			}
			catch (Exception e)
			{
				Log.e("ScsCommander", "onSendButtonClicked caused exception " + e.getMessage());
			}
			Log.d("ScsCommander", "sending IM to " + jid + " display name: " + displayName);

			// The agent may not be bound; the current user name is passed only when it is,
			// otherwise null.
			ScsAgentService.LocalBinder scsAgent = ScsCommander.getInstance().getScsAgent();
			chatManager.sendMessage(chatManager.getImConversation(
					jid,
					null,
					displayName,
					true,
					null,
					true,
					scsAgent != null ? scsAgent.getUserName() : null), text);
		}

		// Closes only after every recipient has been sent the text.
		finish();
	}

	/**
	 * Click on the cancel button
	 */
	private void onCancelButtonClicked()
	{
		finish();
	}
}
