/*
 * Keeps the app's copy of a user's voicemail folders and messages, mirrors it into shared
 * preferences, and passes voicemail actions to the SCS agent. Agent broadcasts and timer expiries
 * enter through onReceiveBroadcastIntent and become events for VoicemailManagerStateMachine, which
 * calls back the public query, save and reconcile methods here. Server responses all arrive on one
 * shared result listener. Answers to state-machine queries are filtered by a handle threshold,
 * while user actions are matched by handle in the outstanding-request maps and re-announced as
 * broadcasts. Messages marked read while the server is unreachable are queued per folder and later
 * replayed one at a time as mark-as-read requests. initialize and terminate bracket all of this
 * and are driven by the life-cycle callbacks near the end of the class.
 */
package com.jaltatia.ScsCommander.VoicemailManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jaltatia.ScsCommander.CommanderMgrComponentIf;
import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.ScsCommander.AppShutdownOrigin;
import com.jaltatia.ScsCommander.ScsSharedPreferences;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService.LocalBinder;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsUserImInfo;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsVoicemailMessage;
import com.jaltatia.ScsCommander.services.ScsAgent.ServerInformation;
import com.jaltatia.ScsCommander.services.ScsAgent.VoicemailDepositInfo;
import com.jaltatia.ScsCommander.services.ScsAgent.VoicemailFolder;
import com.jaltatia.ScsCommander.services.ScsAgent.VoicemailFolder.Type;
import com.jaltatia.ScsCommander.services.ScsAgent.VoicemailFolderParcelData;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppConnection;
import com.jaltatia.ScsCommander.ui.notifications.ScsNotificationManagerIf.ScsNotifyType;
import com.jaltatia.ScsCommander.utils.AsyncContactImageAndNameLoader;
import com.jaltatia.ScsCommander.utils.InsomniousTimer;
import com.jaltatia.ScsCommander.utils.ParcelUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.renratro.commons.paucparser.messages.NotifyVoicemailMessageStatusChanged.ChangeTypeEnum;
import org.renratro.commons.paucparser.messages.complextypes.VoicemailFolderType.VoicemailFolderTypeEnum;

/**
 * Implements both the action interface its state machine calls and the application component
 * interface. Many of the methods that touch the folder, deposit and reconcile maps are
 * synchronized on this instance, so state-machine calls and life-cycle callbacks see those maps
 * one at a time.
 */
public class ScsVoicemailManager implements VoicemailManagerActions, CommanderMgrComponentIf
{
    /*
     * members
     */
    public static final String VM_MGR_VOICEMAIL_MESSAGE_COUNT_CHANGED = "com.jaltatia.ScsCommander.VOICEMAIL_MESSAGE_COUNT_CHANGED";
    /**
     * Sent by applyReconcileResults when reconcileNextMessage finds no folder with ids left to
     * send. It carries no extras.
     */
    public static final String VM_MGR_VOICEMAIL_FOLDERS_RECONCILIATION_DONE = "com.jaltatia.ScsCommander.VOICEMAIL_FOLDER_RECONCILIATION_DONE";
    /**
     * Action of the intent handed to the timer. It is not in the receiver's filter, so it arrives
     * only through mUser, and onReceiveBroadcastIntent turns it into a timer-expired event.
     */
    private static final String TIMER_INTENT = "com.jaltatia.ScsCommander.VoicemailManager.TimerIntent";
    private static ScsLog Log = new ScsLog(ScsVoicemailManager.class);
    
    private ScsCommander mApp;
    private InsomniousTimer mTimer;
    private VoicemailManagerStateMachine mFsm;
    /**
     * Created empty in the constructor and cleared by terminate; folder contents themselves are
     * kept in mVoicemailFolders.
     */
    List<ScsVoicemailMessage> mMessages;
    private ScsSharedPreferences mScsSharedPreferences;
    /**
     * Read in initialize and in onApplicationSettingsChanged, with null replaced by an empty
     * string so calculateCurrentUserHash can always concatenate them.
     */
    private String mUserName;
    private String mServerName;
    private String mPassword;
    
    // Voicemail Ids that have been requested but reponses not yet received.
    private HashSet<String> mVoicemailIdsPendingAdd = new HashSet<String>();
    
    // Cache of voicemails moved out of a folder - indexed by voicemail id.
    private Map<String, ScsVoicemailMessage> mMovedOutVoicemailMessageCache = new LinkedHashMap<String, ScsVoicemailMessage>( );
    /**
     * Bound used by handleVoicemailMovedOut when trimming the moved-out cache. That map is a
     * LinkedHashMap in insertion order, so its iterator yields the oldest moves first.
     */
    private static final int MAX_MOVED_OUT_CACHE_SIZE = 500;

    // list of waiting vms - indexed by vm handle.
    private HashMap<String, VoicemailDepositInfo> mVoicemailsBeingLeft = new HashMap<String, VoicemailDepositInfo>( );
    
    // list of folders - indexed by folder type.
    private HashMap<VoicemailFolder.Type, VoicemailFolderData> mVoicemailFolders = new HashMap<VoicemailFolder.Type, VoicemailFolderData>( );

    // mValidResultListenerHandlethreshold is used to filter out any pending responses for requests
    // that have been flushed. After a flush, mValidResultListenerHandlethreshold is bumped.
    // This guarantees that if a pending response appears after the flush, it is dropped.
    private int mValidResultListenerHandlethreshold = 0;

    /**
     * Guards initialize and terminate, so repeated life-cycle calls set up or tear down only once
     * per cycle.
     */
    private boolean mIsInitialized = false;
    /**
     * True from onAppOperational until the next XMPP connect or disconnect callback.
     * serverMarkVMAsRead and serverMarkVMAsUnRead contact the server only while it is true.
     */
    private boolean mIsOperational = false;

    // empty, except during reconciliation.
    private HashMap<VoicemailFolder.Type, VoicemailFolderReconciliationData> mReconcileDataFolders = new HashMap<VoicemailFolder.Type, VoicemailFolderReconciliationData>( );

    // listen/pickup pending requests - indexed by handle
    private HashMap<Integer, ScsResultListener> mOutstandingListenPickupRequests = new HashMap<Integer, ScsResultListener>( );
    
    // vm action pending requests
    private HashMap<Integer, VmActionSource> mOutstandingVmActionRequests = new HashMap<Integer, VmActionSource>( );
    
    /**
     * Timer callback: expiry of the timer armed by armTimer is fed into the same dispatcher as the
     * registered broadcasts.
     */
    private InsomniousTimer.InsomniousTimerUser mUser = new InsomniousTimer.InsomniousTimerUser()
    {
        @Override
        public
        void onTimerExpired( Intent timerIntent )
        {
            onReceiveBroadcastIntent( timerIntent );
        }
    };

    /**
     * Receives the agent broadcasts registered in initialize; it is unregistered again in
     * terminate.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            onReceiveBroadcastIntent( intent );
        }
    };
    
    /**
     * Single listener handed to the SCS agent for every request made here, including those made
     * for callers of listen and pickup. Each override routes its response either to the state
     * machine or to the matching outstanding-request map.
     */
    private ScsResultListener mResultListener = new ScsResultListener( toString() )
    {

        @Override
        public void onMoveVoicemailToFolderResult( ScsResult scs_result, String voicemail_id, Type target_folder_type, String secondary_id, int handle )
        {
            Log.d("ScsCommander", "onMoveVoicemailToFolderResult handle " + handle );
            onServerMoveVoicemailToFolder( scs_result, secondary_id, voicemail_id, target_folder_type, handle );
        }

        @Override
        public void onDeleteVoicemail( ScsResult result, String voicemailId, String secondaryId, int handle )
        {
            Log.d("ScsCommander", "onDeleteVoicemail handle " + handle );
            onServerVmDelete( result, secondaryId, voicemailId, handle );
        }

        @Override
        public void onMarkVoicemailAsRead( ScsResult result, String voicemailId, String secondaryId, int handle )
        {
            Log.d("ScsCommander", "onMarkVoicemailAsRead handle " + handle );
            onServerMarkVmAsRead( result, secondaryId, voicemailId, handle );
        }
        
        @Override
        public void onMarkVoicemailAsUnread( ScsResult result, String voicemailId, String secondaryId, int handle )
        {
            Log.d("ScsCommander", "onMarkVoicemailAsUnread handle " + handle );
            onServerMarkVmAsUnread( result, secondaryId, voicemailId, handle );
        }

        @Override
        public void onIsVoicemailBeingLeftResult( ScsResult scs_result, VoicemailDepositInfo info, int handle )
        {
            // Answers to state-machine queries are dropped when their handle is below the
            // threshold set by the last flushPendingResponses.
            if( isResultListenerHandleValid( handle ) )
                mFsm.notifyIncomingQueryVoicemailBeingDepositedStateInfoResponse( scs_result, info );
        }

        @Override
        public void onGetUserVoicemailFoldersResult( ScsResult scsResult, List<VoicemailFolder> folderList, String requestedUserUri, int handle )
        {
            if( isResultListenerHandleValid( handle ) )
                mFsm.notifyVoicemailFoldersInfo( scsResult, folderList );
        }

        @Override
        public void onGetUserVoicemailList( ScsResult scsResult, VoicemailFolder.Type folderType, List<ScsVoicemailMessage> voicemailMsgList, int handle )
        {
            if( isResultListenerHandleValid( handle ) )
                mFsm.notifyVoicemailFolderMessagesList( scsResult, folderType, voicemailMsgList );
        }

        @Override
        public void onGetVoicemailMessageResult( ScsResult scsResult, String requestedUserUri, VoicemailFolder.Type folderType, ScsVoicemailMessage voicemailMessage, int handle )
        {
            // No handle check is made here. The query from handleVoicemailAdded is sent with
            // handle 0, so acceptance depends on mVoicemailIdsPendingAdd instead. Only an SCS_OK
            // answer for a known folder and a non-null message is applied.
            if( scsResult == ScsResult.SCS_OK )
            {
                VoicemailFolderData folderData = mVoicemailFolders.get( folderType );
                if( folderData != null && voicemailMessage != null )
                {
                    // only accept vm in mVoicemailIdsPendingAdd
                    if( mVoicemailIdsPendingAdd.remove( voicemailMessage.getUniqueStringId() ) )
                    {
                        // add the voicemail message
                        folderData.add( voicemailMessage );
                        // The folder is persisted before the broadcast, so the stored list already
                        // holds the message when the Add notification goes out.
                        writeFolderMessageListToPersistentStorage( folderType );
                        issueCountChangeNotification( folderType, VmCountChangeType.Add );
                    }
                    else
                    {
                        // Reached for a message not requested through handleVoicemailAdded, for a
                        // repeated answer after the id was already consumed, or after a disconnect
                        // or re-initialisation has cleared the pending set.
                        Log.e("ScsCommander", "onGetVoicemailMessageMessage: Id not found in mVoicemailIdsPendingAdd: " + voicemailMessage.getUniqueStringId() );
                    }
                }
                else
                {
                    Log.e("ScsCommander", "onGetVoicemailMessageMessage: could not find vm folder or voicemail is null " + folderType + "; vm:" + voicemailMessage );
                }
            }
            else
            {
                Log.e("ScsCommander", "onGetVoicemailMessageMessage: error " + scsResult );
            }
        }

        @Override
        public void onListenInOnVoicemailResult( ScsResult scsResult, String voicemailHandle, String callFacilityType, String nlResponse, int handle )
        {
            Log.d("ScsCommander", "onListenInOnVoicemailResult(" + handle + "):" + scsResult + "; nl resp=" + nlResponse );
            // Listen and pickup answers skip the handle threshold; they are matched against
            // mOutstandingListenPickupRequests instead.
            onListenResultReceived( scsResult, voicemailHandle, callFacilityType, nlResponse, handle );
        }

        @Override
        public void onPickupVoicemailResult( ScsResult scsResult, String voicemailHandle, String callFacilityType, String nlResponse, int handle )
        {
            Log.d("ScsCommander", "onPickupVoicemailResult(" + handle + "):" + scsResult + "; nl resp=" + nlResponse );
            onPickupResultReceived( scsResult, voicemailHandle, callFacilityType, nlResponse, handle );
        }
    };

