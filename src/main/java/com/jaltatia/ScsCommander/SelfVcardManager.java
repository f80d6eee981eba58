/*
 * Keeps the signed-in user's own vCard cached and uploads new avatar images for that user through
 * the ScsAgent service binder. Fetches run whenever XMPP connects, after an avatar upload
 * succeeds, or when a self-avatar-updated broadcast carries a hash that differs from the cached
 * vCard's. A one-shot vCard timer serves as the fetch timeout while a fetch is outstanding and as
 * the retry delay otherwise. Avatar uploads follow a small state machine, with its own retry
 * timer, that keeps only the newest image and defers it while a request is outstanding or the
 * agent is disconnected. Progress and results go out as broadcasts, and initialize must run before
 * any timer is armed.
 */
package com.jaltatia.ScsCommander;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.view.View;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.AvatarData;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsUserImInfo;
import com.jaltatia.ScsCommander.services.ScsAgent.ServerInformation;
import com.jaltatia.ScsCommander.services.ScsAgent.UserVCard;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppConnection;
import com.jaltatia.ScsCommander.ui.ScsUserFeedbackRenderer;
import com.jaltatia.ScsCommander.ui.SelfAvatarPicker;
import com.jaltatia.ScsCommander.utils.InsomniousTimer;

public class SelfVcardManager implements CommanderMgrComponentIf
{
    private static ScsLog             Log = new ScsLog(SelfVcardManager.class);

    private ScsCommander        mApp;
    private String mOurJid;
    
    /**
     * Request handles for the outstanding vCard fetch and avatar upload; each is replaced by
     * mApp.getNextHandle() before a request is filed, and any result whose handle does not match
     * the current one is dropped.
     */
    private int                 mGetVcardHandle = 23510827;
    private int                 mSetAvatarHandle = 21556627;
    
    /**
     * Broadcast actions sent by this class: vCard cached, avatar picked or pick cancelled, and
     * avatar upload busy or idle (extra "is_busy").
     */
    public static final String SELF_VCARD_AVAILABLE = "com.jaltatia.ScsCommander.SelfVcardManager.VCARD";
    public static final String SET_SELF_AVATAR_PICKED = "com.jaltatia.ScsCommander.SelfVcardManager.AVATAR_PICKED";
    public static final String SET_SELF_AVATAR_PROGRESS = "com.jaltatia.ScsCommander.SelfVcardManager.SETAVATAR";

    /**
     * Internal actions carried by the two timers; onReceiveBroadcastIntent uses them to tell an
     * avatar retry from a vCard retry or timeout.
     */
    private static final String AVATAR_TIMER_INTENT = "com.jaltatia.ScsCommander.SelfVcardManager.SetAvatarTimerIntent";
    private static final String VCARD_TIMER_INTENT = "com.jaltatia.ScsCommander.SelfVcardManager.GetVcardTimerIntent";
    private static final int RETRY_AVATAR_TIMEOUT_IN_MSECS = 10000;
    private static final int RETRY_VCARD_TIMEOUT_IN_MSECS = 5000;
    /**
     * A fetch with no result within 20 seconds is completed as SCS_EXPIRED; a failed fetch is
     * retried after 5 seconds; a refused avatar upload is retried after 10 seconds.
     */
    private static final int PROGRESS_VCARD_TIMEOUT_IN_MSECS = 20000;
    /**
     * scheduleGetVcardRetry arms a retry only while the counter is at most 10 and then increments
     * it, so from a reset of 0 it allows 11 retries (0 through 10) before giving up.
     */
    private static final int FAILURE_COUNTER_LIMIT = 10;
    
    private boolean             mIsInitialized = false;
 
    private UserVCard           mOwnVcard = null;
    
    /**
     * True from the moment getUserVcard claims a fetch until its result, timeout or disconnect, so
     * that only one fetch runs at a time.
     */
    private boolean             mGetVcardInProgress = false;
    
    private boolean             mSent = true;

    /**
     * Consecutive vCard fetch failures; reset to 0 on a successful fetch, on connect and on
     * disconnect.
     */
    private int                 mFailureCounter;
    
    /**
     * Avatar upload states. IN_PROGRESS means a request is filed and its result is awaited; the
     * two IN_PROGRESS_ variants mean a cancel or a newer image arrived meanwhile;
     * NEW_AVATAR_PENDING means mPendingImage waits to be sent, by an attempt or the retry timer;
     * NEW_AVATAR_PENDING_WAITING means the agent was unavailable and the send waits for
     * onXmppConnected.
     */
    private enum SetAvatarState
    {
        IDLE,
        SET_AVATAR_IN_PROGRESS_CANCEL_PENDING,
        SET_AVATAR_IN_PROGRESS_NEW_AVATAR_PENDING,
        NEW_AVATAR_PENDING,
        NEW_AVATAR_PENDING_WAITING,
        SET_AVATAR_IN_PROGRESS,
    }

