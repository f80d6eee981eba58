/*
 * Bundles log directories and extra files into a timestamped zip in a staging directory, then
 * hands the zip to the email and/or XMPP reliable transfer managers on a background thread.
 * Callers set the flags, client and name prefix first, then call start, which picks the sources
 * and staging directory, broadcasts an announcement and spawns the worker thread. The worker
 * registers a broadcast receiver, archives, submits transfers and broadcasts a start-transfer
 * intent addressed to this instance. The receiver then handles that intent, transfer-progress
 * broadcasts carrying the same handle, timer expiry and application kill. It reports to the client
 * and unregisters. Fields written by start are read by both the worker thread and the receiver.
 */
package com.jaltatia.ScsCommander.logging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ReliableEmailTransferManager;
import com.jaltatia.ScsCommander.ReliableFileTransferManager;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.file.DirectoryArchiver;
import com.jaltatia.ScsCommander.file.FileTransferDescriptor;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.smack.FileTransfer;
import com.jaltatia.ScsCommander.ui.ScsUserFeedbackRenderer;
import com.jaltatia.ScsCommander.utils.InsomniousTimer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class LogTransmitter
{
	/**
	 * Callbacks to the registered client: onTransferRequestSubmitted when this instance's
	 * start-transfer broadcast arrives; onTransmitResult when a progress broadcast reports
	 * completion, or when submission fails.
	 */
	public interface LogTransmitterClient 
	{
	    void onTransmitResult(int handle, boolean success);
	    void onTransferRequestSubmitted(int handle, boolean success);
	}
	
	/**
	 * Broadcast by announceLogTransmission with the origin enum in the "source" extra.
	 */
	public final static String LOG_TRANSMISSION_ACTION = "com.jaltatia.ScsCommander.logging.LogTransmitter.LogTransmission";
	/**
	 * Action of the intent handed to the timer; on expiry it reaches onReceiveBroadcastIntent
	 * through mUser rather than through the broadcast receiver.
	 */
	private final static String TIMER_INTENT = "com.jaltatia.ScsCommander.logging.LogTransmitter.TimerIntent";
	
	private final static int MBYTES = (1024*1024);
		
	private ScsCommander mApp;
	private InsomniousTimer mTimer;

	private Thread mThread;

	private String mStagingDir;
	/**
	 * Staging directory plus file name; set only when start passes its checks, and used as the
	 * XMPP transfer source and as the "filename" extra.
	 */
	private String mAbsoluteXmppFileName;
	private String mAbsoluteScpFileName;
	private boolean mScpTransport = false;
	private boolean mXmppTransport;
	private boolean mEmailTransport;
	private String mFileName;
	private boolean mAnnounce;

	/**
	 * Keeps the receiver registered at most once; read and written only inside the synchronized
	 * register and unregister.
	 */
	private boolean mRegistered;
	private boolean mIncludeLogs = true;
	
	private LogTransmitterClient mClient;
	/**
	 * Set by start; progress and start-transfer broadcasts carrying any other handle are ignored.
	 */
	private int mHandle;
	
	/**
	 * Paths to archive, either whole directories or single files; start appends to this list and
	 * never clears it, so repeated starts on one instance accumulate sources.
	 */
	private List<String> mFiles = new ArrayList<String>();
	private String mFileNamePrefix;
	
    /**
     * Per-instance action string taken from toString, so a start-transfer broadcast is matched by
     * the instance that sent it rather than by other transmitters.
     */
    private final String START_TRANSFER_INTENT;

    private static ScsLog Log = new ScsLog(LogTransmitter.class);


	public enum LogTransmitOrigin
	{
		SplashScreen,
		CrashReport,
		Email
	}
	
	/**
	 * 1000 * 60 * 5 = 300000 ms: how long the receiver stays registered after a successful
	 * submission while announcing, waiting for the final progress broadcast.
	 */
	private static final int TIMEOUT_MS = 1000 * 60 * 5; // 5 minutes
	 
	public LogTransmitter()
	{
		Log.d("ScsCommander", "ctor " + this.toString());
		START_TRANSFER_INTENT = this.toString();
		// mUser is already non-null here, because instance field initializers run before the
		// constructor body even though the field is declared further down.
		mTimer = new InsomniousTimer(mUser);
		mApp = ScsCommander.getInstance();
	}
	
	private void armTimer(long duration)
	{
		Log.d("ScsCommander", "Arming timer in ms: "  + duration);

		Intent intent = new Intent(TIMER_INTENT);
		mTimer.armTimer(duration, intent);
	}

	private void disarmTimer()
	{
		Log.d("ScsCommander", "Disarming timer");
		mTimer.disarmTimer();
	}
	
	private static Random mRandom  = new Random();
	
	/**
	 * Draws ten values and returns the last; each draw is in 0 to Integer.MAX_VALUE - 2, because
	 * nextInt excludes its bound.
	 */
	private static int getRandomNumber()
	{
		int num = 0;
		for (int count = 1; count <= 10; count++) 
		{
			num = mRandom.nextInt(Integer.MAX_VALUE - 1);
		}
		return num;
	}
    	
	@Override
	protected void finalize() throws Throwable 
	{
		Log.d("ScsCommander", "finalize " + this.toString()); 
		
		super.finalize();
	}
	
	/**
	 * When true, results are shown to the user and the receiver stays registered after submission
	 * to wait for the transfer outcome.
	 */
	public void setisAnnounce(boolean announce)
	{
		mAnnounce = announce;
	}
	
	public void setXmppTransport(boolean transport)
	{
		mXmppTransport = transport;
	}
	
	public void setEmailTransport(boolean transport)
	{
		mEmailTransport = transport;
	}
	
	/**
	 * Passing true makes start add no log directory, so only supplementary files are archived.
	 */
	public void inhibitLogInclusion(boolean inhibit)
	{
		mIncludeLogs = !inhibit;
	}
	
	public void setClient(LogTransmitterClient client)
	{
		mClient = client;
	}
	
	/**
	 * Used verbatim in setDestFileName; a null prefix becomes the text "null" through string
	 * concatenation.
	 */
	public void setDestFileNamePrefix(String prefix)
	{
		mFileNamePrefix = prefix;
	}
	
	public void addSupplimentaryFiles(List<String> files)
	{
		mFiles.addAll(files);
	}

	/**
	 * SimpleDateFormat is not thread-safe, so this shared static instance is only used inside a
	 * block synchronized on it. The pattern gives two-digit year, month, day, hour, minute and
	 * second joined by underscores.
	 */
	private static final SimpleDateFormat mDateFormatter = new SimpleDateFormat("yy_MM_dd_HH_mm_ss");
		
	/**
	 * Returns false without starting a thread if there are no sources or no staging directory.
	 * Otherwise it returns true right away, and the outcome arrives later through the client
	 * callbacks.
	 */
	public  boolean start(int handle, LogTransmitOrigin origin)
	{
		Log.d("ScsCommander", "start " + origin + " " + handle);

		String stagingDir = mApp.getStagingDirectory();
		if (null == stagingDir)
		{
			stagingDir = mApp.getFallbackStagingDirectory();
		}
		
		//log file inclusion in email attachment
		if(mIncludeLogs) {
			// For email, the size-limited selection is added entry by entry and the zip is staged
			// in the email directory instead, falling back as the plain staging directory does.
			if(mEmailTransport) {
				List<String> filestoadd = getSourceFilesforEmailAttachment(mApp.getLogDirectory());
				for(String file: filestoadd) {
					setLogDirectory(file);
				}
				
				stagingDir = mApp.getEmailDirectory();
				if (null == stagingDir)
				{
					stagingDir = mApp.getFallbackEmailDirectory();
				}
			} else {
				setLogDirectory(mApp.getLogDirectory());
				
			}
		}
		
		Log.i("ScsCommander", "start ::: stagingDir : "+ stagingDir);
		setStagingDirectory(stagingDir);
		
		setDestFileName();
		
		// Sent before the checks below, so the announcement goes out even when start returns
		// false.
		announceLogTransmission(origin);
		
		// mFileName is never null after setDestFileName, so in practice this tests for sources and
		// a staging directory.
		if ( (null != mFileName) && (mFiles.size() > 0) && (null != mStagingDir) )
		{
			mAbsoluteXmppFileName = mStagingDir + File.separator + mFileName;
			mHandle = handle;
			
			mThread = new Thread(new Runnable()
            {
                public void run()
                {
                	Log.d("ScsCommander", "run");

                	// Registration comes before doWork so the receiver is in place for the
                	// start-transfer broadcast this thread sends afterwards, and for progress
                	// broadcasts from the transfer.
                	register();
                	if (!doWork())
                	{
                		startTransferFailed();
                	}
                	else
                	{
                		startTransferSucceeded();
                	}
                	Log.d("ScsCommander", "run finished " + mHandle);
                }
            }, "LogTransmitter_" + mFileName);
            mThread.start();
	
			return true;
		}
		else
		{
			Log.e("ScsCommander", "start fails src: " + mFiles.size() + " staging: " + mStagingDir + " file: " + mFileName);
			return false;
		}
	}
	
	private void setLogDirectory(String dir)
	{
		if (null != dir)
		{
			mFiles.add(dir);
		}
	}
	
	private void setStagingDirectory(String dir)
	{
		mStagingDir = dir;
	}
		
	private synchronized void register()
	{
		if (!mRegistered)
		{
			// Register for notification broadcast.
	        IntentFilter intentFilter = new IntentFilter();
	        intentFilter.addAction("com.jaltatia.ScsCommander.ReliableFileTransferManager.intent.action.FILE_TRANSFER_PROGRESS");
	        intentFilter.addAction(START_TRANSFER_INTENT);
	        intentFilter.addAction("com.jaltatia.ScsCommander.intent.action.KILL_APPLICATION");
	        // From Android 13 the receiver is registered as not exported; on older releases
	        // senders must instead hold the named permission.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
	        	mApp.registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
	        else
	        	mApp.registerReceiver(mReceiver, intentFilter, "com.jaltatia.ScsCommander.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);

	        mRegistered = true;
		}
	}
	
	/**
	 * The timer is disarmed even when nothing is registered, so a pending timeout cannot fire
	 * after cleanup.
	 */
	private synchronized void unregister()
	{
		if (mRegistered)
		{
			// Unregister from notification broadcasts.
			mApp.unregisterReceiver(mReceiver);
			mRegistered = false;	
		}
		disarmTimer();
	}
	
	private void setDestFileName()
	{
		String timeString;
		Date now = Calendar.getInstance().getTime();
		synchronized (mDateFormatter)
		{
			timeString = mDateFormatter.format(now);	
		}		
		mFileName = mFileNamePrefix + "_" + timeString + ".zip";
	}
	
	/**
	 * Broadcasts to this instance's own receiver. No handler is given at registration, so the
	 * reply runs on the application's main thread rather than on the worker thread.
	 */
	private void sendStartTransferNotification(boolean result)
    {
    	Intent intent = new Intent(START_TRANSFER_INTENT);

		intent.putExtra("handle", mHandle);
    	intent.putExtra("result", result);
    	intent.putExtra("filename", mAbsoluteXmppFileName);
     	
        mApp.sendBroadcast(intent);
    }
	
	protected void startTransferSucceeded()
	{
		sendStartTransferNotification(true);
	}
	
	protected void deleteXmppFile()
	{
		if (null != mAbsoluteXmppFileName)
		{
			File f = new File(mAbsoluteXmppFileName);
			Log.d("ScsCommander", "deleteXmppFile " + mAbsoluteXmppFileName);
			f.delete();
		}	
	}
	
	protected void deleteScpFile()
	{
		if (null != mAbsoluteScpFileName)
		{
			File f = new File(mAbsoluteScpFileName);
			Log.d("ScsCommander", "deleteScpFile " + mAbsoluteScpFileName);
			f.delete();
		}
	}
	
	protected void startTransferFailed()
	{
		sendStartTransferNotification(false);
	}
	
	/**
	 * The success message names the bare file name, while the failure message names the absolute
	 * path; in both cases the client, if any, gets the handle and result.
	 */
	protected void reportResults(boolean result)
	{
		if (result)
		{
			Log.d("ScsCommander", "Log transmission succeeded for file " + mAbsoluteXmppFileName);
			if (mAnnounce)
			{
				mApp.getScsUserFeedbackRenderer().provideUserFeedback
				(
					mApp.getResources().getString(R.string.file_transfer_success)+" : "+mFileName,
					ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG,
					null
				);
			}
		}
		else
		{
			Log.d("ScsCommander", "Log transmission failed for file " + mAbsoluteXmppFileName);
			if (mAnnounce)
			{
				mApp.getScsUserFeedbackRenderer().provideUserFeedback
				(
					mApp.getResources().getString(R.string.file_transfer_failed)+" : "+mAbsoluteXmppFileName, 
					ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, 
					null
				);
			}
		}
		if (null != mClient)
		{
			mClient.onTransmitResult(mHandle, result);
		}
	}
	
	/**
	 * Creates dst if it is absent, then copies src's whole length in one transferFrom. An
	 * IOException while copying or closing yields false, and the return in finally overrides the
	 * normal return.
	 */
	private boolean copyFile(File src, File dst)
	{
    	FileChannel inChannel = null;
    	FileChannel outChannel = null;
    	
    	try
		{
			if (!dst.exists())
			{
				dst.createNewFile();
			}
			inChannel = new FileInputStream(src).getChannel();
	    	outChannel = new FileOutputStream(dst).getChannel();
			outChannel.transferFrom(inChannel, 0, inChannel.size());
		} 
		catch (IOException e)
		{
			return false;
		}
		finally
		{
			try
			{
				if (inChannel != null)
					inChannel.close();
				if (outChannel != null)
					outChannel.close();
			}
			catch (IOException e)
			{
				return false;
			}
		}
		return true;

	}	

	/**
	 * Runs on the worker thread: archives all sources synchronously, then tries email and XMPP
	 * submission independently. Returns true if either manager accepted its transfer, and false if
	 * archiving failed.
	 */
	private boolean doWork()
	{
    	Log.d("ScsCommander", "doWork dir: " + mFiles.size() + " staging: " + mStagingDir + " file: " + mFileName);
    	    			
		boolean result = false;
			
		DirectoryArchiver archiver = new DirectoryArchiver(null, 0);
		
		archiver.setDestFileName(mFileName);
		
		for (String dir : mFiles)
		{
	    	Log.d("ScsCommander", "doWork add " + dir);
			archiver.addSourceFileOrDirectory(dir);
		}
		
        archiver.setStagingDirectory(mStagingDir);
						
        if (archiver.startSync())
		{
        	boolean emailTransferSucceeded = false;
        	
    		if ( mEmailTransport )
    		{
				Log.w("ScsCommander", "Email Transfer " + mFileName);

				String filePath = mStagingDir + File.separator + mFileName;
				
		        FileTransferDescriptor descriptor = new FileTransferDescriptor(null,filePath,true, mHandle, true, 20, "Email Transfer " + mFileName );
				
		        ReliableEmailTransferManager manager = mApp.getReliableEmailTransferManager();
		        if (null != manager)
		        {
		        	emailTransferSucceeded = manager.addTransfer(descriptor);
		        }
		        
		        // A rejected email submission deletes the zip at staging directory plus file name.
		        if (!emailTransferSucceeded)
		        {
			        Log.w("ScsCommander", "doWork failed to add Email transfer " + mFileName);
			        if (null != mFileName)
			        {
			        	File f = new File(filePath);
			        	Log.d("ScsCommander", "deleteFile " + mFileName);
			        	f.delete();
			        }
		        }
    		}
    		
    		if ( mScpTransport )
    		{
        		Log.w("ScsCommander", "doWork failed to add SCP transfer " + mFileName);
        		deleteScpFile();
    		}
        	else
        	{
				Log.d("ScsCommander", "doWork ::: SCP file transfer feature disabled");
        	}

        	boolean xmppTransferSucceeded = false;

    		
        	if ( mXmppTransport)
        	{
        		ScsAgentService.LocalBinder scsAgentService = mApp.getScsAgent();
		        
        		if (null != scsAgentService)
        		{
        			String buddy = scsAgentService.getMyBuddyJid();
				    
        			if ( (null == buddy) || (buddy.length() == 0) )
					{
				       	Log.w("ScsCommander", "doWork can't find MyBuddy, trying to guess " + mFileName);
				       
				       	//trying to get domain name and make guess for mybuddy user id
				       	String domain = scsAgentService.getXmppDomain();
				       	
				       	if ((null == domain) || (domain.length() == 0)) 
				       	{
				       		//trying to get domain name from server name
				       		domain = scsAgentService.getServerName();
				       	}
				       	
				       	if ((null == domain) || (domain.length() == 0)) 
				       	{
				       		//trying to get domain from user entered xmpp server name
				       		domain = mApp.getUserEnteredServerName();
				       	}
				       		
				       	//if we still did not get domain name - we can't do nothing
				       	if ((null != domain) && (domain.length() != 0))
				       	{
				       		buddy = "mybuddy" + "@" + domain;
				       	}
					}
        			
        			if ( (null == buddy) || (buddy.length() == 0) )
					{
				       	Log.w("ScsCommander", "doWork failed  - can't find MyBuddy " + mFileName);
					}
				    else
					{
				       	FileTransferDescriptor descriptor = new FileTransferDescriptor(buddy,mAbsoluteXmppFileName,true, mHandle, true, 20, "Log Transfer " + mFileName );
	
				       	
				        ReliableFileTransferManager manager = mApp.getReliableXmppFileTransferManager();
				        if (null != manager)
				        {
				        	xmppTransferSucceeded = manager.addTransfer(descriptor);
				        }
				        
				        // A rejected or impossible XMPP submission deletes the zip so it does not
				        // stay in the staging directory.
				        if (!xmppTransferSucceeded)
				        {
					        Log.w("ScsCommander", "doWork failed to add XMPP transfer " + mFileName);
					        deleteXmppFile();
				        }
    				}
    			}
    			else
    			{
    				Log.w("ScsCommander", "doWork failed ScsAgent is null " + mFileName);
    			}    			
	        }
	        
	        // One accepted transport is enough: with email rejected and XMPP accepted the result
	        // is still true.
	        if (xmppTransferSucceeded || emailTransferSucceeded)
	        {
	        	Log.i("ScsCommander", "doWork success for: " + mFileName);
	        	result = true;
	        }
        	
		}
		else
		{
			Log.e("ScsCommander", "doWork archiver failed " + mFileName );
		}
		
		return result;
	}
	
	/**
	 * Runs for receiver broadcasts and timer expiry alike; each branch decides only whether to
	 * unregister, and unregistration happens once at the end.
	 */
	private void onReceiveBroadcastIntent(Intent intent)
    {
		boolean unregister = false;
		
		if ( intent.getAction().equals("com.jaltatia.ScsCommander.ReliableFileTransferManager.intent.action.FILE_TRANSFER_PROGRESS"))
		{
			int handle = intent.getIntExtra("handle", 0);
			if (handle == mHandle)
			{
				boolean done = intent.getBooleanExtra("done", false);
				if (done)
				{
					boolean success = false;
					// The "status_message" extra is an ordinal into FileTransfer.Status; when it
					// is missing, the default 0 selects the first constant, and only complete
					// counts as success.
					FileTransfer.Status status = FileTransfer.Status.values()[intent.getIntExtra("status_message", 0)];
					if ( FileTransfer.Status.complete == status )
						success = true;
					reportResults(success);
					unregister = true;
				} 
			}
		}
		else if (intent.getAction().equals(START_TRANSFER_INTENT))
		{
			int handle = intent.getIntExtra("handle", 0);
			
			if (handle == mHandle)
			{
				boolean result = intent.getBooleanExtra("result", false);
				if (null != mClient)
				{
					mClient.onTransferRequestSubmitted(mHandle, result);
				}
				
				// On success with announcing on, the receiver stays registered and a timer bounds
				// the wait for a progress broadcast. Without announcing it unregisters at once, so
				// onTransmitResult is never called. On failure the result is reported immediately.
				if (result)
				{
					if (mAnnounce)
					{
						Log.d("ScsCommander", "onReceiveBroadcastIntent slated to wait for " + TIMEOUT_MS + " msec or till end of tx " + mFileName);
						armTimer(TIMEOUT_MS);
					}
					else
					{
						unregister = true;
					}
				}
				else
				{
					reportResults(result);
					unregister = true;
				}
			}
		}
		else if (intent.getAction().equals(TIMER_INTENT))
		{
			Log.d("ScsCommander", "onReceiveBroadcastIntent waited too long for end of TX");
			unregister = true;
		}
		else if (intent.getAction().equals("com.jaltatia.ScsCommander.intent.action.KILL_APPLICATION"))
		{
			Log.d("ScsCommander", "onReceiveBroadcastIntent act on application kill");
			unregister = true;
		}
		
		if (unregister)
		{
        	unregister();
		}
    }

	/**
	 * Sends timer expiry through the same dispatcher as broadcasts, where the TIMER_INTENT action
	 * selects the timeout branch.
	 */
	private InsomniousTimer.InsomniousTimerUser mUser = new InsomniousTimer.InsomniousTimerUser()
	{
		@Override
		public void onTimerExpired(Intent intent) 
		{
			onReceiveBroadcastIntent(intent);
		}
	};

    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	onReceiveBroadcastIntent(intent);
        }        
    };
	
	/**
	 * The origin enum goes into the intent as a Serializable extra.
	 */
	private void announceLogTransmission(LogTransmitOrigin origin)
	{
		Log.d("ScsCommander", "announceLogTransmission from " + origin.name());

		final Intent intent = new Intent(LOG_TRANSMISSION_ACTION);
		intent.putExtra("source",origin);   
        mApp.sendBroadcast(intent);
	}
	
	/*
	/ Method to identify files to be included as part of email attachments
	/ Based on logLimitInSettings(), files to be added in list
	/ It would add list of files until its total file size is less than logLimit
	*/
	private List<String> getSourceFilesforEmailAttachment(String srcpath) {
		
		// Example: the default 16 MB setting gives 16777216 bytes, at most 47185920, so the whole
		// log directory is returned. With a 64 MB setting, single files are returned in listFiles
		// order, which is unspecified, until the running total would exceed 45 MB.
		Log.d("ScsCommander","getSourceFilesforEmailAttachment ::: srcPath :"+srcpath);
		
		List<String> filesforEmailArchive = new ArrayList<String>();
		// 45 * 1048576 = 47185920 bytes.
		final int MaxFileSizeAllowedForEmailAttachments = 45 * MBYTES;
		
		//log limit from settings should be less than max file size allowed for email attachment
		if(logLimitInSettings() <= MaxFileSizeAllowedForEmailAttachments) {
			Log.d("ScsCommander","getSourceFilesforEmailAttachment ::: Log limit in settings is less than max File size limit for email attachment ");
			filesforEmailArchive.add(mApp.getLogDirectory());
		} else {
			Log.d("ScsCommander","getSourceFilesforEmailAttachment ::: Log limit in settings is greater than max File size limit for email attachment ");
			long totalFileSize = 0;
			try {
				File directory = new File(srcpath);
				
				File[] files = directory.listFiles();
				if(files != null) {
					for(File f: files) { 
						totalFileSize = totalFileSize + f.length();
						// The loop stops at the first file that would push the total past the
						// limit, so smaller files listed after it are not considered.
						if(totalFileSize > MaxFileSizeAllowedForEmailAttachments){
							break;
						}
						Log.d("ScsCommander","getSourceFilesforEmailAttachment ::: Total file size is less than Max file size - adding file :"+f.getAbsolutePath());
						filesforEmailArchive.add(f.getAbsolutePath());
					}
				} else {
					Log.d("ScsCommander","getSourceFilesforEmailAttachment ::: Directory not exists / not readable");
				}
				
				Log.d("ScsCommander","getSourceFilesforEmailAttachment ::: filesforEmailArchive size :"+filesforEmailArchive.size());
			} catch(Exception e) {
				Log.e("ScsCommander","getSourceFilesforEmailAttachment ::: Exception : "+e.getMessage());
			}
		}
		
		return filesforEmailArchive;
	}
	
	/*
	/ Method retrieves log limit from settings in MB
	/ returns log limit in bytes
	*/
	private int logLimitInSettings() {
		// The setting is stored as a string of megabytes, with "16" when it is unset.
		SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(mApp);
		String loglimit = sharedPreference.getString("LOG_LIMIT_KEY", "16");
		
		int logLimitInMB = 0;
		
		if(loglimit != null) {
			// Integer.decode also accepts "0x" hex and leading-zero octal, so "016" gives 14;
			// non-numeric text throws NumberFormatException, which is not caught here.
			logLimitInMB = Integer.decode(loglimit);
		}
		
		Log.d("ScsCommander","logLimitInSettings ::: logLimit in MB :"+logLimitInMB);
		
		
		// int arithmetic: a setting of 2048 or more overflows, e.g. 2048 * 1048576 wraps to a
		// negative value, which passes the at-most-45-MB check in the caller.
		return (logLimitInMB * MBYTES);
	}
}
