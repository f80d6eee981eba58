package com.jaltatia.ScsCommander;

import static com.jaltatia.ScsCommander.services.ScsAgent.ScsXmppConnectionState.XMPP_OPERATIONAL;
import static com.jaltatia.ScsCommander.ui.notifications.ScsNotificationManagerIf.ScsNotifyType.NOTIFY_IM;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Pair;

import com.jaltatia.ScsCommander.ScsCommander.AppShutdownOrigin;
import com.jaltatia.ScsCommander.im.ImConversation;
import com.jaltatia.ScsCommander.im.ImConversationManager;
import com.jaltatia.ScsCommander.im.InstantMessageDescriptor;
import com.jaltatia.ScsCommander.im.InviteMessageDescriptor;
import com.jaltatia.ScsCommander.im.PresenceMessageDescriptor;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService.LocalBinder;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsChatState;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsUserImInfo;
import com.jaltatia.ScsCommander.services.ScsAgent.ServerInformation;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppConnection;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppPresenceAndStatusMessage;
import com.jaltatia.ScsCommander.smack.FileTransfer.Status;
import com.jaltatia.ScsCommander.utils.InsomniousTimer;
import com.jaltatia.ScsCommander.utils.InsomniousTimer.InsomniousTimerUser;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.Message.Type;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.bytestreams.ibb.InBandBytestreamManager.StanzaType;

public class ScsChatManager implements CommanderMgrComponentIf 
{    	
  private static ScsLog Log = new ScsLog(ScsChatManager.class);
  public static final String NEW_IM_ANNOUNCE_INTENT = "com.jaltatia.ScsCommander.ImConversationManager.NewImAction";
  public static final String ANNOUNCE_USER_ACTION_INTENT = "com.jaltatia.ScsCommander.ImConversationManager.UserAction";
  public static final String IM_CONVERSATION_CLEARED = "im_conv_cleared";
  public static final String IM_ALL_CONVERSATIONS_CLEARED = "im_all_conv_cleared";
  public static final String CHAT_MGR_UNREAD_IM_COUNT_CHANGED = "com.jaltatia.ScsCommander.UNREAD_IM_COUNT_CHANGED";    
  public static final String CHAT_MGR_MESSAGE_CHANGE_IN_CONVERSATION = "com.jaltatia.ScsCommander.NEW_MESSAGE_IN_CONVERSATION";    
  public static final String CHAT_MGR_MUC_PRESENCE_CHANGE_IN_CONVERSATION = "com.jaltatia.ScsCommander.NEW_MUC_PRESENCE_IN_CONVERSATION";
  public static final String IM_CATEGORY_IM_NOTIFICATION = "im";
  public static final String IM_CATEGORY_FILE_NOTIFICATION = "file";
  public static final String IM_CATEGORY_FOLLOW_NOTIFICATION = "follow";    
  private final long ANNOUNCE_NEW_IM_TIMEOUT_MSEC = (5 * 60 * 1000);    	// in milliseconds  
  private static final String TIMER_INTENT = "com.jaltatia.ScsCommander.ImConversationManager.TimerAction";
  private InsomniousTimer mTimer;  
  private ScsCommander mApp;  
  private HashMap<Integer,InstantMessageDescriptor> mFileTransfers = new HashMap<Integer,InstantMessageDescriptor>();  
  private HashMap<String,List<Pair<Integer,String>>> mFileTransfersByFilename = new HashMap<String,List<Pair<Integer,String>>>();
  String mServerName, mUserName;  
  private String mCurrentImConvUserFarBareJid;

  // Number of new IM (inner counter since last announce)
  private int mNewOutMessages,mNewOutAutoMessages,mNewInMessages,mNewInAutoMessages;
  private Map<String,InstantMessageDescriptor> mOutstandingFollowNotifications = new HashMap<String,InstantMessageDescriptor>() ;
  private static final int MESSAGE_PREVIEW_LENGTH = 16;

  /**
   * mShowImHistory - whether the IM history shall be shown
   */
  private boolean mShowImHistory = true;

  private boolean mIsInitialised = false;

  private HandlerThread mPresenceThread;

  // =================================
  // Instantiation
  // =================================

  ScsChatManager(ScsCommander application)  
  {   
    mApp = application;
    
    mTimer = new InsomniousTimer(mUser);
  }

  // =================================
  // IM New messages announcements
  // =================================
  
  private void armTimer(long timeoutMsec)
  {
    Log.d("ScsCommander", "Arming timer in ms: " + timeoutMsec);
    Intent intent = new Intent(TIMER_INTENT);
    mTimer.armTimer(timeoutMsec, intent);
  }

  private void disarmTimer()
  {
    Log.d("ScsCommander", "Disarming timer");
    mTimer.disarmTimer();        
  }
  
  protected void announceNewIm()
  {
    Log.d("ScsCommander", "announceNewIm " + mNewOutMessages+":"+mNewInMessages+":"+mNewOutAutoMessages+":"+mNewInAutoMessages);
    Intent intent = new Intent(NEW_IM_ANNOUNCE_INTENT);
    int totalNewMessages;
    
    synchronized (this) {
      // Take a snapshot
      totalNewMessages = mNewOutMessages+ mNewOutAutoMessages + mNewInMessages+mNewInAutoMessages;
      intent.putExtra("new_in_messages", Integer.toString(mNewInMessages));
      intent.putExtra("new_in_auto_messages", Integer.toString(mNewInAutoMessages));
      intent.putExtra("new_out_messages", Integer.toString(mNewOutMessages));
      intent.putExtra("new_out_auto_messages", Integer.toString(mNewOutAutoMessages));
      // Reset the annunciator counters
      mNewOutMessages = 0;
      mNewOutAutoMessages = 0;
      mNewInMessages = 0;
      mNewInAutoMessages = 0;
      disarmTimer();
    }
    
    if (totalNewMessages > 0) {
      ScsCommander.getInstance().sendBroadcast(intent);
    }
  }

  protected void announceConversationCleared()
  {
    Log.d("ScsCommander", "announceConversationCleared");
    Intent intent = new Intent(ANNOUNCE_USER_ACTION_INTENT);
    intent.putExtra("type", IM_CONVERSATION_CLEARED);
    ScsCommander.getInstance().sendBroadcast(intent);
  }
  
