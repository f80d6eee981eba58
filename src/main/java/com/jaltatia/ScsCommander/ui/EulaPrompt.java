/*
 * Walks the user through two consents in order: the EULA text read from the assets, then the
 * emergency call disclaimer. onResume checks the flags kept by ScsCommander and shows whichever
 * dialog is still due, or returns RESULT_OK at once if both were accepted. onPause dismisses the
 * dialogs, so each resume rebuilds the right one. Accepting the EULA records it and chains
 * straight to the disclaimer, and accepting that finishes with RESULT_OK. Declining the EULA
 * returns RESULT_FIRST_USER and cancelling it returns RESULT_CANCELED, which is also the result
 * set before anything is shown.
 */
package com.jaltatia.ScsCommander.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 *         EulaPrompt shows the EULA and the emergency call disclaimer to the user.
 */
public class EulaPrompt extends ApplicationKillableActivity 
{
    // @formatter:off
    private static ScsLog Log = new ScsLog(EulaPrompt.class);

    /**
     * File with EULA content
     */
    public static final String ASSET_EULA = "EULA";

    /**
     * Initial StringBuilder capacity
     */
    private static final int INITIAL_CAPACITY = 8192;

    private AlertDialog mAlertDialog = null; // Eula alert dialog
    private AlertDialog mDisclaimerDialog = null; // Emergency Call Disclaimer alert dialog
    
    /**
     * Read once in onCreate, so the text is at hand whenever the dialog is rebuilt on a resume;
     * empty if the asset could not be read.
     */
    private String mEula; // EULA string

    @Override protected void onCreate(Bundle savedInstanceState) 
    {
        Log.d("ScsCommander", "onCreate instance: " + toString());
        // Starts as RESULT_CANCELED, so leaving without any answer reports a cancellation.
        setResult(RESULT_CANCELED);
        super.onCreate(savedInstanceState);

        // Read the EULA asset
        mEula = readEula(this);
    }

    @Override protected void onResume() 
    {
        Log.d("ScsCommander", "onResume instance: " + toString());

        super.onResume();
        
        // The checks run in this order so the disclaimer is never shown before the EULA is
        // accepted.
        if (!ScsCommander.getInstance().isEulaAccepted())
        {
            displayEula();
        }
        // Eula has been agreed - see if we are agreed to disclaimer
        else if (!ScsCommander.getInstance().isEmergencyCallDisclaimerAccepted()) 
        {
            displayEmergencyCallDisclaimer();
        }
        
        else
        {
            // Eula has been agreed and we have also accepted disclaimer
            Log.d("ScsCommander", "onResume already accepted instance: " + toString());
            
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override protected void onPause() 
    {
        Log.d("ScsCommander", "onPause instance: " + toString());
        
        super.onPause();
        // The EULA dialog is dismissed whenever it exists and the disclaimer only while showing;
        // onResume builds a fresh one on return.
        if (mAlertDialog != null)
        {
            mAlertDialog.dismiss();
        }
        
        if (mDisclaimerDialog != null && mDisclaimerDialog.isShowing())
        {
            mDisclaimerDialog.dismiss();
        }
    }

    private void displayEula()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.end_user_license_agreement);
        // Cancelable, so Back or a touch outside runs the cancel listener instead of either
        // button.
        builder.setCancelable(true);
        LayoutInflater li = LayoutInflater.from(this);
        View view = li.inflate(R.layout.eula, null);
        TextView tv = (TextView) view.findViewById(R.id.dialogText);
        builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            {
                Log.d("ScsCommander", "EulaPrompt EULA has been Accepted " + toString());
                accept();
            }
        });
        builder.setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which)
            {
                Log.d("ScsCommander", "EulaPrompt EULA has been Declined " + toString());
                refuse();
                onEulaRejected();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() 
        {
            public void onCancel(DialogInterface dialog) 
            {
                cancel();
                onEulaCanceled();
            } 
        });
        tv.setText(mEula);
        builder.setView(view);
        // The reference is kept so onPause can dismiss it.
        mAlertDialog = builder.create();
        mAlertDialog.show();
        return;
    }
    
    /**
     * Mark EULA as accepted and show the emergency call disclaimer
     */
    private void accept()
    {
        Log.d("ScsCommander", "accept");
        // The acceptance is stored before the disclaimer appears, so a pause in between resumes
        // straight at the disclaimer.
        ScsCommander.getInstance().acceptEula();
        displayEmergencyCallDisclaimer();
    }
    
    /**
     * Just log decline
     */
    private void refuse()
    {
        Log.d("ScsCommander", "refuse");
    }
    
    /**
     * User declined EULA
     */
    private void onEulaRejected() 
    {
        // RESULT_FIRST_USER lets the caller tell an explicit decline from a cancel.
        setResult(RESULT_FIRST_USER);
        finish();
        return;
    }
    
    private void cancel()
    {
        Log.d("ScsCommander", "cancel");
    }
    
    private void onEulaCanceled()
    {
        setResult(RESULT_CANCELED);
        finish();
    }
    
    private void onEulaAccepted()
    {
        setResult(RESULT_OK);
        finish();
    }

    
    /**
     * Read EULA from assets
     *
     * @param context
     *            Context
     * @return EULA content
     */
    private String readEula(Context context) 
    {
        BufferedReader in = null;
        try 
        {
            String line;
            in = new BufferedReader(new InputStreamReader(context.getAssets().open(ASSET_EULA), "UTF-8"));
            StringBuilder buffer = new StringBuilder(INITIAL_CAPACITY);
            // readLine strips line terminators and each line gets a '\n' back, so CRLF in the
            // asset becomes LF and any non-empty text ends with a newline.
            while ((line = in.readLine()) != null)
            {
                buffer.append(line).append('\n');
            }
            return buffer.toString();
        } 
        catch (IOException e)
        {
            Log.e("ScsCommander", "EulaPrompt [READ]I/O exception trying to read");
            e.printStackTrace();
            // An unreadable asset leaves the dialog with empty text rather than failing.
            return "";
        } 
        finally 
        {
            closeStream(in);
        }
    }

    /**
     * Null-safe close that logs and swallows any IOException, so the finally block in readEula
     * never throws over the read's result.
     */
    private void closeStream(Closeable stream) 
    {
        try 
        {
            if (stream != null) 
            {
                stream.close();
            }
        } 
        catch (IOException e) 
        {
            Log.e("ScsCommander", "EulaPrompt [READ]I/O exception trying to close");
            e.printStackTrace();
        }
    }
    
    /**
     * This function should not be called unless the EULA has already been accepted.
     */
    private void displayEmergencyCallDisclaimer()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.emergency_calls);
        // Not cancelable and with only a positive button, so the disclaimer can only be accepted.
        builder.setCancelable(false);
        
        // Setting Dialog Message
        builder.setMessage(R.string.emergency_call_disclaimer_message);
        
        // Create a positive button
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override public void onClick(DialogInterface dialog, int which)
            {
                Log.d("ScsCommander", "EmergencyCallDisclaimer has been Accepted " + toString());
                ScsCommander scsCommander = ScsCommander.getInstance();
                scsCommander.acceptEmergencyCallDisclaimer();
                onEulaAccepted(); // now that EULA and Disclaimer have been agreed
            }
        });
        
        // Showing Alert Message
        mDisclaimerDialog = builder.create();
        mDisclaimerDialog.show();
        return;
    }
}
