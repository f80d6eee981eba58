/*
 * An Android activity shown as a dialog that asks how to transfer a call (consult first or blind)
 * and to which of a contact's phone numbers, then returns those choices to the caller. The intent
 * extras "AskMode" and "AskNumber" decide which of the two sections is built. The last chosen mode
 * is kept in the default shared preferences. Phone numbers load through chained asynchronous
 * callbacks: available types, then the primary type, then one number per type, with each row added
 * as its lookup completes. The transfer button returns "IsBlindTx" and "transfer_target_num"; a
 * failure while loading the contact ends the dialog with RESULT_INTERNAL_FAILURE.
 */
package com.jaltatia.ScsCommander.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaltatia.ScsCommander.DirectoryManager.AsyncResultHandler;
import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniqueKey;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactDescriptor;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.tools.AndroidFacilityLocalizer;
import com.jaltatia.ScsCommander.tools.CallFacilityIconSelector;
import com.jaltatia.ScsCommander.tools.CallFacilityIconSelector.Style;
import com.jaltatia.ScsCommander.ui.utils.RadioButtonCluster;

import java.util.List;

public class SelectCallTransferOptionsDialog extends ApplicationKillableActivity
{
    private static final String ScsLogTag = "ScsCommander";
    private static ScsLog Log = new ScsLog(SelectCallTransferOptionsDialog.class);
    public static String LAUNCH_INTENT = "com.jaltatia.ScsCommander.intent.action.SELECT_TRANSFER_OPTIONS";
    private static final String TRANSFER_MODE_PREF = "tx_mode_pref";
    /**
     * RESULT_FIRST_USER is the first result code Android leaves for apps, so this value cannot be
     * confused with RESULT_OK or RESULT_CANCELED.
     */
    public static final int RESULT_INTERNAL_FAILURE = Activity.RESULT_FIRST_USER;

    /**
     * Becomes true only when the AskMode section is built; onTransferButtonClicked reads the mode
     * radio group only in that case, because otherwise no mode buttons were added.
     */
    private boolean  mbTransferModeSelectionVisible;

    /**
     * Holds what one phone-number row shows: a localized type label, the first number of that type
     * and an icon resource id. As an inner class, each instance belongs to this activity, which
     * lets getStringAndDrawableForPhoneType call getString when building it.
     */
    public class StringDrawableBundle {
        public String mNumberTypeString;
        public String mPhoneNumber;
        public int    mNumberTypeIconResource;

        public StringDrawableBundle(String NumberTypeString, String PhoneNumber, int NumberTypeIconResource) {
            this.mNumberTypeString       = NumberTypeString;
            this.mPhoneNumber            = PhoneNumber;
            this.mNumberTypeIconResource = NumberTypeIconResource;
        }
    }

    /**
     * These ints are both radio button tags and the value saved under TRANSFER_MODE_PREF, so
     * changing them would remap choices already stored in preferences.
     */
    private static final int CONSULTATIVE_TRANSFER_TAG = 0;
    private static final int BLIND_TRANSFER_TAG = 1;

    private LayoutInflater mInflater;
    RadioButtonCluster mTransferModeRadioButtons = new RadioButtonCluster();
    /**
     * Tags in this group are the phone number strings themselves, while the mode group uses
     * Integer tags.
     */
    RadioButtonCluster mPhoneNumberRadioButtons  = new RadioButtonCluster();

    private UniversalContactDescriptor mContactDescriptor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(ScsLogTag, "onCreate: ");
        super.onCreate(savedInstanceState);

        Intent callingIntent;
        int consultDrawableResID;
        int blindDrawableResID;

        // requestWindowFeature has to run before setContentView, because Android refuses window
        // features once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(R.drawable.panel_background);

        setContentView(R.layout.call_transfer_options_dialog);
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        callingIntent = getIntent();

