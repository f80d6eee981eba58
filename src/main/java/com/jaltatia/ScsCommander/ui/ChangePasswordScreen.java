/*
 * Collects the current password and the new password typed twice, sends a REST-based change
 * request through the agent binder, and reacts to the asynchronous answer delivered to
 * mResultListener. The listener is started in onCreate and stopped in onDestroy, so requests from
 * the OK button are sent only while it is registered. On success the new password is stored,
 * feedback is shown, settings are reloaded if the screen was opened after a reset, and the screen
 * finishes. On failure, popups anchored to the field labels explain the cause, and the complexity
 * rules may be queried first when the change result did not include them. Every change outcome is
 * also broadcast as PASSWORD_CHANGED_REPORT.
 */
package com.jaltatia.ScsCommander.ui;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;
import com.jaltatia.ScsCommander.ui.utils.UiUtils;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import org.renratro.commons.paucparser.messages.complextypes.ChangePasswordResult;

/**
 * Change password screen.
 */
public class ChangePasswordScreen extends ApplicationKillableActivity
{
    private static ScsLog Log = new ScsLog(ChangePasswordScreen.class);

    /**
     * Broadcast action announcing the outcome of a password change attempt.
     */
    public static final String PASSWORD_CHANGED_REPORT = "com.jaltatia.ScsCommander.ChangePasswordScreen.PASSWORD_CHANGED_REPORT";

    /**
     * Application singleton fetched in onCreate; it supplies request handles, password storage,
     * user feedback and the broadcast sender.
     */
    private ScsCommander mApp;
    private EditText mCurrentPasswordField;
    private EditText mNewPasswordField;
    private EditText mNewPasswordConfirmationField;
    private TextView mCurrentPasswordLabel;
    private TextView mNewPasswordLabel;
    private TextView mNewPasswordConfirmationLabel;
    /**
     * True only when the launching intent carried IS_PASSWORD_RESET_EXTRA; it picks the title and
     * whether a successful change triggers onApplicationSettingsChange.
     */
    private boolean mbIsShownBecauseOfPasswordReset;
    /**
     * Complexity levels as reported by the agent; any other value makes
     * showPasswordComplexityRulesPopup fall back to the generic failure feedback.
     */
    private final int PASSWORD_RULE_LOW_COMPLEXITY = 1;
    private final int PASSWORD_RULE_MID_COMPLEXITY = 2;
    private final int PASSWORD_RULE_HIGH_COMPLEXITY = 3;