  protected void announceAllConversationsCleared()
  {
    Log.d("ScsCommander", "announceAllConversationsCleared");
    Intent intent = new Intent(ANNOUNCE_USER_ACTION_INTENT);
    intent.putExtra("type", IM_ALL_CONVERSATIONS_CLEARED);
    ScsCommander.getInstance().sendBroadcast(intent);
  }
  
  public boolean isShowImHistory() {
    return mShowImHistory;
  }
  
  public void setShowImHistory(boolean fTurnOn) {
    mShowImHistory = fTurnOn;
  }
  
  ///////////////////////////////////////////////////
  //
  //
  //                   File Transfers
  //
  //
  ///////////////////////////////////////////////////
  
  /**
   * Delegate the call to ImConversationManager
   *
   */
  private ImConversationManager getImConversationManager()  {
    ImConversationManager mgr = ScsCommander.getInstance().getImConversationManager();
    
    if (mgr != null) {
      return (mgr);
    }

    Log.e("ScsCommander", "getImConversationManager ScsChatManager is null");
    
    return (null);
  }
  
  //
  // Registers for the broadcasts we wish to receive from the service.  Note that the timer is NOT 
  // started here - rather we wait until we receive at least one new IM message and then we start the timer
  //
  synchronized void initialize()
  {
    Log.d("ScsCommander", "initialize " + mIsInitialised);
    if (mIsInitialised) {
      return;
    }
    mIsInitialised = true;

    mNewOutMessages = 0;
    mNewOutAutoMessages = 0;
    mNewInMessages = 0;
    mNewInAutoMessages = 0;

    //
    // Cache the current user-entered login settings as they were used when initialising
    //
    mServerName = ScsCommander.getInstance().getUserEnteredServerName();
    mUserName = ScsCommander.getInstance().getUserName();
    Log.d("ScsCommander", "initialize user-entered server name  " + mServerName + " username " + mUserName);
    
    mOutstandingFollowNotifications.clear();
    
    IntentFilter i = new IntentFilter();
    i.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.INCOMING_IM");
    i.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.CHAT_STATE");
    i.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.RESOURCE_OFFLINE");
    i.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.FILE_TRANSFER_PROGRESS");
    i.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.FILE_INBOUND_TRANSFER_REQUEST");
    // Track which conversation the user is currently viewing
    i.addAction("com.jaltatia.ScsCommander.ui.ImContactScreen.UserChangeAction");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      mApp.getApplicationContext().registerReceiver(mReceiver, i, Context.RECEIVER_NOT_EXPORTED);
    } else {
      mApp.getApplicationContext().registerReceiver(mReceiver, i, "com.jaltatia.ScsCommander.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
    }

    // 
    // MUC presence broadcasts are processed on a separate handler running on a background thread
    //
    HandlerThread thread = new HandlerThread("ScsChatmanager_HandlerThread");
    thread.start();
    mPresenceThread = thread;

    Looper looper = thread.getLooper();
    Handler handler = new Handler(looper);
    i = new IntentFilter();
    i.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.MUC_PRESENCE");
    mApp.getApplicationContext().registerReceiver(mPresenceReceiver, i, null, handler);
    
  }

  /**
   * add an automatically posted message to the Im history
   * so that it will be displayed on the conversation view accordingly
   * @param imConversation ImConversation
   * @param descriptor InstantMessageDescriptor
   * @return success?
   */
  public boolean logAutoMessage(ImConversation imConversation, InstantMessageDescriptor descriptor) {

    getImConversationManager().registerImMessage(imConversation, descriptor);
    notifyImConversationChange(imConversation);
    
    synchronized (this) {
      if (mNewOutMessages + mNewOutAutoMessages + mNewInAutoMessages+mNewInMessages == 0)            
        disarmTimer();
      armTimer(ANNOUNCE_NEW_IM_TIMEOUT_MSEC);
      mNewOutAutoMessages++;
    }
    return (true);
  }
  
  

  /**
   * log an auto message by transforming it to an im descriptor on an imconversation
   * @param bareJid destination bare jid
   * @param displayName display name of the conversation partner
   * @param message textual message
   * @return success?
   */  
  public boolean logAutoMessage(String bareJid, String displayName, String message) 
  {
    InstantMessageDescriptor descriptor = new InstantMessageDescriptor(null, bareJid, null, true, message, null, false, true, null, (String)null, null, true, bareJid, null);        
    
    return logAutoMessage(getImConversation(descriptor.getFarEndBareJid(), descriptor.getFarEndFullJid(), displayName, true, null, descriptor.isDescriptorRequired(), bareJid), descriptor);
  }
  
  public boolean sendFile(String bareJid, File file, boolean fSendToAllPeerResources) 
  {
    Log.d("ScsCommander", "sendFile " + file.getAbsolutePath() + " to "  + file + " " + fSendToAllPeerResources);

    ScsAgentService.LocalBinder scsa = mApp.getScsAgent();
    boolean fSomeFilesSent = false;
    
    if (scsa == null) { 
      Log.w("ScsCommander", "sendFile ScsAgent is nul");
      return (false);
    }
    
    if (false == fSendToAllPeerResources) {
      String destination = determineFarEndFullJid(scsa, StringUtils.parseBareAddress(bareJid));
     
      // Forward request to sendFile API of type (String farend, File)     
      fSomeFilesSent = sendFile(destination, file);
    } else {
      ArrayList<String> farends = new ArrayList<String>();
      int highestPriority;
      XmppPresenceAndStatusMessage fatPresence = scsa.getUserXmppPresenceAndStatus(bareJid);
      
      if (fatPresence != null) {
        highestPriority = fatPresence.getPresence().getPriority();
        Log.d("ScsCommander", "sendFile " + file.getAbsolutePath() + " pres " + fatPresence.getFullJid() + " " + highestPriority);
        // Find the targets - all resources with the highest priority
        Iterator <Presence> presences = scsa.getXmppPresences(bareJid);
        
        while (presences.hasNext()) {
          Presence presence = presences.next();
          
          if (presence.getPriority() == highestPriority) {
            farends.add(presence.getFrom());
          }
        }

        fSomeFilesSent = sendFile(farends, file);
      }
    }

    return(fSomeFilesSent);
  }
  
