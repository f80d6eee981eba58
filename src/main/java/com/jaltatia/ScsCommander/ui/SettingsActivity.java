/*
 * Shows the app's settings as a preference hierarchy loaded from an XML resource, and on each
 * resume prunes entries that the OS version, build type or server capabilities can't support;
 * onCreate also hides the floating menu category when overlays are unavailable. While the screen
 * is resumed it listens for shared-preference changes. For each change it copies the
 * certificate-validation flag into the app, checks the edited value and rolls bad input back, then
 * broadcasts a settings-changed intent for the agent service. Clicks on certain preference keys
 * open other activities or dialogs instead of the default navigation. A broadcast receiver that
 * lives from onCreate to onDestroy keeps the text-to-speech checkbox in step with status
 * broadcasts.
 */
package com.jaltatia.ScsCommander.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.jaltatia.ScsCommander.AnalyticsManager;
import com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator.GeoLocator;
import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ReliableFileTransferManager;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.ScsSharedPreferences;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsXmppConnectionState;
import com.jaltatia.ScsCommander.socialmedia.SocialMediaActivity;
import com.jaltatia.ScsCommander.ui.utils.FloatingMenuButton;
import com.jaltatia.ScsCommander.ui.utils.UiUtils;
import com.jaltatia.ScsCommander.voip.VoipManager;

/**
 * Acts as its own shared-preference listener; registration is bounded by onResume and onPause, so
 * input validation and the settings-changed broadcast happen only while this screen is in front.
 */