    /*
     * class methods
     */
    public ScsVoicemailManager( ScsCommander application )
    {
        // Only builds helpers here. The receiver, the result listener and the state machine are
        // not started until initialize runs from a life-cycle callback.
        mApp = application;
        mMessages = new ArrayList<ScsVoicemailMessage>();
        mTimer = new InsomniousTimer( mUser );
        mFsm = new VoicemailManagerStateMachine( this );
        mScsSharedPreferences = ScsSharedPreferences.getInstance();
    }

    // hash for the current user and server
    private String mCurrentUserHash;
    
    /**
     * Loads the hash saved by updateCurrentUserHash. On first run it is null, so
     * updateUserSettings treats the cache as belonging to someone else and wipes it.
     */
    private void readCurrentUserHash()
    {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences( mApp );
        mCurrentUserHash = sharedPrefs.getString( "VM_MGR_CURRENT_USER_HASH", null );
    }
    
    private void updateCurrentUserHash()
    {
        // calculate the user and server hash so that manager knows what userid this cache has
        mCurrentUserHash = calculateCurrentUserHash();
        
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences( mApp );
        // commit writes synchronously, so the next readCurrentUserHash sees the new value.
        sharedPrefs.edit().putString( "VM_MGR_CURRENT_USER_HASH", mCurrentUserHash ).commit();
    }

    private String getCurrentUserHash()
    {
        return mCurrentUserHash;
    }
    
    /**
     * Hex of String.hashCode over server, password and user, concatenated in that order. For
     * server a, password b and user c, the string abc hashes to 96354, which gives 17862.
     * Different triples that concatenate to the same string, such as server ab with an empty
     * password and user c, give the same hash.
     */
    private String calculateCurrentUserHash()
    {
        return Integer.toHexString( mServerName.concat( mPassword ).concat( mUserName ).hashCode() );
    }
    
    /**
     * Compares the stored hash with one computed from the current credentials. On any difference
     * it wipes persisted voicemail data, in-memory folders and reconcile data, then stores the new
     * hash. Matching credentials leave everything untouched.
     */
    private synchronized void updateUserSettings()
    {
        Log.d("ScsCommander", "updateUserSettings" );
        
        /*
         * make sure the persisted cache is for the current user
         */
        readCurrentUserHash( );
        String newHash = calculateCurrentUserHash();
        if( !newHash.equals( getCurrentUserHash() ) )
        {
            Log.i("ScsCommander", "initialize hash mismatch " + newHash + ":" + getCurrentUserHash() );
            
            // clear the persisted cache since it is no longer relevant for this new user/server
            clearVoicemailPersistentData();
            mVoicemailFolders.clear();
            mReconcileDataFolders.clear();
            
            // Stored only after the wipe. If the process stops before this line, the next start
            // still sees a mismatch and wipes again.
            updateCurrentUserHash();
        }
        
    }

    /**
     * Resets the caches that hold only transient server state, reads the credentials, checks the
     * persisted cache against them and loads it. It then registers for agent broadcasts and
     * results and starts the state machine. It does nothing again until terminate clears
     * mIsInitialized.
     */
    private synchronized void initialize()
    {
        Log.d("ScsCommander", "initialize " + mIsInitialized );
        if( mIsInitialized )
            return;
        
        mIsInitialized = true;
        
        // clear any stored data.
        mMovedOutVoicemailMessageCache.clear();
        mVoicemailIdsPendingAdd.clear();
        
        // get the current configuration values.
        mUserName = ScsCommander.getInstance().getUserName();
        if( mUserName == null )
            mUserName = "";
        mServerName = ScsCommander.getInstance().getUserEnteredServerName();
        if( mServerName == null )
            mServerName = "";
        mPassword = ScsCommander.getInstance().getPassword();
        if( mPassword == null )
            mPassword = "";
        
        // Must run before the load, so that a cache written for different credentials is erased
        // rather than loaded.
        updateUserSettings();

        loadVoicemailDatafromPersistentStorage( );

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction( "com.jaltatia.ScsCommander.ScsAgent.intent.action.LEFT_VOICEMAIL" );
        intentFilter.addAction( "com.jaltatia.ScsCommander.ScsAgent.intent.action.LEAVING_VOICEMAIL" );
        intentFilter.addAction( "com.jaltatia.ScsCommander.ScsAgent.intent.action.ABORTED_VOICEMAIL" );
        intentFilter.addAction( "com.jaltatia.ScsCommander.ScsAgent.intent.action.VOICEMAIL_STATUS_CHANGED" );
        intentFilter.addAction( "com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_TELEPHONY_SYSTEM_STATE_CHANGED" );
        // Paired with unregisterReceiver in terminate; mIsInitialized keeps the two calls
        // balanced.
        mApp.registerReceiver( mReceiver, intentFilter );
        
        mResultListener.start( mApp );  // register for result notifications
        
        // Started last, once broadcasts and results are routed here, so any request the machine
        // makes as it starts has somewhere to report.
        mFsm.start( );
    }

    /**
     * Maps each known action to one state-machine event; other actions are ignored. Timer intents
     * arrive here through mUser, and the others through mReceiver.
     */
    protected
    void onReceiveBroadcastIntent( Intent intent )
    {
        if ( intent.getAction().equals( "com.jaltatia.ScsCommander.ScsAgent.intent.action.LEAVING_VOICEMAIL" ) )
        {
            VoicemailDepositInfo newVoicemail = new VoicemailDepositInfo( intent );
            mFsm.notifyVoicemailBeingDeposited( newVoicemail );
        }
        else if( intent.getAction().equals( TIMER_INTENT ) )
        {
            mFsm.notifyTimerExpired( );
        }
        else if( intent.getAction().equals( "com.jaltatia.ScsCommander.ScsAgent.intent.action.ABORTED_VOICEMAIL" ) )
        {
            String voicemailHandle = intent.getStringExtra( "vm_handle" );
            
            mFsm.notifyVoicemailNotDeposited( voicemailHandle );
        }
        else if( intent.getAction().equals( "com.jaltatia.ScsCommander.ScsAgent.intent.action.LEFT_VOICEMAIL" ) )
        {
            String voicemailHandle = intent.getStringExtra( "vm_handle" );
            
            mFsm.notifyVoicemailDeposited( voicemailHandle );
        }
        else if( intent.getAction().equals( "com.jaltatia.ScsCommander.ScsAgent.intent.action.VOICEMAIL_STATUS_CHANGED" ) )
        {
            // test that the folder type string is valid
            try
            {
                // Enum.valueOf throws for an unknown or missing name. A bad folder or change-type
                // extra therefore ends in the catch below, and no event is raised.
                VoicemailFolder.Type folderType = VoicemailFolder.Type.fromPaucType( VoicemailFolderTypeEnum.valueOf( intent.getStringExtra( "vm_folder" ) ) );
                ChangeTypeEnum changeType = ChangeTypeEnum.valueOf( intent.getStringExtra( "vm_change_type" ) );
                String voicemailId = intent.getStringExtra( "vm_handle" );
                
                mFsm.notifyVoicemailStatusChanged( changeType, voicemailId, folderType );
            }
            catch( Exception e )
            {
                Log.e("ScsCommander", "onReceiveBroadcastIntent SCS_AGENT_VOICEMAIL_STATUS_CHANGED_ACTION with invalid folder type:" + intent.getStringExtra( "vm_folder" ) );
                e.printStackTrace();
            }
        }
        else if ( intent.getAction().equals( "com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_TELEPHONY_SYSTEM_STATE_CHANGED" ) )
        {
            // A missing extra counts as system up.
            boolean systemUp = intent.getBooleanExtra( "system_up", true );
            
            if( systemUp )
                mFsm.notifyTelephonySystemUp( );
            else
                mFsm.notifyTelephonySystemDown( );
        }

    }

    /*
     * listen/pickup actions
     */
    public static final String LISTENT_VOICEMAIL_ACTION = "com.jaltatia.ScsCommander.LISTENT_VOICEMAIL_ACTION";
    public static final String PICKUP_VOICEMAIL_ACTION = "com.jaltatia.ScsCommander.PICKUP_VOICEMAIL_ACTION";
    
    /**
     * The result is sent as its ordinal, so receivers must index ScsResult values in the same
     * declaration order.
     */
    private void announceListenInOnVoicemailEvent( String vmId, String callFacilityType, ScsResult scsResult )
    {
        Intent intent = new Intent( LISTENT_VOICEMAIL_ACTION );
        intent.putExtra( "scs_result", scsResult.ordinal() );
        intent.putExtra( "vm_handle", vmId );
        intent.putExtra( "call_facility_extra", callFacilityType );
        mApp.sendBroadcast( intent );
    }
    
    private void announcePickupVoicemailEvent( String vmId, String callFacilityType, ScsResult scsResult )
    {
        Intent intent = new Intent( PICKUP_VOICEMAIL_ACTION );
        intent.putExtra( "scs_result", scsResult.ordinal() );
        intent.putExtra( "vm_handle", vmId );
        intent.putExtra( "call_facility_extra", callFacilityType );
        mApp.sendBroadcast( intent );
    }

    /**
     * Starts a listen-in through the agent and returns the agent's immediate result, or
     * SCS_INVALID_STATE with no broadcast when no agent is bound. On success, the caller's
     * listener and the broadcast follow in onListenResultReceived. On an immediate failure the
     * entry is dropped and the broadcast goes out now, naming the agent's current call facility.
     */
    public ScsResult listenInOnVoicemail( String vmId, ScsResultListener resultListener, int handle )
    {
        Log.d("ScsCommander", "listenInOnVoicemail Id: " + vmId + " handle " + handle );
        
        ScsResult result = ScsResult.SCS_INVALID_STATE;
        LocalBinder scsAgent = ScsCommander.getInstance().getScsAgent();
        if( scsAgent != null )
        {
            // store result listener for the response
            ScsResultListener prevRl = mOutstandingListenPickupRequests.put( handle, resultListener );
            
            // this should not happen since the handle numbers should be unique.
            if( prevRl != null )
            {
                Log.w("ScsCommander", "listenInOnVoicemail old request for same handle: " + handle );
            }
            
            /*
             * inject the action with SCS agent
             */
            result = scsAgent.listenInOnVoicemail( vmId, mResultListener, handle );
            
            if( result != ScsResult.SCS_OK )
            {
                // Removing the entry before announcing keeps a late response for this handle from
                // reaching the caller's listener.
                mOutstandingListenPickupRequests.remove( handle );
                announceListenInOnVoicemailEvent( vmId, scsAgent.getCallFacility().getCallFacility().name(), result );
            }
            // notification result and actual SCS result are sent when the response is received
        }

        return result ;
        
    }
    