  /**
   * send a file to multiple file locations
   * @param locations list of fulljid to send file to
   * @param file java.io.File
   * @return true if the file was sent to at least one location
   */
  public boolean sendFile(List<String>locations, File file) 
  {
    Log.d("ScsCommander", "sendFile " + file.getAbsolutePath() + " to "  + locations.size() + " locations");

    ScsAgentService.LocalBinder scsa = mApp.getScsAgent();
    boolean fSomeFilesSent = false;
    
    if (scsa != null) {      
      // Prepare the IM descriptor shared by the conversation and all the farends 
      String farendBareJid = StringUtils.parseBareAddress(locations.get(0));
      String displayName = scsa.getRosterDisplayNameFromJid(farendBareJid);
      ImConversation icd = getImConversation(farendBareJid);
      InstantMessageDescriptor registeredIMI = new InstantMessageDescriptor(null, farendBareJid, displayName, true, file.getAbsolutePath(), (String)null, false, false, null, (String)null, (String)null, true, farendBareJid, null);
      
      registeredIMI.setFile(file);
      registeredIMI.setProgress(0);
      registeredIMI.setStatus(Status.negotiating_transfer);
      ArrayList<Pair<Integer,String>> multisendHandles = new ArrayList<Pair<Integer,String>>(locations.size());
      String fileKey = generateFileTransferKey(registeredIMI.getFile().getAbsolutePath(),registeredIMI.getFarEndBareJid(), registeredIMI.getDate().getTime());

      // Register a transfer handle for each target
      for (String farend: locations) {
        //
        // Register the request to the FT to allow for meaningful callback
        //
        Integer handle = mApp.getNextHandle();
        mFileTransfers.put(handle, registeredIMI);
        multisendHandles.add(new Pair<Integer,String>(handle,farend));
      }      

      mFileTransfersByFilename.put(fileKey, multisendHandles);

      //
      // A. Post the message onto the conversation
      //
      sendMessage(icd, registeredIMI, false);

      //
      // B. Send the message to the various farends
      //
      for (Iterator<Pair<Integer,String>> iterator = multisendHandles.iterator(); iterator.hasNext();) {
        ScsResult rc;
        Pair<Integer,String> targetHandle = iterator.next();

        rc = scsa.sendFile(targetHandle.second, file, "File for you, mate", targetHandle.first, true, true, StanzaType.IQ);

        if (rc != ScsResult.SCS_OK) {
          Log.w("ScsCommander", "sendFile " + file.getAbsolutePath() + " rc=" + rc.name());
          mFileTransfers.remove(targetHandle.first);
          iterator.remove();
        } else {
          // Indicate that at least one FT request was issued, hence we must wait for callback each transfer
          fSomeFilesSent = true;
        }
      }

      if ( ! fSomeFilesSent) {
        //
        // No transfer triggered - drop the list of handles
        //
        Log.w("ScsCommander", "sendFile " + file.getAbsolutePath() + " failed everywhere");
        mFileTransfersByFilename.remove(fileKey);
      } else {
        //
        // Update the entry with the list of handles that were actually sent to facilitate status updates
        //
        mFileTransfersByFilename.put(fileKey, multisendHandles);
        Log.d("ScsCommander", "sendFile " + file.getAbsolutePath() + " succeeded for at least one location");
      } 

    } else {
      // Indicate no xfers
      fSomeFilesSent = false;
    }
    
    return (fSomeFilesSent);
  }
  

  /**
   * find the full jid of the far end
   * @param scsa LocalBinder
   * @param farendBareJid String
   * @return farendFullJid String, or null if unknown
   */
  private String determineFarEndFullJid(LocalBinder scsa, String farendBareJid) {
    String fullJid = null;
    XmppPresenceAndStatusMessage fatPresence;
  
    fatPresence = scsa.getUserXmppPresenceAndStatus(farendBareJid);
    if (fatPresence == null || fatPresence.getFullJid() == null) {
      // No full jid known
      fullJid = null;
    } else {
      fullJid = fatPresence.getFullJid();
    }
    Log.d("ScsCommander", "determineFarEndFullJid " + fullJid);
    return (fullJid);
  }

  /**
   * Send a file to a full jid
   * @param farend String
   * @param file java.io.File
   * @return success?
   */
  public boolean sendFile(String farend, File file) 
  {
    Log.d("ScsCommander", "sendFile " + file.getAbsolutePath() + " to "  + farend);
    ArrayList<String> farends = new ArrayList<String>(1);
    
    farends.add(farend);
    return (sendFile(farends, file));
  }

  /**
   * generate a unique key to be used with FT (to sync ui with SDK)
   * @param filePath 
   * @param farEndBareJid
   * @param timeInMsec absolute time
   * @return fileKey 
   */
  private String generateFileTransferKey(String filePath, String farEndBareJid,long timeInMsec)
  {
    Log.d("ScsCommander", "generateFileTransferKey " + filePath + ":" + farEndBareJid + ":" + timeInMsec);
    return (filePath + "#" + farEndBareJid + "#" + Long.toString(timeInMsec));
  }


  /**
   * cancel the file transfer by key
   * @param filePath path to file 
   * @param farEndBareJid
   * @param timeInMsec absolute time
   * @return success?
   */
  public boolean cancelFileTransfer(String filePath, String farEndBareJid, long timeInMsec)
  {
    Log.d("ScsCommander", "cancelFileTransfer " + filePath + ":" + farEndBareJid + ":" + timeInMsec);
    ScsResult rc = ScsResult.SCS_OK;
    ScsAgentService.LocalBinder scsa = mApp.getScsAgent();
    
    if (scsa != null) {
      String fileKey = generateFileTransferKey(filePath, farEndBareJid, timeInMsec);

      //
      // Relay the file transfer cancellation to each peer FT handle registered under the file key
      //
      List<Pair<Integer,String>> multisendHandles = mFileTransfersByFilename.get(fileKey);
      if (multisendHandles != null) {
        for (Pair<Integer,String> targetHandle : multisendHandles) {
          rc = scsa.cancelFileTransfer(targetHandle.first);
        }
      }
    }
    
    return (rc == ScsResult.SCS_OK);    
  }
  

