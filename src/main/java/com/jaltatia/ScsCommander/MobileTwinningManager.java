/*
 * Keeps this client's view of the server-side mobile twinning setting and of the telephony
 * do-not-disturb state, and sends user requests to change them through the SCS agent. Once the app
 * is operational it checks server capabilities, then asks in order whether twinning is allowed for
 * the user and which number is twinned. It tracks that progress in mInitState and re-issues the
 * pending query from a 30 second retry timer after transient failures. Query and set results
 * arrive on one shared ScsResultListener, while agent broadcasts update the same fields outside
 * that flow. DND state is mirrored into the DND_KEY shared preference and announced with
 * NEW_DND_STATE_ACTION when it changes.
 */
package com.jaltatia.ScsCommander;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.preference.PreferenceManager;

import com.jaltatia.ScsCommander.ServerCapabilitiesManager.ServerCapabilitiesManager;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsCallFacility;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsUserImInfo;
import com.jaltatia.ScsCommander.services.ScsAgent.ServerInformation;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppConnection;
import com.jaltatia.ScsCommander.utils.InsomniousTimer;

import java.util.HashMap;

public class MobileTwinningManager implements CommanderMgrComponentIf
{
    /**
     * Broadcast sent by setTelephonyDndActivatedFlag only when the DND value actually changes; its
     * boolean extra is "dnd_on_flag".
     */
    public static final String NEW_DND_STATE_ACTION = "com.jaltatia.ScsCommander/MobileTwinningManager.NEW_DND_STATE_ACTION";
    /**
     * Shared-preference key for the DND state; read in initialize and on settings changes, and
     * written on every setTelephonyDndActivatedFlag call.
     */
    public static final String DND_KEY = "DND_KEY";
    /**
     * Broadcast carrying the outcome of each set request; its "type" extra is TWIN_SET_DND or
     * TWIN_SET_NUMBER, which tells the two kinds apart.
     */
    public static final String TWIN_USER_ACTION = "com.jaltatia.ScsCommander.MobileTwinningManager.TWIN_USER_ACTION";
    public static final String TWIN_SET_DND = "twin_set_dnd";
    public static final String TWIN_SET_NUMBER = "twin_set_number";
    /**
     * Delay before a failed init query is re-issued: 30000 ms, i.e. 30 seconds.
     */
    private static final long RETRY_TIMER_MS = 30000;
    private static ScsLog Log = new ScsLog(MobileTwinningManager.class);
    
    private ScsCommander mApp;
    /**
     * Timer callback; the retry timer is built with this user in the constructor, and expiry is
     * routed to handleRetryTimerExpired.
     */
    private InsomniousTimer.InsomniousTimerUser mUser = new InsomniousTimer.InsomniousTimerUser ()
    {
        @Override
        public void onTimerExpired (Intent intent)
        {
            handleRetryTimerExpired (intent);
        }
    };
    private InsomniousTimer mRetryTimer;
    
    /**
     * Passed along with set requests and echoed back in results and TWIN_USER_ACTION broadcasts,
     * so listeners can tell which UI path started a change.
     */
    public static enum TwinningActionSource
    {
        TabbedFrameSetTwinNumber,
        QuickActionDndStateChange,
        SettingsDndStateChange;
    }
    
    /**
     * Init progress runs QUERYING_IS_FEATURE_ALLOWED, then QUERYING_TWINNED_NUMBER, then
     * COMPLETED. The retry timer re-issues the query that matches the current state. COMPLETED is
     * also reached when the server reports the query as not implemented or its response as
     * invalid.
     */
    public static enum InitState
    {
        QUERYING_IS_FEATURE_ALLOWED,
        QUERYING_TWINNED_NUMBER,
        COMPLETED;
    }
    
    /**
     * Stays null until onAppOperational sets it; a retry that fires while it is null or COMPLETED
     * only logs an error.
     */
    private InitState mInitState;