    /**
     * Removing by handle makes the caller's listener fire at most once per request. The broadcast
     * is sent even when no listener was registered, for example for a repeated response.
     */
    private void onListenResultReceived( ScsResult result, String vmId, String callFacilityType, String nlResponse, int handle )
    {
        // check for valid handle
        ScsResultListener rl = mOutstandingListenPickupRequests.remove( handle );
        
        // 1.) call back result listener if it exists.
        if( rl != null )
        {
            rl.onListenInOnVoicemailResult( result, vmId, callFacilityType, nlResponse, handle );
        }
        else
        {
            Log.w("ScsCommander", "onListenResultReceived no outstanding request for handle: " + handle );
        }
        
        // 2.) Notify UI of result.
        announceListenInOnVoicemailEvent( vmId, callFacilityType, result );
    }

    /**
     * Same flow as listenInOnVoicemail but through pickupCall. Both flows share
     * mOutstandingListenPickupRequests, so a listen and a pickup must not use the same handle.
     */
    public ScsResult pickupVoicemail( String vmId, ScsResultListener resultListener, int handle )
    {
        Log.d("ScsCommander", "pickupVoicemail Id: " + vmId + " handle " + handle );
        
        ScsResult result = ScsResult.SCS_INVALID_STATE;
        LocalBinder scsAgent = ScsCommander.getInstance().getScsAgent();
        if( scsAgent != null )
        {
            // store result listener for the response
            ScsResultListener prevRl = mOutstandingListenPickupRequests.put( handle, resultListener );
            
            // this should not happen since the handle numbers should be unique.
            if( prevRl != null )
            {
                Log.w("ScsCommander", "pickupVoicemail old request for same handle: " + handle );
            }
            
            /*
             * inject the action with SCS agent
             */
            result = scsAgent.pickupCall( vmId, mResultListener, handle );
            
            if( result != ScsResult.SCS_OK )
            {
                mOutstandingListenPickupRequests.remove( handle );
                announcePickupVoicemailEvent( vmId, scsAgent.getCallFacility().getCallFacility().name(), result );
            }
            // notification result and actual SCS result are sent when the response is received
        }
        
        return result;
    }
    
    /**
     * Mirror of onListenResultReceived for pickup answers, broadcast under
     * PICKUP_VOICEMAIL_ACTION.
     */
    private void onPickupResultReceived( ScsResult result, String vmId, String callFacilityType, String nlResponse, int handle )
    {
        // check for valid handle
        ScsResultListener rl = mOutstandingListenPickupRequests.remove( handle );
        
        // 1.) call back result listener if it exists.
        if( rl != null )
        {
            rl.onPickupVoicemailResult( result, vmId, callFacilityType, nlResponse, handle );
        }
        else
        {
            Log.w("ScsCommander", "onPickupResultReceived no outstanding request for handle: " + handle );
        }
        
        // 2.) Notify UI of result.
        announcePickupVoicemailEvent( vmId, callFacilityType, result );
    }
    
    /*
     * interface methods implementation
     */
    public synchronized VoicemailDepositInfo getActiveVoicemailDepositorInfo()
    {
        // Returns one deposit in progress, or null when none is in progress. When several exist,
        // HashMap iteration order decides which one is returned.
        if( !mVoicemailsBeingLeft.isEmpty() )
            return mVoicemailsBeingLeft.values().iterator().next();
        return null;
    }

    public synchronized List<String> getVoicemailFolderNames()
    {
        // Names come out in HashMap order, not in any order the server gave.
        List<String> folderNames = new ArrayList<String>();
        
        for( VoicemailFolderData folderData : mVoicemailFolders.values() )
        {
            folderNames.add( folderData.getName() );
        }
        
        return folderNames;
    }
    
    public synchronized Set<VoicemailFolder.Type> getVoicemailFolderTypes()
    {
        // A sorted copy in the natural order of Type, so callers get a stable order and changing
        // the set does not touch mVoicemailFolders.
        Set<VoicemailFolder.Type> voicemailFolderTypes = new TreeSet<VoicemailFolder.Type>();
        voicemailFolderTypes.addAll( mVoicemailFolders.keySet() );
        
        return voicemailFolderTypes;
    }

    public synchronized VoicemailFolder.Type getVoicemailFolderTypeByName( String folderName ) throws Exception
    {
        for( VoicemailFolderData folderData : mVoicemailFolders.values() )
        {
            if( folderData.getName().equals( folderName ) )
                return folderData.getType();
        }
        
        // Reached when no folder carries the name; names are compared exactly, including case.
        throw new Exception( "No type found for folder named " + folderName );
    }

    public synchronized String getVoicemailFolderNameByType( VoicemailFolder.Type type ) throws Exception
    {
        for( VoicemailFolderData folderData : mVoicemailFolders.values() )
        {
            if( folderData.getType().equals( type ) )
                return folderData.getName();
        }
        
        throw new Exception( "No name found for folder type " + type );
    }
    
    public synchronized List<ScsVoicemailMessage> getVoicemailMessages( VoicemailFolder.Type folderType )
    {
        VoicemailFolderData folderData = mVoicemailFolders.get( folderType );
        
        if( folderData != null )
            return folderData.getVoicemailMessagesList();
        
        Log.e("ScsCommander", "getVoicemailMessages could not find VoicemailFolderData for type " + folderType.name() );
        
        // An unknown folder gives an immutable empty list rather than null.
        return Collections.emptyList();
    }
    
    public List<ScsVoicemailMessage> getUnheardInboxMessages()
    {
        // Builds a new list of inbox messages whose isRead is false. It stays empty when all are
        // read or when no inbox is known yet.
        List<ScsVoicemailMessage> unheardVoicemails = new ArrayList<ScsVoicemailMessage>();
        
        VoicemailFolderData folderData = mVoicemailFolders.get( VoicemailFolder.Type.INBOX );
        if( folderData != null )
        {
            for( ScsVoicemailMessage vm : folderData.getVoicemailMessagesList() )
            {
                if( !vm.isRead() )
                {
                    unheardVoicemails.add( vm );
                }
            }
        }
        else
        {
            Log.e("ScsCommander", "getUnheardInboxMessages could not find VoicemailFolderData for inbox" );
        }
        
        return unheardVoicemails;
    }
    
    public List<ScsVoicemailMessage> getAllNonDeletedMessages()
    {
        // Collects messages from every known folder except TRASH; a folder whose list is null adds
        // nothing.
        List<ScsVoicemailMessage> allvoicemails = new ArrayList<ScsVoicemailMessage>();
        
        Set<VoicemailFolder.Type> folderTypes = mVoicemailFolders.keySet();
        for( VoicemailFolder.Type folderType : folderTypes )
        {
            if( folderType != VoicemailFolder.Type.TRASH ){
                VoicemailFolderData folderData = mVoicemailFolders.get( folderType );
                if( folderData != null )
                {
                    if (folderData.getVoicemailMessagesList() != null) {
                        allvoicemails.addAll( folderData.getVoicemailMessagesList() );
                    }
                }
            }
        }
        
        return allvoicemails;
    }
    
    public synchronized int getNumberOfUnreadMessages( VoicemailFolder.Type folderType )
    {
        VoicemailFolderData folderData = mVoicemailFolders.get( folderType );
        if( folderData != null )
            return folderData.getNumberOfUnreadMessages();
        
        Log.e("ScsCommander", "getNumberOfUnreadMessages could not find VoicemailFolderData for type " + folderType.name() );
        // Zero for an unknown folder, which a caller cannot tell apart from an empty folder.
        return 0;
    }
    
    public synchronized int getTotalNumberOfMessages( VoicemailFolder.Type folderType )
    {
        VoicemailFolderData folderData = mVoicemailFolders.get( folderType );
        if( folderData != null )
            return folderData.getTotalNumberOfMessages();
        
        Log.e("ScsCommander", "getTotalNumberOfMessages could not find VoicemailFolderData for type " + folderType.name() );
        return 0;
    }
    
    public synchronized boolean anyUrgentUnreadVoicemails( VoicemailFolder.Type folderType )
    {
        VoicemailFolderData folderData = mVoicemailFolders.get( folderType );
        if( folderData != null )
            return folderData.anyUrgentUnreadVoicemail();
        
        Log.e("ScsCommander", "areAnyUrgentUnreadVoicemails Folder not found:" + folderType );
        return false;
    }
    /**
     * The names travel as the vm_count_change_type string extra, so renaming a constant changes
     * what receivers see.
     */
    public enum VmCountChangeType { MarkAsRead, MarkAsUnread, NewVmList, Add, Delete, MovedIn, MovedOut, ReconcileDone, clear };
    
    /**
     * Sent through the application context after each local change to a folder's contents, with
     * the folder given as its Type name.
     */
    protected
    void issueCountChangeNotification( VoicemailFolder.Type folderType, VmCountChangeType changeType )
    {
        Intent intent = new Intent( VM_MGR_VOICEMAIL_MESSAGE_COUNT_CHANGED );
        intent.putExtra( "vm_folder", folderType.name() );
        intent.putExtra( "vm_count_change_type", changeType.name() );
        mApp.getApplicationContext().sendBroadcast( intent );
    }
    private void issueReconciliationDoneNotification()
    {
        Intent intent = new Intent( VM_MGR_VOICEMAIL_FOLDERS_RECONCILIATION_DONE );
        mApp.getApplicationContext().sendBroadcast( intent );
    }

    /**
     * Undoes initialize: stops the state machine, unregisters the receiver, disarms the timer,
     * stops the result listener and drops all in-memory folder, deposit, reconcile and transient
     * data. Persisted data is kept, so the next initialize reloads it.
     */
    private synchronized void terminate()
    {
        Log.d("ScsCommander", "terminate " + mIsInitialized );
        if( !mIsInitialized )
            return;
        
        mIsInitialized = false;
        mFsm.stop();
        mApp.unregisterReceiver( mReceiver );
        disarmTimer();
        mMessages.clear();
        mMovedOutVoicemailMessageCache.clear();
        mVoicemailIdsPendingAdd.clear();
        mResultListener.stop( mApp );
        mVoicemailFolders.clear();
        mVoicemailsBeingLeft.clear();
        mReconcileDataFolders.clear();
    }

