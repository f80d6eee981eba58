/*
 * Dialog-style activity that asks the user to confirm a download of the enterprise or personal
 * directory, starts it through DirectoryManager, then follows it by broadcasts until it ends.
 * onCreate reads the launch extras, wires the two buttons and registers a receiver for the
 * success, failure and progress actions. onButton1 starts the update and keeps the returned
 * handle, and handleReceivedIntent acts only on broadcasts carrying that handle. DialogState moves
 * from waiting to downloading to updating the database, and changeState swaps the visible views to
 * match. The caller learns the outcome from the activity result: RESULT_OK, RESULT_UPDATE_FAILED
 * or RESULT_UPDATE_DECLINED.
 */
package com.jaltatia.ScsCommander.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaltatia.ScsCommander.DirectoryManager.DirectoryManager;
import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsDirectoryType;

public class DirectoryUpdateDialog extends ApplicationKillableActivity
{
    // @formatter:off
    public static final int RESULT_UPDATE_FAILED = 100;
    public static final int RESULT_UPDATE_DECLINED = 101;
    
    private static ScsLog Log = new ScsLog(DirectoryUpdateDialog.class);

    /**
     * Starts in the confirmation state; onCreate moves it straight to DOWNLOADING when attaching
     * to an update that is already running.
     */
    private DialogState mDialogState = DialogState.WAITING_FOR_USER_CONFIRMATION;
    private ScsDirectoryType mDirectoryType;
    private DirectoryManager mDirectoryManager;
    /**
     * Handle returned by DirectoryManager for the running update; null until one is started or
     * attached, and compared against the dir_update_handle extra of each broadcast.
     */
    private String mUpdateHandle;
    private Button mButton1;
    private Button mButton2;
    private TextView mMainTextView;
    private TextView mProgressTextView;
    private ProgressBar mDownloadProgress;
    private ProgressBar mDbUpdateProgress;
    