  /**
   * accept the file transfer by key
   * @param filePath path to file 
   * @return success?
   */
  public boolean acceptFileTransfer(String filePath, String farEndBareJid, long timeInMsec)
  {
    Log.d("ScsCommander", "acceptFileTransfer " + filePath + ":" + farEndBareJid + ":" + timeInMsec);
    boolean fAcceptedOne = false;
    
    ScsAgentService.LocalBinder scsa = mApp.getScsAgent();
    
    if (scsa != null) {
      String fileKey = generateFileTransferKey(filePath, farEndBareJid, timeInMsec);

      //
      // Relay the file transfer acceptance to each peer FT handle registered under the file key
      //
      List<Pair<Integer,String>> multisendHandles = mFileTransfersByFilename.get(fileKey);
      if (multisendHandles != null) {
        for (Pair<Integer,String> targetHandle : multisendHandles) {
          ScsResult rc = scsa.acceptFileTransfer(targetHandle.first, true, true, StanzaType.IQ);
    
          if (rc != ScsResult.SCS_OK) {
            Log.w("ScsCommander", "acceptFileTransfer " + filePath + " rc=" + rc.name());
          } else {
            fAcceptedOne = true;
          }
        }
      }
    }

    return (fAcceptedOne);
  }


  /**
   * reject the file transfer by key
   * @param filePath path to file 
   * @return success?
   */
  public boolean rejectFileTransfer(String filePath, String farEndBareJid, long timeInMsec)
  {
    Log.d("ScsCommander", "rejectFileTransfer " + filePath);
    boolean fDidReject = false;
    ScsAgentService.LocalBinder scsa = mApp.getScsAgent();
    
    if (scsa != null) {
      String fileKey = generateFileTransferKey(filePath, farEndBareJid, timeInMsec);

      //
      // Relay the file transfer rejection to each peer FT handle registered under the file key
      //
      List<Pair<Integer,String>> multisendHandles = mFileTransfersByFilename.get(fileKey);
      if (multisendHandles != null) {
        for (Pair<Integer,String> targetHandle : multisendHandles) {
          ScsResult rc = scsa.rejectFileTransfer(targetHandle.first);
    
          if (rc != ScsResult.SCS_OK) {
            Log.w("ScsCommander", "rejectFileTransfer " + filePath + " rc=" + rc.name());
          } else {
            fDidReject = true;
          }
        }
      }
    }
    
    return (fDidReject);
  }
  
  /**
   * process an incoming file transfer request
   */
  protected void onInboundFileTransferRequest(Intent intent) 
  {
    Log.d("ScsCommander", "onInboundFileTransferRequest");
    int handle = intent.getIntExtra("handle", 0);
    long filesize = intent.getLongExtra("file_size", 0);
    String filename_str = intent.getStringExtra("filename");
    String full_jid_str = intent.getStringExtra("full_jid");
    String description_str = intent.getStringExtra("description");
    String mime_str = intent.getStringExtra("mime");    
    File file = new File(filename_str);
    InstantMessageDescriptor inw = null;
    ScsAgentService.LocalBinder scsa = mApp.getScsAgent();

    if (scsa != null) {
      String displayName = null;
      String farendBareJid = StringUtils.parseBareAddress(full_jid_str);
      displayName = scsa.getRosterDisplayNameFromJid(farendBareJid);

      ImConversation icd = getImConversation(farendBareJid);
      inw = new InstantMessageDescriptor(full_jid_str, farendBareJid, displayName, false, filename_str, (String)null, true, false, null, (String)null, (String)null, true, farendBareJid, null);
      inw.setFile(file);
      inw.setProgress(0);
      inw.setStatus(Status.initial);
      mFileTransfers.put(handle, inw);
      ArrayList<Pair<Integer,String>> multisendHandles = new ArrayList<Pair<Integer,String>>(1);
      multisendHandles.add(new Pair<Integer,String>(handle,full_jid_str));
      String fileKey = generateFileTransferKey(inw.getFile().getAbsolutePath(), inw.getFarEndBareJid(), inw.getDate().getTime());
      mFileTransfersByFilename.put(fileKey, multisendHandles);
    
      processNewIncomingImMessage(inw, false);      
    }
  }
  
  /**
   * Handle a file transfer progress update broadcast by ScsAgent
   * 
   * @param intent
   */
  protected void onFileTransferProgress(Intent intent) 
  {
    // Only XMPP file transfers are handled here
    String transport = intent.getStringExtra("transport");
    if ( ! transport.equals("xmpp")) {
        return;
    }
    int handle = intent.getIntExtra("handle", 0);
    boolean done = intent.getBooleanExtra("done", false);
    int progress = intent.getIntExtra("progress", 0);
    Status status = Status.values()[intent.getIntExtra("status_message", 0)];
    InstantMessageDescriptor inw = mFileTransfers.get(handle);
    
    // Process the regular update
    updateFileTransferRecord(inw, handle, done, progress, status);
  }
  
  private void updateFileTransferRecord(InstantMessageDescriptor inw, int handle, boolean done, int progress, Status status)
  {
    if (inw != null) {
      Log.d("ScsCommander", "updateFileTransferRecord " + inw.getFile().getName() + ":" + handle + ":" + progress + ":" + status.name() + ":" + done);
      ImConversation icd = getImConversation(inw.getFarEndBareJid());
      
      if (Status.negotiated.equals(status)) {
        // Handle the file transfer shortcut logic
        onFileTransferNegotiated(inw, handle, status);
      }
      
      inw.setStatus(status);
      inw.setProgress(progress);    

      // Update the message in the conversation list
      getImConversationManager().updateMessage(icd, inw, inw.getFile().getAbsolutePath());

      if (done) {
        mFileTransfers.remove(handle);
        
        // Cleanup the list of transfer handles used for multi-offer
        String fileKey = generateFileTransferKey(inw.getFile().getAbsolutePath(), inw.getFarEndBareJid(), inw.getDate().getTime());
        mFileTransfersByFilename.remove(fileKey);
      } 
    }    
  }