    /**
     * Each query takes a fresh handle from the application, so its answer is dropped if a flush
     * has raised the threshold above that handle. A null agent gives SCS_INVALID_STATE.
     */
    @Override
    public ScsResult queryVoicemailFolderNames()
    {
        LocalBinder sa = mApp.getScsAgent();
        if( sa != null )
        {
            ScsResult scsRes = sa.getUserVoicemailFolders( mResultListener, getNextHandle() );
            
            return scsRes;
        }
        else
        {
            Log.e("ScsCommander", "ScsVoicemailManager:queryVoicemailFolderNames failed because of null scsAgent" );
            return ScsResult.SCS_INVALID_STATE;
        }
    }

    /**
     * The inbox contents come back through onGetUserVoicemailList as a state-machine event.
     */
    @Override
    public ScsResult queryInboxFolderInfo()
    {
        LocalBinder sa = mApp.getScsAgent();
        if( sa != null )
        {
            ScsResult scsRes = sa.getUserVoicemailMessages( VoicemailFolder.Type.INBOX, mResultListener, getNextHandle() );
            return scsRes;
        }
        else
        {
            Log.e("ScsCommander", "ScsVoicemailManager:queryInboxFolderInfo failed because of null scsAgent" );
            return ScsResult.SCS_INVALID_STATE;
        }
    }
    
    @Override
    public ScsResult querySavedFolderInfo()
    {
        LocalBinder sa = mApp.getScsAgent();
        if( sa != null )
        {
            ScsResult scsRes = sa.getUserVoicemailMessages( VoicemailFolder.Type.SAVED, mResultListener, getNextHandle() );
            return scsRes;
        }
        else
        {
            Log.e("ScsCommander", "ScsVoicemailManager:querySavedFolderInfo failed because of null scsAgent" );
            return ScsResult.SCS_INVALID_STATE;
        }
    }

    @Override
    public ScsResult queryDeletedFolderInfo()
    {
        LocalBinder sa = mApp.getScsAgent();
        if( sa != null )
        {
            ScsResult scsRes = sa.getUserVoicemailMessages( VoicemailFolder.Type.TRASH, mResultListener, getNextHandle() );
            return scsRes;
        }
        else
        {
            Log.e("ScsCommander", "queryDeletedFolderInfo failed because of null scsAgent" );
            return ScsResult.SCS_INVALID_STATE;
        }
    }

    @Override
    public ScsResult queryConferencesFolderInfo()
    {
        LocalBinder sa = mApp.getScsAgent();
        if( sa != null )
        {
            ScsResult scsRes = sa.getUserVoicemailMessages( VoicemailFolder.Type.CONFERENCE, mResultListener, getNextHandle() );
            return scsRes;
        }
        else
        {
            Log.e("ScsCommander", "queryConferencesFolderInfo failed because of null scsAgent" );
            return ScsResult.SCS_INVALID_STATE;
        }
    }

    @Override
    public ScsResult queryVoicemailBeingDepositedStateInfo()
    {
        LocalBinder sa = mApp.getScsAgent();
        if( sa != null )
        {
            ScsResult scsRes = sa.getVoicemailBeingDepositedStateInfo( mResultListener, getNextHandle() );
            return scsRes;
        }
        else
        {
            Log.e("ScsCommander", "ScsVoicemailManager:queryVoicemailBeingDepositedStateInfo failed because of null scsAgent" );
            return ScsResult.SCS_INVALID_STATE;
        }
    }
    
    /*
     * messages used for flushing pending vm manager requests on scsAgent
     */
    @Override
    public synchronized ScsResult flushPendingResponses()
    {
        // For example, if the next handle is 40, a later answer to a query sent with handle 35 is
        // logged and ignored by isResultListenerHandleValid. Listen, pickup and user-action
        // answers are matched by map instead, so the flush does not affect them.
        mValidResultListenerHandlethreshold = getNextHandle();
        return ScsResult.SCS_OK;
    }

    private int getNextHandle()
    {
        return mApp.getNextHandle();
    }

    /*
     * 
     * internal and management methods
     * 
     */
    @Override
    public synchronized ScsResult saveVoicemailFoldersInfo( List<com.jaltatia.ScsCommander.services.ScsAgent.VoicemailFolder> folderList )
    {
        // Adds a VoicemailFolderData for each folder type not yet known and keeps existing ones
        // with their messages, including folders loaded from storage. It then asks the agent to
        // announce that voicemail is ready.
        for( VoicemailFolder folder : folderList )
        {
            // Only the INBOX folder gets the inbox flag.
            boolean isInbox = (folder.getType() == VoicemailFolder.Type.INBOX) ? true : false;
            
            VoicemailFolderData folderData = mVoicemailFolders.get( folder.getType() );
            if( folderData == null ){
                folderData = new VoicemailFolderData( folder.getName(), folder.getType(), isInbox );
                mVoicemailFolders.put( folder.getType(), folderData );
            }
            else
            {
                Log.d("ScsCommander", "saveVoicemailFoldersInfo folder " + folder + " already exists" );
            }
            Log.d("ScsCommander", "folder name " + folderData.getName() );
        }
        
        announceVoicemailReadyEvent();
        return ( folderList == null ) ? ScsResult.SCS_INVALID_PARAMS : ScsResult.SCS_OK;
    }

    /**
     * Records a deposit in progress keyed by its voicemail handle. A repeat for the same handle
     * replaces the entry and clears the older notification, so only one shows. When asked, it
     * publishes a voicemail notification whose text combines the display name and the extension,
     * and stores the returned handle on the deposit so it can be cleared later.
     */
    @Override
    public synchronized
    void addVoicemailBeingLeftInfo( VoicemailDepositInfo newVoicemail, boolean issueNewUINotification )
    {
        VoicemailDepositInfo existingVm = mVoicemailsBeingLeft.put( newVoicemail.getVoicemailHandle(), newVoicemail );
        
        // clear existing notification
        if ( existingVm != null )
        {
            clearUiNotification( existingVm );
        }

        if( issueNewUINotification )
        {
            // publish the new event notification
            String name  = getDisplayName( newVoicemail ) ;
            String leavingMessageText = ScsCommander.getInstance().getString( R.string.leaving_vm, name + " - " + newVoicemail.getExtension() );
            newVoicemail.setUiNotificationHandle( ScsCommander.getInstance().getNotificationManager().publishEventNotification( android.R.drawable.stat_notify_voicemail, leavingMessageText, false, new Date(), ScsNotifyType.NOTIFY_VM ) );
        }
    }

    /**
     * Local deposits keep their own name. Remote ones are looked up in the contacts by extension,
     * and the own name is kept when the lookup gives null.
     */
    private String getDisplayName( VoicemailDepositInfo newVoicemail )
    {
        String vmDisplayname = newVoicemail.getName();

        // if it is a remote vm, then look it up in the contact list.
        if( !newVoicemail.getIsLocal() )
        {
            String name = AsyncContactImageAndNameLoader.getDisplayNameFromContact(
                                                                newVoicemail.getExtension(), mApp );
            if( name != null )
                vmDisplayname = name;
        }
        return vmDisplayname;
    }

    @Override
    public synchronized
    void clearVoicemailBeingLeftInfo( String voicemailHandle, boolean clearUiNotification )
    {
        // An unknown handle gives null, which clearUiNotification ignores.
        VoicemailDepositInfo vm = mVoicemailsBeingLeft.remove( voicemailHandle );
        
        if( clearUiNotification )
        {
            // clear the event notification
            clearUiNotification( vm );
        }
    }

    @Override
    public synchronized
    void clearAllVoicemailsBeingLeftInfo( boolean clearNotification )
    {
        // Notifications are cleared before the map is emptied, because their handles are stored on
        // the deposits.
        if ( clearNotification )
        {
            for( VoicemailDepositInfo voicemail : mVoicemailsBeingLeft.values() )
            {
                clearUiNotification( voicemail );
            }
        }
        mVoicemailsBeingLeft.clear();
    }

    @Override
    public void announceVoicemailReadyEvent()
    {
        // The agent does the broadcasting; without a bound agent nothing is announced.
        LocalBinder agent = mApp.getScsAgent();
        if( agent != null )
            agent.announceVoicemailReadyEvent();
    }

    @Override
    public
    void announceVoicemailMessageBeingLeftEvent( VoicemailDepositInfo newVoicemail )
    {
        LocalBinder agent = mApp.getScsAgent();
        if( agent != null )
            agent.announceVoicemailMessageBeingLeftEvent( getDisplayName( newVoicemail ),
                                                                          newVoicemail.getExtension(),
                                                                          newVoicemail.getSipId(),
                                                                          newVoicemail.getImId(),
                                                                          newVoicemail.getIsLocal(),
                                                                          newVoicemail.getVoicemailHandle() );
        else
            Log.e("ScsCommander", "ScsVoicemailManager.announceVoicemailMessageBeingLeftEvent failed to get scs agent" );
    }

    private void clearUiNotification( VoicemailDepositInfo voicemail )
    {
        // A notification handle of 0 means none was published, so there is nothing to clear.
        if( ( voicemail != null ) && ( voicemail.getUiNotificationHandle() != 0 ) )
        {
            ScsCommander.getInstance().getNotificationManager().clearEventNotification( voicemail.getUiNotificationHandle(), null, ScsNotifyType.NOTIFY_VM );
        }
    }
    
    /**
     * Replaces a folder's messages with a list from the server. While that folder still has
     * offline-played ids to reconcile, the list is first passed through reconcileLists and that
     * result is stored instead. Storage is rewritten and NewVmList is broadcast only when
     * setVoicemailMessagesList reports a change; unknown folders are logged and skipped.
     */
    @Override
    public synchronized void saveVoicemailMessages( List<ScsVoicemailMessage> vmList, VoicemailFolder.Type folderType )
    {
        VoicemailFolderData folderData = mVoicemailFolders.get( folderType );
        
        if( folderData != null )
        {
            if( isReconciliationPending( folderType ) )
            {
                Log.d("ScsCommander", "saveVoicemailMessages reconciliation is pending for folder: " + folderType.name() );
                VoicemailFolderReconciliationData reconcileData = mReconcileDataFolders.get( folderType );
                if( reconcileData != null )
                    vmList = reconcileData.reconcileLists( vmList );
                else
                {
                    Log.d("ScsCommander", "saveVoicemailMessages reconciliation required, but reconcileData folder does not exist" );
                }
            }
            
            if( folderData.setVoicemailMessagesList( vmList ) )
            {
                writeFolderMessageListToPersistentStorage( folderType );
                issueCountChangeNotification( folderType, VmCountChangeType.NewVmList );
            }
        }
        else
        {
            Log.e("ScsCommander", "saveVoicemailMessages could not find VoicemailFolderData for type " + folderType.name() );
        }
    }

