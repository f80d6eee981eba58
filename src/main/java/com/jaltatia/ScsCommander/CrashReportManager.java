/*
 * Collects crash, analytics and heap-dump files from directories supplied by the application,
 * hands them to a LogTransmitter as one batch, and deletes them once the transfer request
 * succeeds. Broadcast intents and timer expiries both go through onReceiveBroadcastIntent. A
 * new-report intent or a bound agent service arms a 10-second timer, and its expiry runs
 * checkSubmitCrashReports. The shared list mCrashFiles marks a batch in flight until
 * onTransmitResult empties it for the matching mFileTransferId. Intents and media events are acted
 * on only between register (application start or restart) and unregister (shutdown).
 */
package com.jaltatia.ScsCommander;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.jaltatia.ScsCommander.logging.LogTransmitter;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsUserImInfo;
import com.jaltatia.ScsCommander.services.ScsAgent.ServerInformation;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppConnection;
import com.jaltatia.ScsCommander.utils.InsomniousTimer;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CrashReportManager implements CommanderMgrComponentIf{
	private static ScsLog Log = new ScsLog(CrashReportManager.class);
	public static final String UCC_VERSION = "UCCVersion";
	public static final String UCC_PROCESS_ID = "UCCProcessId";
	public static final String UCC_DEVICE_UNIQUE_ID = "UCCDeviceUniqueId";
	public static final String UCC_GA_UNIQUE_ID = "UCCGaUniqueId";
	public static final String UCC_MYBUDDY_JID = "UCCMybuddyJid";
	public static final String UCC_LOCAL_ADDRESSES = "UCCLocalAddresses";
	public static final String UCC_SERVER_NAME = "UCCServerName";
	public static final String UCC_SERVER_PORT = "UCCServerPort";
	public static final String UCC_VALIDATE_CERTS = "UCCValidateCerts";
	public static final String UCC_XMPP_DOMAIN = "UCCXmppDomain";
	public static final String UCC_XMPP_USERNAME = "UCCXmppUsername";
	public static final String UCC_XMPP_PASSWORD = "UCCXmppPassword";
	public static final String UCC_RESOURCE = "UCCXmppResource";
	public static final String UCC_XMPP_PROXY = "UCCXmppProxy";
	public static final String UCC_USERNAME = "UCCUserName";
	public static final String UCC_PASSWORD = "UCCPassword";
	public static final String UCC_CUSTOM_MESSAGE_ID = "UCCCustomMessage";
	public static final String UCC_CUSTOM_EMAIL_ID = "UCCCustomEmail";
	public static final String UCC_CUSTOM_LOGLESS_TROUBLE_REPORT = "UCCLoglessTroubleReport";
	public static final String UCC_DO_LOGLESS_TROUBLE_REPORT_VALUE = "true";
	/**
	 * A new report is in the works.
	 */
	public static final String NEW_REPORT_INTENT = "com.jaltatia.ScsCommander.CrashReportManager.NewReport";
	
	/**
	 * Used both as the action of the timer's intent and in the receiver's filter, so a timer
	 * expiry is recognised by this action alone.
	 */
	private static final String TIMER_INTENT = "com.jaltatia.ScsCommander.CrashReportManager.TimerIntent";	
	private ScsCommander mApp;
	private boolean mRegistered = false;
	/**
	 * Holds directory plus separator plus file name for each file of the current batch; while it
	 * is non-empty, isWorkInProgress reports a transfer as outstanding.
	 */
	List<String> mCrashFiles = new ArrayList<String>();
	private InsomniousTimer mTimer;
	/**
	 * Handle of the latest transfer, replaced by getNextHandle just before each start; results
	 * carrying any other id are ignored.
	 */
	private int mFileTransferId;
	private static final int TIMEOUT_MS = 10000;
	
	CrashReportManager(ScsCommander emensaUi){
		Log.d("ScsCommander", "ctor");
		mApp = emensaUi;
		// Instance field initializers run before the constructor body, so mUser is already set
		// when it is handed to the timer here.
		mTimer = new InsomniousTimer(mUser);
		mFileTransferId = emensaUi.getNextHandle();
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			onReceiveBroadcastIntent(intent);
			
		}
	};
	
	private InsomniousTimer.InsomniousTimerUser mUser = new InsomniousTimer.InsomniousTimerUser(){

		@Override
		public void onTimerExpired(Intent intent) {
			onReceiveBroadcastIntent(intent);			
		}
		
	};
	
	private LogTransmitter.LogTransmitterClient mClient = new LogTransmitter.LogTransmitterClient()
	{

		@Override
		public void onTransmitResult(int id, boolean rc) {
			
		}

		@Override
		public void onTransferRequestSubmitted(int id, boolean rc) {
			// Cleanup runs when the request is submitted, since onTransmitResult above is empty;
			// re-arming schedules another scan 10 seconds later to pick up files held back from
			// this batch.
			CrashReportManager.this.onTransmitResult(id, rc);
			armTimer(TIMEOUT_MS);
		}
		
	};
	
	/**
	 * On a matching id, every listed file is deleted when rc is true and removed from the list
	 * either way, so the list always empties; files that failed stay on disk and are found again
	 * by the next scan.
	 */
	protected synchronized void onTransmitResult(int id, boolean rc){
		Log.d("ScsCommander", "onTransmitResult " + id + " rc:" + rc);
		if(id == mFileTransferId){
			Iterator itor = mCrashFiles.iterator();
			while(itor.hasNext()){
				String filename = (String)itor.next();
				File aFile = new File(filename);
				if(rc){
					Log.d("ScsCommander", "onTransmitResult deleting " + aFile.getAbsolutePath());
					aFile.delete();
				}
				itor.remove();
			}
		}
	}
	
	private void armTimer(long timeoutInMs){
		Log.d("ScsCommander", "Arming timer in ms: " + timeoutInMs);
		Intent intent =  new Intent(TIMER_INTENT);
		mTimer.armTimer(timeoutInMs, intent);
	}
	private void disarmTimer(){
		Log.d("ScsCommander", "Disarming timer");
		mTimer.disarmTimer();
	}
	
	private synchronized boolean isWorkInProgress(){
		if(mCrashFiles.isEmpty())
			return false;
		return true;		
	}
	
	private void onReceiveBroadcastIntent(Intent intent){
		
		if(intent.getAction().equals(TIMER_INTENT)){
			Log.d("ScsCommander", "onReceiveBroadcastIntent timer expired - check for reports");
			// The timer is disarmed before scanning so that a re-arm made during the scan stands
			// on its own.
			disarmTimer();
			checkSubmitCrashReports();
		}else{
			if(intent.getAction().equals(NEW_REPORT_INTENT)){
				Log.d("ScsCommander", "onReceiveBroadcastIntent new report in the works");
				armTimer(TIMEOUT_MS);
			}
		}
			
	}
	
	private synchronized void checkSubmitCrashReports(){
		Log.d("ScsCommander", "checkSubmitCrashReports");
		// An outstanding batch is never mixed with a new one; the scan is retried after another 10
		// seconds instead.
		if(isWorkInProgress()==true){
			Log.e("ScsCommander", "checkSubmitCrashReports another report is in progress");
			armTimer(TIMEOUT_MS);
			return;
		}
		mCrashFiles.clear();
		// Stays true unless analytics files are sent without crash files; such batches use the
		// non-XMPP transport.
		boolean useXMPP = true;
		
		String myCrashDir = mApp.getCrashDirectory();
		String myCrashFallbackDir = mApp.getFallbackCrashDirectory();
		String myAnalyticsDir = mApp.getAnalyticsDirectory();
		String myAnalyticsFallbackDir = mApp.getFallbackAnalyticsDirectory();
		boolean crashDirsExistentHint = false;
		String[] locArray = {myCrashDir, myCrashFallbackDir};
		// The primary directory is scanned before the fallback; a null path is skipped, and so is
		// a directory whose list() returns null, for example when it does not exist.
		if((myCrashDir!=null) || (myCrashFallbackDir!=null) ){
			for(int i=0;i<2;++i){			
				if(locArray[i]!=null){			
					File aCrashFile = new File(locArray[i]);
					String[] crashFilenames = aCrashFile.list();
					if(crashFilenames != null){
						// Set when either crash directory holds at least one entry; it later
						// decides whether analytics wait, heap dumps are added and logs are
						// included.
						if(crashFilenames.length>0)
							crashDirsExistentHint = true;
						
						for(int y=0;y<crashFilenames.length;++y){
							
							Log.d("ScsCommander", "checkSubmitCrashReports process " + crashFilenames[y]);				
							mCrashFiles.add(locArray[i]+ File.separator+crashFilenames[y]);
						}
					}
				}
			}
		}else{
			Log.w("ScsCommander", "checkSubmitCrashReports crash directory and fallback are null");
		}
		
		String[] locArray1 = {myAnalyticsDir, myAnalyticsFallbackDir};
		if((myAnalyticsDir!=null) || (myAnalyticsFallbackDir!=null) ){
			for(int i=0;i<2;++i){			
				if(locArray1[i]!=null){			
					File aAnalyticsFile = new File(locArray1[i]);
					String[] analyticsFilenames = aAnalyticsFile.list();
					if(analyticsFilenames != null){
						if(analyticsFilenames.length>0){
							// crash reports go first; analytics are picked up on a later run
							if(crashDirsExistentHint){
								armTimer(TIMEOUT_MS);
								// The break leaves only the analytics loop, and crash files
								// already collected are still sent. Example: two crash files and
								// three analytics files give a batch of the two crash files, and
								// the analytics follow on a later run.
								break;
							}
							// Reached only when no crash files were found, so this batch carries
							// analytics alone.
							useXMPP = false;
						}
						for(int y=0;y<analyticsFilenames.length;++y){
							
							Log.d("ScsCommander", "checkSubmitCrashReports process " + analyticsFilenames[y]);				
							mCrashFiles.add(locArray1[i]+ File.separator+analyticsFilenames[y]);
						}
					}
				}
			}
		}else{
			Log.w("ScsCommander", "checkSubmitCrashReports analytics directory and fallback are null");
		}
		
		if(mCrashFiles.size()>0){
			
			// Heap dumps are attached only to batches that contain crash files.
			if(crashDirsExistentHint){
				String myheapDir = mApp.getHprofDirectory();
				if(myheapDir!=null){
					File aHeap = new File(myheapDir);
					String[] heapFileNames = aHeap.list();
					if(heapFileNames!=null){
						for(int i=0;i< heapFileNames.length;++i){
							
							Log.d("ScsCommander", "checkSubmitCrashReports process " + heapFileNames[i]);				
							mCrashFiles.add(myheapDir+ File.separator+heapFileNames[i]);
						}
					}
				}
			}
			LogTransmitter trans = new LogTransmitter();
			trans.addSupplimentaryFiles(mCrashFiles);
			trans.setisAnnounce(false);
			trans.setClient(mClient);
			trans.setXmppTransport (useXMPP);
			
			if(!crashDirsExistentHint){
				// An analytics-only batch is sent without log inclusion.
				trans.inhibitLogInclusion(true);
			}
			
			if(mApp.getUserName()!=null)
				trans.setDestFileNamePrefix("crash_"+mApp.getUserName());
			else
				trans.setDestFileNamePrefix("crash_"+"user");
			// getNextHandle must be called here, right before start, so that the result callback's
			// id matches this transfer.
			if(trans.start(getNextHandle(), LogTransmitter.LogTransmitOrigin.CrashReport)==false){
				Log.e("ScsCommander", "Crash report transfer failed");
				// Clearing the list when start fails keeps isWorkInProgress from blocking later
				// scans; the files remain on disk for the next attempt.
				mCrashFiles.clear();
			}
		}else{
			Log.d("ScsCommander", "checkSubmitCrashReports no crash reports found");
		}
			
	}
	
	private synchronized int getNextHandle(){
		int handle = mApp.getNextHandle();
		mFileTransferId = handle;
		return handle;
	}
	
	/**
	 * Only logs; the list and the timer are left unchanged, so a pending timer still fires.
	 */
	private synchronized void pauseCrashReportProcessing(){
		Log.d("ScsCommander", "pauseCrashReportProcessing");
	}

	
	private void handleMediaEvent(){
		Log.d("ScsCommander", "handleMediaEvent");
		// A media change triggers an immediate scan when external storage is readable and
		// writable; otherwise it only logs.
		if(ScsCommander.isExternalStorageReadyReadWrite())
			checkSubmitCrashReports();
		else
			pauseCrashReportProcessing();
	}
	
	private synchronized void register(){
		// The flag makes repeated start and restart callbacks register the receiver only once.
		if(mRegistered == false){
			IntentFilter filter = new IntentFilter();
			filter.addAction(NEW_REPORT_INTENT);
			filter.addAction(TIMER_INTENT);
			mApp.registerReceiver(mReceiver, filter);
			mRegistered = true;
		}
	}
	
	private synchronized void unregister(){
		if(mRegistered == true){
			mApp.unregisterReceiver(mReceiver);
			// Disarming here keeps a pending timer from starting a scan after shutdown.
			disarmTimer();
			mRegistered = false;
		}
	}
	
	@Override
	public String getComponentName() {
		return CrashReportManager.class.getSimpleName();
	}

	@Override
	public void onApplicationStarted(ScsCommander aApplication) {
		register();

	}

	@Override
	public void onUserImInfoObtained(ScsCommander aApplication, ScsUserImInfo anInfo) {
		//ignore

	}

	@Override
	public void onNetworkConnected(ScsCommander aApplication) {
		//ignore

	}

	@Override
	public void onNetworkDisconnected(ScsCommander aApplication) {
		//ignore

	}

	@Override
	public void onScsAgentServiceBound(ScsCommander aApplication,
			ScsAgentService.LocalBinder service) {
		Log.d("ScsCommander", "onScsAgentServiceBound check for crash reports after timeout");
		// The first scan runs 10 seconds after the agent service is bound.
		armTimer(TIMEOUT_MS);
	}

	@Override
	public void onScsAgentServiceUnbound(ScsCommander aApplication) {
		//ignore

	}

	@Override
	public void onXmppConnected(ScsCommander aApplication, XmppConnection connection,
			boolean initialized) {
		//ignore
		
	}

	@Override
	public void onApplicationReconnect(ScsCommander aApplication,
			ScsAgentService.LocalBinder service) {
		//ignore

	}

	@Override
	public void onXmppDisconnected(ScsCommander aApplication) {
		//ignore

	}

	@Override
	public void onApplicationShutdown(ScsCommander aApplication,
			ScsCommander.AppShutdownOrigin cause) {
		unregister();
		
	}

	@Override
	public boolean onApplicationSettingsChanged(ScsCommander aApplication) {
		//ignore
		return false;
	}

	@Override
	public void onAppOperational(ScsCommander aApplication, ServerInformation serverInformation) {
		
	}

	@Override
	public void onApplicationRestarted(ScsCommander aApplication) {
		register();
		
	}

	@Override
	public void onMediaMounted(ScsCommander aApplication) {
		// Media events are ignored before register has run and after unregister.
		if(mRegistered==false)
			return;
		handleMediaEvent();
		
	}

	@Override
	public void onMediaUnMounted(ScsCommander aApplication) {
		if(mRegistered==false)
			return;
		handleMediaEvent();
		
	}

}