  /**
   * One of the FT negotiated, it was the quickest, hence abort all 
   * other transfers.
   * 
   * @param inw
   * @param handle
   * @param status
   */
  private void onFileTransferNegotiated(InstantMessageDescriptor inw, int handle, Status status)
  {
    Log.d("ScsCommander", "onFileTransferNegotiated " + inw.getFile().getName()+ ":" + handle + ":" + status.name());
    
    ScsAgentService.LocalBinder scsa = mApp.getScsAgent();
    
    if (scsa != null) {
      // Find the list of transfer handles used for multi-offer
      String fileKey = generateFileTransferKey(inw.getFile().getAbsolutePath(), inw.getFarEndBareJid(), inw.getDate().getTime());
      List<Pair<Integer,String>>transfers =  mFileTransfersByFilename.get(fileKey);
      if (transfers == null) {
        return;
      }
      
      for (Pair<Integer,String>myHandle : transfers) {
        if (myHandle.first != handle) {
          Log.d("ScsCommander", "onFileTransferNegotiated kill transfer " + myHandle.first + ":" + inw.getFile().getName());
          scsa.cancelFileTransfer(myHandle.first);
        } else {
          Log.d("ScsCommander", "onFileTransferNegotiated retain negotiated transfer " + myHandle.first +inw.getFile().getName());
        }
      }
    }
  }
  
  // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
  // 
  // public IM interface - interact with the user and set/receive events
  // with ui activities about IM send/receive.
  // 
  // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
  
  /**
   * send a message to a conversation.
   * the message shall be logged into a conversation log.
   * note this may be a user or an auto-message
   * @param conversation
   * @param iw
   */
  protected boolean sendMessage(ImConversation conversation,InstantMessageDescriptor iw, boolean fAnnounceImToAgent)
  {
    synchronized (this) {
      if (mNewOutMessages + mNewOutAutoMessages + mNewInAutoMessages + mNewInMessages == 0)            
        disarmTimer();
      armTimer(ANNOUNCE_NEW_IM_TIMEOUT_MSEC);
      mNewOutMessages++;
    }
    
    return (getImConversationManager().sendMessage(conversation, iw, fAnnounceImToAgent)); 
  }   

  /**
   * Send a text chat message to the given conversation
   * @param conversation
   * @param message
   * @return true if send succeeded
   */
  public boolean sendMessage(ImConversation conversation, String message)
  {
    Log.d("ScsCommander", "sendMessage to: " + (conversation.getFarEndFullJid() != null ? conversation.getFarEndFullJid() : conversation.getFarEndBareJid()));        
    InstantMessageDescriptor out = new InstantMessageDescriptor(conversation.getFarEndFullJid(), conversation.getFarEndBareJid(), null, true, message, null, false, false, null, conversation.getTitle(), null, conversation.isConversationActive(), conversation.getChatModeratorJID(), null);        
    return (sendMessage(conversation, out, true));
  }
  

  /**
   * return the im conversations with unread messages
   * @return map of im conversations
   */
  public Map<String, ImConversation> getConversationsWithUnreadMessages()
  {
    return (getImConversationManager().getConversationsWithUnreadMessages());
  }

  
  /**
   * return the im conversations with read messages
   * @return map of im conversations
   */
  public Map <String, ImConversation> getConversationsWithReadMessages()
  {
    return (getImConversationManager().getConversationsWithReadMessages());
  }

  
  // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
  // 
  // IM Native Runtime Message Handler
  // 
  // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

  /**
   * Process ScsAgent broadcasted events, such as file transfer requests and progress and new incoming message
   * @param intent
   */
  protected void onReceiveBroadcastIntent(Intent intent)
  {
    Log.d("ScsCommander", "onReceiveBroadcastIntent " + intent.toString());
    if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.INCOMING_IM")) {
      String full_jid_str = intent.getStringExtra("full_jid");
      String bare_jid_str = intent.getStringExtra("bare_jid");
      String message_str = intent.getStringExtra("message");
      String message_title_str = intent.getStringExtra("message_title");
      String display_name_str = intent.getStringExtra("display_name");
      String category = intent.getStringExtra("category");
      String roomName = intent.getStringExtra("room_name");
      String packetType = intent.getStringExtra("packet_type");
      boolean descriptor_required = intent.getBooleanExtra("descriptor_required", true);
      String chatModeratorJID = intent.getStringExtra("chat_moderator");
      Date xmppImMessageDelayTimeStamp = (Date) intent.getSerializableExtra("im_message_delay_time_stamp");
  
      if (category == null) {
        category = IM_CATEGORY_IM_NOTIFICATION;
      }

      synchronized (this) {
        if (mNewOutMessages + mNewOutAutoMessages + mNewInAutoMessages + mNewInMessages == 0)            
          disarmTimer();
        armTimer(ANNOUNCE_NEW_IM_TIMEOUT_MSEC);
        if (category.equals(IM_CATEGORY_FOLLOW_NOTIFICATION)) {
          mNewInAutoMessages++;
        } else {
          mNewInMessages++;
        }
      }
  
      // A. Build the descriptor of the incoming IM and process it
      InstantMessageDescriptor inw = new InstantMessageDescriptor(full_jid_str, bare_jid_str, display_name_str, false, message_str,message_title_str, true, ! category.equals(IM_CATEGORY_IM_NOTIFICATION), category, roomName,packetType, descriptor_required, chatModeratorJID, xmppImMessageDelayTimeStamp);

      processNewIncomingImMessage(inw, false);      
    } else if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.CHAT_STATE")) {
      String full_jid_str = intent.getStringExtra("full_jid");
      String chat_state_str = intent.getStringExtra("chat_state");