    /**
     * Changes only the cached copy and sends no request itself. Persisting and the MarkAsRead
     * broadcast follow only when the folder reports a change. Server updates go through
     * serverMarkVMAsRead.
     */
    @Override
    public synchronized void markVoicemailAsRead( String voicemailId, VoicemailFolder.Type folderType )
    {
        VoicemailFolderData folderData = mVoicemailFolders.get( folderType );
        
        if( folderData != null )
        {
            if( folderData.markVoicemailAsRead( voicemailId ) )
            {
                writeFolderMessageListToPersistentStorage( folderType );
                issueCountChangeNotification( folderType, VmCountChangeType.MarkAsRead );
            }
        }
        else
        {
            Log.e("ScsCommander", "markVoicemailAsRead could not find VoicemailFolderData for type " + folderType.name() );
        }
    }
    
    @Override
    public synchronized void markVoicemailAsUnread( String voicemailId, VoicemailFolder.Type folderType )
    {
        VoicemailFolderData folderData = mVoicemailFolders.get( folderType );
        
        if( folderData != null )
        {
            if( folderData.markVoicemailAsUnread( voicemailId ) )
            {
                writeFolderMessageListToPersistentStorage( folderType );
                issueCountChangeNotification( folderType, VmCountChangeType.MarkAsUnread );
            }
        }
        else
        {
            Log.e("ScsCommander", "markVoicemailAsUnread could not find VoicemailFolderData for type " + folderType.name() );
        }
    }

    /**
     * Server-side removal: the message is dropped from its folder without being kept for a later
     * move-in.
     */
    @Override
    public void handleVoicemailRemoved( String voicemailId, VoicemailFolder.Type folderType )
    {
        doRemoveVoicemail( voicemailId, folderType, VmCountChangeType.Delete );
    }
    
    /**
     * Shared by removal and move-out. It returns the removed message, or null when the folder or
     * message is missing, in which case nothing is written or broadcast. The change type lets
     * callers report either Delete or MovedOut.
     */
    private ScsVoicemailMessage doRemoveVoicemail( String voicemailId, VoicemailFolder.Type folderType, VmCountChangeType countChangeType )
    {
        VoicemailFolderData folderData = mVoicemailFolders.get( folderType );
        ScsVoicemailMessage vm = null;
        
        if( folderData != null )
        {
            vm = folderData.remove( voicemailId );
            
            if( vm != null )
            {
                writeFolderMessageListToPersistentStorage( folderType );
                
                issueCountChangeNotification( folderType, countChangeType );
            }
            else
            {
                Log.e("ScsCommander", "doRemoveVoicemail could not find Voicemail message " + voicemailId + " in folder named " + folderType.name() );
            }
        }
        else
        {
            Log.e("ScsCommander", "doRemoveVoicemail could not find VoicemailFolderData for type " + folderType.name() );
        }
        
        return vm;
    }

    /**
     * Removes the message from its folder and keeps it in the moved-out cache, so
     * handleVoicemailMovedIn can restore it without asking the server. Trimming is done before the
     * insert: at 500 entries nothing is trimmed and the insert makes 501; the next move trims one
     * oldest entry and inserts, leaving 501.
     */
    @Override
    public void handleVoicemailMovedOut( String voicemailId, VoicemailFolder.Type folderType )
    {
        // remove from vm list
        // add to moved out cache
        ScsVoicemailMessage vm = doRemoveVoicemail( voicemailId, folderType, VmCountChangeType.MovedOut );
        
        if( vm != null )
        {
            /*
             * bound the moved out cache to MAX_MOVED_OUT_CACHE_SIZE
             * by dropping the oldest entries.
             */
            if( mMovedOutVoicemailMessageCache.size() > MAX_MOVED_OUT_CACHE_SIZE )
            {
                // For example, a size of 503 gives 3 entries to remove.
                int numToRemove = mMovedOutVoicemailMessageCache.size() - MAX_MOVED_OUT_CACHE_SIZE;
                Iterator<Map.Entry<String, ScsVoicemailMessage>> iter = mMovedOutVoicemailMessageCache.entrySet().iterator();
                Log.d("ScsCommander", "handleVoicemailMovedOut cache is over limit (" + MAX_MOVED_OUT_CACHE_SIZE + ").  Need to remove " + numToRemove );
                for( int i = 0; i < numToRemove; ++i )
                {
                    // The hasNext guard stops the loop if the map runs out before the count is
                    // reached.
                    if( iter.hasNext() )
                    {
                        iter.next();
                        iter.remove();
                    }
                }
            }
            Log.d("ScsCommander", "handleVoicemailMovedOut adding " + voicemailId + " to moveOut cache" );
            // Putting an id that is already present replaces its message but keeps its original
            // place in the insertion order.
            mMovedOutVoicemailMessageCache.put( voicemailId, vm );
        }
    }

    /**
     * Restores a message from the moved-out cache into the destination folder. It returns true
     * whenever the id was cached, even if the destination folder is unknown and the message is
     * then dropped. False means it was not cached: never moved out here, trimmed, or cleared on
     * disconnect or re-initialisation.
     */
    @Override
    public boolean handleVoicemailMovedIn( String voicemailId, VoicemailFolder.Type folderType )
    {
        ScsVoicemailMessage vm = mMovedOutVoicemailMessageCache.remove( voicemailId );
        boolean vmFound = false;
        
        if( vm != null )
        {
            vmFound = true;
            
            VoicemailFolderData folderData = mVoicemailFolders.get( folderType );
            if( folderData != null )
            {
                folderData.add( vm );
                writeFolderMessageListToPersistentStorage( folderType );
                issueCountChangeNotification( folderType, VmCountChangeType.MovedIn );
            }
            else
            {
                Log.e("ScsCommander", "handleVoicemailMovedIn could not find VoicemailFolderData for type " + folderType.name() );
            }
        }
        else
        {
            Log.d("ScsCommander", "handleVoicemailMovedIn: " + voicemailId + ": cahced reference was garbage-collected" );
        }
        return vmFound;
    }

    /**
     * Records the id before issuing the query so that onGetVoicemailMessageResult accepts the
     * answer. The query uses handle 0, and its answer is not checked against the threshold. The
     * request's result is not checked, so after a failed send the id stays pending until a
     * disconnect, re-initialisation or termination clears it.
     */
    @Override
    public void handleVoicemailAdded( String voicemailId, VoicemailFolder.Type folder )
    {
        LocalBinder sa = ScsCommander.getInstance().getScsAgent();
        if( sa != null )
        {
            /*
             * Query to get details of newly added vm.
             */
            Log.d("ScsCommander", "handleVoicemailAdded - requerying the details: " + voicemailId );
            mVoicemailIdsPendingAdd.add( voicemailId );
            sa.getUserVoicemailMessage( voicemailId, folder, mResultListener, 0 );
        }
        else
        {
            Log.e("ScsCommander", "handleVoicemailAdded: failed to obtain LocalBinder to query newly added vm: " + voicemailId );
        }
    }

    @Override
    public synchronized
    void clearVoicemailMessages( VoicemailFolder.Type folderType )
    {
        VoicemailFolderData folderData = mVoicemailFolders.get( folderType );
        
        if( folderData != null )
        {
            // Unlike the other updates, this always rewrites storage and broadcasts, even when the
            // folder was already empty.
            folderData.clearVoicemailMessagesList();
            writeFolderMessageListToPersistentStorage( folderType );
            issueCountChangeNotification( folderType, VmCountChangeType.clear );
        }
        else
        {
            Log.e("ScsCommander", "clearVoicemailMessages could not find VoicemailFolderData for type " + folderType.name() );
        }
    }

    /**
     * Each call hands the timer a new TIMER_INTENT. The expiry reaches the state machine through
     * mUser and onReceiveBroadcastIntent.
     */
    @Override
    public void armTimer( long delayInMS )
    {
        Log.d("ScsCommander", "Arming timer in ms: " + delayInMS );
        Intent timerExpiredIntent = new Intent( TIMER_INTENT );
        
        mTimer.armTimer( delayInMS, timerExpiredIntent );
    }

    @Override
    public void disarmTimer()
    {
        Log.d("ScsCommander", "Disarming timer" );
        mTimer.disarmTimer();
    }

    @Override
    public boolean CheckForFolderExistence( VoicemailFolder.Type folderType )
    {
        // Checks only for presence in mVoicemailFolders; a folder that exists may still have no
        // messages loaded.
        if( mVoicemailFolders.containsKey( folderType ) )
            return true;
        else
            return false;
    }

    /**
     * Sends at most one queued offline mark-as-read per call. It finds the first folder, in
     * HashMap order, whose reconcile set is not empty, takes the iterator's first id and requests
     * mark-as-read with handle 0, so the answer reaches the state machine as reconcile progress.
     * When no folder has ids left, it calls applyReconcileResults. Example: the inbox holds a and
     * b; the first call sends a, the second sends b, and the third finds nothing and applies the
     * results.
     */
    @Override
    public synchronized void reconcileNextMessage()
    {
        Log.d("ScsCommander", "reconcileNextMessage" );
        // check for folders that need reconciliation
        for( VoicemailFolderData vmFolderData : mVoicemailFolders.values() )
        {
            Log.d("ScsCommander", "reconcileNextMessage check folder " + vmFolderData.getType().name() );
            if( isReconciliationPending( vmFolderData.getType() ) )
            {
                Set<String> tobeReconciledVmIds = getVoicemailsTobeReconciled( vmFolderData.getType() );
                
                if( tobeReconciledVmIds != null )
                {
                    Iterator<String> iter = tobeReconciledVmIds.iterator();
                    if( iter.hasNext() )
                    {
                        String vmId = iter.next();
                        
                        if( reconcileVoicemailMessage( vmId, vmFolderData.getType() ) )
                        {
                            // remove this vmId from array because the messsage was requested - not because the
                            // server has received the request.
                            iter.remove();
                            
                            if( !iter.hasNext() )
                                Log.d("ScsCommander", "reconcileNextMessage last message to reconcile in folder " + vmFolderData.getType().name() );
                        }
                        else
                        {
                            Log.w("ScsCommander", "reconcileNextMessage failure to reconcile" );
                            // return here with isReconciliationPending() still being true.
                        }
                        // Both outcomes return after one attempt. On failure the id stays queued,
                        // so the folder is still pending and a later call tries again.
                        return;
                    }
                }
            }
        }
        Log.d("ScsCommander", "reconcileNextMessage nothing to reconcile" );
        // no more messages to reconcile - do cleanup
        applyReconcileResults();
    }

    /**
     * False both when a folder has no reconcile data and when its set is empty.
     */
    private boolean isReconciliationPending( Type vmFolderType )
    {
        Set<String> toBeReconciledSet = getVoicemailsTobeReconciled( vmFolderType );
        
        if( toBeReconciledSet != null )
            return !( toBeReconciledSet.isEmpty() );
        else
            return false;
    }

    private Set<String> getVoicemailsTobeReconciled( Type vmFolderType )
    {
        Log.d("ScsCommander", "getVoicemailsTobeReconciled folder: " + vmFolderType.name() );
        Set<String> result = null;
        VoicemailFolderReconciliationData reconcileData = mReconcileDataFolders.get( vmFolderType );
        if( reconcileData != null )
        {
            result = reconcileData.getVoicemailsTobeReconciled();
        }
        
        return result;
    }