    private SetAvatarState      mSetAvatarState = SetAvatarState.IDLE; 
    
    /**
     * Newest image handed to setOwnAvatar; a later call overwrites it, so a retry always sends the
     * latest image. It is cleared only when the state returns to IDLE.
     */
    private byte[]              mPendingImage = null; 

    private InsomniousTimer     mAvatarTimer;
    private InsomniousTimer     mVcardTimer;
    
    /**
     * Set only while an avatar pick is running; startAvatarPickProcess refuses to start another
     * while the owner is non-null, and finished, finishedWithError and terminate clear both.
     */
    private SelfAvatarPicker    mAvatarPicker;
    private AvatarPickerOwner   mAvatarPickerOwner;
        
    private ScsResultListener   mResultListener = new ScsResultListener(toString())
    {

        @Override
        public void onSetUserAvatarResult(
                ScsResult    result,
                String            jid,
                int               handle)
        {
            // A result for a handle other than the latest upload belongs to a superseded request,
            // for example one filed before a disconnect replaced the handle.
            if (handle != mSetAvatarHandle)
            {
                Log.e("ScsCommander", "onSetUserAvatarResult unknown handle: " + handle + ":" + mSetAvatarHandle);
                return;
            }
            
            synchronized (SelfVcardManager.this)
            {
                Log.d("ScsCommander", "onSetUserAvatarResult in state " + getSetAvatarState().name());
                
                // IDLE here means the upload was cancelled or reset after the request was filed,
                // so the late result is ignored.
                if (getSetAvatarState() == SetAvatarState.IDLE)
                {
                    Log.d("ScsCommander", "onSetUserAvatarResult bail out");
                    return;
                }
                
                if (result == ScsResult.SCS_OK)
                {
                    Log.d("ScsCommander", "onSetUserAvatarResult avatar set");
                    
                    // The image was replaced while this request was in flight; mPendingImage
                    // already holds the newer image, so it goes back to NEW_AVATAR_PENDING and the
                    // retry timer sends it.
                    if (getSetAvatarState() == SetAvatarState.SET_AVATAR_IN_PROGRESS_NEW_AVATAR_PENDING)
                    {
                        Log.d("ScsCommander", "onSetUserAvatarResult new request received while setAvatar in progress");
                        setAvatarState(SetAvatarState.NEW_AVATAR_PENDING);
                        scheduleSetAvatarRetry();
                    }
                    else if (getSetAvatarState() != SetAvatarState.NEW_AVATAR_PENDING_WAITING)
                    {
                        setAvatarState(SetAvatarState.IDLE);
                        mPendingImage = null;
                        announceSelfAvatarSetProgress(false);
                        
                        // obtain the new vcard
                        setUserVCard(null, false);                
                        // The cached vCard was just dropped so that a fresh one carrying the new
                        // avatar is fetched; an already-running fetch is left to finish.
                        if (!isGetVcardInProgress())
                        {
                            if (!getUserVcard())
                            {
                                scheduleGetVcardRetry();
                            }
                        }
                    }
                }
                else
                {
                    Log.e("ScsCommander", "onSetUserAvatarResult failed to set avatar " + result);
                
                    // A cancel requested during the request is completed here, after the failed
                    // result arrives.
                    if (getSetAvatarState() == SetAvatarState.SET_AVATAR_IN_PROGRESS_CANCEL_PENDING)
                    {
                        Log.d("ScsCommander", "onSetUserAvatarResult avatar set canceled");
                        
                        setAvatarState(SetAvatarState.IDLE);
                        mPendingImage = null;
                        
                        announceSelfAvatarSetProgress(false);
                    }
                    else if (getSetAvatarState() != SetAvatarState.NEW_AVATAR_PENDING_WAITING)
                    {
                        // try again to set the same avatar later, hopefully succeeding
                        setAvatarState(SetAvatarState.NEW_AVATAR_PENDING);
                        scheduleSetAvatarRetry();
                    }
                }
            }
        }

        @Override
        public void onGetUserVcardResult(
                    ScsResult    result, 
                    String            jid, 
                    UserVCard   vcard,
                    int               handle)
        {
            // Fetch results are handled by the outer method so that a timer-driven expiry goes
            // through the same path.
            SelfVcardManager.this.onGetUserVcardResult(result, jid, vcard, handle);
        }
    };
    