public class SettingsActivity extends PreferenceActivity implements
                                                         SharedPreferences.OnSharedPreferenceChangeListener
{
    private static ScsLog Log = new ScsLog(SettingsActivity.class);

    @Override
    protected void onPause()
    {
        Log.d("ScsCommander", "onPause");
        super.onPause();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Pairs with the registration in onResume; without it, preference writes made elsewhere
        // after this screen is hidden would still be validated here and could pop dialogs on a
        // paused activity.
        settings.unregisterOnSharedPreferenceChangeListener(this);

        // Closes the analytics session opened by onActivityStart in onResume and hides the
        // floating menu button that onPostResume shows again through getMenuInflater.
        mAnalyticsManager.onActivityStop(this);
        FloatingMenuButton.getInstance().dismiss();
    }

    @Override
    protected void onResume()
    {
        Log.d("ScsCommander", "onResume");
        super.onResume();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered before the backups below are taken, so any write made later in this method
        // (for example by setChecked) is already seen by onSharedPreferenceChanged.
        settings.registerOnSharedPreferenceChangeListener(this);

        // at init time backup past valid settings
        lastValidPortValue = Integer.toString(settings.getInt("SERVER_PORT", -1));
        // Backups are strings because validatePreferencesInput writes them back through
        // EditTextPreference.setText; the port is read as an int, so an absent SERVER_PORT gives
        // the backup "-1", while an absent log limit gives "16".
        lastValidLogLimitValue = settings.getString("LOG_LIMIT_KEY", "16");

        // When VoIP is unsupported the voip page is emptied with removeAll but its entry stays, so
        // a tap on it still reaches onPreferenceTreeClick, which uses
        // mbVoipNotSupportedOnOsVersion to explain why it is empty.
        if(!mApp.getVoipManager().isSupportedAndroidVersion())
        {
            // if voip is not supported, then remove voip settings from the preferences
            Log.i("ScsCommander", "onResume: hiding voip preferences");
            mbVoipNotSupportedOnOsVersion = true;
            // Unlike the lookups below, this one is not null-checked, so the voip page key must
            // exist in R.xml.settings.
            PreferenceScreen voipPrefScreen = (PreferenceScreen)getPreferenceScreen().findPreference(getString(R.string.key_voip_settings_page));
            voipPrefScreen.removeAll();

            // and if voip is not supported then remove voip call notification as well
            PreferenceScreen notificationPrefScreen = (PreferenceScreen)getPreferenceScreen().findPreference("NOTIFICATION_PREFS");
            Preference preference = getPreferenceScreen().findPreference("ENABLE_VOIP_NOTIFY_KEY");
            // onResume runs on every return to the activity, but removed preferences stay removed
            // for the activity's lifetime, so on later resumes these lookups return null and only
            // the log line runs.
            if (notificationPrefScreen != null && preference != null)
            {
                notificationPrefScreen.removePreference(preference);
            }
            else
            {
                Log.i("ScsCommander", "onResume voip notification preference already hidden");
            }
        }

        // Handles the advanced entries on their own. When VoIP is supported, the else-if instead
        // strips developer-only VoIP entries from non-debug builds.
        if(!mApp.getVoipManager().isSupportedAndroidVersion())
        {
            // if voip is not supported, then remove advanced voip settings from the preferences
            Log.i("ScsCommander", "onResume: hiding advanced voip preferences");
            // The advanced VoIP entries are a category inside the advanced settings screen, so the
            // category is removed from that screen, not from the root.
            PreferenceCategory advancedVoipPrefScreen = (PreferenceCategory)getPreferenceScreen().findPreference(getString(R.string.key_advanced_voip_settings_page));
            PreferenceScreen  accessToAdvancedVoipPrefScreen = (PreferenceScreen)getPreferenceScreen().findPreference(getString(R.string.key_advanced_settings_page));
            if (accessToAdvancedVoipPrefScreen != null && advancedVoipPrefScreen != null)
            {
                accessToAdvancedVoipPrefScreen.removePreference(advancedVoipPrefScreen);
            }
            else
            {
                Log.i("ScsCommander", "onResume advanced voip preferences already hidden");
            }
        }
        else if(!ScsCommander.getInstance().isDebugBuild())
        {
            // if voip is supported but this is not a debug build, then remove advanced dev voip settings
            Log.i("ScsCommander", "onResume: hiding advanced dev voip preferences");
            PreferenceScreen advancedVoipDevPrefScreen = (PreferenceScreen)getPreferenceScreen().findPreference(getString(R.string.key_advanced_voip_dev_settings_page));
            PreferenceScreen advancedVoipPrefScreen = (PreferenceScreen)getPreferenceScreen().findPreference(getString(R.string.key_advanced_voip_settings_screen));
            // Both screens must still be present. After the first removal the dev page lookup
            // returns null, so the media security checkbox is also only looked up on that first
            // pass.
            if (advancedVoipPrefScreen != null && advancedVoipDevPrefScreen != null)
            {
                advancedVoipPrefScreen.removePreference(advancedVoipDevPrefScreen);

                // the media security option is hidden as well
                CheckBoxPreference voipSecurityCheckBox =
                                              (CheckBoxPreference)getPreferenceScreen().findPreference(getString(R.string.key_advanced_voip_media_security));

                if(voipSecurityCheckBox != null){
                    // The media security checkbox is removed from the same advanced VoIP screen
                    // that held the dev page.
                    advancedVoipPrefScreen.removePreference(voipSecurityCheckBox);
                }
            }
            else
            {
                Log.i("ScsCommander", "onResume advanced voip dev preferences already hidden");
            }
        }
        // Removes the DND checkbox from the main category when the server capability query for
        // TelephonyDndControl reports it unsupported; the null checks make repeat resumes
        // harmless.
        if(!mApp.getServerCapabilitiesManager().isSupported("TelephonyDndControl", false, true)){
            Log.d("ScsCommander", "onResume: DND setting not supported - remove it");
            CheckBoxPreference dndPref =(CheckBoxPreference)getPreferenceScreen().findPreference("DND_KEY");
            PreferenceCategory mainAppPrefCat=(PreferenceCategory)getPreferenceScreen().findPreference(getString(R.string.key_main_settings_page));
            if(mainAppPrefCat!=null && dndPref!=null){
                mainAppPrefCat.removePreference(dndPref);
            }
        }
        // Same pattern for the change-password entry, which lives in the general settings
        // category.
        if(!mApp.getServerCapabilitiesManager().isSupported("ChangePassword", false, true)){
            Log.d("ScsCommander", "onResume: Change Password not supported - remove it");
            PreferenceScreen passwordScreenScreen = (PreferenceScreen)getPreferenceScreen().findPreference(
                    getString(R.string.key_change_password));            PreferenceCategory generalSettingspScreen = (PreferenceCategory)getPreferenceScreen().findPreference(getString(R.string.key_general_settings_page));
            if(generalSettingspScreen!=null && passwordScreenScreen!=null){
                generalSettingspScreen.removePreference(passwordScreenScreen);
            }
        }

        // The checkbox is set from the value the app keeps, not from the default preference file.
        // Its change listener can veto the change, so disabling validation needs confirmation
        // through onValidateCertificatePreferenceChanged.
        CheckBoxPreference checkCertsCheckBox = (CheckBoxPreference)getPreferenceScreen().findPreference("NEW_CHECK_CERTS_KEY");
        if (checkCertsCheckBox!=null)
        {
            checkCertsCheckBox.setChecked(mApp.getValidateCertsFromSharedPreferences());
            checkCertsCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                public boolean onPreferenceChange(Preference preference,
                        Object newValue)
                {
                    boolean bValidateCertificate = (Boolean) newValue;
                    // A false return vetoes the click, leaving the box checked until the user
                    // confirms in the dialog.
                    return onValidateCertificatePreferenceChanged(bValidateCertificate);
                }
            });

            setValidateServerCheckboxSummaryText(checkCertsCheckBox.isChecked());
            // The box stays visible but is greyed out while the app reports the validation setting
            // as locked.
            checkCertsCheckBox.setEnabled(!mApp.isValidateCertsSettingLocked());
        }



        // TTS_PREFERENCE is the same key the TTS status receiver uses, so both user clicks and
        // broadcasts drive this checkbox.
        CheckBoxPreference ttsPrefs = (CheckBoxPreference)getPreferenceScreen().findPreference(TTS_PREFERENCE);

        if ( ttsPrefs != null )
        {
            ttsPrefs.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
                    {
                        public boolean onPreferenceChange(Preference preference,
                                Object newValue)
                        {
                            // Turning speech off stops any feedback now playing. Turning it on
                            // only starts the helper init activity when TTS is not yet
                            // initialized; onActivityResult forwards results with
                            // ScsUserFeedbackRenderer.MY_DATA_CHECK_CODE back to the app.
                            if ( !(Boolean) newValue )
                            {
                                mApp.getScsUserFeedbackRenderer().stopAudibleFeedback(true);
                            }
                            else if ( ! mApp.getScsUserFeedbackRenderer().isTtsInitialized() )
                            {
                                mApplicationInitRequestCode = mApp.InitWithHelperActivity(SettingsActivity.this);
                            }

                            // The change is always accepted, so the new checkbox state is stored
                            // whether or not initialization succeeds.
                            return true;
                        }
                    });
        }

        // The share media entry is a plain action: clicking it opens SocialMediaActivity instead
        // of storing a value.
        Preference sharePrefs = getPreferenceScreen().findPreference("SHARE_MEDIA_OPTION_KEY");

        if ( sharePrefs != null )
        {
            sharePrefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                public boolean onPreferenceClick(Preference preference)
                {
                    Intent intent = new Intent(SettingsActivity.this, SocialMediaActivity.class);
                    startActivity(intent);
                    return true;
                }
            });
        }


        // Pairs with onActivityStop in onPause, so each visible period of this screen counts as
        // one analytics session.
        mAnalyticsManager.onActivityStart(this);


        CheckBoxPreference checkBoxPreference = (CheckBoxPreference) getPreferenceScreen().findPreference("com.jaltatia.ScsCommander.FLOATING_MENU_BUTTON");

        if (checkBoxPreference!=null)
        {
            checkBoxPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                public boolean onPreferenceChange(Preference preference,
                        Object newValue)
                {
                    Boolean preferenceState = (Boolean) newValue;
                    // Only switching the feature off is intercepted. The change is still accepted,
                    // so the box shows unchecked at once; the dialog from
                    // disableFloatingMenuButtonFeature re-checks it if the user cancels.
                    if (!preferenceState )
                    {
                        disableFloatingMenuButtonFeature();
                    }

                    return true;
                }
            });
        }

    }

    /**
     * Managed-dialog factory reached through showDialog; only TROUBLE_REPORT_DIALOG_ID builds a
     * dialog, and any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case TROUBLE_REPORT_DIALOG_ID:
                dialog = new TroubleReportDialog(this);

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    public void onDismiss(DialogInterface dialog)
                    {
                    }
                });
                break;

        }

        return dialog;
    }

    /**
     * Each recognised key is handled here and returns true to consume the click; keys from
     * resources and literal keys are both checked, each guarded against a null key. Anything
     * unmatched falls through to super, which opens nested preference screens as usual.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
            Preference preference)
    {

        Log.d("ScsCommander", "onPreferenceTreeClick");

        String actionYouPerformed = preference.getKey();

        if( actionYouPerformed != null && actionYouPerformed.equals(getResources().getString(R.string.dial_plan_screen))) {
            Log.d("ScsCommander", "SettingSactivity invoking DialPlanSettings activity");

            Intent intent = new Intent(this,
                    DialPlanSettingsActivity.class);
            startActivity(intent);

            return true;
        }

        if( actionYouPerformed != null && actionYouPerformed.equals(getResources().getString(R.string.audio_codec_wifi_screen))) {
            Log.d("ScsCommander", "SettingSactivity invoking AudioCodecSettings wifi activity");

            Intent intent = new Intent(this,
                    AudioCodecSettingsActivity.class);
            // The same codec activity serves Wi-Fi and mobile; only the NETWORK_TYPE extra differs
            // between the two entries.
            intent.putExtra("NETWORK_TYPE", "NETWORK_TYPE_WIFI");
            startActivity(intent);

            return true;
        }
        if( actionYouPerformed != null && actionYouPerformed.equals(getResources().getString(R.string.audio_codec_mobile_screen))) {
            Log.d("ScsCommander", "SettingSactivity invoking AudioCodecSettings mobile activity");

            Intent intent = new Intent(this,
                    AudioCodecSettingsActivity.class);
            intent.putExtra("NETWORK_TYPE", "NETWORK_TYPE_MOBILE");
            startActivity(intent);

            return true;
        }
        if( actionYouPerformed != null && actionYouPerformed.equals("INDUCE_CRASH_KEY"))
        {
            // Goes through the managed-dialog path, so onCreateDialog builds the
            // TroubleReportDialog for TROUBLE_REPORT_DIALOG_ID.
            showDialog(TROUBLE_REPORT_DIALOG_ID);

            return true;
        }

        if( actionYouPerformed != null && actionYouPerformed.equals("SHOW_CHANGE_PASSWORD_DIALOG_KEY") )
        {
            onChangePasswordClicked();
            return true;
        }

        if( actionYouPerformed != null && actionYouPerformed.equals("VIEW_PERSISTENT_FILE_TRANSFERS_KEY"))
        {
            onPendingFileTransferClicked();
            return true;
        }

        if( actionYouPerformed != null && actionYouPerformed.equals("VIEW_SERVER_AND_CRED_WIZARD") )
        {
            onSetServerAndCredentialsClicked();
            return true;
        }

        if( actionYouPerformed != null && actionYouPerformed.equals("DELETE_PUBLISHED_LOCATION_KEY") )
        {
            // The object is created with this activity and the settings-screen origin; no
            // reference to it is kept here.
            new GeoPresenceLocationDestroyer(SettingsActivity.this, GeoPresenceLocationDestroyer.GeoLocationDestroyOrigin.SettingScreen);
            return true;
        }
        if( actionYouPerformed != null && actionYouPerformed.equals("VOIP_MEDIA_ENGINE_QUERY_KEY") )
        {
            onQueryMediaEngineClicked();
            return true;
        }
        if( actionYouPerformed != null && actionYouPerformed.equals("VOIP_MODE") )
        {
            ScsSharedPreferences settings = ScsSharedPreferences.getInstance();
            // Warns at most once per install state: the flag defaults to true and is written false
            // after the first display. On officially supported devices it is never shown and the
            // flag stays untouched.
            if (!VoipManager.isDeviceOfficiallySupported() && settings.getBoolean(SHOW_VOIP_NOT_OPTIMIZED_WARNING_KEY, true))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.voip_not_optimized_warning));
                builder.setPositiveButton(R.string.ok, null);
                builder.show();

                // Uses the app's own ScsSharedPreferences store rather than the default preference
                // file this screen edits, so this write does not reach onSharedPreferenceChanged.
                settings.edit().putBoolean(SHOW_VOIP_NOT_OPTIMIZED_WARNING_KEY, false).commit();
            }

            return true;
        }
        if( actionYouPerformed != null && actionYouPerformed.equals(getString(R.string.key_voip_settings_page)) )
        {
            // The flag comes from onResume; on supported versions the tap on the voip page is
            // consumed without opening anything.
            if (mbVoipNotSupportedOnOsVersion)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The message is formatted with the device's Android release string, for example
                // "4.0.4".
                builder.setMessage(getString(R.string.voip_not_supported_on_os_version, android.os.Build.VERSION.RELEASE));
                builder.setPositiveButton(R.string.ok, null);
                builder.show();
            }
            return true;
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d("ScsCommander", "onCreate");
        // Order matters: the XML must be loaded before any findPreference call, and mApp must be
        // set before onResume and the listeners use it.
        super.onCreate(savedInstanceState);


        mDefaultServerPort = getString(R.string.default_server_port);

        addPreferencesFromResource(R.xml.settings);

        mApp = ScsCommander.getInstance();

        // Launch settings within the preference screen specified in the
        // 'extra' parameter if present
        String startPrefScreen = getIntent().getStringExtra("start_pref_screen");
        // If the extra names a preference that is not a PreferenceScreen, the cast throws
        // ClassCastException. The catch logs it and the root screen stays shown; a key that is
        // absent simply returns null and is skipped.
        if (startPrefScreen != null)
        {
            try
            {
                PreferenceScreen startScreen = (PreferenceScreen) getPreferenceScreen()
                        .findPreference(startPrefScreen);
                if (startScreen != null)
                {
                    setPreferenceScreen(startScreen);
                }
            }
            catch (Exception ex)
            {
                // Failed to find specified pref, ignore and show main screen
                Log.e("ScsCommander", "onCreate: ", ex);
            }
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jaltatia.ScsCommander.ui.SettingsActivity.TTS_REGISTRATION");
        // Registered here and unregistered in onDestroy, so TTS status broadcasts still update the
        // checkbox while the screen is paused or stopped.
        registerReceiver(mTtsStatusReciever, intentFilter);

        // Set here so it is ready before onResume, the first place that uses it.
        mAnalyticsManager = ScsCommander.getInstance().getAnalyticsManager();

        PreferenceScreen main  = (PreferenceScreen)findPreference("main_pref_screen");
        PreferenceCategory floatingMenu = (PreferenceCategory)findPreference(getString(R.string.floating_menu));

        // When the app cannot draw over other apps, the whole floating menu category is removed
        // from the root screen.
        if (!FloatingMenuButton.getInstance().canDrawOverOtherAppsUsingReflection(this))
        {
            hideFloatingMenuButtonPreference(main, floatingMenu);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the application init result is forwarded to the app. Results with other request
        // codes, such as 0 from the provisioning wizard or 1 from the password screen, reach only
        // the superclass.
        super.onActivityResult(requestCode, resultCode, data);

        // request code of the application init helper activity
        if (requestCode == ScsUserFeedbackRenderer.MY_DATA_CHECK_CODE)
        {
            Log.d("ScsCommander", "onActivityResult: Application Init: " + requestCode);
            mApp.onApplicationInitResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy()
    {
        Log.d("ScsCommander", "onDestroy");
        super.onDestroy();

        // Balances registerReceiver in onCreate; the receiver would leak if left registered after
        // destroy.
        unregisterReceiver(mTtsStatusReciever);
    }

    @Override
    protected void onStop()
    {
        Log.d("ScsCommander", "onStop");
        super.onStop();
    }

    @Override
    protected void onStart()
    {
        Log.d("ScsCommander", "onStart");
        super.onStart();
    }

    /**
     * Because getMenuInflater is overridden, inflating the options menu also shows the floating
     * menu button.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.settings_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        if( item.getItemId() == R.id.exit )
        {
            // The app shutdown runs first, with USER_ACTION as origin, and then this activity is
            // closed.
            mApp.onApplicationKill(ScsCommander.AppShutdownOrigin.USER_ACTION);

            performSuicide();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Closes only this activity through finish; shutting down the rest of the app is left to the
     * caller, as in onOptionsItemSelected.
     */
    protected void  performSuicide()
    {
        Log.d("ScsCommander", "Committing suicide "+this.toString());
        finish();
    }

    private BroadcastReceiver  mTtsStatusReciever = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Assumes every delivered intent has an action, which holds for the single action in
            // the filter registered in onCreate.
            if( action.equals("com.jaltatia.ScsCommander.ui.SettingsActivity.TTS_REGISTRATION"))
            {
                // An absent extra counts as false, so a broadcast without it unchecks the TTS box.
                boolean enableOptions = intent.getBooleanExtra("TTS_ENABLE_STATUS_EXTRA",false);
                CheckBoxPreference broadcastSettingsPrefScreen = (CheckBoxPreference) getPreferenceScreen().findPreference(TTS_PREFERENCE);
                if( broadcastSettingsPrefScreen != null )
                {
                    // setChecked also persists the value, so while the screen is resumed this
                    // write reaches onSharedPreferenceChanged and the settings-changed broadcast
                    // goes out.
                    broadcastSettingsPrefScreen.setChecked(enableOptions);
                }
            }
        }
    };

    /**
     * Runs for every key, in a fixed order: copy the certificate flag, validate, then broadcast.
     * The broadcast goes out even when validation rolls a value back; the rollback write causes a
     * second callback and a second broadcast carrying the restored value.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences settings, String key)
    {
        Log.d("ScsCommander", "onSharedPreferenceChanged: " + key);
        saveCertificateValidationValue(settings, key);
        validatePreferencesInput(settings, key);

        // notify the SCS agent of settings changes
        Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.SETTINGS_CHANGED");
        // Sent through the application context so the broadcast does not depend on this activity's
        // lifetime.
        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Reads the checkbox rather than the settings argument and copies it into the app's store, the
     * same one onResume loads the checkbox from.
     */
    private void saveCertificateValidationValue(SharedPreferences settings, String key)
    {
        if(key.equals("NEW_CHECK_CERTS_KEY"))
        {
            CheckBoxPreference checkCertsCheckBox = (CheckBoxPreference)getPreferenceScreen().findPreference("NEW_CHECK_CERTS_KEY");
            if(checkCertsCheckBox!=null)
            {
                Log.d("ScsCommander", "saveCertificateValidationValue: " + checkCertsCheckBox.isChecked() );

                mApp.setValidateCertsInSharedPreferences(checkCertsCheckBox.isChecked() );
            }
        }
    }

    /**
     * Each branch checks one key and, on bad input, shows a dialog and writes a valid value back
     * through the preference. That write triggers onSharedPreferenceChanged again and must pass
     * these checks itself.
     */
    private void validatePreferencesInput(SharedPreferences settings, String key)
    {
        if ( key.equals("SERVER_PORT") )
        {
            int serverPort = -1;
            int serverPortMin = 1;
            int serverPortMax = 65535;

            try
            {
                serverPort = settings.getInt("SERVER_PORT", -1);
                // Valid TCP port range is 1 to 65535; for example 0 or 70000 throws here so that
                // all failures share the handler below.
                if (serverPort < serverPortMin || serverPort > serverPortMax)
                {
                    throw new Exception("Server Port preference out of range: " + serverPort);
                }
            }
            catch (Exception e)
            {
                Log.i("ScsCommander", "getServerPort() detected an invalid port : "+settings.getInt("SERVER_PORT", -1));

                String strErrorMsg = getResources().getString(R.string.invalid_server_port);

                showErrorDialog(strErrorMsg);

                EditTextPreference editPortPref =
                       (EditTextPreference)getPreferenceScreen().findPreference("SERVER_PORT");
                if( editPortPref != null )
                {
                    // The restore value comes from onResume, so repeated bad entries in one visit
                    // all revert to the port seen when the screen was resumed, not to the last
                    // accepted edit.
                    editPortPref.setText(lastValidPortValue);
                }
            }
        }
        else if ( key.equals("LOG_LIMIT_KEY") )
        {
            int logLimitSetting = -1;

            try
            {
                // Integer.decode accepts decimal, "0x" hex and leading-zero octal, so "0x20"
                // becomes 32 and "010" becomes 8; "-5" decodes but is rejected below, and "abc"
                // throws NumberFormatException.
                logLimitSetting = Integer.decode(settings.getString(
                    "LOG_LIMIT_KEY",
                    "16"));
                if( logLimitSetting < 0)
                {
                    throw new Exception("Invalid log limit setting!");
                }
            }
            catch (Exception e)
            {
                // When decoding failed, the logged value is still the initial -1, not the text the
                // user entered.
                Log.i("ScsCommander", "invalid_log_limit! "+logLimitSetting);
                String strErrorMsg = getResources().getString(R.string.digits_only_setting);
                showErrorDialog(strErrorMsg);

                EditTextPreference editLogLimitPref =
                       (EditTextPreference)getPreferenceScreen().findPreference("LOG_LIMIT_KEY");
                if( editLogLimitPref != null )
                {
                    editLogLimitPref.setText(lastValidLogLimitValue);
                }
            }
        }
        else if (key.equals("PUBLISH_LOCATION"))
        {
            try{
                // Only turning location publishing on while the locator reports NOT_SUPPORTED is
                // rejected; turning it off always passes.
                if((mApp.getGeoLocator().getGeoLocationState()== GeoLocator.GeoLocationState.NOT_SUPPORTED)&&settings.getBoolean(key, false))
                {
                    throw new Exception("Geo presence not supported");
                }
            }
            catch (Exception ex)
            {
                Log.i("ScsCommander", "Geo presence not supported");

                String strErrorMsg = getResources().getString(R.string.status_gps_not_supported_notification);
                showErrorDialog(strErrorMsg);

                CheckBoxPreference checkBoxPreference = (CheckBoxPreference)getPreferenceScreen().findPreference("PUBLISH_LOCATION");
                if(checkBoxPreference!=null)
                {
                    // Unchecking fires another change callback with false, which passes the check
                    // above, so the rollback does not loop.
                    checkBoxPreference.setChecked(false);
                }
            }
        }
        else if(key.equals("DND_KEY"))
        {
            Log.d( "ScsCommander",  "validatePreferencesInput: DND KEY Changed");
            // A revert below changes DND_KEY again and re-enters this branch. The flag lets that
            // second call skip the check and clear itself. Example: a user ticks DND while
            // offline; true is stored, the flag is set, the box is reset to false, and the
            // callback for false clears the flag.
            if(mbDndPrefUndoingInProgress==false)
            {
                // DnD option remains unavailable until the client is fully connected
                ScsAgentService.LocalBinder scsagent = mApp.getScsAgent();
                // A missing agent binding counts the same as a connection that is not yet
                // XMPP_OPERATIONAL.
                if(scsagent == null || scsagent.getXmppState() != ScsXmppConnectionState.XMPP_OPERATIONAL) {
                    mbDndPrefUndoingInProgress = true;
                    boolean lastDndState = settings.getBoolean(key, false) ;
                    CheckBoxPreference dndPref =(CheckBoxPreference)getPreferenceScreen().findPreference(key);
                    if(dndPref != null) {
                        dndPref.setChecked(!lastDndState);
                    }
                    UiUtils.showFeedback(R.string.not_avail_until_fully_connected);
                }
            }
            else
            {
                Log.d( "ScsCommander",  "validatePreferencesInput: skipping update caused by undo operation");
                mbDndPrefUndoingInProgress=false;
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so the user has to press OK to dismiss it.
     */
    private void showErrorDialog(String strErrorMsg)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(strErrorMsg);
        builder.setTitle(getResources().getString(R.string.invalid_setting));
        builder.setPositiveButton(getResources().getString(R.string.ok), null);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void onSetServerAndCredentialsClicked()
    {
        Intent intentToStartWizard = new Intent(this, ProvisioningWizard.class);
        // Request code 0 is not matched in onActivityResult, so the wizard's result is not acted
        // on here.
        startActivityForResult(intentToStartWizard, 0);
    }

    private void onChangePasswordClicked()
    {
        Intent changePasswordIntent = new Intent(this, ChangePasswordScreen.class);
        startActivityForResult(changePasswordIntent, 1);
    }

    protected void onQueryMediaEngineClicked()
    {
        Log.d("ScsCommander", "onQueryMediaEngineClicked");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.voip_advanced_query_media_title));
        VoipManager voipManager = mApp.getVoipManager();
        // Falls back to the text "Not available" when the app has no VoIP manager.
        String info=voipManager!=null?voipManager.getPrintableAudioSettingsString():"Not available";
        builder.setMessage(info);
        builder.setNegativeButton(getResources().getString(R.string.cancel),
                                  new DialogInterface.OnClickListener()
                                  {
                                      public void onClick(DialogInterface dialog, int which)
                                      {
                                          Log.d("ScsCommander", "onQueryMediaEngineClicked cancel");
                                      }
                                  });

        builder.show();
    }

    /**
     * Nothing is shown when there is no transfer manager. With pending transfers the dialog
     * reports the count and offers a purge button; with none it shows the zero-count message and
     * only Cancel.
     */
    protected void onPendingFileTransferClicked()
    {
        Log.d("ScsCommander", "onPendingFileTransferClicked");
        ReliableFileTransferManager reliableXmppFileTransferManager = mApp.getReliableXmppFileTransferManager();
        if( reliableXmppFileTransferManager != null )
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if( reliableXmppFileTransferManager.getNumberOfPendingTransfers() > 0 )
            {
                String numPending = "" + reliableXmppFileTransferManager.getNumberOfPendingTransfers();
                builder.setTitle(getResources().getString(R.string.purge_transfers));
                builder.setMessage(getResources().getString(R.string.purge_transfers_summary,
                    numPending));
            }
            else
            {
                builder.setTitle(getResources().getString(R.string.purge_transfers));
                builder.setMessage(getResources().getString(R.string.purge_transfer0_summary,
                    0));
            }

            if (reliableXmppFileTransferManager.getNumberOfPendingTransfers() > 0 )
            {
                builder.setPositiveButton(getResources().getString(R.string.purge)+" XMPP",
                                          new DialogInterface.OnClickListener()
                                          {
                                              public void onClick(DialogInterface dialog, int which)
                                              {
                                                  Log.d("ScsCommander", "onPendingXmppFileTransferClicked purge initiated");
                                                  // The manager is fetched again at click time because
                                                  // the dialog can stay open while the app's manager
                                                  // changes.
                                                  ReliableFileTransferManager reliableXmppFileTransferManager = mApp.getReliableXmppFileTransferManager();
                                                  if( reliableXmppFileTransferManager != null )
                                                  {
                                                      reliableXmppFileTransferManager.purgePendingTransfers();
                                                  }
                                              }
                                          });
            }

            builder.setNegativeButton(getResources().getString(R.string.cancel),
                                      new DialogInterface.OnClickListener()
                                      {
                                          public void onClick(DialogInterface dialog, int which)
                                          {
                                              Log.d("ScsCommander", "onPendingFileTransferClicked cancel");
                                          }
                                      });

            builder.show();
        }
    }

    /**
     * Id passed to showDialog and matched in onCreateDialog.
     */
    private static final int TROUBLE_REPORT_DIALOG_ID = 0;

    /**
     * Public so other code can refer to the TTS checkbox's preference key.
     */
    public static final String TTS_PREFERENCE = "TEXT_TO_SPEECH_OPTION_KEY";

    /**
     * Lives in the app's ScsSharedPreferences store, not in the default preference file edited on
     * this screen.
     */
    private static final String SHOW_VOIP_NOT_OPTIMIZED_WARNING_KEY = "show_voip_warning";

    AnalyticsManager mAnalyticsManager;

    private ScsCommander mApp;

    protected Object mApplicationInitRequestCode;

    private String  mDefaultServerPort;

    /**
     * Set just before a programmatic DND revert and cleared by the change callback that revert
     * causes.
     */
    private boolean mbDndPrefUndoingInProgress;

    /**
     * Set in onResume when VoIP is unsupported and never cleared, so it stays true for the life of
     * this activity instance.
     */
    private boolean mbVoipNotSupportedOnOsVersion;

    /** These values are used to restore last valid setting,
        if new setting value is invalid
     */
    private String lastValidLogLimitValue;
    private String lastValidPortValue;


    /**
     * The summary names the server the user entered, with an enabled or disabled wording; with no
     * server name it is cleared to an empty string.
     */
    private void setValidateServerCheckboxSummaryText(boolean bValidateCertificate)
    {
        CheckBoxPreference checkCertsCheckBox = (CheckBoxPreference)getPreferenceScreen().findPreference("NEW_CHECK_CERTS_KEY");
        if (checkCertsCheckBox != null )
        {
            String serverName = mApp.getUserEnteredServerName();
            if (serverName != null && serverName.length() > 0)
            {
                if (bValidateCertificate)
                {
                    checkCertsCheckBox.setSummary(getString(R.string.check_certs_enabled_summary,  serverName));
                }
                else
                {
                    checkCertsCheckBox.setSummary(getString(R.string.check_certs_disabled_summary,  serverName));
                }
            }
            else
            {
                checkCertsCheckBox.setSummary("");
            }
        }
    }

    /**
     * Enabling validation passes straight through (true). Disabling is vetoed: the summary shows
     * the disabled wording early and a warning opens. Proceed calls setChecked(false), which
     * stores the value without going back through the change listener, and
     * onSharedPreferenceChanged then copies it into the app. Cancel only puts the enabled summary
     * back, since the box never left the checked state.
     */
    private boolean onValidateCertificatePreferenceChanged(final boolean bValidateCertificate)
    {
        boolean bChangeValue = true;

        Log.d("ScsCommander", "onValidateCertificatePreferenceChanged: "+bValidateCertificate);

        if( !bValidateCertificate )
        {
            setValidateServerCheckboxSummaryText(bValidateCertificate);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.security_warning_title));
            builder.setMessage(getString(R.string.security_warning_message));
            builder.setPositiveButton(getString(R.string.proceed),
                                      new DialogInterface.OnClickListener()
                                      {
                                          public void onClick(DialogInterface dialog, int which)
                                          {
                                              CheckBoxPreference checkCertsCheckBox =
                                                                         (CheckBoxPreference)getPreferenceScreen().findPreference("NEW_CHECK_CERTS_KEY");

                                              if ( checkCertsCheckBox != null )
                                              {
                                                  checkCertsCheckBox.setChecked(false);
                                              }
                                          }
                                      });

            builder.setNegativeButton(getString(R.string.cancel),
                                      new DialogInterface.OnClickListener()
                                      {
                                          public void onClick(DialogInterface dialog, int which)
                                          {
                                              Log.d("ScsCommander", "onPendingFileTransferClicked cancel");
                                              setValidateServerCheckboxSummaryText(true);
                                          }
                                      });
            builder.show();

            bChangeValue = false;
        }

        return bChangeValue;
    }

    /**
     * By the time this runs, the change listener has already accepted the uncheck. The dialog is
     * not cancellable, so the user must choose: Proceed confirms and hides the overlay button, and
     * Cancel checks the box again.
     */
    private void disableFloatingMenuButtonFeature() {

        final CheckBoxPreference checkBoxPreference = (CheckBoxPreference)getPreferenceScreen().findPreference("com.jaltatia.ScsCommander.FLOATING_MENU_BUTTON");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.menu_guide_dialog_title));
        View guideInfoDialogView = getLayoutInflater().inflate(R.layout.menu_guide_info_dialog, null);

        // don't dismiss on click outside
        builder.setCancelable(false);

        CheckBox dontShowAgainCheckBx = (CheckBox)guideInfoDialogView.findViewById(R.id.menu_guide_info_chkbx);
        // The layout's don't-show-again checkbox is hidden, so this dialog has no such option.
        dontShowAgainCheckBx.setVisibility(View.GONE);
        // Prepare the first guide line for image insertion
        TextView line1 = (TextView)guideInfoDialogView.findViewById(R.id.menu_guide_info_line);
        // Rebuilds each guide line with an icon placed after its text, so the reader can see which
        // button the line refers to.
        line1.setText(UiUtils.formatTextWithImageAtEnd(line1.getText().toString(), R.drawable.multitasking_icon));

        // Prepare the back button guide line for image insertion
        TextView line4 = (TextView)guideInfoDialogView.findViewById(R.id.menu_guide_info_line_back_button);
        line4.setText(UiUtils.formatTextWithImageAtEnd(line4.getText().toString(), R.drawable.ic_back_button));

        builder.setView(guideInfoDialogView);
        builder.setPositiveButton(
                                  getString(R.string.proceed),
                                  new DialogInterface.OnClickListener()
                                  {
                                      public void onClick(DialogInterface dialog, int which)
                                      {
                                          Log.d("ScsCommander", " disableFloatingMenuButtonFeature ::: alert dialog : ok button clicked");
                                          // Disable and dismiss the floating menu button only if it is not null.
                                          if(checkBoxPreference != null)
                                          {
                                              // Re-checking or unchecking through setChecked
                                              // persists the value and, while resumed, also
                                              // triggers the settings-changed broadcast.
                                              checkBoxPreference.setChecked(false);
                                              FloatingMenuButton.getInstance().dismiss();
                                          }
                                      }
                                  });

        builder.setNegativeButton(getString(R.string.cancel),
                                  new DialogInterface.OnClickListener()
                                  {
                                      public void onClick(DialogInterface dialog, int which)
                                      {
                                          Log.d("ScsCommander", " disableFloatingMenuButtonFeature ::: alert dialog : cancel button clicked");
                                          // update the click state.
                                          checkBoxPreference.setChecked(true);
                                      }
                                  });

        builder.create().show();

    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();

        // On API 11 and above it builds a throwaway PopupMenu's menu only to call
        // onCreateOptionsMenu. That call goes through getMenuInflater, which shows the floating
        // menu button after each resume, balancing the dismiss in onPause.
        if  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            onCreateOptionsMenu(new PopupMenu(this, null).getMenu());
        }

    }

    /**
     * Every request for the inflater, including the one from onPostResume, shows the floating menu
     * button before returning the normal inflater.
     */
    @Override
    public MenuInflater getMenuInflater()
    {
        FloatingMenuButton.getInstance().show(this);
        return super.getMenuInflater();
    }

    /**
     * Removes the floating menu category from the given root screen; if either is null, nothing is
     * removed.
     */
    private void hideFloatingMenuButtonPreference(PreferenceScreen main, PreferenceCategory floatingMenu)
    {
        if (main != null && floatingMenu != null)
        {
            main.removePreference(floatingMenu);
        }
    }

}