    /**
     * Handle 0 marks this as a reconciliation request, and onServerMarkVmAsRead checks for it.
     * Returns true once the agent accepts the request, not when the server confirms it.
     */
    private boolean reconcileVoicemailMessage( String vmId, Type vmFolderType )
    {
        Log.d("ScsCommander", "reconcileVoicemailMessage: " + vmId + " folder: " + vmFolderType.name() );
        ScsAgentService.LocalBinder scsAgent = mApp.getScsAgent();
        if( scsAgent != null )
        {
            if( scsAgent.markVoicemailAsRead( vmId, mResultListener, 0 ) == ScsResult.SCS_OK )
                return true;
            else
                Log.e("ScsCommander", "reconcileVoicemailMessage scsAgent.markVoicemailAsRead failed : " + vmId );
        }
        else
        {
            Log.e("ScsCommander", "reconcileVoicemailMessage scsAgent is null: " + vmId );
        }
        
        return false;
    }

    /**
     * Broadcasts completion, writes folders, message lists and reconcile lists, then drops the
     * reconcile data. When called from reconcileNextMessage every set is already empty, so the
     * reconcile lists written are empty, and a later load recreates empty reconcile data.
     */
    private synchronized void applyReconcileResults()
    {
        Log.d("ScsCommander", "applyReconcileResults" );
        // notify and store changes to persistent storage
        issueReconciliationDoneNotification();
        writeVoicemailDataToPersistentStorage();
        
        // throw away reconciliation data.
        mReconcileDataFolders.clear();
    }

    /**
     * Never returns null: a missing key gives a new empty list. Callers clear and refill it, so
     * what it held before is not kept.
     */
    private LinkedList<String> getListFromPersistentStorage( String key )
    {
        Log.d("ScsCommander", "getListFromPersistentStorage for key: " + key );
        
        LinkedList<String> voicemailList = mScsSharedPreferences.getStringList( key, null );
        
        if( voicemailList == null )
            voicemailList = new LinkedList<String>( );
        
        return voicemailList;
    }

    /**
     * Overwrites a folder's stored reconcile ids with the current in-memory set. When the folder
     * has no reconcile data, storage is left unchanged.
     */
    private synchronized void writeFolderReconcileListToPersistentStorage( VoicemailFolder.Type folderType )
    {
        Log.d("ScsCommander", "writeFolderReconcileListToPersistentStorage " + folderType.name() );
        String key = getKeyForPersistentData( PersistentKeyType.VmListReconList, folderType );
        
        VoicemailFolderReconciliationData reconciliationData = mReconcileDataFolders.get( folderType );
        
        if( reconciliationData != null )
        {
            LinkedList<String> reConciliationlist = getListFromPersistentStorage( key );
            reConciliationlist.clear();
            
            Set<String> vmIds = reconciliationData.getVoicemailsTobeReconciled();
            reConciliationlist.addAll( vmIds );
            mScsSharedPreferences.putStringList( key, reConciliationlist );
        }
        else
        {
            Log.d("ScsCommander", "writeFolderReconcileListToPersistentStorage empty reconcile data for folder: " + folderType );
        }
    }

    /**
     * Rewrites a folder's stored messages as one marshalled string each; a folder unknown in
     * memory gets an empty stored list. A message that fails to marshal is logged and left out, so
     * it will be missing after the next load.
     */
    private synchronized void writeFolderMessageListToPersistentStorage( VoicemailFolder.Type folderType )
    {
        Log.d("ScsCommander", "writeFolderMessageListToPersistentStorage " + folderType.name() );
        String key = getKeyForPersistentData( PersistentKeyType.VmMessageList, folderType );

        VoicemailFolderData folderData = mVoicemailFolders.get( folderType );
        if( folderData == null )
        {
            Log.d("ScsCommander", "writeFolderMessageListToPersistentStorage folderData is null for: " + folderType );
            LinkedList<String> voicemailList = getListFromPersistentStorage( key );
            voicemailList.clear();
            
            mScsSharedPreferences.putStringList( key, voicemailList );
        }
        else
        {
            List<ScsVoicemailMessage> vmList = folderData.getVoicemailMessagesList();
            LinkedList<String> voicemailList = getListFromPersistentStorage( key );
            voicemailList.clear();
            
            for( ScsVoicemailMessage vm : vmList )
            {
                Log.d("ScsCommander", "writeFolderMessageListToPersistentStorage writing vm: " + vm.getUniqueStringId() + " to persisted list of " + folderType );
                String vmString = ParcelUtility.marshallObject( vm );
                if( null != vmString )
                {
                    voicemailList.add( vmString );
                }
                else
                {
                    Log.e("ScsCommander", "writeFolderMessageListToPersistentStorage failed for vm: " + vm.getUniqueStringId() );
                }
            }
            
            mScsSharedPreferences.putStringList( key, voicemailList );
        }
    }

    /**
     * Stores one marshalled name-and-type record for each known folder under the folder-list key.
     * The HashSet drops identical strings, and no order is kept.
     */
    private synchronized void writeFoldersToPersistentStorage()
    {
        Log.d("ScsCommander", "writeFoldersToPersistentStorage" );
        Set<String> folderStringSet = new HashSet<String>( );
        String key = getKeyForPersistentData( PersistentKeyType.VmFolderTypeList, null );
        for( VoicemailFolderData vmFolder : mVoicemailFolders.values() )
        {
            VoicemailFolderParcelData folderData = new VoicemailFolderParcelData( vmFolder.getName(), vmFolder.getType() );
            String folderString = ParcelUtility.marshallObject( folderData );
            if( null != folderString )
            {
                folderStringSet.add( folderString );
            }
            else
            {
                Log.e("ScsCommander", "writeFoldersToPersistentStorage marshalling failed for vm folder: " + vmFolder.getName() );
            }
        }
        
        LinkedList<String> folderData = getListFromPersistentStorage( key );
        folderData.clear();
        
        folderData.addAll( folderStringSet );
        mScsSharedPreferences.putStringList( key, folderData );
    }

    private synchronized void writeVoicemailDataToPersistentStorage()
    {
        Log.d("ScsCommander", "writeVoicemailDataToPersistentStorage" );
        // Folder records go first, then each folder's message and reconcile lists. Loading reads
        // the folder records to find the other keys.
        writeFoldersToPersistentStorage();
        for( VoicemailFolder.Type folderType : mVoicemailFolders.keySet() )
        {
            writeFolderMessageListToPersistentStorage( folderType );
            writeFolderReconcileListToPersistentStorage( folderType );
        }
    }

    /**
     * Messages load before reconcile ids, and the two loads are independent. A folder with no
     * stored message list ends up with reconcile data but no VoicemailFolderData.
     */
    private void loadVoicemailDataForFolder( String folderName, VoicemailFolder.Type folderType )
    {
        Log.d("ScsCommander", "loadVoicemailDataForFolder for folder: " + folderName );
        loadFolderMessageList( folderName, folderType );
        loadFolderReconcileData( folderName, folderType );
    }

    /**
     * Rebuilds a folder from its stored strings. It reuses an existing VoicemailFolderData or
     * creates one under the stored name, drops entries that fail to unmarshal, and replaces the
     * folder's list with the rest. With no stored list, the folder is neither created nor changed.
     */
    private void loadFolderMessageList( String folderName, VoicemailFolder.Type folderType )
    {
        Log.d("ScsCommander", "loadFolderMessageList for folder: " + folderName );
        List<ScsVoicemailMessage> vmList = new ArrayList<ScsVoicemailMessage>( );
        
        String key = getKeyForPersistentData( PersistentKeyType.VmMessageList, folderType );
        LinkedList<String> vmFolderStringList = mScsSharedPreferences.getStringList( key, null );
        if( vmFolderStringList != null )
        {
            Iterator<String> it_list = vmFolderStringList.iterator();
            
            // create a new folder, only if one doesnt exist, else add to
            // already existing folder
            VoicemailFolderData folderData = mVoicemailFolders.get( folderType );
            if(  folderData == null )
            {
                Log.d("ScsCommander", "loadFolderMessageList creating new vm folder " + folderType );
                boolean isInbox = (folderType == VoicemailFolder.Type.INBOX) ? true : false;
                folderData = new VoicemailFolderData( folderName, folderType, isInbox );
            }
            
            while( it_list.hasNext() )
            {
                String vmString = it_list.next();
                
                ScsVoicemailMessage vm = (ScsVoicemailMessage)ParcelUtility.unMarshallObject( vmString, ScsVoicemailMessage.class.getClassLoader() );
                if( vm != null )
                {
                    Log.d("ScsCommander", "loadFolderMessageList adding " + vm.getUniqueStringId() + " to the folder " + folderType );
                    vmList.add( vm );
                }
            }
            
            folderData.setVoicemailMessagesList( vmList );
            // Covers the newly created case; putting back an existing entry maps the same object
            // again.
            mVoicemailFolders.put( folderType, folderData );
        }
        else
        {
            Log.d("ScsCommander", "loadFolderMessageList no vm list is stored for folder: " + folderName );
        }
        
    }

    /**
     * Always leaves reconcile data for the folder in mReconcileDataFolders, even when nothing is
     * stored. Null or empty ids read from storage are logged and skipped.
     */
    private void loadFolderReconcileData( String folderName, VoicemailFolder.Type folderType )
    {
        Log.d("ScsCommander", "loadFolderReconcileData for folder: " + folderName );
        VoicemailFolderReconciliationData reconcileData = mReconcileDataFolders.get( folderType );
        
        if( reconcileData == null )
        {
            Log.d("ScsCommander", "loadFolderReconcileData creating new reconcileData for folder: " + folderName );
            reconcileData = new VoicemailFolderReconciliationData( folderType );
            mReconcileDataFolders.put( folderType, reconcileData );
        }
        else
        {
            Log.d("ScsCommander", "loadFolderReconcileData reconcile data exists for folder: " + folderName );
        }
        
        String key = getKeyForPersistentData( PersistentKeyType.VmListReconList, folderType );
        LinkedList<String> storedReconcileData = mScsSharedPreferences.getStringList( key, null );
        if( storedReconcileData != null )
        {
            for( String vmId : storedReconcileData )
            {
                if( ( vmId != null ) && ( vmId.length() != 0 ) )
                {
                    Log.d("ScsCommander", "loadFolderReconcileData add vm: " + vmId + " to reconcile list of folder " + folderName );
                    reconcileData.addOfflinePlayedUnreadVoicemail( vmId );
                }
                else
                {
                    Log.e("ScsCommander", "loadFolderReconcileData add vm failed vmId: " + vmId );
                }
            }
        }
        else
        {
            Log.d("ScsCommander", "loadFolderReconcileData no reconciliation list stored for folder: " + folderName );
        }
    }

