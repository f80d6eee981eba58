/*
 * Sends queued files one at a time over the transport named in the constructor, keeping the queue
 * in shared preferences so it survives restarts. addTransfer persists and queues a file;
 * checkStartNewTransfer gates on extra checks, the network and the Wi-Fi-only flag, then takes the
 * next queued file and hands it to doStartNewTransfer. The result comes back as an agent progress
 * broadcast matched by transport and handle. Success deletes the original if requested and drops
 * the stored entry; failure counts a retry, re-queues the file and arms a 300000 ms timer, until
 * the retry limit or the count and size caps make it give up. The lock on this guards the current
 * transfer, the in-memory queue and the cached stored list; initialize loads the stored queue and
 * registers for broadcasts, and terminate undoes that.
 */
package com.jaltatia.ScsCommander;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.jaltatia.ScsCommander.file.FileTransferDescriptor;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsUserImInfo;
import com.jaltatia.ScsCommander.services.ScsAgent.ServerInformation;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppConnection;
import com.jaltatia.ScsCommander.utils.InsomniousTimer;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ReliableFileTransferManager implements CommanderMgrComponentIf {

	private static ScsLog Log = new ScsLog(ReliableFileTransferManager.class);

	/**
	 * Actions of the broadcasts sent by announceFileTransferEvent; each carries time_sec,
	 * network_type, retries, file_size and transfer_type extras.
	 */
	public static final String RELIABLE_FILE_TRANSFER_PROGRESS_EVENT =
		"com.jaltatia.ScsCommander.ReliableFileTransferManager.intent.action.FILE_TRANSFER_PROGRESS";
	
	public static final String RELIABLE_FILE_TRANSFER_SUCCESS_EVENT =
		"com.jaltatia.ScsCommander.ReliableFileTransferManager.intent.action.FILE_TRANSFER_SUCCESS";
	
	public static final String RELIABLE_FILE_TRANSFER_FAILURE_EVENT =
		"com.jaltatia.ScsCommander.ReliableFileTransferManager.intent.action.FILE_TRANSFER_FAILURE";

	public static final String RELIABLE_FILE_TRANSFER_GIVEUP_EVENT =
		"com.jaltatia.ScsCommander.ReliableFileTransferManager.intent.action.FILE_TRANSFER_GIVEUP";

	/**
	 * Boolean in the default shared preferences; both initialize and onApplicationSettingsChanged
	 * read it with a default of true, so transfers wait for Wi-Fi until the flag is turned off.
	 */
	private static final String WIFI_ONLY_KEY = "WIFI_ONLY_KEY";
	/**
	 * Action of the intent handed to the timer; it comes back through mUser rather than mReceiver,
	 * whose filter holds only the agent progress action.
	 */
	private static final String TIMER_INTENT = 
		"com.jaltatia.ScsCommander.ReliableFileTransferManager.TimerIntent";
       
	/**
	 * 5 * 60 * 1000 = 300000 ms, the wait before the next start attempt after a failed or
	 * missing-file attempt.
	 */
	private static final int RETRY_TIMEOUT_IN_MSECS = 5 * 60 * 1000; 
	
	/**
	 * Both caps apply only to descriptors whose retry limit is -1; the count is compared with the
	 * persisted list, the size with the files of the current and in-memory queued transfers. 100 *
	 * 1024 * 1024 = 104857600 bytes.
	 */
	private static final int MAX_PENDING_FILES_LIMIT = 100;
	private static final int MAX_PENDING_FILES_SIZE_LIMIT = 100 * 1024 * 1024;

	protected ScsCommander mApp;
	protected ScsSharedPreferences mSharedPreferences;

	private String mTransport;

	private boolean mIsInitialized;
	private boolean mWifiOnly = false;
    /**
     * Armed by armTimer after failed attempts; disarmed at the start of each checkStartNewTransfer
     * and by cancelCurrentTransfer.
     */
    private InsomniousTimer mTimer;
    /**
     * Transfer that doStartNewTransfer accepted and whose done broadcast is awaited; it is not in
     * mPendingTransfers but stays in the persisted list until it succeeds, gives up or is found
     * missing.
     */
    private FileTransferDescriptor mCurrentTransfer = null;
    /**
     * In-memory queue in start order, guarded by this; checkStartNewTransfer takes from the front
     * and failures append to the back.
     */
    private List<FileTransferDescriptor> mPendingTransfers =
    		new ArrayList<FileTransferDescriptor>();
    /**
     * Lazily loaded cache of the persisted serialized descriptors; every change rewrites the whole
     * list under getPendingFileTransferKey and the count as a string under
     * getNumberOfPendingTransfersKey.
     */
    private LinkedList<String> mPendingTransferSharedPreference;

    private boolean mRegistered = false;

    private boolean mIsOperational = false;

    ReliableFileTransferManager(ScsCommander app, String transport)
    {
    	Log.d("ScsCommander", "ctor " + transport);

    	mApp = app;
    	mTransport = transport;
    	mSharedPreferences = ScsSharedPreferences.getInstance();

    	// mUser is already set here because field initializers run before the constructor body.
    	mTimer = new InsomniousTimer(mUser);
    }

    protected String getTransport()
    {
    	return mTransport;
    }

    /**
     * Accepts a file only if it exists and passes shouldGiveUpTransfering; it is then persisted
     * and queued under the lock, and a start attempt runs after the lock is released. Returns
     * false for null, a missing file or a rejected file.
     */
    public boolean addTransfer(FileTransferDescriptor td)
    {
    	final String logTag = "ScsCommander";
    	
		boolean ret = false;

		if ( td != null )
		{
			Log.d(logTag, "addTransfer " + td.getAbsoluteFilePath());

    		File file = new File(td.getAbsoluteFilePath());

			if ( file.exists() )
			{
				synchronized(this)
				{
				    // check limits of pending transfers
					if ( shouldGiveUpTransfering(td) )
					{
						Log.e(logTag, "addTransfer file: " + td.getAbsoluteFilePath() +
						    " can't be accepted");

						// reject file
			    		return false;
					}

					// Save it in memory, add it to pending transfer and save it to storage
					addPendingTransfers(td);
					mPendingTransfers.add(td);
				}

				// checkStartNewTransfer takes the lock itself only around picking and starting, so
				// the network checks run unlocked.
				checkStartNewTransfer();

				ret = true;
			} else
				Log.e(logTag, "addTransfer file: " + td.getAbsoluteFilePath() + " does not exist");
		} else
			Log.e(logTag, "addTransfer invalid parameter");

		return ret;
    }

    /**
     * Cancels td if it is the current transfer, then drops it from storage and the in-memory
     * queue; returns true for any non-null td.
     */
    public boolean removeTransfer(FileTransferDescriptor td)
    {
    	final String logTag = "ScsCommander";
    	
    	boolean ret = false;

    	if ( td != null )
    	{
    		boolean doCheckStart = false;
			Log.d("ScsCommander", "removeTransfer " + td.getAbsoluteFilePath());
			
    		synchronized(this)
    		{    			
    			FileTransferDescriptor waitingTransfer =
    				getCurrentTransfer();
    			if ( waitingTransfer != null &&
    				 waitingTransfer.equals(td) )
    			{
    				// Current transfer must be canceled.
    				cancelCurrentTransfer();
    				doCheckStart = true;
    			}

    			// If it isn't in mPendingTransfers, these calls will have no 
    			// effect.
    			removeFromPendingTransfers(td);
    			mPendingTransfers.remove(td);
    		}
    		
    		// If a transfer was canceled, kick it up one last time to get the 
    		// one after the canceled transfer in place.
    		if (doCheckStart)
    		{
    			checkStartNewTransfer();
    		}

    		ret = true;
    	} else
    		Log.e(logTag, "removeTransfer invalid parameter");

    	return ret;
    }

	/**
	 * Reads the stored list once on first use and creates an empty list if the store returns null;
	 * later calls return the same object, which callers change in place before writing it back.
	 */
	protected synchronized LinkedList<String> getPendingTransferSharedPref()
    {
		if (mPendingTransferSharedPreference != null)
			return mPendingTransferSharedPreference;

		mPendingTransferSharedPreference = mSharedPreferences.getStringList(getPendingFileTransferKey(), null);

		if (mPendingTransferSharedPreference == null)
		{
			mPendingTransferSharedPreference = new LinkedList<String>();
		}

		return mPendingTransferSharedPreference;
    }

    /**
     * Counts the persisted list, so a transfer in progress is included even though it is no longer
     * in mPendingTransfers.
     */
    public int getNumberOfPendingTransfers()
    {
    	return getPendingTransferSharedPref().size();
    }
    
    private void armTimer(long timeoutInMSecs)
    {
    	Log.d("ScsCommander", "armTimer in ms: " + Long.toString(timeoutInMSecs));

    	// The intent is only carried by the timer and handed back to onTimerExpired; it is not
    	// broadcast here.
    	Intent timerStartedIntent = new Intent(TIMER_INTENT);

    	mTimer.armTimer(timeoutInMSecs, timerStartedIntent);
    }

    private void disarmTimer()
    {
    	Log.d("ScsCommander", "disarmTimer");

    	mTimer.disarmTimer();
    }

    /**
     * Handles both agent progress broadcasts from mReceiver and timer expiries from mUser.
     */
    private void onReceiveBroadcastIntent(Intent intent)
    {
		if ( intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.FILE_TRANSFER_PROGRESS") )
		{
    		String transport = intent.getStringExtra("transport");

    		// Broadcasts for another transport, or with no transport extra, are ignored.
    		if ( !getTransport().equals(transport) )
    			return;

			synchronized(this)
			{
				FileTransferDescriptor td = getCurrentTransfer();

				if ( td != null )
				{
					int handle = intent.getIntExtra("handle", 0);
    				boolean done = intent.getBooleanExtra("done", false);

    				// Only the final broadcast for the current transfer's handle is acted on;
    				// intermediate progress and other handles are dropped. A done broadcast counts
    				// as success only with progress exactly 100, so done at 99 is a failure.
    				if ( handle == td.getHandle() &&
    					 done )
    				{
    					int progress = intent.getIntExtra("progress", 0);
    					boolean success = (progress == 100);

    					processFileTransferResult(td,
    						success, intent);
    				}
				}
			}
		} else if ( intent.getAction().equals(TIMER_INTENT) )
		{
			// Retry timer expired: try to start the next queued transfer.
			checkStartNewTransfer();
		}
    }

    // This handles the external storage status change
    private void handleMediaEvent()
    {
    	Log.d("ScsCommander", "handleMediaEvent");

    	// Both mount and unmount end here; an attempt is made only when storage is readable.
    	if ( ScsCommander.isExternalStorageReadyForReading() )
    		checkStartNewTransfer();
    }

    protected boolean isOperational()
    {
    	return mIsOperational;
    }

	private boolean isRestrictedToWifiOnly()
	{
		return mWifiOnly;
	}

	/**
	 * Clears the current transfer first so the checkStartNewTransfer called on success does not
	 * see a transfer in progress. On failure the attempt is counted and a retry is scheduled in
	 * 300000 ms instead of starting at once.
	 */
	private synchronized void processFileTransferResult(FileTransferDescriptor td, boolean success, Intent intent)
    {
		Log.d("ScsCommander", "processFileTransferResult " + td.getAbsoluteFilePath());

		setCurrentTransfer(null);

		if ( success )
		{
			processFileTransferSuccess(td, intent);

			checkStartNewTransfer();
		} else
		{
			processFileTransferFailure(td, intent);

 			armTimer(RETRY_TIMEOUT_IN_MSECS);
		}
    }

	/**
	 * Hook called last in processFileTransferSuccess, after the optional delete and the storage
	 * removal, while the lock is held.
	 */
	protected synchronized void doProcessFileTransferSuccess(FileTransferDescriptor td, Intent intent) { }
	
	private synchronized void processFileTransferSuccess(FileTransferDescriptor td, Intent intent)
	{
		Log.d("ScsCommander", "processFileTransferSuccess "
			+ td.getAbsoluteFilePath() + " after retries " + td.getRetries());

		// Announced before the delete below because announceFileTransferEvent reads the file
		// length; after deletion file_size would be 0.
		announceFileTransferSuccess(td);
		
		if ( td.isDeleteOriginal() )
		{
			// delete the original file once it has been transferred
			File fl = new File(td.getAbsoluteFilePath());

			fl.delete();
    	}

		// td is already out of mPendingTransfers, taken there by getNextPendingTransfer, so only
		// the persisted entry is left to remove.
		removeFromPendingTransfers(td);
		
		doProcessFileTransferSuccess(td, intent);
	}
	
	private void announceFileTransferSuccess(FileTransferDescriptor td)
	{
		announceFileTransferEvent(td, new Intent(RELIABLE_FILE_TRANSFER_SUCCESS_EVENT));
	}
	
	private void announceFileTransferFailure(FileTransferDescriptor td)
	{
		announceFileTransferEvent(td, new Intent(RELIABLE_FILE_TRANSFER_FAILURE_EVENT));
	}
	
	private void announceFileTransferGiveUpTransfer(FileTransferDescriptor td)
	{
		announceFileTransferEvent(td, new Intent(RELIABLE_FILE_TRANSFER_GIVEUP_EVENT));
	}

	/**
	 * Builds the event extras from the file and the values startNewTransfer recorded. time_sec is
	 * whole seconds since the start: started at 1000 s of uptime and announced at 1042 s gives 42.
	 * file_size is 0 when the file no longer exists.
	 */
	private void announceFileTransferEvent(FileTransferDescriptor td, Intent intent)
	{
		File file = new File(td.getAbsoluteFilePath());
		long fileSize = 0;
		
		if (file.exists()){
			fileSize = file.length();
		}
		
		intent.putExtra("time_sec", SystemClock.elapsedRealtime()/1000 - td.getTransferStartTime());
		intent.putExtra("network_type", td.IsWifiTransfer() ? ScsCommander.NetworkConnectionType.WIFI : ScsCommander.NetworkConnectionType.MOBILE);
		intent.putExtra("retries", td.getRetries());
		intent.putExtra("file_size", fileSize);
		intent.putExtra("transfer_type", getTransport());
		
		ScsCommander.getInstance().sendBroadcast(intent);		
	}
	
	protected synchronized void doProcessFileTransferFailure(FileTransferDescriptor td, Intent intent) { }
	
	// called inside critical section
	private synchronized void processFileTransferFailure(FileTransferDescriptor td, Intent intent)
	{
	    // Counts one more retry and announces the failure, then either gives up (announce,
	    // optional delete, unpersist, hook) or rewrites the stored entry with the new retry count
	    // and appends td to the in-memory queue.
	    Log.d("ScsCommander", "processFileTransferFailure "
	            + td.getAbsoluteFilePath() + " retries " + td.getRetries());

	    // Incremented before the limit check, so with limit 3 the third failure gives up: retries
	    // goes from 2 to 3, and 3 >= 3.
	    td.incrementRetries();

	    announceFileTransferFailure(td);
	    
	    if (shouldGiveUpTransfering(td)) {
	        Log.d("ScsCommander", "processFileTransferFailure give up transfer "
	                + td.getAbsoluteFilePath());

	        // Announced before the delete for the same file_size reason as on success.
	        announceFileTransferGiveUpTransfer(td);

	        // delete the original file when giving up the transfer
	        if (td.isDeleteOriginal()){
	            File fl = new File(td.getAbsoluteFilePath());

	            fl.delete();
	        }
	        

	        removeFromPendingTransfers(td);

			doProcessFileTransferFailure(td, intent);
	    } else {
	    	// Moves the stored entry to the end with the new retry count, matching the in-memory
	    	// order where td is appended.
	    	updatePendingTransfers(td);
	    	mPendingTransfers.add(td);
	    }
	}

    // return true - means that the file should not be reused for further Transfers
	//        false - means the contrary
	private boolean shouldGiveUpTransfering(FileTransferDescriptor td)
	{
		// Returns true when td must not be queued again. A descriptor with a retry limit other
		// than -1 is bounded only by its retries; one with -1 is bounded by the count and total
		// size caps instead.
		Log.d("ScsCommander", "shouldGiveUpTransfering " + td.getAbsoluteFilePath());

		boolean giveUp = false;
		
		// Stop trying once the given amount of retries is reached.
		if ( td.getRetryLimit() != -1 &&
			 td.getRetries() >= td.getRetryLimit() )
		{
		    Log.w("ScsCommander",
					"shouldGiveUpTransfering retries limit reached "
					+ td.getAbsoluteFilePath() + " retries: " + td.getRetries()
					+ " limit: " + td.getRetryLimit());

		    giveUp = true;
		} else if ( td.getRetryLimit() == -1 )
		{
			// limit count and size of current pending transfers
			if ( getPendingTransferSharedPref().size() > MAX_PENDING_FILES_LIMIT )
			{
				Log.w("ScsCommander", "shouldGiveUpTransfering too many pending files " + getPendingTransferSharedPref().size());

				return true;
			}

			long size = 0;

			// The size total covers the current transfer and the in-memory queue; td itself counts
			// only if it is already in that queue.
			if ( isTransferInProgress() )
			{
	    		File file = new File(getCurrentTransfer().getAbsoluteFilePath());
	    		size += file.length();
			}

			for (FileTransferDescriptor ftd: mPendingTransfers)
			{
				File file = new File(ftd.getAbsoluteFilePath());
				size += file.length();
			}

			Log.d("ScsCommander", "shouldGiveUpTransfering size " + size);

			// Example: three queued files of 40 MB each total 125829120 bytes, above 104857600, so
			// td is rejected.
			if (size > MAX_PENDING_FILES_SIZE_LIMIT){
				Log.w("ScsCommander", "shouldGiveUpTransfering file size above limit " + size);
				
				giveUp = true;
			}
		}

		return giveUp;
	}
	
	/**
	 * mRegistered keeps repeated calls from registering mReceiver twice.
	 */
	private synchronized void register()
	{
		if ( !mRegistered )
		{
	    	IntentFilter iFilter = new IntentFilter();

	    	iFilter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.FILE_TRANSFER_PROGRESS");

	    	// From API 33 the receiver is marked not exported; before that, the permission
	    	// argument limits senders to apps holding that permission, and the null handler
	    	// delivers onReceive on the main thread.
	    	if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
	    		ScsCommander.getInstance().registerReceiver(mReceiver, iFilter, Context.RECEIVER_NOT_EXPORTED);
	    	else
	    		ScsCommander.getInstance().registerReceiver(mReceiver, iFilter, "com.jaltatia.ScsCommander.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);

	    	mRegistered = true;
		}
    }

	private synchronized void unregister()
	{
		if ( mRegistered )
		{
			ScsCommander.getInstance().unregisterReceiver(mReceiver);

			mRegistered = false;
		}
    }


    /**
     * Disarms any retry timer, then returns without scheduling another when the extra checks, the
     * network or the Wi-Fi rule fail; a later network, media, settings, addTransfer or
     * removeTransfer event brings the next attempt. Otherwise, under the lock, starts the next
     * queued transfer unless one is running.
     */
    protected void checkStartNewTransfer()
    {
    	Log.d("ScsCommander", "checkStartNewTransfer");
    	
    	disarmTimer();

    	if (!performAdditionalChecks())
    	{
			Log.d("ScsCommander", "checkStartNewTransfer additional checks failed");
			
    		return;
    	}
    	
		// Unreadable storage is only logged; getNextPendingTransfer then skips queued files that
		// are not present.
		if ( !ScsCommander.isExternalStorageReadyForReading() )
		{
			Log.d("ScsCommander", "checkStartNewTransfer storage not ready");
		}

		// Verify that network connection exists
		if ( !ScsCommander.getInstance().isNetworkConnected() )
		{
			Log.d("ScsCommander", "checkStartNewTransfer network not ready");

			return;
		}

		// Respect the WiFi-only restriction
		if ( isRestrictedToWifiOnly() && !ScsCommander.getInstance().isActiveNetworkWiFi() )
		{
			Log.d("ScsCommander", "checkStartNewTransfer WIFI restriction in effect, network is not WIFI");

			return;
		}

		// Transfer logic
		ScsResult result;
		boolean cvtTaskInProgress;

		synchronized(this)
		{
			cvtTaskInProgress = isTransferInProgress();

			if ( cvtTaskInProgress )
			{
				Log.d("ScsCommander", "checkStartNewTransfer transfer in progress " + getCurrentTransfer().getAbsoluteFilePath());

				return; // nothing else to do
			} else
			{
				FileTransferDescriptor td = getNextPendingTransfer();

				if ( td == null )
				{
					Log.d("ScsCommander", "checkStartNewTransfer no files to transfer");

					return; // nothing else to do
				}

				result = startNewTransfer(td);

				// The file vanished before starting: its stored entry is dropped without counting
				// a retry, and it is already out of the in-memory queue.
				if ( result == ScsResult.SCS_NOT_FOUND )
				{
					removeFromPendingTransfers(td);
					setCurrentTransfer(null);
					armTimer(RETRY_TIMEOUT_IN_MSECS);
					return;
				} else if (result != ScsResult.SCS_OK)
				{
					processFileTransferFailure(td, null);
					setCurrentTransfer(null);
					armTimer(RETRY_TIMEOUT_IN_MSECS);
					return;
				} else
				{
					// Completion arrives later as a done progress broadcast carrying td's handle.
					setCurrentTransfer(td);
					Log.d("ScsCommander", "checkStartNewTransfer started transfer " + td.getAbsoluteFilePath());
				}
			}
		}
    }

    /**
     * Removes and returns the head when storage is readable. Otherwise it rotates the queue at
     * most once around and returns the first descriptor whose file exists; for example, [a
     * missing, b present, c] returns b and leaves [c, a]. If no file exists, the queue ends in its
     * original order and null is returned.
     */
    protected FileTransferDescriptor getNextPendingTransfer()
    {
    	Log.d("ScsCommander", "getNextPendingTransfer");
    	
    	FileTransferDescriptor td = null;
     	int cnt = mPendingTransfers.size();

    	if ( cnt == 0 )
    	{
   			Log.d("ScsCommander", "getNextPendingTransfer no pending transfers");
   			
    	} else
    	{
    		if ( ScsCommander.isExternalStorageReadyForReading() )
    		{
    			// Select first pending transfer, remove it from the list and return it
    			Log.d("ScsCommander", "getNextPendingTransfer SDCard is RW return first transfer");
    			
    			td = mPendingTransfers.remove(0);
    		} else
    		{
    			// Skip transfers whose files are not available, moving them to the end
    			for (int i = 0; i < cnt; i++)
    			{   				
    				td = mPendingTransfers.remove(0);
    				File file = new File(td.getAbsoluteFilePath());

    				if (file.exists())
    				{
    					return td; // have file, break out of loop
    				} else 
    				{
    					Log.d("ScsCommander", "getNextPendingTransfer defer transfer " + td.getAbsoluteFilePath());
    					
    					mPendingTransfers.add(td); 
    					td = null; 
    				}
    			}

    			Log.d("ScsCommander", "getNextPendingTransfer SDCard is not mounted and all transfers are on SD");
 
    		}
    	}

    	return td;
    }

    /**
     * Default returns SCS_NOT_IMPLEMENTED, which checkStartNewTransfer treats as a failed attempt;
     * an override that starts the transfer and returns SCS_OK makes td the current transfer.
     */
    protected ScsResult doStartNewTransfer(FileTransferDescriptor td, File file)
    {
    	Log.d("ScsCommander", "doStartNewTransfer " + td.getAbsoluteFilePath());
    	
    	ScsResult res = ScsResult.SCS_NOT_IMPLEMENTED;

    	return res;
    }

    // td should be valid
    private ScsResult startNewTransfer(FileTransferDescriptor td)
    {
    	// Stamps the start time in whole seconds of uptime, and whether Wi-Fi is active, before
    	// handing off; both are read later by announceFileTransferEvent. A missing file yields
    	// SCS_NOT_FOUND without calling the hook.
    	Log.d("ScsCommander", "startNewTransfer " + td.getAbsoluteFilePath());
    	
		File file = new File(td.getAbsoluteFilePath());

		if ( file.exists() )
		{
	        td.setTransferStartTime(SystemClock.elapsedRealtime()/1000);
	        td.setWifiTransfer(ScsCommander.getInstance().isActiveNetworkWiFi());
			return doStartNewTransfer(td, file);
		} else
		{
			Log.e("ScsCommander", "startNewTransfer file: " + td.getAbsoluteFilePath() + " does not exist");

			return ScsResult.SCS_NOT_FOUND;
		}
    }

    /**
     * Hook asked to stop td's transfer; cancelCurrentTransfer ignores its result.
     */
    protected boolean doCancelTransfer(FileTransferDescriptor td)
    {
    	Log.d("ScsCommander", "doCancelTransfer");
    	
    	boolean ret = false;

    	return ret;
    }

    /**
     * A cancelled transfer counts as a failed attempt through processFileTransferFailure, but
     * unlike processFileTransferResult no retry timer is armed, so the next attempt waits for
     * another trigger.
     */
    protected synchronized void cancelCurrentTransfer()
    {
    	Log.d("ScsCommander", "cancelCurrentTransfer");
    	
    	disarmTimer();

    	// cancel file transfer in progress and count it as a failed attempt
    	FileTransferDescriptor td = getCurrentTransfer();

    	if ( td != null )
    	{
        	doCancelTransfer(td);
        	processFileTransferFailure(td, null);
    	} else
    	{
    		Log.d("ScsCommander", "cancelCurrentTransfer no transfer in progress");
    	}

    	setCurrentTransfer(null);
    }

		
	protected int getNewHandle()
	{
	    return(mApp.getNextHandle());
	}
	
	
	/**
	 * Rebuilds the in-memory queue from storage, dropping empty or unparsable entries through the
	 * iterator and rewriting storage once at the end if any were dropped. It appends to
	 * mPendingTransfers, which terminate clears, so a restart after terminate does not duplicate
	 * entries.
	 */
	private synchronized void loadPendingTransfers()
	{
		Log.d("ScsCommander", "loadPendingTransfers");

		if (getPendingTransferSharedPref() != null)
		{
			Log.d("ScsCommander", "loadPendingTransfers num of transfers: " + getPendingTransferSharedPref().size());

			boolean save = false;

			for (Iterator<String> i = getPendingTransferSharedPref().iterator(); i.hasNext();)
			{
				String serializedTransfer = i.next();

				Log.d("ScsCommander", "loadPendingTransfers transfer: \"" + serializedTransfer + "\"");

				if (serializedTransfer.length() != 0)
				{
					FileTransferDescriptor td = FileTransferDescriptor
						.createFromStorage(serializedTransfer);

					if (td != null)
					{
						Log.d("ScsCommander", "loadPendingTransfers td: \"" + td.toString() + "\"");

						mPendingTransfers.add(td);
					} else
					{
						Log.e("ScsCommander", "loadPendingTransfers failed for: \"" 
							+ serializedTransfer + "\"");

						i.remove();
						save = true;
					}
				} else
				{
					Log.e("ScsCommander", "loadPendingTransfers transfer is null");

					i.remove();
					save = true;
				}
			}

			// update shared preferences file if necessary
			if (save)
			{
				if (!mSharedPreferences.putStringList(getPendingFileTransferKey(),
					getPendingTransferSharedPref()))
				{
					Log.e("ScsCommander",
						"loadPendingTransfers failed to save the new version of pending transfers");
				}

				// Update also number of pending transfers
				mSharedPreferences.edit().putString(getNumberOfPendingTransfersKey(),
					Integer.toString(getPendingTransferSharedPref().size())).commit();
			}

			Log.d("ScsCommander", "loadPendingTransfers pending transfers "
					+ getPendingTransferSharedPref().size());
		}
	}


    /**
     * Persists td unless an equal stored descriptor exists; each stored string is parsed for the
     * comparison. Returns the putStringList result, or false for a duplicate.
     */
    private synchronized boolean addPendingTransfers(FileTransferDescriptor td)
    {
    	Log.d("ScsCommander", "addPendingTransfers " + td.getAbsoluteFilePath());

    	if (getPendingTransferSharedPref() != null)
    	{
    		boolean bFound = false;

    		for (String serializedTd2 : getPendingTransferSharedPref())
    		{
    			FileTransferDescriptor td2 = FileTransferDescriptor.createFromStorage(serializedTd2);

    			if (td2 != null && td2.equals(td))
    			{
    				bFound = true;
    				break;
    			}
    		}

    		if ( !bFound )
    		{
    			String serializedTd = td.serialize();
    			Log.d("ScsCommander", "addPendingTransfers adding \"" + serializedTd + "\"");

    			getPendingTransferSharedPref().add(serializedTd);

    			boolean res = mSharedPreferences.putStringList(getPendingFileTransferKey(),
    							getPendingTransferSharedPref());

    			if ( !res )
    				Log.e("ScsCommander", "addPendingTransfers failed to save the new version of pending transfers");

    			// Update also number of pending transfers
    			mSharedPreferences.edit().putString(getNumberOfPendingTransfersKey(),
    					Integer.toString(getPendingTransferSharedPref().size())).commit();
       			Log.d("ScsCommander", "addPendingTransfers pending transfers"
       					+ " " + getPendingTransferSharedPref().size());

       			return res;
    		} else
    		{
    			Log.e("ScsCommander", "addPendingTransfers found an existing transfer "
						+ td.getAbsoluteFilePath());
    		}
    	} else
    	{
    		Log.e("ScsCommander", "addPendingTransfers(td) mPendingTransferSharedPref is null");
    	}

    	return false;
    }

    /**
     * Replaces td's stored entry with a fresh serialization appended at the end, so the stored
     * order follows the retry order. If no equal entry is stored, nothing is written and false is
     * returned.
     */
    private synchronized boolean updatePendingTransfers(FileTransferDescriptor td)
    {
    	Log.d("ScsCommander", "updatePendingTransfers " + td.getAbsoluteFilePath());

    	boolean result = false;
    	if (getPendingTransferSharedPref() != null)
    	{
    		boolean bFound = false;

    		for (Iterator<String> i = getPendingTransferSharedPref().iterator(); i.hasNext();)
    		{
    			String serializedTd2 = i.next();
    			FileTransferDescriptor td2 = FileTransferDescriptor.createFromStorage(serializedTd2);

    			if (td2 != null && td2.equals(td))
    			{
    				i.remove();
    				bFound = true;
    				break;
    			}
    		}

    		if ( bFound )
    		{
    		    String serializedTd = td.serialize();
    			Log.d("ScsCommander", "updatePendingTransfers adding \"" + serializedTd + "\"");

    			getPendingTransferSharedPref().add(serializedTd);

    			result = mSharedPreferences.putStringList(getPendingFileTransferKey(),
    							getPendingTransferSharedPref());

    			if ( !result )
    				Log.e("ScsCommander", "updatePendingTransfers failed to save the new version of pending transfers");

    			// Update also number of pending transfers
    			mSharedPreferences.edit().putString(getNumberOfPendingTransfersKey(), Integer
    							.toString(getPendingTransferSharedPref().size())).commit();
    			Log.d("ScsCommander", "updatePendingTransfers pending transfers"
       					+ " " + getPendingTransferSharedPref().size());
    		} else
    			Log.e("ScsCommander",
						"updatePendingTransfers failed to find transfer " + td.getAbsoluteFilePath());
    	} else
    	{
    		Log.e("ScsCommander", "updatePendingTransfers(td) mPendingTransferSharedPref is null");
    	}

    	return result;
    }

    public synchronized void purgePendingTransfers()
    {
    	// The cancel comes first because it can re-queue the current transfer through
    	// processFileTransferFailure; the clears after it remove that entry too.
    	Log.d("ScsCommander", "purgePendingTransfers");
		
		cancelCurrentTransfer(); // cancel the one currently active
		
		mPendingTransfers.clear(); // empty the current pending list for consistency

		removeAllFromPendingTransfers(); // clean storage
	}
    
    // caller is responsible for cancelling any current transfers that may be in progress (e.g.
	// purge is called)
    private synchronized boolean removeAllFromPendingTransfers()
	{
		// Empties the cached list in place, then writes the empty list and a count of 0.
		Log.d("ScsCommander", "removeAllFromPendingTransfers");

		boolean result = false;
		
		if ( getPendingTransferSharedPref() != null )
		{
			getPendingTransferSharedPref().clear();

			if ( (result = mSharedPreferences.putStringList(getPendingFileTransferKey(),
							getPendingTransferSharedPref())) == false )
				Log.e("ScsCommander", "removeAllFromPendingTransfers failed to " +
						"save the new version of pending transfers");

			// Update also number of pending transfers
			mSharedPreferences.edit().putString(getNumberOfPendingTransfersKey(),
					Integer.toString(getPendingTransferSharedPref().size())).commit();
   			Log.d("ScsCommander", "removeAllFromPendingTransfers pending transfers"
   					+ " " + getPendingTransferSharedPref().size());
		} else
			Log.e("ScsCommander", "removeAllFromPendingTransfers mPendingTransferSharedPref is null");

		return result;
	}

	private synchronized boolean removeFromPendingTransfers(String serializedTd)
	{
		// Matches by exact serialized text and removes the first match only, so an entry whose
		// retry count changed since that text was made is not found.
		Log.d("ScsCommander", "removeFromPendingTransfers \"" + serializedTd + "\"");

		boolean result = false;
		
		if ( getPendingTransferSharedPref() != null )
		{
			boolean bFound = false;
			
			for (Iterator<String> i = getPendingTransferSharedPref().iterator(); i.hasNext();)
			{
				String serializedTd2 = i.next();

				if ( serializedTd2.equals(serializedTd) )
				{
					i.remove();
					bFound = true;
					break;
				}
			}

			if ( bFound )
			{
				if ( (result = mSharedPreferences.putStringList(getPendingFileTransferKey(), 
								getPendingTransferSharedPref())) == false )
					Log.e("ScsCommander", "removeFromPendingTransfers failed to " +
							"save the new version of pending transfers");

				// Update also number of pending transfers
				mSharedPreferences.edit().putString(getNumberOfPendingTransfersKey(),
						Integer.toString(getPendingTransferSharedPref().size())).commit();
       			Log.d("ScsCommander", "removeFromPendingTransfers pending transfers"
       					+ " " + getPendingTransferSharedPref().size());
			} else
				Log.e("ScsCommander", "removeFromPendingTransfers failed to find " +
						"transfer \"" + serializedTd + "\"");
		} else
			Log.e("ScsCommander", "removeFromPendingTransfers mPendingTransferSharedPref is null");

		return result;
	}

	private synchronized boolean removeFromPendingTransfers(FileTransferDescriptor td)
	{
		// Parses each stored entry and removes the first that equals td.
		Log.d("ScsCommander", "removeFromPendingTransfers(fd) " + td.getAbsoluteFilePath());

		boolean result = false;
		
		if ( getPendingTransferSharedPref() != null )
		{
			boolean bFound = false;
			
			for (Iterator<String> i = getPendingTransferSharedPref().iterator(); i.hasNext();)
			{
				String serializedTd2 = i.next();
				FileTransferDescriptor td2 = FileTransferDescriptor.createFromStorage(serializedTd2);

				if ( td2 != null &&
					 td2.equals(td) )
				{
					i.remove();
					bFound = true;
					break;
				}
			}

			if ( bFound )
			{
				if ( (result = mSharedPreferences.putStringList(getPendingFileTransferKey(), 
								getPendingTransferSharedPref())) == false )
					Log.e("ScsCommander", "removeFromPendingTransfers(fd) failed to " +
							"save the new version of pending transfers");

				// Update also number of pending transfers
				mSharedPreferences.edit().putString(getNumberOfPendingTransfersKey(),
						Integer.toString(getPendingTransferSharedPref().size())).commit();
       			Log.d("ScsCommander", "removeFromPendingTransfers(fd) pending transfers"
       					+ " " + getPendingTransferSharedPref().size());
			} else
				Log.e("ScsCommander", "removeFromPendingTransfers(fd) failed to find " +
						"transfer \"" + td.serialize() + "\"");
		} else
			Log.e("ScsCommander", "removeFromPendingTransfers(td) mPendingTransferSharedPref is null");

		return result;
	}

    /**
     * Receives agent progress broadcasts; registered by initialize and unregistered by terminate.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			onReceiveBroadcastIntent(intent);
		}
	};

    /**
     * Timer expiry is fed into the same handler as broadcasts, where TIMER_INTENT triggers a start
     * attempt.
     */
    private InsomniousTimer.InsomniousTimerUser mUser = new InsomniousTimer.InsomniousTimerUser()
    {
        @Override
        public void onTimerExpired(Intent originalIntent)
        {
            onReceiveBroadcastIntent(originalIntent);
        }
    };

	/**
	 * Extra gate checked first by checkStartNewTransfer; returning false stops the attempt without
	 * arming a retry.
	 */
	protected boolean performAdditionalChecks()
	{
		return true;
	}
	

	/**
	 * Keys for the stored list, its count and the purge flag, read on every storage write and
	 * purge check.
	 */
	protected String getNumberOfPendingTransfersKey()
	{
		return null;
	}

	protected String getPendingFileTransferKey()
	{
		return null;
	}

	protected String getPurgeFileTransfersKey()
	{
		return null;
	}

	// CommanderMgrComponentIf implementation

	public String getComponentName()
	{
		return getClass().getSimpleName();
	}

	/**
	 * Reacts only to a change of the Wi-Fi-only flag. Turning it on while a transfer runs on a
	 * non-Wi-Fi network cancels that transfer and counts a failed attempt; any other change stores
	 * the value and tries to start. Returns false in every case.
	 */
	public boolean onApplicationSettingsChanged(ScsCommander app)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(app);

		boolean wifiOnly = sharedPreferences.getBoolean(WIFI_ONLY_KEY, true);

		if (wifiOnly != mWifiOnly)
		{
			Log.d("ScsCommander", "onApplicationSettingsChanged WIFIOnly flag changed from "
							+ mWifiOnly + " to " + wifiOnly);

			// when switching on the wifi only flag while a transfer runs over a non-Wifi network
    		if ( !mWifiOnly && wifiOnly &&
    		     isTransferInProgress() &&
    		     !ScsCommander.getInstance().isActiveNetworkWiFi() )
			{
	    		mWifiOnly = wifiOnly;

	    		Log.d("ScsCommander", "onApplicationSettingsChanged cancel current file transfer ");

    			cancelCurrentTransfer();
			} else
			{
   				mWifiOnly = wifiOnly; // new value
   				checkStartNewTransfer();
			}
		}

		return false;
	}

	public void onScsAgentServiceBound(ScsCommander app,
			ScsAgentService.LocalBinder scsAgent)
    {
	}

	public void onScsAgentServiceUnbound(ScsCommander app)
	{
	}

	public void onUserImInfoObtained(ScsCommander app, ScsUserImInfo userImInfo) { }

	public void onApplicationReconnect(ScsCommander app, ScsAgentService.LocalBinder scsAgent)
	{
		// The running transfer is cancelled and counted as a failed attempt; no retry timer is
		// armed here.
		cancelCurrentTransfer();
	}

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mListener = new SharedPreferences.OnSharedPreferenceChangeListener()
	{
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
		{
			if ( key == null )
				return;

			if ( key.equals(getPurgeFileTransfersKey()) )
			{
				Log.d("ScsCommander", "onSharedPreferenceChanged purge file transfer");

				if ( sharedPreferences.getBoolean(getPurgeFileTransfersKey(), false) )
				{
					// The flag is reset before purging; the reset fires this listener again with
					// the same key, but the value is then false, so it stops there.
					sharedPreferences.edit().putBoolean(getPurgeFileTransfersKey(), false).commit();
					ReliableFileTransferManager.this.purgePendingTransfers();
				}
			}
		}
    };

	/**
	 * Only the first call after construction or terminate proceeds, because the flag is tested and
	 * set under the lock. Loads the stored queue before registering mReceiver, then listens for
	 * the purge key.
	 */
	protected void initialize()
	{
		synchronized ( this )
		{
			if ( mIsInitialized )
				return;

			mIsInitialized = true;
		}

		Log.d("ScsCommander", "initialize");

		mIsOperational = false;

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mApp);

		// restore the restrict to wifi flag, the default is true
		mWifiOnly = sharedPreferences.getBoolean(WIFI_ONLY_KEY, true);

		// load pending transfers
		loadPendingTransfers();

		register();

		sharedPreferences.registerOnSharedPreferenceChangeListener(mListener);
	}

	/**
	 * Stops listening, cancels the running transfer so its retry count is stored, unregisters
	 * mReceiver and clears the in-memory queue; the stored list is kept and reloaded by the next
	 * initialize.
	 */
	protected void terminate()
	{
		synchronized ( this )
		{
			if ( !mIsInitialized )
				return;

			mIsInitialized = false;
		}
		
		Log.d("ScsCommander", "teminate");

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mApp);

		sharedPreferences.unregisterOnSharedPreferenceChangeListener(mListener);

		mIsOperational = false;

		cancelCurrentTransfer();

		unregister();
		
    	mPendingTransfers.clear(); // Clear any pending transfers
	}
	
	public void onApplicationStarted(ScsCommander app)
	{
		initialize();
	}

	public void onApplicationRestarted(ScsCommander app)
	{
		initialize();
	}

	public void onApplicationShutdown(ScsCommander app, ScsCommander.AppShutdownOrigin origin)
	{
		terminate();
	}
		
	public void onXmppConnected(ScsCommander app, XmppConnection smackConn, boolean initialized)
	{
		// A new connection is not operational until the application reports it
		mIsOperational = false;
	}

	public void onAppOperational(ScsCommander app, ServerInformation svrInfo)
	{
		mIsOperational = true;
	}

	public void onXmppDisconnected(ScsCommander app)
	{
		mIsOperational = false;
	}

	public void onMediaMounted(ScsCommander app)
	{
		// can receive broadcast before application started or after application was terminated.
		if ( !mIsInitialized )
			return;

		handleMediaEvent();
	}

	public void onMediaUnMounted(ScsCommander app)
	{
		// can receive broadcast before application started or after application was terminated.
		if ( !mIsInitialized )
			return;

		handleMediaEvent();
	}

	public void onNetworkConnected(ScsCommander app)
	{
		// can receive broadcast before application started or after application was terminated.
		if ( !mIsInitialized )
			return;

		checkStartNewTransfer();
	}
	
	public void onNetworkDisconnected(ScsCommander app)
	{
		// can receive broadcast before application started
		if ( !mIsInitialized )
			return;

		// Losing the network counts the running transfer as a failed attempt; onNetworkConnected
		// starts the next one.
		cancelCurrentTransfer();
	}

	private boolean isTransferInProgress()
	{
		return mCurrentTransfer != null;
	}
	
	private FileTransferDescriptor getCurrentTransfer()
	{
		return mCurrentTransfer;
	}
	
	protected void setCurrentTransfer(FileTransferDescriptor currentTransfer)
	{
		mCurrentTransfer = currentTransfer;
	}
	

}