      if ((full_jid_str != null) && (chat_state_str != null)) {
        try {
          ScsChatState chat_state = ScsChatState.fromXmppChatStateLabel(chat_state_str);

          // Update the conversation database appropriately
          ImConversation imConversation = getImConversation(StringUtils.parseBareAddress(full_jid_str));
          if (imConversation != null) {
            imConversation.setChatState(chat_state);
            if (chat_state == ScsChatState.GONE && full_jid_str.equals(imConversation.getFarEndFullJid())) {
              Log.d("ScsCommander", "conversation unlock gone: " + full_jid_str);
              imConversation.updateJid(null);
            }
          }
        } catch (Exception exc) {
          Log.e("ScsCommander", "onReceiveBroadcastIntent caught exception: " + exc.getMessage(), exc);
        }
      }
      
    } else if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.FILE_TRANSFER_PROGRESS")) {
      onFileTransferProgress(intent);
    } else if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.FILE_INBOUND_TRANSFER_REQUEST")) {
      onInboundFileTransferRequest(intent);
    } else if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.RESOURCE_OFFLINE")) {
      String full_jid_str = intent.getStringExtra("full_jid");

      if (full_jid_str != null) {
        // Update the conversation database appropriately
        ImConversation imConversation = getImConversation(StringUtils.parseBareAddress(full_jid_str));
        if (imConversation != null && full_jid_str.equals(imConversation.getFarEndFullJid())) {
          Log.d("ScsCommander", "conversation unlock offline: " + full_jid_str);
          imConversation.updateJid(null);
        }
      }
    } else if (intent.getAction().equals("com.jaltatia.ScsCommander.ui.ImContactScreen.UserChangeAction")) {
      mCurrentImConvUserFarBareJid = intent.getStringExtra("IM_USER_FAREND_BAREJID_EXTRA");      
    }
  }  

  /**
   * Publish the notification for an unread incoming message, replacing a prior one where present
   * @param msgRcvd
   * @param fCheckNotification
   */
  public void processUnreadImNotification(InstantMessageDescriptor msgRcvd, boolean fCheckNotification) {
    Log.d("ScsCommander", "processUnreadImNotification from " + msgRcvd.getFarEndBareJid() + " '" + msgRcvd.getMessage() + "'");
    if (msgRcvd.getCategory().equals(IM_CATEGORY_IM_NOTIFICATION)) {
      // Standard IM notification thread
      String notification = mApp.getResources().getString(R.string.new_im_from) + " " + (msgRcvd.getRoomName() != null ? msgRcvd.getRoomName() : msgRcvd.getSenderDisplayName());
      
      if (msgRcvd.getMessage() != null) {      
        if (msgRcvd.getMessage().length() > MESSAGE_PREVIEW_LENGTH) {
          notification += ": \"" + msgRcvd.getMessage().substring(0, MESSAGE_PREVIEW_LENGTH) + "...\"";
        } else {
          notification += ": \"" + msgRcvd.getMessage() + "\"";
        }
      }
      
      if (msgRcvd.getNotificationHandle() != 0) {
        ScsCommander.getInstance().getNotificationManager().clearEventNotification(msgRcvd.getNotificationHandle(), null, NOTIFY_IM);
        msgRcvd.setNotificationHandle(0);        
      }
      msgRcvd.setNotificationHandle(ScsCommander.getInstance().getNotificationManager().publishEventNotification(0, notification, fCheckNotification, msgRcvd.getDate(), NOTIFY_IM));

    } else if (msgRcvd.getCategory().equals(IM_CATEGORY_FOLLOW_NOTIFICATION)) {
      // New follow-me available thread
      InstantMessageDescriptor prior = mOutstandingFollowNotifications.get(msgRcvd.getFarEndBareJid());
      
      if (prior != null) {
        if (prior.getNotificationHandle() != 0) {
          ScsCommander.getInstance().getNotificationManager().clearEventNotification(prior.getNotificationHandle(), null, NOTIFY_IM);
          prior.setNotificationHandle(0);
        }
      }
      
      msgRcvd.setNotificationHandle(ScsCommander.getInstance().getNotificationManager().publishEventNotification(0, msgRcvd.getMessage(), fCheckNotification, msgRcvd.getDate(), NOTIFY_IM));
      mOutstandingFollowNotifications.put(msgRcvd.getFarEndBareJid(), msgRcvd);
    }
  }



  /**
   * Post an incoming message: publish its notification, register it in its conversation,
   * announce the active chat state and provide speech feedback where appropriate
   */
  public void processNewIncomingImMessage(InstantMessageDescriptor msgRcvd, boolean fCheckNotification) 
  { 
    Log.d("ScsCommander", "processNewIncomingImMessage from " + msgRcvd.getFarEndBareJid() + " '" + msgRcvd.getMessage() + "'");

    // Create the notification
    processUnreadImNotification(msgRcvd, fCheckNotification);

    // Recall the IM session object or create it if its appropriate
    ImConversation imConversation = getImConversation(msgRcvd.getFarEndBareJid(), msgRcvd.getFarEndFullJid(), msgRcvd.getSenderDisplayName(), true, msgRcvd.getRoomName(), msgRcvd.isDescriptorRequired(), msgRcvd.getChatModerator());

    //
    // B. Link the message into the IM conversation list
    //
    getImConversationManager().registerImMessage(imConversation, msgRcvd);
    // Trigger the UI to update the contacts list as appropriate
    notifyImConversationChange(imConversation);
    
    ScsAgentService.LocalBinder scsa = mApp.getScsAgent();
    if (scsa != null) {
      
      String farEndFullJid = imConversation.getFarEndFullJid();
      scsa.announceChatState(farEndFullJid, ScsChatState.ACTIVE.asSmackChatState());
      
      // Determine if the UI is currently viewing the messaging screen in which the incoming chat is taking place, and if so,
      // skip the speech feedback
      boolean fUserCurrentlyViewingConversation = false;
      if (null == mCurrentImConvUserFarBareJid || false == mCurrentImConvUserFarBareJid.equalsIgnoreCase(msgRcvd.getFarEndBareJid())) {
        fUserCurrentlyViewingConversation = false;
      } else {
        fUserCurrentlyViewingConversation = true;
      }
      
      // If operational, and not a conference message, and the user is not viewing the conversation with the sender
      if ((scsa.getXmppState().equals(XMPP_OPERATIONAL)) && (!msgRcvd.getFarEndBareJid().contains("@conference")) && !fUserCurrentlyViewingConversation){
            mApp.getScsUserFeedbackRenderer().provideUserSpeechFeedback(msgRcvd);
      }
    }
  }
  
  /**
   * Register an incoming MUC presence message in its conversation and notify the UI
   */
  public void processNewIncomingMUCPresenceMessage(InstantMessageDescriptor msgRcvd)
  { 
    Log.d("ScsCommander", "processNewIncomingMUCPresenceMessage from " + msgRcvd.getFarEndBareJid() + " '" + msgRcvd.getMessage() + "'");
    
    // Recall the IM session object or create it if its appropriate
    ImConversation imConversation = getImConversation(msgRcvd.getFarEndBareJid(), msgRcvd.getFarEndFullJid(), msgRcvd.getSenderDisplayName(), true, msgRcvd.getRoomName(), msgRcvd.isDescriptorRequired(), msgRcvd.getChatModerator());

    //
    // B. Link the message into the IM conversation list
    //
    getImConversationManager().registerMUCPresenceMessage(imConversation, msgRcvd);
    // Trigger the UI to update the contacts list as appropriate
    notifyMUCPresenceChanged(imConversation);
  }

  /**
   * Notify the GUI the presence in a MUC room has changed
   * 
   * @param icd
   */
  public void notifyMUCPresenceChanged(ImConversation icd)
  {
    Log.d("ScsCommander", "notifyImConversationChange " + icd.getFarEndBareJid());
    Intent intent = new Intent(CHAT_MGR_MUC_PRESENCE_CHANGE_IN_CONVERSATION);
    intent.putExtra("far_end_bare_jid", icd.getFarEndBareJid());
    mApp.getApplicationContext().sendBroadcast(intent);
  }
  
  /**
   * Notify the GUI the conversation with farend has changed
   * 
   * @param icd
   */
  public void notifyImConversationChange(ImConversation icd)
  {
    Log.d("ScsCommander", "notifyImConversationChange " + icd.getFarEndBareJid());
    Intent intent = new Intent(CHAT_MGR_MESSAGE_CHANGE_IN_CONVERSATION);
    intent.putExtra("far_end_bare_jid", icd.getFarEndBareJid());
    mApp.getApplicationContext().sendBroadcast(intent);
  }

  /**
   * Notify the GUI the unread messages count has changed
   */
  public void notifyUnreadMessagesCountChanged()
  {
    Log.d("ScsCommander", "notifyUnreadMessagesCountChanged");
    Intent intent = new Intent(CHAT_MGR_UNREAD_IM_COUNT_CHANGED);
    intent.putExtra("count", getImConversationManager().getNumberOfContactsWithUnreadMessages());
    mApp.getApplicationContext().sendBroadcast(intent);
  }

  /**
   * Clear all IM conversations
   */
  public boolean clearAllImConversations()
  {
    Log.d("ScsCommander", "clearAllImConversations");
    getImConversationManager().clearAllImConversations();
    // Trigger the UI to update the contacts list as appropriate
    notifyUnreadMessagesCountChanged();
    announceAllConversationsCleared();
    return (true);
  }
  
  public boolean clearImConversation(ImConversation icd, boolean announce)
  {
    icd.updateJid(null);
    markMessagesAsRead(icd);
    getImConversationManager().clearImConversation(icd);
    notifyImConversationChange(icd);
    if (announce) {
      announceConversationCleared();
    }
    return (true);
  }
  
  public ImConversation getImConversation(String farendBareXMPPJid, String farendFullXMPPJid, String senderDisplayName, boolean fAllowNewConversationAllocation, String roomName, boolean isActiveConversation, String chatModeratorJID) 
  {
    return( getImConversationManager().getImConversation(farendBareXMPPJid, farendFullXMPPJid, senderDisplayName, fAllowNewConversationAllocation, roomName, isActiveConversation, chatModeratorJID) );
  }

  /**
   * Get the Im conversation corresponding to the barejid
   * @param farendBareXMPPJid
   * @return  ImConversation
   */  
  public ImConversation getImConversation(String farendBareXMPPJid)
  {
    return( getImConversationManager().getImConversation(farendBareXMPPJid) );
  }
  
  public int getContactsWithUnreadMessagesCount()
  {
    return( getImConversationManager().getNumberOfContactsWithUnreadMessages() );
  }
  
  public int getContactsWithReadMessagesCount()
  {
    return( getImConversationManager().getNumberOfContactsWithReadMessages() );
  }
  
  public void markMessagesAsRead(ImConversation icd)
  { 
    if (icd != null){
      Log.d("ScsCommander", "markMessagesAsRead " + icd.getFarEndBareJid());
      Iterator<InstantMessageDescriptor> iterator = icd.getUnreadMessageHistoryIterator();
  
      // Step 1: Remove all participating notifications
      for ( ; iterator.hasNext(); ) {
       InstantMessageDescriptor prior = iterator.next();
       
       if (prior.getNotificationHandle() != 0) {
         ScsCommander.getInstance().getNotificationManager().clearEventNotification(prior.getNotificationHandle(), null, NOTIFY_IM);
         prior.setNotificationHandle(0);
       }
      }
    }    
    
    if (icd == null) {
      return;
    }

    InstantMessageDescriptor prior = mOutstandingFollowNotifications.remove(icd.getFarEndBareJid());    
    if (prior != null) {
      if (prior.getNotificationHandle() != 0) {
        ScsCommander.getInstance().getNotificationManager().clearEventNotification(prior.getNotificationHandle(), null, NOTIFY_IM);
        prior.setNotificationHandle(0);
      }
    }

    getImConversationManager().markAllConversationImMessagesAsRead(icd);
  }  

  @Override
  public String getComponentName()
  {
    return (ScsChatManager.class.getSimpleName());
  }

  /**
   * this methods checks whether the ScsChatManager was initialized with the current user-entered parameters (account and login)
   * @return true if reinitialization is required
   */
  private boolean isReinitializationRequired() {
    // check if the currently used user-entered server name and username are the same they were when the ScsChatManager was initialized
    // if not reconnect is required
    String userEnteredServerName = ScsCommander.getInstance().getUserEnteredServerName();
    String userName = ScsCommander.getInstance().getUserName();
    Log.d("ScsCommander", "isReinitializationRequired user-entered server name " + userEnteredServerName + " username "  + userName);
    
    if (userEnteredServerName.equals(mServerName) && userName.equals(mUserName)) {
      // server name and username did not change   
      return(false);
    }
    
    Log.d("ScsCommander", "isReinitializationRequired user-entered server name  or username changed request reconnect");
    return (true);
  }
  
  ///////////////////////////////////////////////////////
  // CommanderMgrComponentIf 
  ///////////////////////////////////////////////////////
   
  synchronized void terminate() {
    Log.d("ScsCommander", "terminate " + mIsInitialised);
    if ( ! mIsInitialised) {
      return;
    }
    mIsInitialised = false;
    disarmTimer();

    if (mNewOutMessages + mNewOutAutoMessages + mNewInAutoMessages + mNewInMessages > 0) {
      announceNewIm();
    }

    mApp.getApplicationContext().unregisterReceiver(mReceiver);
    mApp.getApplicationContext().unregisterReceiver(mPresenceReceiver);
    if (mPresenceThread != null) {
      mPresenceThread.quit();
      mPresenceThread = null;
    }
    
    mOutstandingFollowNotifications.clear();

    // Kill all file transfers (iterate a copy since completed records are removed from the map)
    for (Iterator<Integer> i = new ArrayList<Integer>(mFileTransfers.keySet()).iterator();i.hasNext();) {
      Integer handle = i.next();      
      InstantMessageDescriptor inw = mFileTransfers.get(handle);
      
      if (inw != null && handle != null) {
        int progress = inw.getProgress();
        final boolean fComplete = true;
        Status status = Status.cancelled;
        updateFileTransferRecord(inw, handle, fComplete, progress, status);
      }
    }
    
    mFileTransfersByFilename.clear();
    mFileTransfers.clear();
  }
  
  ///////////////////////////////
  //
  // User Change Timeout Handler
  //
  ///////////////////////////////
  //
  // When the timer expires, announce the new IMs collected since the timer was armed
  // 
  private InsomniousTimerUser mUser = new InsomniousTimerUser() {

    @Override
    public void onTimerExpired(Intent intent) {
      Log.d("ScsCommander", "onTimerExpired intent: " + intent);
      if (intent.getAction().equals(TIMER_INTENT)) {
        announceNewIm();
      }
    } 
  };
  
  
  
  /**
   * This is the handler receiving IM broadcasts from the service layer
   */
  private BroadcastReceiver mReceiver = new BroadcastReceiver() { 
    @Override
    public void onReceive(Context context, Intent intent) {
      onReceiveBroadcastIntent(intent);
    }  
  };   
  
  
  /**
   * This is the handler receiving MUC PRESENCE broadcasts from the service layer.
   * It runs on the background handler thread registered in initialize().
   */
  private BroadcastReceiver mPresenceReceiver = new BroadcastReceiver() { 
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.MUC_PRESENCE")) {
        //
        // Deserialize intent
        //
        String full_jid_str = intent.getStringExtra("full_jid");
        String bare_jid_str = intent.getStringExtra("bare_jid");
        String message_str = intent.getStringExtra("message");
        String message_title_str = intent.getStringExtra("message_title");
        String display_name_str = intent.getStringExtra("display_name");
        String category = intent.getStringExtra("category");
        String roomName = intent.getStringExtra("room_name");
        String packetType = intent.getStringExtra("packet_type");
        String chatModeratorJID = intent.getStringExtra("chat_moderator");
        boolean descriptor_required = intent.getBooleanExtra("descriptor_required", true);
            
        if (category == null) {
          category = IM_CATEGORY_IM_NOTIFICATION;
        }
       
        synchronized (ScsChatManager.this) {
          if (mNewOutMessages + mNewOutAutoMessages + mNewInAutoMessages + mNewInMessages == 0)            
            disarmTimer();
          armTimer(ANNOUNCE_NEW_IM_TIMEOUT_MSEC);
          if (category.equals(IM_CATEGORY_FOLLOW_NOTIFICATION)) {
            mNewInAutoMessages++;
          } else {
            mNewInMessages++;
          }
        }
        
        if (packetType.equals(Type.normal.name())) {
          // A normal packet is processed as an incoming invite message
          InviteMessageDescriptor msg = new InviteMessageDescriptor(full_jid_str, bare_jid_str, display_name_str, false, message_str, message_title_str, true, ! category.equals(IM_CATEGORY_IM_NOTIFICATION), category, roomName, packetType, descriptor_required, chatModeratorJID);
          processNewIncomingImMessage(msg, false);
        } else {
          // Any other packet is processed as a presence change in the MUC room
          PresenceMessageDescriptor msg = new PresenceMessageDescriptor(full_jid_str, bare_jid_str, display_name_str, false, message_str, message_title_str, true, ! category.equals(IM_CATEGORY_IM_NOTIFICATION), category, roomName, packetType, descriptor_required, chatModeratorJID);
          processNewIncomingMUCPresenceMessage(msg);
        }
      }
    }
  };

  @Override
  public synchronized boolean onApplicationSettingsChanged(ScsCommander app) {
    Log.d("ScsCommander", "onApplicationSettingsChanged");
    
    return isReinitializationRequired();
  }

  @Override
  public void onApplicationReconnect(ScsCommander app, LocalBinder binder) {
    Log.d("ScsCommander", "onApplicationReconnect");
      
    if (isReinitializationRequired()) {
      terminate();
      initialize();
    }
  }

  @Override
  public void onApplicationStarted(ScsCommander app) {
    initialize();
  }

  @Override
  public void onApplicationRestarted(ScsCommander app) {
    initialize();
  }

  @Override
  public void onApplicationShutdown(ScsCommander app, AppShutdownOrigin origin) {
    Log.d("ScsCommander", "onApplicationShutdown");
    terminate();
  }

  @Override
  public void onAppOperational(ScsCommander app, ServerInformation serverInformation) {
  }

  @Override
  public void onScsAgentServiceBound(ScsCommander app, LocalBinder binder) {
  }

  @Override
  public void onNetworkDisconnected(ScsCommander app) {
  }

  @Override
  public void onNetworkConnected(ScsCommander app) {
  }

  @Override
  public void onXmppConnected(ScsCommander app, XmppConnection connection, boolean fNewLogin) {
  }

  @Override
  public void onXmppDisconnected(ScsCommander app) {
  }

  @Override
  public void onScsAgentServiceUnbound(ScsCommander app) {
  }

  @Override
  public void onUserImInfoObtained(ScsCommander app, ScsUserImInfo userImInfo) {
  }

  @Override
  public void onMediaMounted(ScsCommander app) {
  }

  @Override
  public void onMediaUnMounted(ScsCommander app) {
  }
}