    /**
     * Restores the cache during initialize. Without a stored folder list nothing is loaded, even
     * if per-folder keys exist.
     */
    private void loadVoicemailDatafromPersistentStorage()
    {
        Log.d("ScsCommander", "loadVoicemailDatafromPersistentStorage" );
        Set<VoicemailFolderParcelData> vmFolderSet = new HashSet<VoicemailFolderParcelData>( );
        String key = getKeyForPersistentData( PersistentKeyType.VmFolderTypeList, null );
        LinkedList<String> folderList = mScsSharedPreferences.getStringList( key, null );
        
        if( folderList == null )
        {
            Log.d("ScsCommander", "loadVoicemailDatafromPersistentStorage empty folderType list " );
            return ;
        }
        
        for( String vmFolderstring : folderList )
        {
            VoicemailFolderParcelData folderData = (VoicemailFolderParcelData)ParcelUtility.unMarshallObject( vmFolderstring, VoicemailFolderParcelData.class.getClassLoader() );
            if( folderData != null )
            {
                Log.d("ScsCommander", "loadVoicemailDataFromStorage adding " + folderData.getmFolderName() );
                vmFolderSet.add( folderData );
            }
        }
        
        for( VoicemailFolderParcelData folderData : vmFolderSet )
        {
            Log.d("ScsCommander", "loadVoicemailDatafromPersistentStorage for folder: " + folderData.getmFolderName() );
            loadVoicemailDataForFolder( folderData.getmFolderName(), folderData.getmFolderType() );
        }
    }
    
    private static final String INVALID_KEY = "invalid_key";

    private enum PersistentKeyType { VmFolderTypeList, VmFolderNameList, VmMessageList, VmListReconList };

    /**
     * The folder-list kinds ignore vmFolder and accept null. The per-folder kinds append the Type
     * name, so INBOX gives VOICEMAIL_MESSAGE_LIST_INBOX and VOICEMAIL_LIST_RECONCILE_LIST_INBOX,
     * and those kinds need a non-null folder type.
     */
    private String getKeyForPersistentData( PersistentKeyType keyType, VoicemailFolder.Type vmFolder )
    {
        Log.d("ScsCommander", "getKeyForPersistentData keyType " + keyType.name() + " for folder " + vmFolder );
        String key = INVALID_KEY;
        
        switch( keyType )
        {
        case VmFolderTypeList:
            key = "VOICEMAIL_FOLDER_TYPE_LIST";
            break;
        case VmFolderNameList:
            key = "VOICEMAIL_FOLDER_NAME_LIST";
            break;
        case VmMessageList:
            key = "VOICEMAIL_MESSAGE_LIST_" + vmFolder.name();
            break;
        case VmListReconList:
            key = "VOICEMAIL_LIST_RECONCILE_LIST_" + vmFolder.name();
            break;

        }
        
        return key;
    }
    
    /**
     * Walks the stored folder list to find every per-folder key, removes those, and then removes
     * the folder list itself. When no folder list is stored, nothing is removed.
     */
    private synchronized void clearVoicemailPersistentData()
    {
        Log.d("ScsCommander", "clearVoicemailPersistentData for User: " + mUserName + " user-entered server name : " + mServerName );
        Set<VoicemailFolderParcelData> vmFolderSet = new HashSet<VoicemailFolderParcelData>( );
        String key = getKeyForPersistentData( PersistentKeyType.VmFolderTypeList, null );
        LinkedList<String> voicemailList = mScsSharedPreferences.getStringList( key, null );
        
        if( voicemailList == null )
        {
            Log.d("ScsCommander", "clearVoicemailPersistentData empty folderType list " );
            return ;
        }
        
        for( String vmFolderstring : voicemailList )
        {
            Log.d("ScsCommander", "clearVoicemailPersistentData for folderType: " + vmFolderstring );
            VoicemailFolderParcelData folderData = (VoicemailFolderParcelData)ParcelUtility.unMarshallObject( vmFolderstring, VoicemailFolderParcelData.class.getClassLoader() );
            if( folderData != null )
            {
                Log.d("ScsCommander", "clearVoicemailPersistentData adding " + folderData.getmFolderName() );
                vmFolderSet.add( folderData );
            }
        }
        
        for( VoicemailFolderParcelData folderData : vmFolderSet )
        {
            Log.d("ScsCommander", "clearVoicemailPersistentData for folder: " + folderData.getmFolderName() );
            clearPersistedVmFolderData( folderData.getmFolderName(), folderData.getmFolderType() );
        }
        mScsSharedPreferences.removeStringList( key );
    }
    
    /**
     * Removes the folder's message list and reconcile list, then also removes the message-list key
     * through the preferences editor with a synchronous commit.
     */
    private synchronized void clearPersistedVmFolderData( String vmFolderName, VoicemailFolder.Type vmFolderType )
    {
        Log.d("ScsCommander", "clearPersistedVmFolderData for folder: " + vmFolderName );
        String key = getKeyForPersistentData( PersistentKeyType.VmMessageList, vmFolderType );
        mScsSharedPreferences.removeStringList( key );
        
        String reconKey = getKeyForPersistentData( PersistentKeyType.VmListReconList,  vmFolderType );
        mScsSharedPreferences.removeStringList( reconKey );
        
        mScsSharedPreferences.edit().remove(key).commit();
    }

    @Override
    public String getComponentName()
    {
        return ScsVoicemailManager.class.getSimpleName();
    }

    /**
     * Re-reads the credentials and checks the cache again; data is wiped only if the credential
     * hash changed. Always returns false.
     */
    @Override
    public synchronized
    boolean onApplicationSettingsChanged( ScsCommander app )
    {
        Log.i("ScsCommander", "updateUserSettingsValidateCache" );

        // update the member settings for this user settings
        mUserName = ScsCommander.getInstance().getUserName();
        if( mUserName == null )
            mUserName = "";
        
        mServerName = ScsCommander.getInstance().getUserEnteredServerName();
        if( mServerName == null )
            mServerName = "";
        
        mPassword = ScsCommander.getInstance().getPassword();
        if( mPassword == null )
            mPassword = "";
        
        updateUserSettings();
        
        return false;
    }

    @Override
    public
    void onApplicationReconnect( ScsCommander app, LocalBinder scsAgent )
    {
        // A reconnect fully restarts the manager: in-memory state is rebuilt from storage and the
        // state machine starts again.
        terminate();
        initialize();
    }

    @Override
    public
    void onApplicationStarted( ScsCommander app )
    {
        initialize();
    }

    @Override
    public
    void onScsAgentServiceBound( ScsCommander app, LocalBinder scsAgent )
    {
    }

    @Override
    public
    void onScsAgentServiceUnbound( ScsCommander app )
    {
    }

    @Override
    public
    void onNetworkConnected( ScsCommander app )
    {
    }

    @Override
    public
    void onNetworkDisconnected( ScsCommander app )
    {
    }

    @Override
    public
    void onXmppConnected( ScsCommander app, XmppConnection connection,
                          boolean newlyConnected )
    {
        // Operation stays suspended until onAppOperational. A connection that is not new is
        // reported to the state machine as down, and the transient caches are cleared as they are
        // on disconnect.
        mIsOperational = false;
        if ( !newlyConnected )
        {
            mFsm.notifyXmppConnectionDown();
            mMovedOutVoicemailMessageCache.clear();
            mVoicemailIdsPendingAdd.clear();
        }
    }

    @Override
    public
    void onAppOperational( ScsCommander app, ServerInformation serverInfo )
    {
        // Re-enables server marking and tells the state machine the connection is up.
        mIsOperational = true;
        mFsm.notifyXmppConnectionUp();
    }

    @Override
    public
    void onXmppDisconnected( ScsCommander app )
    {
        // While disconnected, serverMarkVMAsRead takes its offline path and queues ids for
        // reconciliation.
        mIsOperational = false;
        mFsm.notifyXmppConnectionDown();
        
        // clear cached state since we may miss stuff when we are disconnected.
        mMovedOutVoicemailMessageCache.clear();
        mVoicemailIdsPendingAdd.clear();
    }

    @Override
    public
    void onMediaMounted( ScsCommander app )
    {
    }

    @Override
    public
    void onMediaUnMounted( ScsCommander app )
    {
    }

    @Override
    public
    void onApplicationRestarted( ScsCommander app )
    {
        initialize();
    }

    @Override
    public
    void onApplicationShutdown( ScsCommander app, AppShutdownOrigin shutdownOrigin )
    {
        terminate();
    }

    @Override
    public
    void onUserImInfoObtained( ScsCommander app, ScsUserImInfo scsUserImInfo )
    {
    }


    public boolean IsOperational()
    {
        return mIsOperational;
    }
    
    private boolean isResultListenerHandleValid( int handle ) 
    {
        // Accepts handles at or above the threshold. Before any flush the threshold is 0, so every
        // non-negative handle passes.
        if( handle >= mValidResultListenerHandlethreshold )
        {
            return true;
        }
        else
        {
            Log.i("ScsCommander", "isResultListenerHandleValid received a handle that is no longer valid, ignoring: " + handle );
            return false;
        }
    }

    /**
     * Queues an id for a later mark-as-read and creates the folder's reconcile data when needed.
     * Only memory changes here; callers write the reconcile list themselves.
     */
    public
    void addVoicemailToOfflinePlayedList( String vmUid, Type folderType )
    {
        Log.d("ScsCommander", "addVoicemailToOfflinePlayedList " + vmUid + " type: " + folderType.name() );
        VoicemailFolderReconciliationData reconcileData = mReconcileDataFolders.get( folderType );
        
        if( reconcileData == null )
        {
            reconcileData = new VoicemailFolderReconciliationData( folderType );
            reconcileData.addOfflinePlayedUnreadVoicemail( vmUid );
            mReconcileDataFolders.put( folderType, reconcileData );
        }
        else
        {
            reconcileData.addOfflinePlayedUnreadVoicemail( vmUid );
        }
    }

    public
    void removeVoicemailFromOfflinePlayedList( String vmUid, Type folderType )
    {
        Log.d("ScsCommander", "removeVoicemailFromOfflinePlayedList " + vmUid + " type: " + folderType.name() );
        VoicemailFolderReconciliationData reconcileData = mReconcileDataFolders.get( folderType );
        
        // Does nothing when the folder has no reconcile data.
        if( reconcileData != null )
        {
            reconcileData.removeOfflinePlayedUnreadVoicemail( vmUid );
        }
    }


    /**
     * Stored per handle for user actions and sent back as the serializable source extra, so
     * receivers can tell which screen started an action.
     */
    public enum  VmActionSource {EventHistoryScreen, VmMoveDialog, Automatic } ;
 
    private void onServerMarkVmAsUnread( ScsResult scsResult, String secondaryId, String voicemailId, int handle )
    {
        Log.d("ScsCommander", "onServerMarkVmAsUnread id: " + voicemailId + " res " + scsResult.name() + " handle: " + handle );
        // Handle 0 is treated as reconciliation and reported to the state machine. Any other
        // handle must still be in mOutstandingVmActionRequests to be broadcast, and removing it
        // means it is handled once.
        if( handle == 0 )
        {
            /*
             * this is a reconcilitaion request. So let the FSM
             * decide when the reconciliation is complete.
             */
            mFsm.notifyReconcileProgress( scsResult );
        }
        else
        {
            VmActionSource source = mOutstandingVmActionRequests.remove( handle );
            if( source != null )
            {
                announceMarkVmAsUnreadEvent( voicemailId, source, scsResult );
            }
            else
            {
                Log.w("ScsCommander", "onServerMarkVmAsUnread source is invalid id: " + voicemailId + " res " + scsResult.name() + " handle: " + handle );
            }
        }
    }