    /**
     * Receives SELF_AVATAR_UPDATED broadcasts once initialize registers it; timer expiries arrive
     * through mUser instead, and both end in onReceiveBroadcastIntent.
     */
    private BroadcastReceiver   mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(
            Context     context, 
            Intent      intent)
        {
            onReceiveBroadcastIntent(intent);
        }
    };

    private InsomniousTimer.InsomniousTimerUser mUser = new InsomniousTimer.InsomniousTimerUser()
    {
        @Override
        public void onTimerExpired(Intent intent)
        {
            onReceiveBroadcastIntent(intent);
        }  
    };
    
    public SelfVcardManager(ScsCommander app)
    {
        Log.d("ScsCommander", "ctor");
        
        mApp = app;
    }
    
    /**
     * Every transition goes through here so that each change is logged; callers hold the object
     * lock.
     */
    private void setAvatarState(SetAvatarState state)
    {
        Log.d("ScsCommander", "setAvatarState from " + mSetAvatarState.toString() + " to " + state.toString());
        
        mSetAvatarState = state;
    }
    
    private SetAvatarState getSetAvatarState()
    {
        return mSetAvatarState;
    }
    
    private void setAvatarPicker(SelfAvatarPicker picker)
    {
        mAvatarPicker = picker;
    }
    
    /**
     * Points the existing owner at the activity now delivering results; it throws if no pick is
     * running, so the caller checks mAvatarPickerOwner first.
     */
    private void updateAvatarPickerOwner(Activity activity)
    {
        Log.d("ScsCommander", "updateAvatarPickerOwner " + activity);
                
        mAvatarPickerOwner.setOwnerActivity(activity);
    }
    
    /**
     * Returns false and changes nothing while a pick is already running. Only the owner is created
     * under the lock, which is enough to reserve the slot; the activity and picker are attached
     * afterwards.
     */
    public boolean startAvatarPickProcess(
        Activity            activity, 
        int                 galleryRequestHandle,
        int                 photoRequestHandle,
        int                 cropRequestHandle,                        
        View                explicitSnapshotButton,
        boolean             needGallery)
    {
        Log.d("ScsCommander", "startAvatarPickProcess " + activity);
        
        synchronized(this)
        {
            if (mAvatarPickerOwner != null)
            {
                Log.e("ScsCommander", "startAvatarPickProcess avatar pick process in progress");
                
                return false;
            }
            
            mAvatarPickerOwner = new AvatarPickerOwner(
                galleryRequestHandle, 
                photoRequestHandle, 
                cropRequestHandle);
        }
                        
        mAvatarPickerOwner.setOwnerActivity(activity);
        
        setAvatarPicker(new SelfAvatarPicker(
            mAvatarPickerOwner, 
            explicitSnapshotButton, 
            needGallery));
        
        return true;
    }
    
    /**
     * Broadcasts SET_SELF_AVATAR_PICKED with the result's ordinal, an optional message and the
     * source; "file_size" is added only when image data exists, so errors and cancels carry none.
     */
    void announceAvatarPick(
        byte[]          data,
        SelfAvatarPicker.AvatarSource    source,
        String          response,
        ScsResult       result)
    {
        Log.d("ScsCommander", "announceAvatarPick " + source.name());
        
        Intent intent = new Intent("com.jaltatia.ScsCommander.SelfVcardManager.AVATAR_PICKED");
        
        intent.putExtra("scs_result", result.ordinal());
        intent.putExtra("natural_language_response", response);
        intent.putExtra("source", source);
        
        if (data != null)
        {
            intent.putExtra("file_size", data.length);
        }
        
        mApp.sendBroadcast(intent);
    }
    
    /**
     * Forwards an activity result to the running picker after rebinding it to the given activity;
     * returns false when no pick is running.
     */
    public boolean continueAvatarPickProcess(
            Activity activity,
            int       requestCode, 
            int       resultCode, 
            Intent    data)
    {
        Log.d("ScsCommander", "continueAvatarPickProcess " + activity);

        synchronized(this)
        {
            if (mAvatarPickerOwner == null)
            {
                Log.e("ScsCommander", "continueAvatarPickProcess avatar pick is not in progress");

                return false;
            }
        }
            
        updateAvatarPickerOwner(activity);

        mAvatarPicker.onActivityResult(requestCode, resultCode, data);
        
        return true;
    }

    private boolean isGetVcardInProgress()
    {
        return mGetVcardInProgress;
    }
    
    private void setGetVcardInProgress(boolean inProgress)
    {
        mGetVcardInProgress = inProgress;
    }
    
    /**
     * The vCard and avatar timers exist only after initialize, so arming or disarming before it
     * would fail.
     */
    private void armAvatarTimer(long time)
    {
        Log.d("ScsCommander", "armAvatarTimer in ms: " + time);
        
        Intent intent = new Intent(AVATAR_TIMER_INTENT);
        
        mAvatarTimer.armTimer(time, intent);
    }
    
    private void disarmAvatarTimer()
    {
        Log.d("ScsCommander", "disarmAvatarTimer");
        
        mAvatarTimer.disarmTimer();
    }
    
    private void armVcardTimer(long time)
    {
        Log.d("ScsCommander", "armVcardTimer in ms: " + time);
        
        Intent intent = new Intent(VCARD_TIMER_INTENT);
        
        mVcardTimer.armTimer(time, intent);
    }
    
    private void disarmVcardTimer()
    {
        Log.d("ScsCommander", "disarmVcardTimer");
        
        mVcardTimer.disarmTimer();
    }
    
    /**
     * Ignores stale handles, then disarms the 20-second timeout. A missing vCard counts as a
     * failure even with SCS_OK. The retry is armed before the in-progress flag clears; by the time
     * it fires 5 seconds later the flag is false, so the timer path starts a new fetch rather than
     * treating it as a timeout.
     */
    private void onGetUserVcardResult(
        ScsResult                   result,
        String                            imBareJid, 
        UserVCard                   vcard, 
        int                               handle)
    {
        Log.d("ScsCommander", "onGetUserVcardResult handle " + handle + " jid " + imBareJid);
        
        if (handle != mGetVcardHandle)
        {
            Log.w("ScsCommander", "onGetUserVcardResult unknown handle " + handle + ":" + mGetVcardHandle);
            return;
        }
        
        disarmVcardTimer();
        
        synchronized (this)
        {
            if ((result == ScsResult.SCS_OK) && 
                (vcard != null))
            {
                // process the result
                Log.d("ScsCommander", "onGetUserVcardResult obtained own vcard: " + vcard.toFriendlyString());
    
                mFailureCounter = 0;
                setUserVCard(vcard, true);
            }
            else
            {
                scheduleGetVcardRetry();
                
                Log.e("ScsCommander", "onGetUserVcardResult failed to obtain own vcard " + result);
            }
            
            setGetVcardInProgress(false);
        }
    }
    
    /**
     * Any earlier pending avatar expiry is re-armed to a full 10 seconds from now.
     */
    private synchronized void scheduleSetAvatarRetry()
    {
        Log.d("ScsCommander", "scheduleSetAvatarRetry");
        
        armAvatarTimer(RETRY_AVATAR_TIMEOUT_IN_MSECS);
    }
    
    /**
     * Worked case: with the counter at 10 a retry is still armed and the counter becomes 11; the
     * next failure finds 11 > 10 and stops retrying until a reset.
     */
    private synchronized void scheduleGetVcardRetry()
    {
        Log.d("ScsCommander", "scheduleGetVcardRetry " + mFailureCounter);
        
        if (mFailureCounter <= FAILURE_COUNTER_LIMIT)
        {
            mFailureCounter++;
            
            armVcardTimer(RETRY_VCARD_TIMEOUT_IN_MSECS);
        }
        else
        {
            Log.d("ScsCommander", "scheduleGetVcardRetry too many failed retries " + mFailureCounter);
        }
    }
    
    private synchronized void cancelAvatarRetry()
    {
        Log.d("ScsCommander", "cancelAvatarRetry");
        
        disarmAvatarTimer();
    }
    
    private synchronized void cancelVcardRetry()
    {
        Log.d("ScsCommander", "cancelVcardRetry");
        
        disarmVcardTimer();
    }
    
    private void onReceiveBroadcastIntent(Intent intent)
    {
        Log.d("ScsCommander", "onReceiveBroadcastIntent intent: " + intent);
        
        // The avatar timer acts only while an image waits to be sent; after a cancel or a state
        // change it does nothing.
        if (intent.getAction().equals(AVATAR_TIMER_INTENT))
        {
            synchronized (this)
            {
                if (getSetAvatarState() == SetAvatarState.NEW_AVATAR_PENDING)
                {
                    Log.d("ScsCommander", "onReceiveBroadcastIntent setAvatar pending");
                
                    attemptSetOwnAvatar();
                }
            }
        }
        else if (intent.getAction().equals(VCARD_TIMER_INTENT))
        {
            // The vCard timer serves two purposes: with a fetch outstanding it is the 20-second
            // timeout, otherwise it is the 5-second retry delay.
            if (isGetVcardInProgress())
            {
                // complete the pending request as expired
                onGetUserVcardResult(ScsResult.SCS_EXPIRED, mOurJid, null, mGetVcardHandle);
                
                Log.d("ScsCommander", "onReceiveBroadcastIntent getUserVCard timed out");

                if (!mSent)
                {
                    mSent = true;
                    mApp.generateSilentReportAsync(new Exception("Operation getUserVCard expired"));
                }
            }
            else
            {
                // getUserVcard returns false when the agent is unavailable or refuses the request,
                // and each such failure advances the retry counter.
                if (!getUserVcard())
                {
                    scheduleGetVcardRetry();
                }
            }
        }
        else if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.SELF_AVATAR_UPDATED"))
        {
            AvatarData data = intent.getParcelableExtra("avatar_data");

            if (data != null)
            {
                // The extra's string form is used as the avatar hash and compared with the cached
                // vCard's hash.
                String avatarHash = data.toString();
                
                Log.d("ScsCommander", "onReceiveBroadcastIntent received avatar hash " + avatarHash);
                
                boolean queryVcard = false;
                
                synchronized (this)
                {
                    // check the current vcard's image's hash
                    
                    if (!isSelfVcardAvailable())
                    {
                        Log.i("ScsCommander", "onReceiveBroadcastIntent vcard not avail - obtain it");
                        
                        queryVcard = true;
                    }
                    else if (mOwnVcard.isAvatarHashDifferent(avatarHash))
                    {
                        Log.i("ScsCommander", "onReceiveBroadcastIntent avatar hash different - obtain vcard");
                        
                        queryVcard = true;
                    }

                    if (queryVcard)
                    {                
                        // obtain the new vcard
                        if (!isGetVcardInProgress())
                        {
                            if (!getUserVcard())
                            {
                                scheduleGetVcardRetry();
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Replaces the cached vCard and, for a non-null one, pushes its avatar bitmap and hash into
     * the avatar cache under our bare JID. Clearing with null leaves the avatar cache untouched,
     * and announce is set only after a successful fetch.
     */
    private synchronized void setUserVCard(UserVCard vcard, boolean announce)
    {
        mOwnVcard = vcard;

        if (vcard != null)
        {
            String avatarHash = vcard.getAvatarHash();
            
            Bitmap bitmap = vcard.getAvatarBitmap();
            
            mApp.getAvatarCacheManager().updateAvatar(mOurJid, bitmap, avatarHash);
        }

        if (announce)
        {
            announceSelfVCard();
        }
    }
    
    /**
     * Idempotent while already initialized; it also runs on restart, and the flag keeps the
     * listener, the timers and the receiver from being set up twice.
     */
    private synchronized void initialize()
    {
        Log.d("ScsCommander", "initialize " + mIsInitialized);
        
        if (mIsInitialized)
        {
            return;
        }
        
        mIsInitialized = true;
        
        // The listener must be started before any agent request passes it as a callback.
        mResultListener.start(mApp);
        
        setAvatarState(SetAvatarState.IDLE);
        
        mPendingImage = null;
        
        mAvatarTimer = new InsomniousTimer(mUser);
        mVcardTimer = new InsomniousTimer(mUser);
        
        IntentFilter filter = new IntentFilter();
        
        filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.SELF_AVATAR_UPDATED");
        
        mApp.getApplicationContext().registerReceiver(mReceiver, filter);
    }
    
    /**
     * Does nothing unless initialized. Unregisters first and disarms both timers, so no broadcast
     * or timer drives the state machine during teardown. Listeners are told the upload is idle,
     * and any running pick is abandoned.
     */
    private synchronized void terminate()
    {
        Log.d("ScsCommander", "terminate " + mIsInitialized);
        
        if (!mIsInitialized)
        {
            return;
        }
        
        mApp.getApplicationContext().unregisterReceiver(mReceiver);
        
        cancelAvatarRetry();
        cancelVcardRetry();
        
        setAvatarState(SetAvatarState.IDLE);
        
        mPendingImage = null;
        
        mAvatarPickerOwner = null;
        mAvatarPicker = null;
        
        announceSelfAvatarSetProgress(false);
        
        mIsInitialized = false;
        
        mResultListener.stop(mApp);
    }
        
    /**
     * Sent only after a successful fetch; receivers call getOwnVcard to read it.
     */
    private void announceSelfVCard()
    {
        Intent intent = new Intent(SELF_VCARD_AVAILABLE);
        
        intent.putExtra("bare_jid", mOurJid);
        
        mApp.sendBroadcast(intent);    
    }
    
    private void announceSelfAvatarSetProgress(boolean inProgress)
    {
        Intent intent = new Intent(SET_SELF_AVATAR_PROGRESS);
        
        intent.putExtra("bare_jid", mOurJid);
        intent.putExtra("is_busy", inProgress);
        
        mApp.sendBroadcast(intent);    
    }
        
    // XMPP need to be connected to perform this operation
    private boolean getUserVcard()
    {
        Log.d("ScsCommander", "getUserVcard");
        
        boolean success = true;
        
        synchronized (this)
        {
            if (isGetVcardInProgress())
            {
                Log.w("ScsCommander", "getUserVcard another attempt is in progress");
                
                return false;
            }
            
            setGetVcardInProgress(true);
        }
        
        ScsAgentService.LocalBinder binder = mApp.getScsAgent();
        
        if ((binder == null) || 
            !binder.isConnected())
        {
            Log.e("ScsCommander", "getUserVcard ScsAgent is null or not connected");
    
            success = false;
        }
        else
        {
            // A new handle per fetch makes results for older fetches fail the handle check.
            mGetVcardHandle = mApp.getNextHandle();
            
            // The timeout is armed before the request so that a result arriving straight away
            // still finds a timer to disarm.
            armVcardTimer(PROGRESS_VCARD_TIMEOUT_IN_MSECS);
            
            ScsResult rc = binder.getUserVCard(
                mOurJid, 
                mResultListener,
                mGetVcardHandle);
            
            if (ScsResult.SCS_OK != rc)
            {
                Log.w("ScsCommander", "getUserVcard scsAgent.getUserVCard failed rc: " + rc);
                
                disarmVcardTimer();
                
                success = false;
            }
        }            
        
        if (!success)
        {
            synchronized (this)
            {
                setGetVcardInProgress(false);
            }
        }

        return success;
    }
    
    // XMPP need to be connected to perform this operation
    public synchronized boolean setOwnAvatar(
        final byte []      imageBytes)
    {
        Log.d("ScsCommander", "setOwnAvatar");
        
        announceSelfAvatarSetProgress(true);
        
        mPendingImage = imageBytes;
        
        if ((getSetAvatarState() == SetAvatarState.SET_AVATAR_IN_PROGRESS) ||
            (getSetAvatarState() == SetAvatarState.SET_AVATAR_IN_PROGRESS_NEW_AVATAR_PENDING) ||
            (getSetAvatarState() == SetAvatarState.SET_AVATAR_IN_PROGRESS_CANCEL_PENDING))
        {
            Log.d("ScsCommander", "setOwnAvatar setAvatar is in progress - delaying");

            setAvatarState(SetAvatarState.SET_AVATAR_IN_PROGRESS_NEW_AVATAR_PENDING);
            
            return true;
        }
        
        if (getSetAvatarState() == SetAvatarState.NEW_AVATAR_PENDING_WAITING)
        {
            Log.d("ScsCommander", "setOwnAvatar not connected - delaying");
            
            return true;
        }
        
        setAvatarState(SetAvatarState.NEW_AVATAR_PENDING);
        
        return attemptSetOwnAvatar();
    }
    
    public synchronized boolean isSelfVcardAvailable()
    {
        return mOwnVcard != null;
    }
    
    public synchronized boolean isSetOwnAvatarBusy()
    {
        return getSetAvatarState() != SetAvatarState.IDLE;
    }
            
    // returns false if the cancel has to wait for a request in progress, true otherwise
    public synchronized boolean cancelOwnAvatarOperation()
    {
        boolean canceled = true;
        
        if (isSetOwnAvatarBusy())
        {
            // The retry timer is disarmed first so that a queued retry cannot send the image after
            // the cancel.
            cancelAvatarRetry();
        
            if ((getSetAvatarState() == SetAvatarState.SET_AVATAR_IN_PROGRESS) ||
                (getSetAvatarState() == SetAvatarState.SET_AVATAR_IN_PROGRESS_NEW_AVATAR_PENDING))
            {
                canceled = false;
                
                setAvatarState(SetAvatarState.SET_AVATAR_IN_PROGRESS_CANCEL_PENDING);
            }
            else
            {
                mPendingImage = null;
                
                setAvatarState(SetAvatarState.IDLE);
        
                announceSelfAvatarSetProgress(false);
            }
        }
        
        return canceled;
    }
        
    // avatar retry timer handler
    private synchronized boolean attemptSetOwnAvatar()
    {
        Log.d("ScsCommander", "attemptSetOwnAvatar");
        
        boolean success = true;
        
        if (getSetAvatarState() != SetAvatarState.NEW_AVATAR_PENDING)
        {
            Log.e("ScsCommander", "setOwnAvatar setAvatar wrong state " + getSetAvatarState().name());
            
            success = false;
        }
        else
        {
            byte[] imageBytes = mPendingImage;
            
            // Disarmed before sending so that a direct call and a queued retry do not both file a
            // request.
            cancelAvatarRetry();
            
            ScsAgentService.LocalBinder binder = mApp.getScsAgent();
            
            if ((binder == null) || 
                !binder.isConnected())
            {
                Log.w("ScsCommander", "attemptSetOwnAvatar ScsAgent is null or not connected - will retry later");
        
                // No timer is armed here; onXmppConnected resumes the send.
                setAvatarState(SetAvatarState.NEW_AVATAR_PENDING_WAITING);
            }
            else
            {
                mSetAvatarHandle = mApp.getNextHandle();
                
                if (ScsResult.SCS_OK == binder.setUserAvatar(mOurJid, imageBytes, mResultListener, mSetAvatarHandle))
                {
                    setAvatarState(SetAvatarState.SET_AVATAR_IN_PROGRESS);
                    
                    Log.d("ScsCommander", "attemptSetOwnAvatar succcessfully filed request");
                }
                else
                {
                    Log.w("ScsCommander", "attemptSetOwnAvatar request failed - will retry later");
                    
                    // The agent refused the request; the same image is retried after 10 seconds
                    // unless setOwnAvatar replaces it first.
                    setAvatarState(SetAvatarState.NEW_AVATAR_PENDING);
                    scheduleSetAvatarRetry();
                }
            }
        }
        
        return success;
    }
    
    /**
     * Null while no vCard is cached, for example between a disconnect and the next successful
     * fetch.
     */
    public synchronized Bitmap getOwnAvatar()
    {
        Bitmap avatar = null;
        
        if (mOwnVcard != null)
        {
            avatar = mOwnVcard.getAvatarBitmap();
        }
    
        return avatar;
    }
    
    /**
     * Unlike the other getters this read is not synchronized, and it returns null until a fetch
     * succeeds.
     */
    public UserVCard getOwnVcard()
    {
        return mOwnVcard;
    }
    
    @Override
    public String getComponentName()
    {
        return SelfVcardManager.class.getSimpleName();
    }

    @Override
    public void onApplicationStarted(ScsCommander app)
    {
        initialize();
    }

    @Override
    public void onApplicationShutdown(ScsCommander app, ScsCommander.AppShutdownOrigin origin)
    {
        terminate();
    }

    @Override
    public void onApplicationReconnect(ScsCommander app, ScsAgentService.LocalBinder binder)
    {
    }

    @Override
    public boolean onApplicationSettingsChanged(ScsCommander app)
    {
        return false;
    }

    @Override
    public void onUserImInfoObtained(ScsCommander app, ScsUserImInfo info)
    {
    }

    @Override
    public void onNetworkConnected(ScsCommander app)
    {
    }

    @Override
    public void onNetworkDisconnected(ScsCommander app)
    {
    }

    @Override
    public void onMediaMounted(ScsCommander app)
    {
    }

    @Override
    public void onMediaUnMounted(ScsCommander app)
    {
    }

    @Override
    public void onScsAgentServiceBound(ScsCommander app, ScsAgentService.LocalBinder binder)
    {
    }

    @Override
    public void onScsAgentServiceUnbound(ScsCommander app)
    {
    }

    /**
     * mOurJid is stored first because the fetch, the avatar cache update and the upload all
     * address it. The old vCard is dropped and the counter reset before fetching, and an upload
     * deferred while disconnected resumes now.
     */
    @Override
    public void onXmppConnected(ScsCommander app, XmppConnection con, boolean connected)
    {
        Log.d("ScsCommander", "onXmppConnected " + connected);
        
        if (connected)
        {
            mOurJid = con.getOurBareJid();
            
            // obtain the vcard
            
            setUserVCard(null, false);
            
            mFailureCounter = 0;
            
            // When this attempt fails, the retry path keeps trying every 5 seconds up to the
            // failure limit.
            if (!getUserVcard())
            {
                scheduleGetVcardRetry();
            }
            
            synchronized (this)
            {
                if (getSetAvatarState() == SetAvatarState.NEW_AVATAR_PENDING_WAITING)
                {
                    setAvatarState(SetAvatarState.NEW_AVATAR_PENDING);
                    
                    attemptSetOwnAvatar();
                }
            }
        }
    }

    @Override
    public synchronized void onXmppDisconnected(ScsCommander app)
    {
        Log.d("ScsCommander", "onXmppDisconnected");
        
        setUserVCard(null, false);
        
        cancelAvatarRetry();
        
        mFailureCounter = 0;
        
        if (getSetAvatarState() != SetAvatarState.IDLE)
        {
            setAvatarState(SetAvatarState.NEW_AVATAR_PENDING_WAITING);
            
            mSetAvatarHandle = mApp.getNextHandle();
        }
        
        cancelVcardRetry();
        
        if (isGetVcardInProgress())
        {
            setGetVcardInProgress(false);
            disarmVcardTimer();
            mGetVcardHandle = mApp.getNextHandle();
        }
    }

    @Override
    public void onAppOperational(ScsCommander app, ServerInformation serverInformation)
    {
    }

    @Override
    public void onApplicationRestarted(ScsCommander app)
    {
        initialize();
    }

    /**
     * Adapter given to SelfAvatarPicker: it holds the activity and the request codes for gallery,
     * camera and crop results, and routes a picked image into setOwnAvatar.
     */
    class AvatarPickerOwner
    implements SelfAvatarPicker.SelfAvatarPickerOwner
    {

        private Activity    mActivity;
        private int         mPickRc;
        private int         mSnapRc;
        private int         mCropRc;

        public AvatarPickerOwner(
            int pickRc,
            int snapRc,
            int cropRc)
        {
            mPickRc = pickRc;
            mSnapRc = snapRc;
            mCropRc = cropRc;
        }
        
        @Override
        public Activity getOwnerActivity()
        {
            return mActivity;
        }
        
        void setOwnerActivity(Activity activity)
        {
            mActivity = activity;
        }

        /**
         * Announces the pick before starting the upload, so listeners see the pick even if the
         * upload fails.
         */
        @Override
        public boolean avatarPicked(
            byte[] data,
            SelfAvatarPicker.AvatarSource source)
        {
            boolean success = true;
                        
            announceAvatarPick(data, source, null, ScsResult.SCS_OK);
            
            success = updateSelfAvatar(data, source);

            return success;
        }

        /**
         * Shows the error text to the user and broadcasts it as SCS_DECLINED, then clears the pick
         * so that a new one can start.
         */
        @Override
        public void finishedWithError(
            int textResourceId, SelfAvatarPicker.AvatarSource source)
        {
            announceAvatarPick(null, source, mApp.getString(textResourceId), ScsResult.SCS_DECLINED);

            mApp.getScsUserFeedbackRenderer().provideUserFeedback(
                mApp.getResources().getString(textResourceId), 
                ScsUserFeedbackRenderer.TextDuration.LENGTH_SHORT, 
                null);

            Log.d("ScsCommander", "finishedWithError setAvatar finished with error");

            synchronized(SelfVcardManager.this)
            {
                if (mAvatarPickerOwner == null)
                {
                    Log.e("ScsCommander", "setAvatar finish callback while not started");
                }
                
                mAvatarPickerOwner = null;
                mAvatarPicker = null;
            }
        }

        /**
         * Clearing both fields here is what lets the next startAvatarPickProcess succeed.
         */
        @Override
        public void finished()
        {
            Log.d("ScsCommander", "finished setAvatar finished successfully");
            
            synchronized(SelfVcardManager.this)
            {
                if (mAvatarPickerOwner == null)
                {
                    Log.e("ScsCommander", "setAvatar finish callback while not started");
                }
                
                mAvatarPickerOwner = null;
                mAvatarPicker= null;
            }
        }

        @Override
        public int getGalleryRequestHandle()
        {
            return mPickRc;
        }

        @Override
        public int getPhotoRequestHandle()
        {
            return mSnapRc;
        }

        @Override
        public int getCropRequestHandle()
        {
            return mCropRc;
        }

        /**
         * Announces the cancel as a pick with source CANCEL, then cancels the upload, which may
         * finish later if a request is outstanding.
         */
        @Override
        public void cancelPending()
        {
            announceAvatarPick(null, SelfAvatarPicker.AvatarSource.CANCEL, null, ScsResult.SCS_OK);
            
            cancelSelfAvatarPending();
        }

        /**
         * Cancel is offered whenever the upload state is not IDLE.
         */
        @Override
        public boolean getIsCancelEnabled()
        {
            return isSetSelfAvatarInProgress();
        }
    
        /**
         * Shows the generic failure text when setOwnAvatar reports false.
         */
        private boolean updateSelfAvatar(byte[] data, SelfAvatarPicker.AvatarSource source)
        {
            Log.d("ScsCommander", "updateSelfAvatar");
            
            boolean success = setOwnAvatar(data);
            
            if (!success)
            {
                mApp.getScsUserFeedbackRenderer().provideUserFeedback(
                    mApp.getResources().getString(R.string.operation_failed),
                    ScsUserFeedbackRenderer.TextDuration.LENGTH_SHORT, 
                    null);
            }
            
            return success;
        }
    
        private boolean cancelSelfAvatarPending()
        {
            Log.d("ScsCommander", "cancelSelfAvatarPending");
            
            return cancelOwnAvatarOperation();
        }
    
        private boolean isSetSelfAvatarInProgress()
        {
            Log.d("ScsCommander", "isSetSelfAvatarInProgress");
            
            return isSetOwnAvatarBusy();
        }
    }
}
