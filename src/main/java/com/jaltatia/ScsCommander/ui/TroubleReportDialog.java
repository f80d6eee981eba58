/*
 * Dialog where the user types a problem description and an email address, then either sends a
 * trouble report to the server or emails the logs. The server path stores both texts as custom
 * data on the ACRA error reporter and asks the application to generate the report. The email path
 * sets the message as the email body on the application's email transfer manager and starts a
 * LogTransmitter with email transport. Every button ends by dismissing the dialog, and both send
 * paths show the user a message.
 */
package com.jaltatia.ScsCommander.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.LogTransmitter;
import com.jaltatia.ScsCommander.logging.ScsLog;

import org.acra.ErrorReporter;

/**
 * The trouble report dialog box lets the user submit trouble report messages to the server or by email
 */
class TroubleReportDialog extends Dialog 
{
    private static ScsLog Log = new ScsLog(TroubleReportDialog.class);

    private ScsCommander mApp;
    private EditText mCustomMessage; 
    private EditText mEmailAddress; 
    
    public TroubleReportDialog(Context context)
    {
        super(context);
        
        
        mApp = ScsCommander.getInstance();
        setTitle( mApp.getResources().getString( R.string.trouble_title ) );
        setContentView(R.layout.trouble_dialog);

        // Both fields are looked up once here and read when a send button is pressed.
        mEmailAddress = (EditText) findViewById( R.id.trouble_email_text );
        mCustomMessage = (EditText) findViewById( R.id.trouble_input_text );

        // Show keyboard when views get focus
        mCustomMessage.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View view, boolean hasFocus)
                {
                    // When the message field gains focus, the soft keyboard is forced visible for
                    // the dialog window.
                    if (hasFocus)
                    {
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);    
                    }        
                }
            }   
        );
        
        ((Button) findViewById( R.id.trouble_send_to_server_button ) ).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onSendProblemReportToServer();
            }
        }); 
        
        ((Button) findViewById( R.id.trouble_cancel_button ) ).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onCancel();
            }
        });
        
        ((Button) findViewById( R.id.trouble_send_to_email_button ) ).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onSendProblemReportToEmail();
            }
        });       
    }


    @Override
    protected void onStart()
    {
        super.onStart();
    }
    
    protected void onSendProblemReportToServer()
    {
    	Log.d("ScsCommander", "onSendProblemReportToServer :::  Send problem report via scp and xmpp file transfer");
    	
    	// store custom message and email address in request properties to be sent with the trouble report
        String customMessage = mCustomMessage.getText().toString();
        if (customMessage == null)
        {
            customMessage = "";
        }
        // Both texts are stored under fixed keys that go with the report; a null value is replaced
        // with an empty string first.
        ErrorReporter.getInstance().putCustomData("UCCCustomMessage", customMessage);
        String emailAddress = mEmailAddress.getText().toString();
        if (emailAddress == null)
        {
            emailAddress = "";
        }

        ErrorReporter.getInstance().putCustomData("UCCCustomEmail", emailAddress);
        
        // generate and send the trouble report asynchronously
	    mApp.generateTroubleReportAsync();
	    // The confirmation is shown as soon as the generate call returns, and the dialog then
	    // closes.
	    mApp.getScsUserFeedbackRenderer().provideUserFeedback( mApp.getResources().getString(R.string.crash_report_sent),
											                   ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, 
											                   null );
        
	    dismiss();
    }
    
    protected void onCancel()
    {
        dismiss();
    }
    
    protected void onSendProblemReportToEmail()
    {
    	Log.d("ScsCommander", "onSendProblemReportToEmail ::: Send problem report via email");
    	
    	LogTransmitter logTransfer = new LogTransmitter();
    	
		// Email log files carry the user name in their prefix when one is available, otherwise a
		// generic user prefix.
		if (mApp.getUserName()!= null) {
	      logTransfer.setDestFileNamePrefix("logs_email_"+mApp.getUserName());  
	    }
	    else {
	      logTransfer.setDestFileNamePrefix("logs_email_user");
	    }
	    

	    /* Set the email transport
	     */
	    logTransfer.setEmailTransport(true);

	    /* pass the content body and call start of
	     * Log transfer
	     */
	    mApp.getReliableEmailTransferManager().setEmailBodyContent(getUserEnteredProblemDescription());  
	    
	    // The email body is handed to the transfer manager just before this call, so it is in
	    // place when the transfer starts. The return value only decides which short message the
	    // user sees.
	    if (logTransfer.start(mApp.getNextHandle(),LogTransmitter.LogTransmitOrigin.Email)) {
	    	Log.d("ScsCommander", "onSendProblemReportToEmail ::: Send Problem report by Email Successfully started");
	    	mApp.getScsUserFeedbackRenderer().provideUserFeedback( mApp.getResources().getString(R.string.request_being_handled),
                                                                   ScsUserFeedbackRenderer.TextDuration.LENGTH_SHORT, 
                                                                   null );
	    }
	    else {
	    	Log.d("ScsCommander", "onSendProblemReportToEmail ::: Send Problem report by Email Start failed");
	    	// The failure text joins three resource strings with single spaces.
	    	String text = mApp.getResources().getString( R.string.trouble_title ) + " " +
	                            mApp.getResources().getString( R.string.send_to_email)  + " " +
	                            mApp.getResources().getString( R.string.failed );
	        mApp.getScsUserFeedbackRenderer().provideUserFeedback( text, ScsUserFeedbackRenderer.TextDuration.LENGTH_SHORT, null );
	    }
        
	    // The dialog closes whether or not the transfer started.
	    dismiss();
    }
    
    
    private String getUserEnteredProblemDescription()
    {
        String message = "";
        
        message = mCustomMessage.getText().toString();
        // A blank or whitespace-only message, e.g. "   ", trims to length 0 and is replaced with
        // the crash-dialog comment prompt string.
        if(message == null || message.trim().length() == 0)
        {
            message = mApp.getResources().getString( R.string.crash_dialog_comment_prompt );
        }
        return message;
    }

}