    @Override protected void onCreate(Bundle savedInstanceState)
    {    
        super.onCreate(savedInstanceState);
        
        // initialize director manager
        mDirectoryManager = ScsCommander.getInstance().getDirectoryManager();
        
        // set this initial view
        setContentView(R.layout.directory_update_dialog);
        
        // stretches the dialog to the sides of the screen
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        
        // set up intent receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jaltatia.ScsCommander.DirectoryManager.DIRECTORY_UPDATE_SUCCEEDED_INTENT");
        intentFilter.addAction("com.jaltatia.ScsCommander.DirectoryManager.DIRECTORY_UPDATE_FAILED");
        intentFilter.addAction("com.jaltatia.ScsCommander.DirectoryManager.DIRECTORY_UPDATE_PROGRESS_INTENT");
        // Registered on the application context, so onDestroy must unregister from that same
        // context; the receiver stays live for the activity's whole lifetime, including while it
        // waits for confirmation.
        getApplicationContext().registerReceiver(mReceiver, intentFilter);
        
        //---------------------------------------------------------------------------------
        //read intent parameters
        Intent intent = getIntent();
        
        // dir_type carries the ordinal of ScsDirectoryType; a missing extra picks the first
        // constant, and a value outside the range throws when indexing values().
        mDirectoryType = ScsDirectoryType.values()[intent.getIntExtra("dir_type", 0)];
        int dialogTitleResID;
        
        if (mDirectoryType == ScsDirectoryType.ENTERPRISE)
        {
            dialogTitleResID = R.string.corporate_directory;
        }
        else if (mDirectoryType == ScsDirectoryType.PERSONAL)
        {
            dialogTitleResID = R.string.personal_directory;
        } else {
            // don't launch - directory type not supported
            Log.e("ScsCommander", "onCreate: finishing because of unsupported directory type: " + mDirectoryType.toString());
            // Returning right after finish() skips the view setup below, so the buttons and views
            // stay unset for this instance.
            finish();
            return;
        }
        
        // localize the dialog title
        setTitle(dialogTitleResID);
        
        // find what message should be shown - first directory download or update
        boolean firstSync = intent.getBooleanExtra("first_sync", false);
        // first_sync decides only the wording: true shows the initial download text, and false or
        // an absent extra shows the update text.
        int mainTextResID = firstSync ?  R.string.initial_dir_download : R.string.dir_update_download;
        
        mMainTextView = (TextView)findViewById(R.id.main_text);
        mMainTextView.setText(mainTextResID);
        
        mButton1 = (Button)findViewById(R.id.button1);
        mButton1.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v){onButton1();}});
        
        mButton2 = (Button)findViewById(R.id.button2);
        mButton2.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v){onButton2();}});
        
        mProgressTextView = (TextView)findViewById(R.id.progress_text);
        mDownloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        mDbUpdateProgress = (ProgressBar)findViewById(R.id.db_update_progress);
        //---------------------------------------------------------------------------------
        
        // determine if user is trying to attach to an already-in-progress directory update
        boolean dirUpdateAlreadyInProgress = getIntent().getBooleanExtra("dir_update_already_in_progress", false);
        
        // When attaching, the confirmation step is skipped: the handle of the running update is
        // fetched and the progress view shown at once.
        if (dirUpdateAlreadyInProgress)
        {
            mUpdateHandle = mDirectoryManager.getDirectoryUpdateInProgressHandle(mDirectoryType);
            
            if (mUpdateHandle != null)
            {
                changeState(DialogState.DOWNLOADING);
            }
            else
            {
                // the update we were hoping to attach to is no longer in progress
                finish();
            }
        }
    } // onCreate
    
    
    @Override protected void onResume()
    {
        // Each resume resets the result to RESULT_OK, so a failure or decline code must be set
        // after this, right before finish(), as the handlers do.
        super.onResume();
        
        // before ever returning to caller, set default result to OK
        setResult(RESULT_OK);
    }
    

    @Override protected void onDestroy()
    {
        super.onDestroy();
        
        // Pairs with the registration in onCreate; it also runs when onCreate finished early,
        // because registration happens before any early return.
        getApplicationContext().unregisterReceiver(mReceiver);        
    }
    
    
    // ----------------------------------------------------------------------------------------
    // UI Handlers
    // ----------------------------------------------------------------------------------------
    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            handleReceivedIntent(context, intent);
        }
    };
    
    
    protected void onButton1()
    {
        // Button1 has two roles: in the confirmation state it starts the update, and in the later
        // states changeState has relabelled it Cancel.
        if (mDialogState == DialogState.WAITING_FOR_USER_CONFIRMATION)
        {
            // ask manager to start directory update
            mUpdateHandle = mDirectoryManager.updateDirectory(mDirectoryType);
            
            // A null handle means DirectoryManager did not start the update.
            if (mUpdateHandle != null)
            {            
                changeState(DialogState.DOWNLOADING);
            }
            else
            {
                // the directory update could not be started: the caller's onActivityResult() tells the user
                setResult(RESULT_UPDATE_FAILED);
                finish();
            }
        }
        else
        {
            // in this state, Button1 is cancel button
            mDirectoryManager.cancelDirectoryUpdateInProgress(mUpdateHandle);
            // No result is set here, so the RESULT_OK from onResume is what the caller receives
            // after a cancel.
            finish();
        }
    } // onButton1
    
    
    /**
     * Only DOWNLOADING and UPDATING_DB change the views. DOWNLOADING hides the decline button and
     * prompt, shows the download bar and turns Button1 into Cancel; UPDATING_DB swaps the download
     * bar for the database bar and keeps the Cancel label set before.
     */
    private void changeState(DialogState dialogState)
    {
        mDialogState = dialogState;
        
        if (mDialogState == DialogState.DOWNLOADING)
        {
            mButton2.setVisibility(View.GONE);
            mMainTextView.setVisibility(View.GONE);
            mProgressTextView.setVisibility(View.VISIBLE);
            mProgressTextView.setText(R.string.downloading_dir_from_server);
            mDownloadProgress.setVisibility(View.VISIBLE);
            mButton1.setText(R.string.cancel);
        }

        if (mDialogState == DialogState.UPDATING_DB)
        {
            mButton2.setVisibility(View.GONE);
            mMainTextView.setVisibility(View.GONE);
            mDbUpdateProgress.setVisibility(View.VISIBLE);
            mDownloadProgress.setVisibility(View.GONE);
            mProgressTextView.setVisibility(View.VISIBLE);
            
            mProgressTextView.setText(R.string.saving_directory_information);
        }
    }
    
    
    protected void onButton2()
    {
        // Button2 is hidden after the confirmation state, and this check also keeps a stray click
        // from declining a running update.
        if (mDialogState == DialogState.WAITING_FOR_USER_CONFIRMATION)
        {
            // user declined update
            setResult(RESULT_UPDATE_DECLINED);
            finish();            
        }
    } // onButton2
    
    
    protected void handleReceivedIntent(Context context, Intent intent)
    {
        String intentUpdateHandle = intent.getStringExtra("dir_update_handle");
        
        Log.d("ScsCommander", "DirectoryUpdateDialog received intent " + intent.getAction() + " for handle " + intentUpdateHandle);
        
        // ignore unrelated intents
        if (!intentUpdateHandle.equals(mUpdateHandle)) return;
        
        // Past the handle check only broadcasts for this update remain; while no update is started
        // mUpdateHandle is null, so any broadcast carrying a non-null handle is dropped.
        if (intent.getAction().equals("com.jaltatia.ScsCommander.DirectoryManager.DIRECTORY_UPDATE_SUCCEEDED_INTENT"))
        {
            setResult(RESULT_OK);
            finish();
        }
        else if (intent.getAction().equals("com.jaltatia.ScsCommander.DirectoryManager.DIRECTORY_UPDATE_PROGRESS_INTENT"))
        {
            // update the status of DB update
            int totalOperations = intent.getIntExtra("total_operations", 0);
            int operationsCompleted = intent.getIntExtra("operations_completed", 0);
            
            // The first progress broadcast marks the end of the download: it switches to
            // UPDATING_DB once and takes total_operations as the bar's maximum, while later
            // broadcasts only move the bar. With a total of 200 and 50 completed, the bar shows a
            // quarter.
            if (mDialogState == DialogState.DOWNLOADING)
            {
                // the information download ended - from now on we're updating directory DB
                mDialogState = DialogState.UPDATING_DB;
                changeState(mDialogState);
                mDbUpdateProgress.setMax(totalOperations);
            }
            
            mDbUpdateProgress.setProgress(operationsCompleted);
        }
        else if (intent.getAction().equals("com.jaltatia.ScsCommander.DirectoryManager.DIRECTORY_UPDATE_FAILED"))
        {
            // in case of failure, we let caller's onActivityResult() to decide what to do
            setResult(RESULT_UPDATE_FAILED);
            finish();
        }
    } // handleReceivedIntent
    
    
    // we don't allow user to hit Back button - he should either allow update or explicitly decline
    @Override public void onBackPressed()
    {
        // Back is swallowed without calling super, so the dialog closes only through its buttons
        // or an update result.
        return;
    }

    
    /**
     * Moves only forward: WAITING_FOR_USER_CONFIRMATION to DOWNLOADING through Button1 or an
     * attach in onCreate, then to UPDATING_DB on the first progress broadcast.
     */
    private enum DialogState
    {
        WAITING_FOR_USER_CONFIRMATION,
        DOWNLOADING,
        UPDATING_DB,
    }
}
