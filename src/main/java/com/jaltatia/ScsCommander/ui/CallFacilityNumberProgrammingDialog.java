/*
 * Dialog for entering the phone number, and an optional dialing prefix, that a call facility
 * should use. The constructor loads the layout, picks a title by facility type, fills autocomplete
 * suggestions and a starting number from CallFacilityManager, and restores the prefix checkbox
 * from saved state. OK validates, saves through the same manager, notifies the optional listener
 * and dismisses. Cancel saves nothing, notifies the listener and dismisses. A listener, if wanted,
 * has to be set before the user presses a button, since each press reads it only at that moment.
 */
package com.jaltatia.ScsCommander.ui;

import android.app.Dialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.jaltatia.ScsCommander.CallFacilityManager;
import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsCallFacility;

import java.util.LinkedList;

public class CallFacilityNumberProgrammingDialog extends Dialog
{
    private ScsCallFacility mFacility;
    private LinkedList<String> mSuggestions;
    private AutoCompleteTextView mPhoneNumber;
    private EditText mPrefix;
    private CheckBox mPrefixCheckbox;
    /**
     * When true, OK with an empty number is refused and the dialog stays open.
     */
    private boolean mbDisallowClearing;
    /**
     * Taken from the application singleton when the dialog object is created.
     */
    private CallFacilityManager mCallFacilityManager = ScsCommander.getInstance().getCallFacilityManager();

    /**
     * Callbacks map to buttons: OK with text gives onNumberProgrammed, OK with an empty field
     * gives onNumberCleared, and Cancel gives onProgrammingCancelled.
     */
    interface CallFacilityNumberProgrammingListener
    {
        void onNumberProgrammed(String number);
        void onProgrammingCancelled();
        void onNumberCleared();
    }

    private CallFacilityNumberProgrammingListener numberProgrammingListener = null;

    public void setCallFacilityNumberProgrammingListener(CallFacilityNumberProgrammingListener listener)
    {
        numberProgrammingListener = listener;
    }

    public CallFacilityNumberProgrammingDialog(final Context ctx, ScsCallFacility facility, boolean bDisallowClearing)
    {
        super(ctx);

        mbDisallowClearing = bDisallowClearing;
        // Must come before any findViewById call, which would otherwise find no views.
        setContentView(R.layout.call_facility_number_dialog);
        mFacility  = facility;

        // The generic name_or_number facility gets a plain title; any other facility has its
        // localized name put into the title.
        if (mFacility.getCallFacility() == ScsCallFacility.Facility.name_or_number)
            setTitle(ctx.getResources().getString(R.string.set_custom_number));
        else
            setTitle(ctx.getResources().getString(R.string.set_number_for,
                ctx.getResources().getString(facility.getLocalizedCallFacilityResourceId())));

        mSuggestions = mCallFacilityManager.getNumberSuggestions(mFacility);

        // Fill suggestions
        mPhoneNumber = (AutoCompleteTextView) findViewById(R.id.phone_number);
        mPhoneNumber.setAdapter(
            new ArrayAdapter<String>(ctx, R.layout.auto_complete_list,
                mSuggestions.toArray(new String[0])));

        // A previously saved suffix takes priority; the cell default is tried only when the suffix
        // is empty.
        String suffix = mCallFacilityManager.getLastNumberSuffix(mFacility);
        if (suffix.length() > 0)
        {
            mPhoneNumber.setText(suffix);
        }
        // Set the default phone number for "cell"
        else if (mFacility.getCallFacility() == ScsCallFacility.Facility.cell)
        {
            TelephonyManager mgr = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (mgr != null)
            {
                String line1 = mgr.getLine1Number();
                if (line1 != null && line1.length() > 0)
                {
                    mPhoneNumber.setText(line1);
                }
            }
        }

        boolean bPrefixSet = mCallFacilityManager.isPrefixSet(mFacility);

        // Prefix "use" checkbox
        mPrefix = (EditText) findViewById(R.id.prefix);
        mPrefixCheckbox = (CheckBox) findViewById(R.id.prefix_checkbox);
        mPrefixCheckbox.setChecked(bPrefixSet);
        // Applied before the listener is attached, so the fields start out matching the saved
        // prefix state.
        setPrefixEditTextVisibility(bPrefixSet);
        mPrefixCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                setPrefixEditTextVisibility(isChecked);
            }
        });

        // Saved prefix text is restored only when a prefix is set; otherwise the field starts
        // empty when the user ticks the box.
        if (bPrefixSet)
            mPrefix.setText(mCallFacilityManager.getPrefix(mFacility));

        ((Button) findViewById(R.id.call_facility_ok_button)).setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onOk();
                }
            }
        );

        ((Button) findViewById(R.id.call_facility_cancel_button)).setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onCancel();
                }
            }
        );

        ((Button) findViewById(R.id.call_facility_help_button)).setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onHelp();
                }
            }
        );
    }

    protected void setPrefixEditTextVisibility(boolean visible)
    {
        int visibility;
        if (visible)
            visibility = View.VISIBLE;
        else
            visibility = View.GONE;
        mPrefix.setVisibility(visibility);
        // The prefix header follows the field, so both appear and disappear together.
        findViewById(R.id.prefix_header).setVisibility(visibility);
    }

    protected void onHelp()
    {
    }

    protected void onCancel()
    {
        if (numberProgrammingListener != null)
            numberProgrammingListener.onProgrammingCancelled();
        // The listener runs before dismiss.
        dismiss();
    }

    protected void onOk()
    {
        String strNum = mPhoneNumber.getText().toString();
        // An empty number is refused here with a message when clearing is not allowed; nothing is
        // saved and no listener is called.
        if (mbDisallowClearing && (strNum == null || strNum.length() == 0))
        {
            ScsUserFeedbackRenderer feedbackRenderer = ScsCommander.getInstance().getScsUserFeedbackRenderer();
            feedbackRenderer.provideUserFeedback(ScsCommander.getInstance().getResources().getString(
                    R.string.phone_number_cannot_be_empty), ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, null);
            return;
        }

        // Prefix text is passed only while the checkbox is ticked, otherwise null, even if text
        // was typed into the hidden field.
        mCallFacilityManager.saveNumber(mFacility,
            (mPrefixCheckbox.isChecked() ? mPrefix.getText().toString() : null),
            mPhoneNumber.getText().toString());

        if (numberProgrammingListener != null)
        {
            // If cleared
            if (strNum == null || strNum.length() == 0)
                numberProgrammingListener.onNumberCleared();
            else
                numberProgrammingListener.onNumberProgrammed(strNum);
        }
        dismiss();
    }
}