    /**
     * Guards initialize and terminate, so receiver registration and listener start and stop happen
     * at most once per cycle.
     */
    private boolean mInitialized = false;
    private boolean mbMobileTwinningEnabled, mbMobileTwinningFeatureAllowedForUser;
    private boolean mIsFeatureSupportedByServer;
    /**
     * Set only by a successful twinned-number query and cleared by cleanup; the getters that read
     * twinning state throw while it is false.
     */
    private boolean mbIsServerResponseObtained;
    private String mMobileTwinningNumber;
    /**
     * Maps each request handle to the caller's listener for set requests in flight. An entry is
     * removed when its result arrives or when the agent rejects the request up front. A null
     * requester is stored as it is and simply gets no callback.
     */
    private HashMap<Integer, ScsResultListener> mOutstandingTwinningRequests = new HashMap<Integer, ScsResultListener> ();
    
    private BroadcastReceiver mReceiver = new BroadcastReceiver ()
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            onReceiveBroadcastIntent (intent);

        }
    };
    /**
     * Single listener for every query and set sent to the agent. The toString() here is evaluated
     * on the enclosing manager and passed to the listener's constructor. The listener is started
     * in initialize and stopped in terminate.
     */
    private ScsResultListener mResultListener = new ScsResultListener (toString ())
    {
        @Override
        public void onQueryTwinningAllowedResult (ScsResult result, String errorString, boolean allowed, int handle)
        {
            // SCS_OK moves on to the number query. Not implemented or an invalid response marks
            // the feature unsupported and ends init without a retry. Any other result keeps the
            // state and retries after RETRY_TIMER_MS.
            if (result == ScsResult.SCS_OK)
            {
                mbMobileTwinningFeatureAllowedForUser = allowed;
                Log.d ("ScsCommander", "onQueryTwinningResult OK: mbMobileTwinningEnabled=" + mbMobileTwinningEnabled + ";  mMobileTwinningNumber=" + mMobileTwinningNumber + "; mbMobileTwinningFeatureAllowedForUser=" + mbMobileTwinningFeatureAllowedForUser);
                
                queryTwinnedNumberFromServer ();
                mInitState = InitState.QUERYING_TWINNED_NUMBER;
            }
            else if (result == ScsResult.SCS_NOT_IMPLEMENTED || result == ScsResult.SCS_INVALID_RESPONSE)
            {
                Log.e ("ScsCommander", "onQueryTwinningResult not supported by server - do not re-attempt");
                mIsFeatureSupportedByServer = false;
                mInitState = InitState.COMPLETED;
            }
            else
            {
                Log.e ("ScsCommander", "onQueryTwinningResult failed - rescheduling query: " + result + "; " + errorString);
                armRetryTimer ();
            }
        }
        
        @Override
        public void onQueryTwinningNumberResult (ScsResult eResult, String ErrorString, boolean MobileTwinningOn, String MobileTwinningNumber, int Handle)
        {
            // Same three-way handling as the allowed query; only the OK path records the number
            // and unlocks the guarded getters.
            if (eResult == ScsResult.SCS_OK)
            {
                mbMobileTwinningEnabled = MobileTwinningOn;
                mMobileTwinningNumber = MobileTwinningNumber;
                mbIsServerResponseObtained = true;
                Log.d ("ScsCommander", "onQueryTwinningResult OK: mbMobileTwinningEnabled=" + mbMobileTwinningEnabled + ";  mMobileTwinningNumber=" + mMobileTwinningNumber + "; mbMobileTwinningFeatureAllowedForUser=" + mbMobileTwinningFeatureAllowedForUser);
                
                mInitState = InitState.COMPLETED;
            }
            else if (eResult == ScsResult.SCS_NOT_IMPLEMENTED || eResult == ScsResult.SCS_INVALID_RESPONSE)
            {
                Log.e ("ScsCommander", "onQueryTwinningResult not supported by server - do not re-attempt");
                mIsFeatureSupportedByServer = false;
                mInitState = InitState.COMPLETED;
            }
            else
            {
                Log.e ("ScsCommander", "onQueryTwinningResult failed - rescheduling query: " + eResult + "; " + ErrorString);
                armRetryTimer ();
            }
        }
        
        @Override
        public void onQueryTelephonyDndStateResult (ScsResult eResult, String ErrorString, boolean DndOn, int Handle)
        {
            // A failed DND query is only logged; unlike the twinning queries, it is never retried.
            if (eResult == ScsResult.SCS_OK)
            {
                setTelephonyDndActivatedFlag (DndOn);
                Log.d ("ScsCommander", "onQueryTelephonyDndStateResult OK: enabled = " + mbTelephonyDndActivated);
            }
            else
            {
                Log.e ("ScsCommander", "onQueryTelephonyDndStateResult failed " + eResult + "; " + ErrorString);
            }
        }
        
        // Both set callbacks hand off to the manager's private handlers, which route the result to
        // the original requester and broadcast it.
        @Override
        public void onSetTwinningResult (ScsResult eResult, boolean NewKind, String MobileTwinningNumber, TwinningActionSource Source, String ErrorString, int Handle)
        {
            Log.d ("ScsCommander", "onSetTwinningResult received result for onSetTwinningResult: "+eResult.toString());
            onSetTwinNumberResult (eResult, NewKind, MobileTwinningNumber, Source, ErrorString, Handle);
        }
        
        @Override
        public void onSetTelephonyDndResult (ScsResult eResult, boolean NewKind, TwinningActionSource Source, String ErrorString, int Handle)
        {
            Log.d ("ScsCommander", "onSetTelephonyDndResult received result for onSetTwinningResult: "+eResult.toString());
            onSetDndResult (eResult, NewKind, Source, ErrorString, Handle);
        }
    };
    private boolean mbTelephonyDndActivated = false;

    
    /**
     * Only stores the app and builds the retry timer; the receiver and the result listener stay
     * inactive until initialize runs from onApplicationStarted or onApplicationRestarted.
     */
    public MobileTwinningManager (ScsCommander commander)
    {
        mApp = commander;
        mRetryTimer = new InsomniousTimer (mUser);
    }

    /**
     * Forwards the result to the requester registered under the handle, if any, then broadcasts it
     * whatever the result was. This method does not touch mMobileTwinningNumber or
     * mbMobileTwinningEnabled; in this class those change only in the number-query result and the
     * TWINNING_CHANGED broadcast handler.
     */
    private void onSetTwinNumberResult (ScsResult eResult, boolean newKind, String twinNumber, TwinningActionSource source, String ErrorString, int Handle)
    {
        Log.d ("ScsCommander", "onSetTwinNumberResult " + eResult + ":" + Handle);
        // remove, not get, so each handle is answered once; a second result for the same handle
        // finds nothing to forward.
        ScsResultListener awaitingAnswer = mOutstandingTwinningRequests.remove (Handle);
        if (awaitingAnswer != null)
        {
            awaitingAnswer.onSetTwinningResult (eResult, newKind, twinNumber, source, ErrorString, Handle);
        }
        announceSetTwinningNumberEvent (newKind, source, eResult);
    }
    
    private void onSetDndResult (ScsResult eResult, boolean newKind, TwinningActionSource source, String ErrorString, int Handle)
    {
        Log.d ("ScsCommander", "onSetDndResult " + eResult + ":" + Handle);
        ScsResultListener awaitingAnswer = mOutstandingTwinningRequests.remove (Handle);
        if (awaitingAnswer != null)
        {
            awaitingAnswer.onSetTelephonyDndResult (eResult, newKind, source, ErrorString, Handle);
        }
        // On success the requested value becomes the cached state. On failure the current value is
        // passed back in: no broadcast fires because it is unchanged, but DND_KEY is rewritten.
        // For example, a preference flipped to true by the settings screen is put back to false
        // when the server refuses the change.
        if (eResult == ScsResult.SCS_OK)
        {
            setTelephonyDndActivatedFlag (newKind);
            
        }
        else
        {
            //in case of failure we simply update whatever we have
            setTelephonyDndActivatedFlag (mbTelephonyDndActivated);
        }
        // The broadcast carries the requested value, not the resulting one, so receivers must
        // check scs_result before trusting new_kind.
        announceSetDndEvent (newKind, source, eResult);
    }
    
    /**
     * Extras are type, new_kind as the string "true" or "false", source as the enum (Serializable)
     * and scs_result as the enum ordinal. Receivers parse the string and map the ordinal back
     * through ScsResult.values().
     */
    private void announceSetTwinningNumberEvent (boolean newKind, TwinningActionSource source, ScsResult scsResult)
    {
        Intent intent = new Intent (TWIN_USER_ACTION);
        intent.putExtra ("type", TWIN_SET_NUMBER);
        intent.putExtra ("new_kind", Boolean.toString (newKind));
        intent.putExtra ("source", source);
        intent.putExtra ("scs_result", scsResult.ordinal ());
        mApp.getApplicationContext().sendBroadcast (intent);
    }
    
    private void announceSetDndEvent (boolean newKind, TwinningActionSource source, ScsResult scsResult)
    {
        Intent intent = new Intent (TWIN_USER_ACTION);
        intent.putExtra ("type", TWIN_SET_DND);
        intent.putExtra ("new_kind", Boolean.toString (newKind));
        intent.putExtra ("source", source);
        intent.putExtra ("scs_result", scsResult.ordinal ());
        mApp.getApplicationContext().sendBroadcast (intent);
    }

    /**
     * True only after onAppOperational found server support and the user is allowed, whether by
     * query, by broadcast or by the capability fallback; cleanup makes it false.
     */
    public boolean isFeatureSupported ()
    {
        return mIsFeatureSupportedByServer && mbMobileTwinningFeatureAllowedForUser;
    }

    public boolean isServerResponseObtained ()
    {
        return mbIsServerResponseObtained;
    }

    /**
     * Throws until a number query has succeeded since the last cleanup; callers should check
     * isServerResponseObtained first.
     */
    public boolean isMobileTwinningEnabled () throws RuntimeException
    {
        if (!isServerResponseObtained ())
            throw new RuntimeException ("Cannot be callsed unless isServerResponseObtained returns true");
        
        return mbMobileTwinningEnabled;
    }
    
    public String getMobileTwinningNumber () throws RuntimeException
    {
        if (!isServerResponseObtained ())
            throw new RuntimeException ("Cannot be callsed unless isServerResponseObtained returns true");
        
        return mMobileTwinningNumber;
    }

    /**
     * Registers the requester under the handle before calling the agent, so the later result on
     * mResultListener can find it. With no agent bound it returns SCS_INVALID_STATE and broadcasts
     * nothing. A synchronous agent error drops the entry and broadcasts the failure at once.
     */
    public ScsResult setTelephonyDndState (boolean enabled, ScsResultListener requester, int handle, TwinningActionSource source)
    {
        Log.d ("ScsCommander", "setTelephonyDndState state: " + enabled + " handle " + handle);
        ScsAgentService.LocalBinder agent = mApp.getScsAgent ();
        if (agent != null)
        {
            // A reused handle replaces the older requester, which will then never be called back.
            ScsResultListener old = mOutstandingTwinningRequests.put (handle, requester);
            if (old != null)
            {
                Log.w ("ScsCommander", "setTelephonyDndState old request for same handle: " + handle);
            }
            ScsResult res = agent.setTelephonyDndState (enabled, mResultListener, handle, source);
            if (res != ScsResult.SCS_OK)
            {
                /* remove the entry from our map of outstanding requests, since it had not been added successfully in scs agent */
                mOutstandingTwinningRequests.remove (handle);
                announceSetDndEvent (enabled, source, res);
            }
            return res;
        }
        else
        {
            return ScsResult.SCS_INVALID_STATE;
        }
    }
    
    public ScsResult setMobileTwinning (boolean enabled, String twinningNumber, ScsResultListener requester, int handle, TwinningActionSource source)
    {
        Log.d ("ScsCommander", "setMobileTwinning enable: "+enabled+" number: "+twinningNumber+" handle "+handle);
        ScsAgentService.LocalBinder agent = mApp.getScsAgent ();
        if (agent != null)
        {
            ScsResultListener old = mOutstandingTwinningRequests.put (handle, requester);
            if (old != null)
            {
                Log.w ("ScsCommander", "setMobileTwinning old request for same handle: " + handle);
            }
            // When disabling, the cached number is sent and the twinningNumber argument is
            // ignored.
            ScsResult res = agent.setMobileTwinningNumber (enabled, enabled ? twinningNumber : mMobileTwinningNumber, mResultListener, handle, source);
            if (res != ScsResult.SCS_OK)
            {
                /* remove the entry from our map of outstanding requests, since it had not been added successfully in scs agent */
                mOutstandingTwinningRequests.remove (handle);
                // On rejection, the announced kind is true only when enabling with a non-empty
                // number; for example, enabled=true with "" announces false.
                announceSetTwinningNumberEvent ((enabled && twinningNumber != null && twinningNumber.length() > 0), source, res);
            }
            return res;
        }
        else
        {
            return ScsResult.SCS_INVALID_STATE;
        }
    }
    
    /**
     * Maps the twinned number to a call facility. It returns work when twinning is off; otherwise
     * the first of cell, home and name_or_number whose last whole number equals the twinned
     * number. If nothing matches or the number is unknown, it returns null. For example, a twinned
     * number equal to the home entry but not to the cell entry returns home.
     */
    public ScsCallFacility getMobileTwinningCallFacility () throws RuntimeException
    {
        if (!isServerResponseObtained ())
            throw new RuntimeException ("Cannot be called unless isServerResponseObtained returns true");

        if (mbMobileTwinningEnabled == false)
        {
            Log.d ("ScsCommander", "getMobileTwinningCallFacility: twinning disabled");

            return new ScsCallFacility (ScsCallFacility.Facility.work);
        }
        if (mMobileTwinningNumber != null)
        {
            Log.d ("ScsCommander", "getMobileTwinningCallFacility: twinning number " + mMobileTwinningNumber);
            
            CallFacilityManager manager = mApp.getCallFacilityManager();
            ScsCallFacility cf = new ScsCallFacility (ScsCallFacility.Facility.cell);
            // String.equals is an exact match, so any formatting difference between the stored and
            // twinned numbers gives no match.
            String num = manager.getWholeLastNumber (cf);
            if (mMobileTwinningNumber.equals (num))
                return cf;
            cf = new ScsCallFacility (ScsCallFacility.Facility.home);
            num = manager.getWholeLastNumber (cf);
            if (mMobileTwinningNumber.equals (num))
                return cf;
            cf = new ScsCallFacility (ScsCallFacility.Facility.name_or_number);
            num = manager.getWholeLastNumber (cf);
            if (mMobileTwinningNumber.equals (num))
            {
                // The name_or_number facility also needs the number itself set on it before it is
                // returned.
                cf.setNameOrNumber (mMobileTwinningNumber);
                return cf;
            }
        }
        return null;
    }
    
    /**
     * Same matching as getMobileTwinningCallFacility, but it ignores the enabled flag, so it
     * reports which facility holds the twinned number even when twinning is off.
     */
    public ScsCallFacility getMobileTwinningNumberCallFacilityMatch () throws RuntimeException
    {
        if (!isServerResponseObtained ())
            throw new RuntimeException ("Cannot be called unless isServerResponseObtained returns true");

        if (mMobileTwinningNumber != null)
        {
            Log.d ("ScsCommander", "getMobileTwinningNumberCallFacilityMatch: twinning number " + mMobileTwinningNumber);
            
            CallFacilityManager manager = mApp.getCallFacilityManager();
            ScsCallFacility cf = new ScsCallFacility (ScsCallFacility.Facility.cell);
            String num = manager.getWholeLastNumber (cf);
            Log.d ("ScsCommander", "getMobileTwinningNumberCallFacilityMatch: cell number " + num);
            if (mMobileTwinningNumber.equals (num))
                return cf;
            cf = new ScsCallFacility (ScsCallFacility.Facility.home);
            num = manager.getWholeLastNumber (cf);
            Log.d ("ScsCommander", "getMobileTwinningNumberCallFacilityMatch: home number " + num);
            if (mMobileTwinningNumber.equals (num))
                return cf;
            cf = new ScsCallFacility (ScsCallFacility.Facility.name_or_number);
            num = manager.getWholeLastNumber (cf);
            Log.d ("ScsCommander", "getMobileTwinningNumberCallFacilityMatch: custom number " + num);
            if (mMobileTwinningNumber.equals (num))
            {
                cf.setNameOrNumber (mMobileTwinningNumber);
                return cf;
            }
        }
        return null;
    }
    
    /**
     * Cached DND state, kept in step with DND_KEY by setTelephonyDndActivatedFlag.
     */
    public boolean isTelephonyDndActivated ()
    {
        return mbTelephonyDndActivated;
    }

    // implements CommanderMgrComponentIf

    @Override
    public String getComponentName ()
    {
        return MobileTwinningManager.class.getSimpleName ();
    }

    @Override
    public void onApplicationStarted (ScsCommander commander)
    {
        // Start and restart both go through initialize, which returns at once if already
        // initialized.
        initialize ();
    }

    @Override
    public void onApplicationRestarted (ScsCommander commander)
    {
        initialize ();
    }
    
    /**
     * Runs the init queries from the beginning, with capabilities deciding the path. Without
     * MobileTwinning, the feature is marked unsupported and no twinning query is made. Without
     * MobileTwinningFeatureStateReporting, the allowed query is skipped and the user is assumed
     * allowed. DND is queried in every case.
     */
    @Override
    public void onAppOperational (ScsCommander commander, ServerInformation serverInfo)
    {
        Log.d ("ScsCommander", "onAppOperational");
        ServerCapabilitiesManager capabilities = mApp.getServerCapabilitiesManager();
        if (capabilities.isSupported ("MobileTwinning", false, false))
        {
            mIsFeatureSupportedByServer = true;
            if (capabilities.isSupported ("MobileTwinningFeatureStateReporting", false, false))
            {
                mInitState = InitState.QUERYING_IS_FEATURE_ALLOWED;
                queryIsFeatureAllowedFromServer ();
            }
            else
            {
                Log.i ("ScsCommander", "onAppOperational: server does not support QueryMobileTwinningAllowed, assume twinning is allowed for user");
                mbMobileTwinningFeatureAllowedForUser = true;
                mInitState = InitState.QUERYING_TWINNED_NUMBER;
                queryTwinnedNumberFromServer ();
            }
        }
        else
        {
            Log.d ("ScsCommander", "onOperational MOBILE_CALL_TWINNING feature not supported");
            mIsFeatureSupportedByServer = false;
        }
        queryTelephonyDndFromServer ();
    }
    
    /**
     * Each query takes a fresh handle from the app, and these handles are never put in
     * mOutstandingTwinningRequests because query results are used only here. A synchronous error
     * or a missing agent arms the retry timer; the answer itself arrives in mResultListener.
     */
    private void queryIsFeatureAllowedFromServer ()
    {
        ScsAgentService.LocalBinder scsAgent = mApp.getScsAgent ();
        if (scsAgent != null)
        {
            ScsResult res = scsAgent.queryMobileTwinningAllowed (mResultListener, mApp.getNextHandle ());
            if (res != ScsResult.SCS_OK)
            {
                Log.e ("ScsCommander", "queryIsFeatureAllowedFromServer failed " + res);
                armRetryTimer ();
            }
        }
        else
        {
            Log.d ("ScsCommander", "queryIsFeatureAllowedFromServer agent is null");
            armRetryTimer ();
        }
    }
    
    private void queryTwinnedNumberFromServer ()
    {
        ScsAgentService.LocalBinder scsAgent = mApp.getScsAgent ();
        if (scsAgent != null)
        {
            ScsResult res = scsAgent.queryMobileTwinningNumber (mResultListener, mApp.getNextHandle ());
            if (res != ScsResult.SCS_OK)
            {
                Log.e ("ScsCommander", "queryTwinnedNumberFromServer failed " + res);
                armRetryTimer ();
            }
        }
        else
        {
            Log.d ("ScsCommander", "queryTwinnedNumberFromServer agent is null");
            armRetryTimer ();
        }
    }

    /**
     * Unlike the other two queries, a failure here is only logged and never retried.
     */
    private void queryTelephonyDndFromServer ()
    {
        ScsAgentService.LocalBinder scsAgent = mApp.getScsAgent ();
        if (scsAgent != null)
        {
            ScsResult res = scsAgent.queryTelephonyDndSetting (mResultListener, mApp.getNextHandle ());
            if (res != ScsResult.SCS_OK)
            {
                Log.e ("ScsCommander", "queryTelephonyDndFromServer failed " + res);
            }
        }
        else
        {
            Log.d ("ScsCommander", "queryTelephonyDndFromServer agent is null");
        }
    }

    @Override
    public void onApplicationReconnect (ScsCommander commander, ScsAgentService.LocalBinder mCommBinder)
    {
    	// Nothing to do here
    }
    
    @Override
    public void onApplicationShutdown (ScsCommander commander, com.jaltatia.ScsCommander.ScsCommander.AppShutdownOrigin appShutdownOrigin)
    {
        terminate ();
    }
    
    /**
     * If the DND preference differs from the cached state, the new value is pushed to the server
     * with no requester and handle 0. The result then only reaches onSetDndResult and its
     * broadcast. Returns false in every case.
     */
    @Override
    public boolean onApplicationSettingsChanged (ScsCommander commander)
    {
        boolean newDnd = PreferenceManager.getDefaultSharedPreferences (mApp.getApplicationContext()).getBoolean (DND_KEY, false);
        if (newDnd != mbTelephonyDndActivated)
        {
            Log.d ("ScsCommander", "onApplicationSettingsChanged DND setting changed "+newDnd);
            ScsResult res = setTelephonyDndState (newDnd, null, 0, TwinningActionSource.SettingsDndStateChange);
            if (res != ScsResult.SCS_OK)
            {
                Log.e ("ScsCommander", "setTelephonyDndState failed " + res);
                // On rejection, rewriting the cached value puts DND_KEY back to the state last
                // held, undoing the preference edit.
                setTelephonyDndActivatedFlag (mbTelephonyDndActivated);
            }
        }
        return false;
    }
    
    @Override
    public void onScsAgentServiceBound (ScsCommander commander, ScsAgentService.LocalBinder binder)
    {
    }

    @Override
    public void onScsAgentServiceUnbound (ScsCommander commander)
    {
    }

    @Override
    public void onXmppConnected (ScsCommander commander, XmppConnection xmppConnection, boolean reconnecting)
    {
        // A fresh connection resets cached state; a reconnect keeps it.
        if (reconnecting == false)
        {
        	cleanup ();
        }
    }

    @Override
    public void onXmppDisconnected (ScsCommander commander)
    {
    	// Clears cached flags and any pending retry; the init queries run again only on the next
    	// onAppOperational.
    	cleanup ();
    }

    @Override
    public void onNetworkConnected (ScsCommander commander)
    {
    }

    @Override
    public void onNetworkDisconnected (ScsCommander commander)
    {
    }

    @Override
    public void onMediaMounted (ScsCommander commander)
    {
    }

    @Override
    public void onMediaUnMounted (ScsCommander commander)
    {
    }

    @Override
    public void onUserImInfoObtained (ScsCommander commander, ScsUserImInfo info)
    {
    }
    
    /**
     * Agent broadcasts update state outside the query flow; none of them sets
     * mbIsServerResponseObtained.
     */
    private void onReceiveBroadcastIntent (Intent intent)
    {
        Log.d ("ScsCommander", "onReceiveBroadcastIntent intent: " + intent);
        if (intent.getAction ().equals ("com.jaltatia.ScsCommander.ScsAgent.intent.action"+".TWINNING_CHANGED"))
        {
            if (intent.getStringExtra ("twinning_number") != null)  //keep the previous number when none is sent
            {
                mMobileTwinningNumber = intent.getStringExtra ("twinning_number");
            }
            // A missing twinning_flag extra reads as false, meaning disabled.
            mbMobileTwinningEnabled = intent.getBooleanExtra ("twinning_flag", false);
            Log.d ("ScsCommander", "onReceiveBroadcastIntent: new settings mbMobileTwinningEnabled=" + mbMobileTwinningEnabled + ";  mMobileTwinningNumber=" + mMobileTwinningNumber);
        }
        else if (intent.getAction ().equals ("com.jaltatia.ScsCommander.ScsAgent.intent.action"+".TWINNING_ALLOWED_CHANGED"))
        {
            mbMobileTwinningFeatureAllowedForUser = intent.getBooleanExtra ("twinning_allowed", false);
            Log.d ("ScsCommander", "onReceiveBroadcastIntent: new setting = mbMobileTwinningFeatureAllowedForUser: " + mbMobileTwinningFeatureAllowedForUser);
        }
        else if (intent.getAction ().equals ("com.jaltatia.ScsCommander.ScsAgent.intent.action"+".SCS_AGENT_DND_STATE_CHANGED"))
        {
            setTelephonyDndActivatedFlag (intent.getBooleanExtra ("dnd_on_flag", false));
            Log.d ("ScsCommander", "onReceiveBroadcastIntent: new setting = mbTelephonyDndActivated: " + mbTelephonyDndActivated);
        }
    }
    
    /**
     * Repeated calls return at once. The first call starts the listener, registers for the three
     * agent actions and seeds the DND cache.
     */
    private void initialize ()
    {
        Log.d ("ScsCommander", "initialize " + mInitialized);
        if (mInitialized)
            return;
        mInitialized  = true;
        mResultListener.start (mApp);
        IntentFilter filter = new IntentFilter ();
        filter.addAction ("com.jaltatia.ScsCommander.ScsAgent.intent.action"+".TWINNING_CHANGED");
        filter.addAction ("com.jaltatia.ScsCommander.ScsAgent.intent.action"+".TWINNING_ALLOWED_CHANGED");
        filter.addAction ("com.jaltatia.ScsCommander.ScsAgent.intent.action"+".SCS_AGENT_DND_STATE_CHANGED");
        // From Android 13 (TIRAMISU) the receiver is registered with RECEIVER_NOT_EXPORTED, so
        // broadcasts from other apps do not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            mApp.getApplicationContext().registerReceiver (mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            mApp.getApplicationContext().registerReceiver (mReceiver, filter);
        }
        // Assigned directly rather than through setTelephonyDndActivatedFlag, so no
        // NEW_DND_STATE_ACTION broadcast and no preference write happen at start.
        mbTelephonyDndActivated = PreferenceManager.getDefaultSharedPreferences (mApp.getApplicationContext()).getBoolean (DND_KEY, false);
    }
    
    /**
     * The mInitialized check stops a second call from unregistering the receiver again, which
     * Android rejects with an exception.
     */
    private void terminate ()
    {
        Log.d ("ScsCommander", "terminate " + mInitialized);
        if (!mInitialized)
            return;
        cleanup ();
        mInitialized = false;
        mResultListener.stop (mApp);
        mApp.getApplicationContext().unregisterReceiver (mReceiver);
    }
    
    /**
     * Resets the per-connection state: the response flag, any pending retry, the support and
     * allowed flags, and DND. Setting DND to false broadcasts and writes the preference if it was
     * on. mInitState, the cached number and the enabled flag keep their values.
     */
    private synchronized void cleanup ()
    {
        mbIsServerResponseObtained = false;
        disarmRetryTimer ();
        mIsFeatureSupportedByServer = false;
        mbMobileTwinningFeatureAllowedForUser = false;
        setTelephonyDndActivatedFlag (false);
    }
    
    /**
     * Broadcasts only on a real change, but writes DND_KEY on every call with a synchronous
     * commit, so callers can pass the current value just to resync the preference.
     */
    private void setTelephonyDndActivatedFlag (boolean newDnd)
    {
        if (newDnd != mbTelephonyDndActivated)
        {
            Log.d ("ScsCommander", "setTelephonyDndActivatedFlag: new value: "+newDnd);
            mbTelephonyDndActivated = newDnd;
            Intent intent = new Intent ();
            intent.setAction (MobileTwinningManager.NEW_DND_STATE_ACTION);
            intent.putExtra ("dnd_on_flag", newDnd);
            mApp.sendBroadcast (intent);
        }
        PreferenceManager.getDefaultSharedPreferences (mApp.getApplicationContext()).edit ().putBoolean (DND_KEY, newDnd).commit ();
    }
    
    /**
     * The intent is ignored; the query to re-issue is chosen from mInitState.
     */
    private void handleRetryTimerExpired (Intent intent)
    {
        Log.d ("ScsCommander", "handleRetryTimerExpired: retrying to seed mobile twinning data: " + mInitState);
        if (mInitState == InitState.QUERYING_IS_FEATURE_ALLOWED )
        {
            queryIsFeatureAllowedFromServer ();
        }
        else if (mInitState == InitState.QUERYING_TWINNED_NUMBER)
        {
            queryTwinnedNumberFromServer ();
        }
        else
        {
            Log.e ("ScsCommander", "handleRetryTimerExpired: invalid state");
        }
    }

    private void armRetryTimer ()
    {
        // Only an action is set; the handler reads no data from this intent.
        Intent intent = new Intent ("com.jaltatia.ScsCommander.MobileTwinningManager." + "dummy");
        mRetryTimer.armTimer (RETRY_TIMER_MS, intent);
    }

    private void disarmRetryTimer ()
    {
        Log.d ("ScsCommander", "Disarming timer");
        mRetryTimer.disarmTimer ();
    }

}