    private void onServerMarkVmAsRead( ScsResult scsResult, String secondaryId, String droppedId, int handle )
    {
        Log.d("ScsCommander", "onServerMarkVmAsRead id: " + droppedId + " res " + scsResult.name() + " handle: " + handle );
        // Same routing as onServerMarkVmAsUnread; handle 0 comes from reconcileVoicemailMessage.
        if( handle == 0 )
        {
            /*
             * this is a reconcilitaion request. So let the FSM
             * decide when the reconciliation is complete.
             */
            mFsm.notifyReconcileProgress( scsResult );
        }
        else
        {
            VmActionSource source = mOutstandingVmActionRequests.remove( handle );
            if( source != null )
            {
                announceMarkVmAsReadEvent( droppedId, source, scsResult );
            }
            else
            {
                Log.w("ScsCommander", "onServerMarkVmAsRead source is invalid id: " + droppedId + " res " + scsResult.name() + " handle: " + handle );
            }
        }
    }
    
    private void onServerMoveVoicemailToFolder( ScsResult scsResult, String secondaryId, String voicemailId, Type targetFolder, int handle )
    {
        Log.d("ScsCommander", "onServerMoveVoicemailToFolder id: " + voicemailId + " folder " + targetFolder + " res " + scsResult.name() + " handle: " + handle );
        // Moves and deletes have no reconciliation path, so an answer produces a broadcast only
        // while its handle is still outstanding.
        VmActionSource source  = mOutstandingVmActionRequests.remove( handle );
        
        if( source != null )
        {
            announceMoveVmToFolderEvent( voicemailId, targetFolder, source, scsResult );
        }
        else
        {
            Log.w("ScsCommander", "onServerMoveVoicemailToFolder source is invalid id: " + voicemailId + " res " + scsResult.name() + " handle: " + handle );
        }
    }
    
    private void onServerVmDelete( ScsResult scsResult, String secondaryId, String voicemailId, int handle )
    {
        Log.d("ScsCommander", "onServerVmDelete id: " + voicemailId + " res " + scsResult.name() + " handle: " + handle );
        VmActionSource source = mOutstandingVmActionRequests.remove( handle );
        if( source != null )
        {
            announceVmDeleteEvent( voicemailId, source, scsResult );
        }
        else
        {
            Log.w("ScsCommander", "onServerVmDelete source is invalid id: " + voicemailId + " res " + scsResult.name() + " handle: " + handle );
        }
    }
    
    /*
     * announce voicemail action results
     */
    public static final String VOICEMAIL_MARKED_UNREAD_ACTION = "com.jaltatia.ScsCommander.VOICEMAIL_MARKED_UNREAD_ACTION";
    public static final String VOICEMAIL_DELETE_ACTION = "com.jaltatia.ScsCommander.VOICEMAIL_DELETE_ACTION";
    public static final String VOICEMAIL_MARKED_READ_ACTION = "com.jaltatia.ScsCommander.VOICEMAIL_MARKED_READ_ACTION";
    public static final String VOICEMAIL_MOVE_TO_FOLDER_ACTION = "com.jaltatia.ScsCommander.VOICEMAIL_MOVE_TO_FOLDER_ACTION";
    
    /**
     * Each action-result broadcast carries the ScsResult ordinal, the voicemail id under vm_handle
     * and the VmActionSource. The move broadcast also adds the target folder name.
     */
    private void announceMarkVmAsUnreadEvent( String voicemailId, VmActionSource source, ScsResult scsResult )
    {
        Intent intent = new Intent( VOICEMAIL_MARKED_UNREAD_ACTION );
        intent.putExtra( "scs_result", scsResult.ordinal() );
        intent.putExtra( "vm_handle", voicemailId );
        intent.putExtra( "source", source );
        mApp.sendBroadcast( intent );
    }

    private void announceMarkVmAsReadEvent( String voicemailId, VmActionSource source, ScsResult scsResult )
    {
        Intent intent = new Intent( VOICEMAIL_MARKED_READ_ACTION );
        intent.putExtra( "scs_result", scsResult.ordinal() );
        intent.putExtra( "vm_handle", voicemailId );
        intent.putExtra( "source", source );
        mApp.sendBroadcast( intent );
    }
    
    private void announceVmDeleteEvent( String voicemailId, VmActionSource source, ScsResult scsResult )
    {
        Intent intent = new Intent( VOICEMAIL_DELETE_ACTION );
        intent.putExtra( "scs_result", scsResult.ordinal() );
        intent.putExtra( "vm_handle", voicemailId );
        intent.putExtra( "source", source );
        mApp.sendBroadcast( intent );
    }

    private void announceMoveVmToFolderEvent( String voicemailId, Type targetFolder, VmActionSource source, ScsResult scsResult )
    {
        Intent intent = new Intent( VOICEMAIL_MOVE_TO_FOLDER_ACTION );
        intent.putExtra( "scs_result", scsResult.ordinal() );
        intent.putExtra( "vm_handle", voicemailId );
        intent.putExtra( "target", targetFolder.name() );
        intent.putExtra( "source", source );
        mApp.sendBroadcast( intent );
    }

    /*
     * vm actions
     */
    public void moveVoicemailToFolder( String voicemailId, Type type, VmActionSource source )
    {
        // Registers the source under a fresh handle before sending, so the answer can be matched.
        // An immediate failure undoes this and broadcasts at once. With no agent, nothing is sent
        // or broadcast.
        Log.d("ScsCommander", "moveVoicemailToFolder " + voicemailId + " source " + source );
        LocalBinder scsAgent = ScsCommander.getInstance().getScsAgent();
        ScsResult result ;
        if( scsAgent != null )
        {
            int handle = getNextHandle();
            mOutstandingVmActionRequests.put( handle, source );
            result = scsAgent.moveVoicemailToFolder( voicemailId, type, mResultListener, handle );
            if( result != ScsResult.SCS_OK )
            {
                mOutstandingVmActionRequests.remove( handle );
                announceMoveVmToFolderEvent( voicemailId, type, source, result );
            }
        }
    }
    
    public void deleteVmMessage( String voicemailId, VmActionSource source )
    {
        // Same pattern as moveVoicemailToFolder, broadcasting VOICEMAIL_DELETE_ACTION when the
        // send fails at once.
        Log.d("ScsCommander", "deleteVmMessage " + voicemailId + " source " + source );
        LocalBinder scsAgent = ScsCommander.getInstance().getScsAgent();
        ScsResult result;
        if( scsAgent != null )
        {
            int handle = getNextHandle();
            mOutstandingVmActionRequests.put( handle, source );
            result = scsAgent.deleteVoicemail( voicemailId, mResultListener, handle );
            if( result != ScsResult.SCS_OK )
            {
                mOutstandingVmActionRequests.remove( handle );
                announceVmDeleteEvent( voicemailId, source, result );
            }
        }
    }

    public void serverMarkVMAsUnRead( ScsVoicemailMessage vm, VmActionSource source )
    {
        // Acts only while operational and with an agent bound. There is no offline path, so
        // nothing changes when the server cannot be reached. After sending, the id is dropped from
        // the offline-played queue whatever the send result was, and the reconcile list is
        // rewritten.
        Log.d("ScsCommander", "serverMarkVMAsUnRead" );
        if( IsOperational() )
        {
            LocalBinder scsAgent = ScsCommander.getInstance().getScsAgent();
            ScsResult result;
            if( scsAgent != null )
            {
                int handle = getNextHandle();
                mOutstandingVmActionRequests.put( handle, source );
                result = scsAgent.markVoicemailAsUnread( vm.getUniqueStringId(), mResultListener, handle );
                if( result != ScsResult.SCS_OK )
                {
                    mOutstandingVmActionRequests.remove( handle );
                    announceMarkVmAsUnreadEvent( vm.getUniqueStringId(), source, result  );
                }
                
                Type folder = getContainingFolder( vm.getUniqueStringId() );
                if( folder != null )
                {
                    removeVoicemailFromOfflinePlayedList( vm.getUniqueStringId(), folder );
                    writeFolderReconcileListToPersistentStorage( folder );
                }
                else
                {
                    Log.e("ScsCommander", "serverMarkVMAsUnRead: coudl not obtain fodler type for " + vm.getUniqueStringId() );
                }
            }
            else
            {
                Log.e("ScsCommander", "serverMarkVMAsUnRead call SCS agent is null" );
            }
        }
    }

    public void serverMarkVMAsRead( ScsVoicemailMessage vm, VmActionSource source )
    {
        // When online, sends mark-as-read under a tracked handle and removes the id from the
        // offline-played queue. When offline or without an agent, marks the cached copy read,
        // queues the id and persists the queue so reconcileNextMessage can send it later. Example:
        // a message played while disconnected shows as read at once, and its id stays in the
        // folder's reconcile list until reconciliation.
        Log.d("ScsCommander", "serverMarkVMAsRead " + vm );
        // Looked up first because both paths need the folder; when it is null, the offline path
        // can do nothing.
        Type folder = getContainingFolder( vm.getUniqueStringId() );
        if( folder == null )
        {
            Log.e("ScsCommander", "serverMarkVMAsRead: coudl not obtain fodler type for " + vm.getUniqueStringId() );
        }
        
        if( IsOperational() )
        {
            LocalBinder scsAgent = ScsCommander.getInstance().getScsAgent();
            ScsResult result;
            if( scsAgent != null )
            {
                int handle = getNextHandle();
                mOutstandingVmActionRequests.put( handle, source );
                result = scsAgent.markVoicemailAsRead( vm.getUniqueStringId(), mResultListener, handle );
                if( result != ScsResult.SCS_OK )
                {
                    mOutstandingVmActionRequests.remove( handle );
                    announceMarkVmAsReadEvent( vm.getUniqueStringId(), source, result );
                }
                
                if( folder != null )
                {
                    removeVoicemailFromOfflinePlayedList( vm.getUniqueStringId(), folder );
                    writeFolderReconcileListToPersistentStorage( folder );
                }
                // Returning here skips the offline path, even when the send itself failed.
                return;
            }
            else
            {
                Log.e("ScsCommander", "serverMarkVMAsRead call SCS agent is null" );
            }
        }
        
        // not able to reach the server - mark locally and reconcile later
        if( folder != null )
        {
            markVoicemailAsRead( vm.getUniqueStringId(), folder );
            addVoicemailToOfflinePlayedList( vm.getUniqueStringId(), folder );
            writeFolderReconcileListToPersistentStorage( folder );
        }
    }

    /**
     * Returns the first folder in HashMap order that holds the id, or null when none does.
     */
    public Type getContainingFolder( String voicemailId )
    {
        for ( VoicemailFolderData vmData : mVoicemailFolders.values() )
        {
            if( vmData.hasVoicemail( voicemailId ) )
            {
                return vmData.getType();
            }
        }
        return null;
    }

}
