/*
 * Shows toasts and speaks incoming instant messages aloud on Android, and keeps the user's
 * text-to-speech setting in line with what the device can do. Setup runs as a chain: an activity
 * starts the engine data check, its result creates a TextToSpeech engine, and onInit checks the
 * default locale's language before the speaking wrapper is built. Messages to speak go into a
 * concurrent queue and are spoken one at a time. Each utterance takes transient audio focus and
 * listens for calls, and its completion callback releases both and starts the next queued message.
 * Broadcast receivers stop speech when the ringer goes quiet or a call starts, and rebuild the
 * engine when the locale changes.
 */
package com.jaltatia.ScsCommander.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.jaltatia.ScsCommander.CommanderMgrComponentIf;
import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.TextToSpeech.ScsTextToSpeech;
import com.jaltatia.ScsCommander.TextToSpeech.TtsCommonUtteranceListener;
import com.jaltatia.ScsCommander.im.InstantMessageDescriptor;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsUserImInfo;
import com.jaltatia.ScsCommander.services.ScsAgent.ServerInformation;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppConnection;
import com.jaltatia.ScsCommander.utils.EmoticonTextMaker;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The Commander application provides two means of 
 * providing feedback: toasts and text to speech.<br><br>
 * use {@link #provideUserFeedback(String, TextDuration, String)} to 
 * provide toast alert to the user<br>
 * use {@link #provideUserSpeechFeedback(String)} to speak a text
 * <br>
 */
public class ScsUserFeedbackRenderer implements TextToSpeech.OnInitListener,TtsCommonUtteranceListener ,CommanderMgrComponentIf {

	   // Name of the constant used in Broadcast Receiver intent
	private static final String TOAST_INTENT = "com.jaltatia.ScsCommander.ui.ScsUserFeedbackRenderer.TOAST_INTENT";
	
	/**
	 * Application log wrapper, shared by all instances of the renderer.
	 */
	private static ScsLog Log = new ScsLog(ScsUserFeedbackRenderer.class);
	/**
	 * TTS requests code
	 */
	public static final int MY_DATA_CHECK_CODE = 1827313;

	/**
	 * Declared in the same order as the Toast constants, so ordinal() can be passed straight to
	 * Toast.makeText: LENGTH_SHORT gives 0 and LENGTH_LONG gives 1.
	 */
	public enum TextDuration {
		LENGTH_SHORT,
		LENGTH_LONG
	}

	private ScsCommander mApp;
	/**
	 * Guards initialize and terminate so that the main broadcast receiver is registered at most
	 * once and is only unregistered while registered.
	 */
	private boolean mInitialized;
	/**
	 * Raw engine, which exists from the successful data check or a locale change onward; speaking
	 * always goes through mTtsCompat.
	 */
	private TextToSpeech mTts;
	/**
	 * Bare JID of the sender of the most recently formatted message, used to skip repeating the
	 * sender's name and to find the conversation being spoken.
	 */
	private String mRecentReceivedImfarJid;
	
	/**
	 * Messages waiting to be spoken. It is a concurrent queue because messages can be added from
	 * other threads while utterance callbacks drain it.
	 */
	ConcurrentLinkedQueue<InstantMessageDescriptor> speakMessagesQueue = new ConcurrentLinkedQueue<InstantMessageDescriptor>();

	/**
	 * Set only after the default locale's language is confirmed available, so a non-null value is
	 * what isTextToSpeechAllowed and isTtsInitialized test for.
	 */
	private ScsTextToSpeech mTtsCompat = null;
	
	public ScsUserFeedbackRenderer(ScsCommander app) {
		mApp = app;
	}
	
	/**
	 * Handles toast requests from other threads, locale changes and ringer mode changes; it is
	 * registered in initialize.
	 */
	private BroadcastReceiver mReciever = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			onReceiveBroadcastIntent(intent);
		}
	};
	
	@SuppressLint("NewApi")
	AudioManager.OnAudioFocusChangeListener musicAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		  public void onAudioFocusChange(int focusChange) {
			 if(focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
				 Log.d("ScsCommander","musicAudioFocusChangeListener AudioManagerScs.AUDIOFOCUS_LOSS_TRANSIENT");
			} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				Log.d("ScsCommander","musicAudioFocusChangeListener AUDIOFOCUS_GAIN");
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			     Log.d("ScsCommander","musicAudioFocusChangeListener AUDIOFOCUS_LOSS");
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
				Log.d("ScsCommander","musicAudioFocusChangeListener AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
			}
		  }
		};
		
	/**
	 * True while callReceiver is registered; it lets repeated register and unregister calls be
	 * skipped.
	 */
	private boolean mCallReceiverRegistered;
	/**
	 * Registered only while an utterance holds audio focus, so that an answered or started call
	 * cuts the speech off and drops the pending messages.
	 */
	private BroadcastReceiver callReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context,
				final Intent intent) {
			Log.d("ScsCommander","callReceiver getAction "+intent.getAction());
			if(intent.getAction().equals("com.jaltatia.ScsCommander.voip.VoipManager.NEW_ESTABLISHED_CALL_INTENT")) {
				stopAudibleFeedback(true);
			}
			else if(intent.getAction().equals("com.jaltatia.ScsCommander.TelephonyStateMonitor.CALL_STATE_CHANGED")) {
				// A missing state extra counts as idle, so speech keeps going.
				int state = intent.getIntExtra("state", TelephonyManager.CALL_STATE_IDLE);
				if(state == TelephonyManager.CALL_STATE_OFFHOOK) {
					stopAudibleFeedback(true);
				}
			}
		}
	};
	
	private void onReceiveBroadcastIntent(Intent intent) {
		Log.d("ScsCommander","onReceiveBroadcastIntent");
		// Reached when provideUserFeedback was called off the UI thread; a receiver registered
		// without a handler runs on the main thread, so the toast can be shown here.
		if (intent.getAction().equals(TOAST_INTENT)) {
			String text;
			TextDuration duration;
			text = intent.getStringExtra("message");
			try {
				// If the cast fails, the toast falls back to the long duration.
				duration = (TextDuration) intent.getSerializableExtra("duration");
			} catch(Exception e){
				duration = TextDuration.LENGTH_LONG;
			}
			mApp.getApplication().getScsUserFeedbackRenderer().provideUserFeedback(text, duration,null);
		} else if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
				// Until the new engine finishes onInit, mTtsCompat stays null, so
				// isTextToSpeechAllowed rejects speech in the meantime.
				if (mApp.isTextToSpeechEnabled()) {
					// Recreate the engine for the new locale
					releaseMusicAudioFocus();
					unRegisterCallReceivers();
					if (mTtsCompat != null) mTtsCompat.shutdown();
					else if (mTts != null) mTts.shutdown();
					mTtsCompat = null;
					// onInit then checks the language of Locale.getDefault(), which is the new
					// locale by this point.
					mTts =new TextToSpeech(mApp, this);
				}
		}
		else if (intent.getAction().equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
			int ringerMode = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL);
			// Vibrate and silent both stop the current utterance and clear the queue. Normal mode
			// changes nothing here, and later speech is gated again by isTextToSpeechAllowed.
			if(ringerMode == AudioManager.RINGER_MODE_VIBRATE || ringerMode == AudioManager.RINGER_MODE_SILENT ) {
				stopAudibleFeedback(true);
			}
		}
	}

	/**
	 * audibleString is only logged here. A null or empty message shows nothing. Toasts must be
	 * made on the UI thread, so other threads hand the message to mReciever by broadcast, which
	 * only works after initialize has registered it.
	 */
	public void provideUserFeedback(String message, TextDuration duration,String audibleString) {
		Log.d("ScsCommander","===TTS audibleString " + audibleString);
		if (message == null || message.length() == 0)
			return;
		if (ScsCommander.isUiThread()) {
			Toast.makeText(mApp, message, duration.ordinal()).show();
		}else {
			Log.w("ScsCommander","provideUserFeedback called on non-UI thread");
			Intent intent = new Intent(TOAST_INTENT);
			intent.putExtra("message", message);
			intent.putExtra("duration", duration);
			mApp.sendBroadcast(intent);
		}
	}
	
	/**
	 * Speaks one received message through the queue, subject to the same engine, setting and
	 * ringer checks as plain text.
	 */
	public void provideUserSpeechFeedback(InstantMessageDescriptor instantMessageDescriptor) {
		if(isTextToSpeechAllowed()) {
			processMessageForspeak(instantMessageDescriptor);
		}
	}
	
	/**
	 * Plain text skips the message queue and goes straight to the engine's own queue once audio
	 * focus is granted.
	 */
	public void provideUserSpeechFeedback(String audibleText) {
		if (isTextToSpeechAllowed() && audibleText != null && audibleText.length() != 0)
			requestMusicAudioFocus(audibleText);
	}
	
	/**
	 * The activity's result for the returned request code has to be passed to onInitResult to
	 * finish setup.
	 */
	public int initializeWithActivity(Activity activity) {	
		return initiateTtsAvailabilityCheck( activity);
	}
	
	private synchronized void initialize() {		
		if (mInitialized) {
			Log.d("ScsCommander","initialize called more than once");
			return;
		}
		mInitialized = true;
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(TOAST_INTENT);
		filter.addAction(Intent.ACTION_LOCALE_CHANGED);
		filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// From Android 13 a dynamic receiver must state whether it is exported; not exported
			// keeps other apps from sending toast requests here.
			mApp.getApplicationContext().registerReceiver(mReciever, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mApp.getApplicationContext().registerReceiver(mReciever, filter);
		}
	}
	
	private synchronized void terminate() {
		if (!mInitialized) {
			Log.d("ScsCommander","terminate called while not initialized");
			return;
		}
		mInitialized = false;
		
		// Releases the focus and the call receiver first, then shuts down the engine through the
		// wrapper. After this, isTtsInitialized is false until the check chain runs again.
		mApp.unregisterReceiver(mReciever);
		
		releaseMusicAudioFocus();
		unRegisterCallReceivers();
		if (mTtsCompat != null){
			mTtsCompat.shutdown();
		    mTtsCompat = null;
		}			
		// Release resources
		mTts = null;
		speakMessagesQueue.clear();
	}
	// **********************
	// Text To Speech Section:
	// **********************
	
	public void onInitResult(Activity parent, int requestCode,int resultCode,Intent data) {
		// Entry point for the activity's onActivityResult; the activity passes on every result it
		// gets, and other request codes are ignored further down.
		processResultOfTtsAvailabilityCheck(parent,  requestCode,resultCode,data);
	}

	/**
	 * initiates an activity to check Text To Speech data availability
	 * @param activity caller 
	 * @return request code
	 */
	protected  int  initiateTtsAvailabilityCheck(Activity activity) {
		Log.d("ScsCommander","initiateTtsAvailabilityCheck");
    	// Aimed at the default engine's package when that engine handles the check action;
    	// otherwise any engine may answer.
    	Intent checkIntent = getDefaultEngineActionIntent("android.speech.tts.engine.CHECK_TTS_DATA");
        try {
           // Start the activity, the intent will be populated with the speech synthesis information installed on the device.
        	activity.startActivityForResult( checkIntent,ScsUserFeedbackRenderer.MY_DATA_CHECK_CODE);
        	
        } catch(Exception e) {
        	// No TTS engine is available on this device
        	Log.w("ScsCommander","initiateTtsAvailabilityCheck " + e.getMessage(), e);
        }
        // Returned even when the activity could not be started, so the return value does not show
        // whether the check began.
        return ScsUserFeedbackRenderer.MY_DATA_CHECK_CODE;
	}
	
	
	/**
	 * TTS availability callback 
	 * @param activity caller activity passed from initiateTtsAvailabilityCheck request
	 * @param requestCode request code passed from initiateTtsAvailabilityCheck request
	 * @param resultCode activity result 
	 * @param data Result data (if it is available)
	 */
	protected  void processResultOfTtsAvailabilityCheck(Activity activity,int requestCode,int resultCode,Intent data) {
	
		// Results for other requests made by the same activity end here.
		if (requestCode != ScsUserFeedbackRenderer.MY_DATA_CHECK_CODE)
			return;
		switch (resultCode) {
		case TextToSpeech.Engine.CHECK_VOICE_DATA_PASS:
			Log.d("ScsCommander","processResultOfTtsAvailabilityCheck TTS available");
			// Creation is asynchronous; the engine calls onInit on this object when it is ready.
			mTts =new TextToSpeech(mApp, this);
			break;
		default:// Install the missing speech syntheses data
			Log.d("ScsCommander","processResultOfTtsAvailabilityCheck TTS not available");
			// Any result other than a pass, including a cancelled check, offers to install data
			// and turns the setting off.
			showInstallTtsDataDialog(  activity);
			updateTTSPreferenceAndAnnounceChange(false);
		}
	
	}
	
	/**
	 * Writes the setting, then broadcasts the new value so that the settings screen can update its
	 * view.
	 */
	private void updateTTSPreferenceAndAnnounceChange(boolean ttsSupported) {
		//  update user setting
		Context context = ScsCommander.getInstance().getApplicationContext();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		// Update Preference
		prefsEditor.putBoolean("TEXT_TO_SPEECH_OPTION_KEY", ttsSupported);
		// commit writes synchronously, so the stored value is current before the broadcast goes
		// out.
		prefsEditor.commit();
		// notify setting change
		Intent intent = new Intent("com.jaltatia.ScsCommander.ui.SettingsActivity.TTS_REGISTRATION");
		intent.putExtra("TTS_ENABLE_STATUS_EXTRA", ttsSupported);
		mApp.sendBroadcast(intent);
	}
		
	
	/**
	 * Callers reach this only through isTextToSpeechAllowed, which ensures mTtsCompat is not null.
	 * If the engine is already speaking, onUtteranceCompleted will take the new message from the
	 * queue later.
	 */
	private void processMessageForspeak(InstantMessageDescriptor instantMessageDescriptor) {
		
		if (instantMessageDescriptor!=null) {
			speakMessagesQueue.add(instantMessageDescriptor);
			if(!mTtsCompat.isSpeaking()) {
				speakMessagesFromQueue();
			}
		}
	}
	
	/**
	 * Takes one message per call. If it formats to null or focus is refused, nothing is spoken and
	 * no completion callback follows, so the rest of the queue waits for the next message to
	 * arrive.
	 */
	private void speakMessagesFromQueue() {
		String messageToSpeak;
		// prepare the message to speak and send it to TextToSpeech module
		InstantMessageDescriptor instantMessageDescriptor = speakMessagesQueue.poll();
		if (instantMessageDescriptor != null ) {
			messageToSpeak = formatMessageToSpeak(instantMessageDescriptor);
			Log.d("ScsCommander","speakMessagesFromQueue messageToSpeak " + messageToSpeak);
			if(messageToSpeak != null){
				requestMusicAudioFocus(messageToSpeak); // Request Audio Focus
			}
		}
	}
	
	/**
	 * Returns null for a null or empty message. A sender is named only when they differ from the
	 * previous sender, compared without case. For example, two messages in a row from the same JID
	 * are prefixed once, and a third from another JID gets a prefix again.
	 */
	private String formatMessageToSpeak(InstantMessageDescriptor instantMessageDescriptor) {
		String messageText = null;
		if (instantMessageDescriptor.getMessage() != null && instantMessageDescriptor.getMessage().length() != 0) {
			messageText = instantMessageDescriptor.getMessage();
			if ( mRecentReceivedImfarJid == null || !(mRecentReceivedImfarJid.equalsIgnoreCase(instantMessageDescriptor.getFarEndBareJid())) ) {
				String senderName = instantMessageDescriptor.getSenderDisplayName();
				// Keeps only the part before the first '@', so a display name "name@host" becomes
				// "name".
				if (senderName.contains("@"))
					senderName = senderName.split("@")[0];
				
				messageText = mApp.getResources().getString(R.string.text_to_speech_message_from, senderName) + " "+ instantMessageDescriptor.getMessage();
			}			
			// Emoticons are removed after the prefix is added, so the spoken text has no emoticon
			// codes.
			messageText = EmoticonTextMaker.getTextWithOutEmoticons(mApp.getApplicationContext(), messageText).toString();
		    // Updated only for non-empty messages, so an empty message does not reset the prefix
		    // logic.
		    mRecentReceivedImfarJid = instantMessageDescriptor.getFarEndBareJid();
		}
		return messageText;
	}
	
	
	/**
	 * On FROYO or above requestAudioFocus before starting the speech and then release it in onUtteranceCompleted.
	 * Below FROYO the request fails and nothing is spoken.
	 * 
	 * @param audibleText
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	private void requestMusicAudioFocus(String audibleText) {
		Log.d("ScsCommander","requestMusicAudioFocus ");
		AudioManager am = (AudioManager)mApp.getSystemService(Context.AUDIO_SERVICE);
		// Starts as failed, so on devices below API 8, where focus cannot be requested, nothing is
		// spoken.
		int result = AudioManager.AUDIOFOCUS_REQUEST_FAILED;
		if (isDeviceApiAboveECLAIR_MR1())	{
		     // Transient focus with ducking lets other music keep playing at a lower volume during
		     // the utterance.
		     result = am.requestAudioFocus(musicAudioFocusChangeListener,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
		}
		if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)	{
		     // Start playback.
			Log.d("ScsCommander","requestMusicAudioFocus AUDIOFOCUS_REQUEST_GRANTED");
			// The call receiver is registered on a granted request unless already registered, and
			// unregistered in onUtteranceCompleted.
			registerCallReceivers();
			// The text is also the utterance id that onUtteranceCompleted gets back, and QUEUE_ADD
			// adds it after anything the engine is already speaking.
			mTtsCompat.speak(audibleText, TextToSpeech.QUEUE_ADD, audibleText);
		}
		else {
			Log.d("ScsCommander","requestMusicAudioFocus AUDIOFOCUS_REQUEST_FAILED");
		}
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	private void releaseMusicAudioFocus() {
		Log.d("ScsCommander","releaseMusicAudioFocus ");
		AudioManager am = (AudioManager)mApp.getSystemService(Context.AUDIO_SERVICE);
		if (isDeviceApiAboveECLAIR_MR1())	{
		     am.abandonAudioFocus(musicAudioFocusChangeListener);
		}
	}
	
	private synchronized void registerCallReceivers() {
		Log.d("ScsCommander","registerCallReceivers ");
		// Unregistering a receiver that is not registered throws IllegalArgumentException, so the
		// flag keeps registration and unregistration paired.
		if (mCallReceiverRegistered) return;
		mCallReceiverRegistered = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.jaltatia.ScsCommander.voip.VoipManager.NEW_ESTABLISHED_CALL_INTENT");
		filter.addAction("com.jaltatia.ScsCommander.TelephonyStateMonitor.CALL_STATE_CHANGED");
		mApp.getApplicationContext().registerReceiver(callReceiver,filter);
	}
		
	private synchronized void unRegisterCallReceivers() {
		Log.d("ScsCommander","unRegisterCallReceivers ");
		if (!mCallReceiverRegistered) return;
		mCallReceiverRegistered = false;
		mApp.getApplicationContext().unregisterReceiver(callReceiver);
	}
	
	/**
	 * Does nothing unless the engine is speaking. With true, pending messages are dropped as well;
	 * with false, they stay queued.
	 */
	public void stopAudibleFeedback(boolean audibleMessagesQueueClear) {
		if(mTtsCompat != null && mTtsCompat.isSpeaking()) {
			mTtsCompat.stop();
			if(audibleMessagesQueueClear) {
				speakMessagesQueue.clear();
			}
		}
	}
	
	// init of TextToSpeech 
	@Override
	public void onInit(int status) {
		// Called by the engine after construction in either setup path; a non-success status
		// disables the feature and tells the user.
		if (status == TextToSpeech.SUCCESS) {
			Log.d("ScsCommander","onInit TTS successfully initialized");
			textToSpeechOnInit( status,  Locale.getDefault());
		} else {
			Log.d("ScsCommander","onInit TTS successfully initialization failed");
			provideUserFeedback( mApp.getResources().getString(R.string.tts_generic_error_message),TextDuration.LENGTH_LONG,null); 
			updateTTSPreferenceAndAnnounceChange(false);
			mTtsCompat = null;
		}
	}

	private void textToSpeechOnInit(int status, Locale locale) {		
		Log.d("ScsCommander","textToSpeechOnInit locale " + locale + " lang display name: " + locale.getDisplayName() + " isLanguageAvailable: " + mTts.isLanguageAvailable(locale));
		// Only the language is checked; the engine's language is not changed here.
		int result = mTts.isLanguageAvailable(locale);

		switch (result) {
		// Missing voice data and an unsupported language both turn the setting off and leave the
		// wrapper null, so nothing will be spoken.
		case TextToSpeech.LANG_MISSING_DATA:
			Log.d("ScsCommander","textToSpeechOnInit LANG_MISSING_DATA");
			provideUserFeedback( mApp.getResources().getString(R.string.tts_error_message_language_not_available_toast,locale.getDisplayName())  ,TextDuration.LENGTH_LONG,null);
			updateTTSPreferenceAndAnnounceChange(false);
			mTtsCompat = null;
			break;
		case TextToSpeech.LANG_NOT_SUPPORTED:
			Log.d("ScsCommander","textToSpeechOnInit LANG_NOT_SUPPORTED");
			provideUserFeedback( mApp.getResources().getString(R.string.tts_error_message_language_not_supported,locale.getDisplayName())  ,TextDuration.LENGTH_LONG,null);
			updateTTSPreferenceAndAnnounceChange(false);
			mTtsCompat = null;
			break;
		case TextToSpeech.LANG_AVAILABLE:
		case TextToSpeech.LANG_COUNTRY_AVAILABLE:
		case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
			Log.d("ScsCommander","textToSpeechOnInit LANG_AVAILABLE");
			updateTTSPreferenceAndAnnounceChange(true);
			// The wrapper is created and registered as utterance listener only here, which is what
			// lets queued speech continue after each utterance.
			mTtsCompat =  ScsTextToSpeech.newInstance(mTts);
			mTtsCompat.setUttrenceListener(this);
			break;
		}

	}
	
	
	//************************
	// End Text To Speech
	//************************
	
	@Override
	public String getComponentName() {
		// The simple class name identifies this component to the application manager.
		return ScsUserFeedbackRenderer.class.getSimpleName();
	}

	@Override
	public void onApplicationStarted(ScsCommander application) {
		// initialize guards against being called twice, so a start followed by a restart registers
		// the receiver once.
		initialize();
	}

	@Override
	public void onAppOperational(ScsCommander application,
			ServerInformation serverInformation) {
		// Not used
	}

	@Override
	public void onApplicationShutdown(ScsCommander application,
			ScsCommander.AppShutdownOrigin shutdownOrigin) {
		terminate();
	}

	@Override
	public void onApplicationRestarted(ScsCommander application) {
		initialize();		
	}

	@Override
	public void onScsAgentServiceBound(ScsCommander application,ScsAgentService.LocalBinder localBinder) {
		// Not used
	}

	@Override
	public void onScsAgentServiceUnbound(ScsCommander application) {
		// Not used
	}
	
	@Override
	public void onUserImInfoObtained(ScsCommander application, ScsUserImInfo scsUserImInfo) {
		// Not used
	}
	
	@Override
	public void onXmppConnected(ScsCommander application, XmppConnection xmppConnection, boolean firstTime) {
		// Not used
	}

	@Override
	public void onXmppDisconnected(ScsCommander application) {
		// Not used		
	}

	@Override
	public void onApplicationReconnect(ScsCommander application,ScsAgentService.LocalBinder localBinder) {
		// Not used
	}

	@Override
	public boolean onApplicationSettingsChanged(ScsCommander application) {
		// Not used
		return false;
	}

	@Override
	public void onNetworkConnected(ScsCommander application) {
		// Not used		
	}

	@Override
	public void onNetworkDisconnected(ScsCommander application) {
		// Not used		
	}

	@Override
	public void onMediaMounted(ScsCommander application) {
		// Not used		
	}

	@Override
	public void onMediaUnMounted(ScsCommander application) {
		// Not used		
	}

	/**
	 * @return true: text to speech capability is enabled AND  RINGER_MODE_NORMAL AND  MODE_NORMAL
	 * false: otherwise
	 */
	private boolean isTextToSpeechAllowed() {
		// Requires a ready wrapper, the user setting, ringer mode normal and audio mode normal;
		// for example, the ringer in vibrate or the audio in a call mode returns false.
		if (mTtsCompat == null ) 
			return false;
		if (!mApp.isTextToSpeechEnabled()) return false;
		AudioManager mgr = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = mgr.getRingerMode();
		int currentMode = mgr.getMode();
		Log.d("isTextToSpeechAllowed currentMode of audio " + currentMode );
		Log.d("isTextToSpeechAllowed ringerMode of audio " + ringerMode );
		if (ringerMode == AudioManager.RINGER_MODE_NORMAL  && currentMode == AudioManager.MODE_NORMAL ) {
			Log.d("isTextToSpeechAllowed = true" );
			return true;
		}
			return false;
	}
	
	public boolean isTtsInitialized(){
		return (mTtsCompat != null);
	}
	
	public void removeMessagesFromSpeakQueue(String farEndBareJid){
		if (farEndBareJid != null ) {
			// Stops only if the conversation that was last formatted is the one being removed;
			// with false, messages from other senders stay queued.
			if (farEndBareJid.equals(mRecentReceivedImfarJid)) {
				stopAudibleFeedback(false);
			}
			// The concurrent queue's iterator is weakly consistent, so removing entries inside
			// this loop does not throw ConcurrentModificationException.
			for (InstantMessageDescriptor imDescriptor : speakMessagesQueue) {
				if( imDescriptor.getFarEndBareJid().equals(farEndBareJid)) {
					speakMessagesQueue.remove(imDescriptor);
				}
			}
		}
	}
	
	@TargetApi(Build.VERSION_CODES.FROYO)
	private Intent getDefaultEngineActionIntent(String action) {
		 Intent intent = new Intent();
		 intent.setAction(action);
		 PackageManager pm = mApp.getApplicationContext().getPackageManager();
		 // Package name of the user's default engine, read from secure settings; if it is null or
		 // empty, the intent stays implicit.
		 String defaultEngine = Settings.Secure.getString(mApp.getContentResolver(),Settings.Secure.TTS_DEFAULT_SYNTH);
		 if (defaultEngine != null && defaultEngine.length() > 0) {
			 // Target the default engine's package if it handles the action
			 List<ResolveInfo> engines = pm.queryIntentActivities(intent, PackageManager.GET_META_DATA);
			 for (ResolveInfo resolveInfo : engines) {
				 // String.matches uses the setting value as a regular expression that must match
				 // the whole package name. The first match found pins the intent to that package.
				 if (resolveInfo.activityInfo.applicationInfo.packageName.matches(defaultEngine)) {
					 intent.setPackage(resolveInfo.activityInfo.applicationInfo.packageName);
					 break;
				 }
			 }
		 }
		return intent;
	}

	private boolean isDeviceApiAboveECLAIR_MR1(){
		// True from API 8 up, the first level that has the audio focus calls.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO);
	}
	
	@Override
	public void onUtteranceCompleted(String utteranceId) {
		// we have finished with the last speak request.
		// we can release the audio focus and stop listening to incoming calls.
		Log.d("ScsCommander","TextToSpeechCompat onUtteranceCompleted: " + utteranceId);
		releaseMusicAudioFocus();
		unRegisterCallReceivers();
		// we can send the next message to speak from the queue.
		speakMessagesFromQueue();
	}
	
	private void showInstallTtsDataDialog(final Activity act) {
		// is it SplashScreen?
		if (act.getClass().getSimpleName().equals(SplashScreen.class.getSimpleName())) return;
		  AlertDialog.Builder builder = new AlertDialog.Builder(act);
		  builder.setMessage(act.getString(R.string.tts_error_message_language_not_available));
		  builder.setPositiveButton(act.getString(R.string.yes), new DialogInterface.OnClickListener(){
		   @Override
		   public void onClick(DialogInterface dialog, int which) {
			  // Aimed at the default engine when it handles the install action. If no activity can
			  // start, a toast reports that no engine is available.
			  Intent installIntent = getDefaultEngineActionIntent("android.speech.tts.engine.INSTALL_TTS_DATA");
        	  try {
        		  act.startActivity(installIntent);
        	  }catch (Exception e) {
  				Log.w("ScsCommander","processResultOfTtsAvailabilityCheck " + e.getMessage(), e);
  				provideUserFeedback( mApp.getResources().getString(R.string.tts_error_message_engine_not_available)   ,TextDuration.LENGTH_LONG,null);
  			}
		   }
		  });
		 
		  builder.setNegativeButton(act.getResources().getString(R.string.no), new DialogInterface.OnClickListener(){
		   @Override
		   public void onClick(DialogInterface dialog, int which) {
		   // Do nothing
		   }
		  });
		 
		  // The "no" button only closes the dialog; the setting was already turned off by the
		  // caller.
		  builder.show();
	}
}
