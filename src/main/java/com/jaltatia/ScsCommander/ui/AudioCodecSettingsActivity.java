/*
 * Settings screen that lists the audio codecs for one network type as an ordered column of
 * checkboxes, backed by the VoipAudioCodecManager. The NETWORK_TYPE extra picks Wi-Fi or mobile;
 * without it the screen finishes. A ticked box reaches the manager through the shared-preference
 * listener that is registered while the screen is resumed. The long-press context menu enables,
 * disables or reorders a codec by its list position. After a context action or a rejected toggle,
 * the activity starts a fresh copy of itself and finishes, so the list is rebuilt from the
 * manager's current order.
 */
package com.jaltatia.ScsCommander.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.jaltatia.ScsCommander.AnalyticsManager;
import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.ScsSharedPreferences;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.voip.VoipAudioCodecManager;

public class AudioCodecSettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static ScsLog Log = new ScsLog(AudioCodecSettingsActivity.class);

	/**
	 * Extra key read in onCreate and onNewIntent and written back by restartSelf, along with the
	 * two network-type values it is compared against.
	 */
	public static final String NETWORK_TYPE = "NETWORK_TYPE";
	public static final String NETWORK_TYPE_MOBILE = "NETWORK_TYPE_MOBILE";
	public static final String NETWORK_TYPE_WIFI = "NETWORK_TYPE_WIFI";

	/**
	 * mType is derived from mNetworkType in onCreate and passed to every codec-manager call.
	 * mNetworkType is kept so restartSelf and onNewIntent can reuse or compare it.
	 */
	private VoipAudioCodecManager.CodecNetworkType mType;
	private String mNetworkType;
	private VoipAudioCodecManager mCodecMgr;
	private ScsSharedPreferences mPrefs;
	private AnalyticsManager mAnalyticsManager;

	@Override
	public void onBackPressed(){
		Log.d("ScsCommander","onBackPressed");
		super.onBackPressed();
	}

	@Override
	protected void onResume(){
		Log.d("ScsCommander","onResume");
		// The listener is active only between onResume and onPause, so checkbox toggles are
		// handled only while the screen is in the foreground.
		getPreferenceScreen().getSharedPreferences()
		.registerOnSharedPreferenceChangeListener(this);
		super.onResume();

		mAnalyticsManager.onActivityStart(this);
	}

	@Override
	protected void onPause(){
		Log.d("ScsCommander","onPause");
		getPreferenceScreen().getSharedPreferences()
		.unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();

		mAnalyticsManager.onActivityStop(this);
	}

	@Override
	protected void onStop(){
		Log.d("ScsCommander","onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy(){
		Log.d("ScsCommander","onDestroy");
		super.onDestroy();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState){
		Log.d("ScsCommander","onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		Log.d("ScsCommander","onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		Log.d("ScsCommander","onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onContentChanged(){
		Log.d("ScsCommander","onContentChanged");
		super.onContentChanged();
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference){
		Log.d("ScsCommander","onPreferenceTreeClick");
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	protected void onNewIntent(Intent intent){
		Log.d("ScsCommander","onNewIntent " + intent.toString());
		// A missing extra closes the screen before super.onNewIntent runs. If the type matches the
		// one shown, nothing happens. A different type is stored and the screen restarts, because
		// mType and the list were built in onCreate for the old type.
		String networkType = intent.getStringExtra(NETWORK_TYPE);
		if(networkType == null){
			Log.d("ScsCommander","onNewIntent wrong network type");
			finish();
			return;
		}
		super.onNewIntent(intent);

		if(!networkType.equals(mNetworkType)){
			Log.d("ScsCommander","onNewIntent new network type " + networkType);
			mNetworkType = networkType;
			restartSelf();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		Log.d("ScsCommander","onCreateContextMenu");
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.codec_settings_context_menu, menu);

		AdapterView.AdapterContextMenuInfo t = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int position = t.position;

		if(position == 0){
			MenuItem moveUp = menu.findItem(R.id.codec_ctx_move_up);
			moveUp.setVisible(false);
		}else{
			MenuItem moveUp = menu.findItem(R.id.codec_ctx_move_up);
			moveUp.setVisible(true);
		}

		// Move Down needs a non-empty list and a row that is not the last one. With 3 codecs,
		// position 2 hides it, while positions 0 and 1 show it.
		int size = getNumberOfCodecs();
		if(size > 0 && size-1 != position){
			MenuItem moveDown = menu.findItem(R.id.codec_ctx_move_down);
			moveDown.setVisible(true);
		}else{
			MenuItem moveDown = menu.findItem(R.id.codec_ctx_move_down);
			moveDown.setVisible(false);
		}

		VoipAudioCodecManager.VoipAudioCodecPref codec = getCodec(position);

		// A codec the manager cannot return is treated as disabled, so Enable is offered.
		if(codec != null && codec.isEnabled()){
			menu.findItem(R.id.codec_ctx_disable).setVisible(true);
			menu.findItem(R.id.codec_ctx_enable).setVisible(false);
		}else{
			menu.findItem(R.id.codec_ctx_disable).setVisible(false);
			menu.findItem(R.id.codec_ctx_enable).setVisible(true);
		}

		menu.setHeaderTitle(getResources().getString(R.string.audio_codec_screen_title));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Log.d("ScsCommander","onContextItemSelected");
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		try {
			int position = info.position;
			switch (item.getItemId()) {
			case R.id.codec_ctx_disable:
				// A false result means the manager refused to disable this codec, and the
				// at_least_one_audio_codec_selected message is shown. The screen still restarts
				// below.
				if(!disableCodec(position)){
					ScsCommander.getInstance().getScsUserFeedbackRenderer().provideUserFeedback(getResources().getString(R.string.at_least_one_audio_codec_selected), ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, null);
				}
				break;
			case R.id.codec_ctx_enable:
				enableCodec(position);
				break;
			case R.id.codec_ctx_move_up:
				moveCodecUp(position);
				break;
			case R.id.codec_ctx_move_down:
				moveCodecDown(position);
				break;
			default:
				break;
			}
			// Every handled item, including unknown ids, restarts the screen so the list reflects
			// the manager's new order and states. An IndexOutOfBoundsException skips the restart
			// and returns false.
			restartSelf();
			return true;
		} catch(IndexOutOfBoundsException e) {
			e.printStackTrace();
			return false;
		}
	}

	private boolean moveCodecUp(int position){
		Log.d("ScsCommander","moveCodecUp " + position);
		return mCodecMgr.moveCodecUp(mType, position);
	}

	private boolean moveCodecDown(int position){
		Log.d("ScsCommander","moveCodecDown " + position);
		return mCodecMgr.moveCodecDown(mType, position);
	}

	private boolean enableCodec(int position){
		Log.d("ScsCommander","enableCodec " + position);
		return mCodecMgr.enableCodec(mType, position);
	}

	private boolean disableCodec(int position){
		Log.d("ScsCommander","disableCodec " + position);
		return mCodecMgr.disableCodec(mType, position);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPrefs = ScsSharedPreferences.getInstance();

		mCodecMgr = ScsCommander.getInstance().getVoipManager().getAudioCodecManager();

		mAnalyticsManager = ScsCommander.getInstance().getAnalyticsManager();

		mNetworkType = getIntent().getStringExtra(NETWORK_TYPE);
		if(mNetworkType == null){
			Log.e("ScsCommander","onCreate wrong network type");
			finish();
			return;
		}
		Log.d("ScsCommander","onCreate network type " + mNetworkType);

		// Any value other than NETWORK_TYPE_WIFI, including an unknown string, selects the mobile
		// codec list.
		if(mNetworkType.equals(NETWORK_TYPE_WIFI)){
			mType = VoipAudioCodecManager.CodecNetworkType.CODEC_NETWORK_TYPE_WIFI;
		}else{
			mType = VoipAudioCodecManager.CodecNetworkType.CODEC_NETWORK_TYPE_MOBILE;
		}

		// The context menu is registered on the preference list view, so a long-press on a codec
		// row gives an AdapterContextMenuInfo whose position is the codec index.
		setPreferenceScreen(createPreferenceHierarchy());
		registerForContextMenu(getListView());
	}

	boolean updateCodec(int position, boolean enable){
		Log.d("ScsCommander","updateCodec " + position + " " + enable);
		return mCodecMgr.updateCodec(mType, position, enable);
	}

	private VoipAudioCodecManager.VoipAudioCodecPref getCodec(int position){
		Log.d("ScsCommander","getCodec " + position);
		return mCodecMgr.getCodec(mType, position);
	}

	/**
	 * The count comes from the manager without a network type; createPreferenceHierarchy uses the
	 * same call to build the rows.
	 */
	private int getNumberOfCodecs(){
		Log.d("ScsCommander","getNumberOfCodecs");
		return mCodecMgr.getNumberOfCodecs();
	}

	private PreferenceScreen createPreferenceHierarchy() {
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

		if(mType == VoipAudioCodecManager.CodecNetworkType.CODEC_NETWORK_TYPE_WIFI){
			root.setTitle(R.string.wifi_network_title);
			root.setSummary(R.string.wifi_network_summary);
		}else{
			root.setTitle(R.string.mobile_network_title);
			root.setSummary(R.string.mobile_network_summary);
		}

		// One checkbox is added for each index from 0 to count-1, so list position and codec index
		// stay equal.
		int numberOfCodecs = mCodecMgr.getNumberOfCodecs();

		for(int i=0 ; i < numberOfCodecs; i++){
			root.addPreference(createCodecPreference(i));
		}

		return root;
	}

	private CheckBoxPreference createCodecPreference(int position){
		VoipAudioCodecManager.VoipAudioCodecPref codec = getCodec(position);
		// A codec not found at this index still gets a row, with an empty title and an unchecked
		// box, so later positions do not shift.
		String codecName = "";
		boolean isEnabled = false;

		if(codec != null){
			codecName = codec.getCodecNameAsString();
			isEnabled = codec.isEnabled();
			Log.d("ScsCommander","createCodecPreference " + position + " " + codecName + " " + isEnabled);
		}else{
			Log.e("ScsCommander","createCodecPreference codec not found " + position);
		}

		CheckBoxPreference codecPref = new CheckBoxPreference(this);
		// The key ties the row back to its codec: onSharedPreferenceChanged filters by this type's
		// prefix, and updateCodecEntry looks the row up by the same key.
		codecPref.setKey(VoipAudioCodecManager.getScreenKey(mType, position));
		codecPref.setTitle(codecName);
		codecPref.setChecked(isEnabled);
		// The current state is also committed synchronously to ScsSharedPreferences under the same
		// key.
		mPrefs.edit().putBoolean(VoipAudioCodecManager.getScreenKey(mType, position), isEnabled).commit();
		codecPref.setSummaryOn(R.string.audio_codec_on_summary);
		codecPref.setSummaryOff(R.string.audio_codec_off_summary);
		codecPref.setDisableDependentsState(false);
		codecPref.setDefaultValue(true);
		codecPref.setEnabled(true);

		return codecPref;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		Log.d("ScsCommander","onCreateOptionsMenu");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d("ScsCommander","onOptionsItemSelected");
		return super.onOptionsItemSelected(item);
	}

	private void restartSelf(){
		// A new instance is started with the same network type and this one is finished, so
		// onCreate rebuilds mType and the whole list from the manager.
		Intent intent = new Intent();
		intent.setClass(this, AudioCodecSettingsActivity.class);
		intent.putExtra(NETWORK_TYPE, mNetworkType);
		startActivity(intent);
		finish();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		Log.d("ScsCommander","onSharedPreferenceChanged key: " + key);

		// Only keys with the current type's codec prefix are handled. A key whose suffix does not
		// decode, or decodes to a negative number, is dropped.
		if(isCodecUpdateRequired(key)){
			Log.d("ScsCommander","onSharedPreferenceChanged change required");
			int codecNumber = getCodecNumberFromKey(key);
			if(codecNumber >= 0){
				Log.d("ScsCommander","onSharedPreferenceChanged change required rule " + codecNumber);
				updateCodecEntry(codecNumber);
			}
		}
	}

	private void updateCodecEntry(int index){
		Preference entry = getPreferenceScreen().findPreference(VoipAudioCodecManager.getScreenKey(mType, index));
		if(entry != null && entry instanceof CheckBoxPreference){
			Log.d("ScsCommander","updateCodecEntry " + index);
			// If the manager rejects the new checked state, the message is shown and the screen
			// restarts, so the box is rebuilt from the codec's enabled state. onContentChanged
			// runs in both cases.
			if(!updateCodec(index, ((CheckBoxPreference)entry).isChecked())){
				ScsCommander.getInstance().getScsUserFeedbackRenderer().provideUserFeedback(getResources().getString(R.string.at_least_one_audio_codec_selected), ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, null);
				restartSelf();
			}
			onContentChanged();
		}
	}

	private int getCodecNumberFromKey(String key){
		if(key == null){
			Log.e("ScsCommander","getCodecNumberFromKey key is null");
			return -1;
		}

		// The index is the text after the last underscore, read by Integer.decode: a key ending in
		// _12 gives 12. Decode also accepts hex forms and treats a leading 0 as octal, so _010
		// gives 8. A key with no underscore is decoded whole, and any failure returns -1.
		int index = key.lastIndexOf("_");
		String number = key.substring(index+1);
		int result = -1;

		try{
			result = Integer.decode(number);
		}catch(Exception e){
			Log.e("ScsCommander","getCodecNumberFromKey can't decode key " + number);
			result = -1;
		}

		return result;
	}

	private boolean isCodecUpdateRequired(String key){
		if(key == null){
			Log.e("ScsCommander","isCodecUpdateRequired key is null");
			return false;
		}
		// The prefix test checks the current network type only, so changes to the other type's
		// keys or to unrelated settings are ignored.
		if(key.startsWith(VoipAudioCodecManager.getCodecKeyPrefix(mType))){
			return true;
		}
		return false;
	}
}