        View transferModeSection = findViewById(R.id.transfer_mode_section);
        // When AskMode is false the section is hidden and mbTransferModeSelectionVisible stays
        // false, so the result reports a blind transfer.
        if (callingIntent.getBooleanExtra("AskMode", false)) {
            transferModeSection.setVisibility(View.VISIBLE);

            consultDrawableResID = R.drawable.transfer_mode_consult;
            blindDrawableResID   = R.drawable.transfer_mode_blind;
            View consultRow = configureRowFields(R.id.consult_transfer, R.string.transfer_mode_consult_first, consultDrawableResID, null, false);
            View blindRow   = configureRowFields(R.id.blind_transfer,   R.string.transfer_mode_blind_transfer, blindDrawableResID, null, false);

            mTransferModeRadioButtons.addRadioButton(
                    (ImageView)consultRow.findViewById(R.id.radio_button),
                    CONSULTATIVE_TRANSFER_TAG);
            mTransferModeRadioButtons.addRadioButton(
                    (ImageView)blindRow.findViewById(R.id.radio_button),
                    BLIND_TRANSFER_TAG);

            mbTransferModeSelectionVisible = true;

            consultRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mTransferModeRadioButtons.setActiveRadioButtonByTag(CONSULTATIVE_TRANSFER_TAG);
                }});

            blindRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mTransferModeRadioButtons.setActiveRadioButtonByTag(BLIND_TRANSFER_TAG);
                }});

            // Initialize the TX mode radio button group from the preferences:
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ScsCommander.getInstance().getApplicationContext());
            // With no saved value the default 0 selects CONSULTATIVE_TRANSFER_TAG.
            int rbTag = preferences.getInt(TRANSFER_MODE_PREF, 0);
            mTransferModeRadioButtons.setActiveRadioButtonByTag(rbTag);
        } else {
            transferModeSection.setVisibility(View.GONE);
        }

        if (callingIntent.getBooleanExtra("AskNumber", false)) {

            // Only a key travels in the intent; the descriptor itself comes from the application's
            // contact provider on the next step.
            UniqueKey Key = callingIntent.getParcelableExtra("cdesc_unique_id");

            if (null == Key) {
                Log.e(ScsLogTag, "onCreate: null unique key - aborting" );
                // Failure paths set RESULT_INTERNAL_FAILURE before finish so the caller can tell a
                // load failure from a user cancel.
                setResult(RESULT_INTERNAL_FAILURE);
                finish();
                return;
            }

            mContactDescriptor = ScsCommander.getInstance().getUniversalContactProvider().getContactDescriptor(Key);

            if (null == mContactDescriptor) {
                Log.e(ScsLogTag, "onCreate: null mContactDescriptor for unique id: " + Key );
                setResult(RESULT_INTERNAL_FAILURE);
                finish();
                return;
            }

            Log.d(ScsLogTag, "onCreate: contact is " + mContactDescriptor );
            // This returns before any number rows exist; they are added later from the lookup
            // callbacks.
            populateCallFacilitySection();

        } else {
            Log.d(ScsLogTag, "onCreate: phone number picker suppressed");
            findViewById(R.id.call_facility_section).setVisibility(View.GONE);
        }

        findViewById(R.id.transfer_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {onTransferButtonClicked();}});
        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {onCancelButtonClicked();}});
    }

    @Override
    protected void onResume() {
        Log.d(ScsLogTag, "onResume: ");
        super.onResume();
        // Sets the default result to canceled each time the dialog comes forward, so leaving by
        // the back button reports a cancel; only the transfer button replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onDestroy() {
        Log.d(ScsLogTag, "onDestroy: ");
        super.onDestroy();
    }


    /**
     * Fills a row that already exists in the layout: it sets label and icon, shows the details
     * text only when details is non-null, and shows the edit button only when isEditButton is
     * true. Both mode rows pass null and false, so they show just label and icon; the row is
     * returned so the caller can attach its radio button and click listener.
     */
    private View configureRowFields(int id, int labelId, int drawableId, String details, boolean isEditButton) {

        View view = findViewById(id);
        TextView text = (TextView)view.findViewById(R.id.label);
        text.setText(labelId);

        ImageView icon = (ImageView)view.findViewById(R.id.icon);
        icon.setImageResource(drawableId);

        text = (TextView)view.findViewById(R.id.details);
        if (null != details) {
            text.setVisibility(View.VISIBLE);
            text.setText(details);
        } else {
            text.setVisibility(View.GONE);
        }

        View button = view.findViewById(R.id.edit_button);
        if (isEditButton) {
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }

        return view;
    }


    private void onTransferButtonClicked() {
        boolean isBlindTx;
        Intent returnIntent = new Intent();

        if (mbTransferModeSelectionVisible) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ScsCommander.getInstance().getApplicationContext());
            // getActiveRadioButtonTag returns an Object; the cast to Integer unboxes it for the
            // comparison with the int tag.
            isBlindTx = (BLIND_TRANSFER_TAG == (Integer)mTransferModeRadioButtons.getActiveRadioButtonTag());
            // The chosen tag is saved so the next dialog opens with the same mode preselected.
            preferences.edit().putInt(TRANSFER_MODE_PREF, (Integer) mTransferModeRadioButtons.getActiveRadioButtonTag()).commit();
            returnIntent.putExtra("IsBlindTx", isBlindTx);
        } else {
            // With the mode section hidden, the transfer is reported as blind.
            isBlindTx = true;
            returnIntent.putExtra("IsBlindTx", isBlindTx);
        }

        // The active tag is the number string registered in addCallFacilityRow.
        String xferTargetNumber = (String)mPhoneNumberRadioButtons.getActiveRadioButtonTag();
        returnIntent.putExtra("transfer_target_num", xferTargetNumber);

        setResult(RESULT_OK, returnIntent);
        finish();
    }

    private void onCancelButtonClicked() {
        setResult(RESULT_CANCELED);
        finish();
    }


    private void populateCallFacilitySection() {
        // The primary type is requested only after the available types arrive, so availableTypes
        // is captured as final for use in the inner callback.
        mContactDescriptor.getAvailablePhoneNumberTypes(new AsyncResultHandler<List<Integer>>() {
            @Override
            public void processResult(ScsResult result, final List<Integer> availableTypes) {
                if (result == ScsResult.SCS_OK) {

                    mContactDescriptor.getPrimaryPhoneNumberType(new AsyncResultHandler<Integer>() {
                        @Override
                        public void processResult(ScsResult result, Integer tag) {
                            if (result == ScsResult.SCS_OK) {

                                // The empty check runs only after the primary type lookup
                                // succeeds; a contact with no numbers ends the dialog as a
                                // failure.
                                if (availableTypes.size() == 0) {
                                    Log.e(ScsLogTag, "populateCallFacilitySection: no phone number for contact");
                                    setResult(RESULT_INTERNAL_FAILURE);
                                    finish();
                                    return;
                                }

                                // Passing an Integer selects List.remove(Object), which removes
                                // the matching value rather than an index; for example types [2,
                                // 1, 3] with primary 1 become [2, 3], so the primary type is not
                                // added twice.
                                availableTypes.remove(tag);
                                // Passing true makes this row's number the active radio button
                                // once its lookup completes.
                                addCallFacilityRow(tag, true); // always put these top-most in the list

                                if (availableTypes.size() > 0) {
                                    for (final int type : availableTypes) {
                                        addCallFacilityRow(type, false);
                                    }
                                }

                            } else {
                                Log.i(ScsLogTag, "populateCallFacilitySection: getPrimaryPhoneNumberType operation aborted: " + result );
                                setResult(RESULT_INTERNAL_FAILURE);
                                finish();
                            }
                        }});
                } else {
                    Log.i(ScsLogTag, "populateCallFacilitySection: getAvailablePhoneNumberTypes operation aborted: " + result );
                    setResult(RESULT_INTERNAL_FAILURE);
                    finish();
                }
            }});
    }



    /**
     * Inflates the row at once but attaches it to the section only after its label, number and
     * icon are fetched; if that lookup fails the row is dropped and the failure is only logged.
     */
    private void addCallFacilityRow(final int phoneType, final boolean isSelectedRow) {

        final LinearLayout callFacilitySection = (LinearLayout)findViewById(R.id.call_facility_section);
        // Inflated with no parent; the layout parameters are supplied later when the row is added
        // to the section.
        final View view = mInflater.inflate(R.layout.call_facility_selector_row, null);
        final Style iconStyle = Style.LIGHT;

        getStringAndDrawableForPhoneType(phoneType,mContactDescriptor, iconStyle,
                new AsyncResultHandler<StringDrawableBundle>() {
            @Override
            public void processResult(ScsResult result, final StringDrawableBundle resultValue) {
                if (ScsResult.SCS_OK == result && null != resultValue) {
                    TextView label = (TextView) view.findViewById(R.id.label);
                    TextView details = (TextView) view.findViewById(R.id.details);
                    ImageView icon = (ImageView) view.findViewById(R.id.icon);
                    view.findViewById(R.id.edit_button).setVisibility(View.GONE);

                    label.setText(resultValue.mNumberTypeString);

                    // A null or empty number hides the details line instead of showing a blank
                    // one.
                    if (null != resultValue.mPhoneNumber && resultValue.mPhoneNumber.length()>0) {
                        details.setText(resultValue.mPhoneNumber);
                        details.setVisibility(View.VISIBLE);
                    } else {
                        details.setVisibility(View.GONE);
                    }

                    icon.setImageResource(resultValue.mNumberTypeIconResource);

                    callFacilitySection.addView(view, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));

                    final ImageView radioButton = (ImageView) view.findViewById(R.id.radio_button);
                    // The number string is the tag, so selecting this row makes it the value
                    // returned as transfer_target_num.
                    mPhoneNumberRadioButtons.addRadioButton(radioButton, resultValue.mPhoneNumber);
                    if (isSelectedRow) {
                        mPhoneNumberRadioButtons.setActiveRadioButtonByTag(resultValue.mPhoneNumber);
                    }

                    view.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            mPhoneNumberRadioButtons.setActiveRadioButtonByTag(resultValue.mPhoneNumber);
                        }
                    });

                } else {
                    Log.d(ScsLogTag, "processResult: failed to getStringAndDrawableForPhoneType for type " + phoneType + "; error=" + result);
                }
            }});
    }

    /**
     * The icon and string resource ids come straight from the type, and only the number needs an
     * asynchronous lookup. Just the first number of that type is used, and on failure the handler
     * receives a null bundle.
     */
    private void getStringAndDrawableForPhoneType(final Integer phoneType, UniversalContactDescriptor contactDescriptor, Style style, final AsyncResultHandler<StringDrawableBundle> resultHandler) {
        final int phoneTypeDrawableId = CallFacilityIconSelector.getIcon (phoneType, style);
        final int phoneTypeStringId = AndroidFacilityLocalizer.getStringResourceForPhoneType(phoneType);
        contactDescriptor.getPhoneNumberForType(phoneType, false,
                new AsyncResultHandler<List<String>>() {
                    @Override
                    public void processResult(ScsResult result, List<String> list) {
                        // SCS_OK with an empty list also takes the else branch and posts SCS_OK
                        // with null; addCallFacilityRow checks for null as well as the result, so
                        // no row is added for that type.
                        if (result == ScsResult.SCS_OK && list.size() > 0) {
                            resultHandler.postResult(ScsResult.SCS_OK,
                                    new StringDrawableBundle(
                                            getString(phoneTypeStringId),
                                            list.get(0),
                                            phoneTypeDrawableId));
                        } else {
                            Log.e(ScsLogTag, "paintButtonWithType: no number for " + String.valueOf(phoneType) + "; error:" + result);
                            resultHandler.postResult(result, null);
                        }
                    }});
    }

}