    /**
     * onCreate
     * 
     * @see android.app.Activity#onCreate(Bundle)
     */
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.change_password_screen);

        Window window = getWindow();

        // Full width but only as tall as the content, applied to the window after the layout is
        // set.
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;

        window.setLayout(width, height);

        // Registers the result listener before the OK button can send a request; it is stopped
        // again in onDestroy.
        mResultListener.start(this);

        mApp = ScsCommander.getInstance();

        mCurrentPasswordField = (EditText) findViewById(R.id.current_password);
        mNewPasswordField = (EditText) findViewById(R.id.new_password);
        mNewPasswordConfirmationField = (EditText) findViewById(R.id.retype_new_password);

        mCurrentPasswordLabel = (TextView)findViewById(R.id.current_password_label);
        mNewPasswordLabel = (TextView)findViewById(R.id.new_password_label);
        mNewPasswordConfirmationLabel = (TextView)findViewById(R.id.retype_new_password_label);


        // Defaults to false when the extra is absent, giving the ordinary change-password title.
        mbIsShownBecauseOfPasswordReset = getIntent().getBooleanExtra("IS_PASSWORD_RESET_EXTRA", false);

        if (mbIsShownBecauseOfPasswordReset) {
            setTitle(R.string.password_was_reset);
        } else {
            setTitle(R.string.change_password);
        }

        // The platform title view may not exist for every window style, hence the null check;
        // making it multi-line lets a long title wrap instead of being cut.
        TextView tv = (TextView) findViewById(android.R.id.title);
        if (tv != null) tv.setSingleLine(false);


        findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener()
            {
                public void onClick (View v)
                {
                    onOk();
                }
            });

        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener()
            {
                public void onClick (View v)
                {
                    onCancel();
                }
            });
    }


    /**
     * onDestroy
     * 
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy ()
    {
        Log.d("ScsCommander", "onDestroy");

        super.onDestroy();

        mResultListener.stop(this);
    }


    /**
     * onResume
     * 
     * @see android.app.Activity#onResume()
     */
    protected void onResume ()
    {
        Log.d("ChangePasswordScreen::onResume");

        super.onResume();

        // Set on every resume, so any finish other than onCancel, including the one after a
        // successful change, reports RESULT_OK to the caller.
        setResult(Activity.RESULT_OK);
    }


    /**
     * Set up result listener.
     */
    private ScsResultListener mResultListener = new ScsResultListener(toString()) {

            // Receives the answer to changePassword; the three rule values are -1 when the agent
            // did not include them. changePasswordResult is dereferenced on every path, here and
            // in announcePasswordChanged, so it must be non-null.
            public void onChangePasswordResult (ScsResult result, int minimumLength, int maximumLength, 
                                                int complexityLevel,ChangePasswordResult.ChangePasswordResultEnum changePasswordResult, String errorMsg, int requestId)
            {
                Log.e("ScsCommander", "onChangePasswordResult result: " + result + "; " + changePasswordResult.toString());

                if (result == ScsResult.SCS_OK) {
                    // Reads the field at callback time, so the stored password is whatever the
                    // new-password field holds when the answer arrives.
                    mApp.setPasswordInSharedPreferences(mNewPasswordField.getText().toString());

                    mApp.getScsUserFeedbackRenderer().provideUserFeedback(getString(R.string.password_changed),
                                                                            ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG,
                                                                            null);

                    if (mbIsShownBecauseOfPasswordReset) {
                        ScsCommander appContext = (ScsCommander)getApplicationContext();
                        appContext.onApplicationSettingsChange();
                    }

                    // The broadcast below still runs after finish is requested.
                    finish();
                }
                else
                {
                    // All three rule values must be present; for example min 8, max -1, level 2
                    // counts as unspecified and leads to a rules query instead of a popup.
                    boolean bPasswordRulesSpecified = !((minimumLength == -1) || (maximumLength == -1) || (complexityLevel == -1));

                    switch (changePasswordResult) {
                    // Only the current-password field is cleared; the new password entries are
                    // kept for the retry.
                    case invalidOldPassword:
                        showErrorPopup(R.string.incorrect_password, mCurrentPasswordLabel);
                        mCurrentPasswordField.setText("");

                        break;

                    case isOldPassword:
                        showErrorPopup(R.string.cannot_use_same_password, mNewPasswordLabel);
                        mNewPasswordField.setText("");
                        mNewPasswordConfirmationField.setText("");

                        break;

                    // All three rule violations share one handling: show the rules if they came
                    // with the result, otherwise ask the agent for them.
                    case trivial:
                    case tooShort:
                    case tooLong:    
                        if (bPasswordRulesSpecified) {
                            showPasswordComplexityRulesPopup(minimumLength, maximumLength, complexityLevel);
                        }
                        else {
                            ScsAgentService.LocalBinder scsAgent = ScsCommander.getInstance().getScsAgent();
                            if (scsAgent != null) {
                                // Passes this same listener, so the reply comes back to
                                // onQueryPasswordComplexityRules below; each request takes a fresh
                                // handle.
                                scsAgent.queryPasswordComplexityRules(this, mApp.getNextHandle());
                            }
                            else {
                                Log.e("ScsCommander", "scsAgent is null");

                                UiUtils.showOperationFailedFeedback();
                            }

                        }

                        break;

                    // Fields are left untouched because retrying cannot help while the account is
                    // locked.
                    case lockedOut:
                        showErrorPopup(R.string.account_locked_out, mCurrentPasswordLabel);

                        break;

                    default:
                        Log.e("ScsCommander", "onChangePasswordResult changePasswordResult: " + changePasswordResult.toString());

                        UiUtils.showOperationFailedFeedback();

                        break;
                    }
                }

                // Runs for success and for every failure case, so receivers hear each attempt's
                // outcome.
                announcePasswordChanged(result, changePasswordResult);
            }

            // Reply to the rules query sent from the rule-violation branch above.
            public void onQueryPasswordComplexityRules (ScsResult result, int minimumLength, int maximumLength, int complexityLevel, String errorMsg, int requestId)
            {
                Log.e("ScsCommander", "onQueryPasswordComplexityRules result: " + result + "; " + complexityLevel);

                if (result == ScsResult.SCS_OK) {
                    showPasswordComplexityRulesPopup(minimumLength, maximumLength, complexityLevel);
                } else {
                    Log.e("ScsCommander", "onQueryPasswordComplexityRules failed: " + result + "; " + errorMsg);

                    UiUtils.showOperationFailedFeedback();
                }
            }

        };

    /**
     * Submits the password change request.
     */
    protected void onOk ()
    {
        // The keyboard is hidden first so the error popups anchored to the labels are not covered.
        InputMethodManager imm = (InputMethodManager)getSystemService(Service.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mCurrentPasswordField.getWindowToken(), 0);


        // Exact string comparison; two empty fields also match, so an empty new password is still
        // sent for the agent to judge.
        if (mNewPasswordField.getText().toString().equals(mNewPasswordConfirmationField.getText().toString()))
        {
            ScsAgentService.LocalBinder scsAgent = ScsCommander.getInstance().getScsAgent();

            if (scsAgent != null) {
                // The handle comes from the application so the reply can be matched to this
                // request.
                scsAgent.changePassword(mCurrentPasswordField.getText().toString(), 
                                        mNewPasswordField.getText().toString(),
                                        ScsAgentService.ChangePasswordMethod.REST_BASED,
                                        mResultListener, 
                                        mApp.getNextHandle());
           }
            else {
                Log.e("ScsCommander", "scsAgent is null");

                UiUtils.showOperationFailedFeedback();
            }
        }
        else
        {
            // Password fields do not match
            mNewPasswordField.setText("");
            mNewPasswordConfirmationField.setText("");
            // Anchored to the confirmation label, since that is the pair that failed to match.
            showErrorPopup(R.string.new_passwords_do_not_match, mNewPasswordConfirmationLabel);
        }
    }


    /**
     * Cancels and closes the screen.
     */
    protected void onCancel ()
    {
        // Overrides the RESULT_OK set in onResume before closing.
        setResult(Activity.RESULT_CANCELED);

        finish();
    }


    /**
     * showErrorPopup
     * 
     * Common error popup.
     */
    private void showErrorPopup (int resId, View anchor)
    {
        showErrorPopup(getString(resId), anchor);
    }


    /**
     * showErrorPopup 
     * 
     * Common error popup.
     */
    private void showErrorPopup (String msg, View anchor)
    {
        // A new popup is built for each message and shown against the given anchor view.
        QuickAction quickAction = new QuickAction(this, QuickAction.Style.MODERN_DARK);

        ActionItem errorAction = new ActionItem();
        errorAction.setTitle(msg);
        errorAction.setIcon(getResources().getDrawable(R.drawable.ic_delete));

        quickAction.addActionItem(errorAction);

        quickAction.show(anchor);
    }


    /**
     * Broadcasts the outcome of the password change.
     */
    private void announcePasswordChanged (ScsResult result, ChangePasswordResult.ChangePasswordResultEnum changePasswordResult)
    {
        Log.d("ScsCommander", "announcePasswordChanged " + result);

        Intent resultIntent = new Intent(PASSWORD_CHANGED_REPORT);
        // Enum ordinals, not names, are sent, so receivers must decode them with the same enum
        // declarations.
        resultIntent.putExtra("scs_result", result.ordinal());
        resultIntent.putExtra("change_password_result_extra", changePasswordResult.ordinal());

        mApp.sendBroadcast(resultIntent);
    }

    private void showPasswordComplexityRulesPopup (int minimumLength, int maximumLength, int complexityLevel)
    {
        // Both new-password fields are cleared before any rule message is shown, so the user
        // re-enters the pair from scratch.
        mNewPasswordField.setText("");
        mNewPasswordConfirmationField.setText("");

        if (complexityLevel == PASSWORD_RULE_LOW_COMPLEXITY) {
            // The format string receives the length bounds; for example level 2 with 8 and 16
            // shows the mid-complexity message with 8 and 16 filled in.
            showErrorPopup(getString(R.string.password_does_not_meet_low_complexity_req, minimumLength, maximumLength), mNewPasswordLabel);
        } else if (complexityLevel == PASSWORD_RULE_MID_COMPLEXITY) {
            showErrorPopup(getString(R.string.password_does_not_meet_mid_complexity_req, minimumLength, maximumLength), mNewPasswordLabel);
        } else if (complexityLevel == PASSWORD_RULE_HIGH_COMPLEXITY) {
            showErrorPopup(getString(R.string.password_does_not_meet_high_complexity_req, minimumLength, maximumLength), mNewPasswordLabel);
        } else {
            UiUtils.showOperationFailedFeedback();

            Log.e("ScsCommander", "onQueryPasswordComplexityRules unknown complexity level: " + complexityLevel);
        }
    }


}
