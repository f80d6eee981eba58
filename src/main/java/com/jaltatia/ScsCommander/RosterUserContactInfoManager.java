package com.jaltatia.ScsCommander;

import com.jaltatia.ScsCommander.DirectoryManager.AsyncResultHandler;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsUserImInfo;
import com.jaltatia.ScsCommander.services.ScsAgent.ServerInformation;
import com.jaltatia.ScsCommander.services.ScsAgent.UserContactInfo;
import com.jaltatia.ScsCommander.services.ScsAgent.UserVCard;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppConnection;
import com.jaltatia.ScsCommander.utils.OneShotScsResultListener;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Retrieves user contact information by jid.
 * This class keeps a jid based cache of the retrieved information.
 */
public class RosterUserContactInfoManager implements CommanderMgrComponentIf {
    /**
     * How long a cached record stays valid.
     */
    private static final long CACHE_RETAIN_PERIOD_MILI = 10 * 60 * 1000;// 10 min

    private static ScsLog Log = new ScsLog(RosterUserContactInfoManager.class);

    /**
     * Component state variables.
     */
    private boolean mInitialized = false;
    /**
     * Chooses between the PAUC request and the vCard fallback. It is false until onAppOperational
     * finds the capability, and false again after an xmpp disconnect.
     */
    private boolean mIsFeatureSupported = false;

    /**
     * Soft references to cached records.
     * Key will be JID.
     */
    private HashMap<String, SoftReference<ContactInfoCacheRecord>> mCache;
    /**
     * Contains records for in progress operations.
     */
    private HashMap<String, List<AsyncResultHandler<UserContactInfo>>> mInProgress;

    /**
     * Initializes the member variables.
     *
     * @param scsCmdr
     */
    RosterUserContactInfoManager(ScsCommander scsCmdr) {
        // Both maps are only read or changed while this object's monitor is held.
        mCache = new HashMap<String, SoftReference<ContactInfoCacheRecord>>();
        mInProgress = new HashMap<String, List<AsyncResultHandler<UserContactInfo>>>();
    }

    /**
     * Class to retain UserContactInfo with its timestamp
     */
    class ContactInfoCacheRecord {
        private UserContactInfo mInfo;
        long mTimestamp;

        /**
         * Default constructor.
         *
         * @param userContactInfo
         * @param timestamp       contains the timestamp the information stored.
         */
        public ContactInfoCacheRecord(UserContactInfo userContactInfo, long timestamp) {
            Log.d("ScsCommander", "ContactInfoCacheRecord:::ctor " +  this);

            mInfo = userContactInfo;
            mTimestamp = timestamp;
        }

        public UserContactInfo getInfo() {
            return mInfo;
        }

        public void setInfo(UserContactInfo userContactInfo) {
            mInfo = userContactInfo;
        }

        public long getTimestamp() {
            return mTimestamp;
        }

        public void setTimestamp(long timestamp) {
            mTimestamp = timestamp;
        }

        /**
         * Only logs, which shows when a soft-referenced record has been collected.
         */
        @Override
        protected void finalize() throws Throwable {
            Log.d("ScsCommander", "ContactInfoCacheRecord:::finalize " + this);
            super.finalize();
        }
    }

    /**
     * Clears UserContactInfo cache.
     */
    private synchronized void clearInfoCache() {
        Log.d("ScsCommander", "clearInfoCache");
        mCache.clear();
    }

    /**
     * Helper method to add jid and info on the cache.
     *
     * @param jid   - the jid of the contact.
     * @param info
     */
    synchronized private void addInfoToCache(String jid, UserContactInfo info) {
        Log.d("ScsCommander", "addInfoToCache jid : " + jid);
        // A null jid or info is not stored, so the next lookup for that jid goes to the server
        // again.
        if (info != null && jid != null) {
            // The timestamp is taken when the result arrives, not when the request was sent.
            mCache.put(jid, new SoftReference<ContactInfoCacheRecord>(
                    new ContactInfoCacheRecord(info, System.currentTimeMillis())));
        }
    }

    /**
     * Method returns the UserContactInfo from cache.
     * If the record has expired or the SoftReference was cleared then removes the entry from the hashmap also.
     *
     * @param jid
     * @return
     */
    synchronized private UserContactInfo getInfoFromCache(String jid) {
        UserContactInfo info = null;
        if (jid != null) {
            SoftReference<ContactInfoCacheRecord> sRef = mCache.get(jid);
            if (sRef != null) {
                ContactInfoCacheRecord record = sRef.get();
                if (record != null) {
                    // A record is served while the current time is at most its timestamp plus
                    // 600000 ms (10 min). One stored at 1000 ms is still returned at 601000 ms and
                    // dropped at 601001 ms.
                    if (System.currentTimeMillis() > (record.getTimestamp() + CACHE_RETAIN_PERIOD_MILI)) {
                        Log.d("ScsCommander", "getInfoFromCache info expired for : " + jid);
                        // Expired and cleared entries are removed on lookup, so dead keys do not
                        // stay in the map for jids that are asked for again.
                        mCache.remove(jid);
                    } else {
                        info = record.getInfo();
                    }
                } else {// if the soft reference is cleaned
                    Log.d("ScsCommander", "getInfoFromCache info soft reference cleaned for : " + jid);
                    // The garbage collector may clear the record under memory pressure. This
                    // counts as a miss and leads to a new server request.
                    mCache.remove(jid);
                }
            }
        }
        return info;
    }

    /**
     * Initializes the cache and set the feature inactive.
     */
    private synchronized void initialize() {
        Log.d("ScsCommander", "initialize " + mInitialized);
        // Repeated start or restart calls keep the cache. Only the first call after construction
        // or terminate resets the state.
        if (mInitialized) {
            return;
        }
        mInitialized = true;
        mIsFeatureSupported = false;
        clearInfoCache();
    }

    /**
     * Checks whether the jid is from same domain as the user.
     *
     * @param localBinder ScsAgentService binding
     * @param jid         user jid in question.
     * @return true if the jid is from same domain as user.
     */
    private boolean isUserInSameDomain(ScsAgentService.LocalBinder localBinder, String jid) {
        boolean isSame = false;
        if (localBinder != null && jid != null) {
            String ourDomain = StringUtils.parseServer(localBinder.getOurBareJid());
            String jidDomain = StringUtils.parseServer(jid);

            if (jidDomain.equalsIgnoreCase(ourDomain)) {
                isSame = true;
            }
        }
        return isSame;
    }

    /**
     * Asyncronous method to obtain user contact information for the given jid.
     * This method uses ScsAgentService.getUserContactInfo() if supported and if the user belongs to same domain.
     * Fallback: ScsAgentService.getUserVCard()
     *
     * @param jid
     * @param handler
     */
    public void getUserContactInfo(String jid, final AsyncResultHandler<UserContactInfo> handler) {
        Log.d("ScsCommander", "getUserContactInfo: " + jid);
        // A cache hit is posted straight to the caller and never joins the pending list.
        UserContactInfo info = getInfoFromCache(jid);
        if (info != null) {// if the UserContactInfo is available on cache then return result from here.
            Log.d("ScsCommander", "getUserContactInfo found in cache : " + jid);
            handler.postResult(ScsResult.SCS_OK, info);
            return;
        } else {// if the info is not in cache then check if any pending get already inprogress.
            synchronized(this) {
                // A second caller for the same jid only joins the pending list. The first
                // request's callback answers it, so one server request serves every caller for
                // that jid.
                if (isGetInfoInProgress(jid)) {
                    addToInProgressList(jid, handler);
                    Log.d("ScsCommander", "getUserContactInfo in progress for : " + jid);
                    return;
                }
                // The first caller for a jid creates the pending entry before the request is sent.
                addToInProgressList(jid, handler);
            }
        }

        ScsAgentService.LocalBinder scsAgent = ScsCommander.getInstance().getScsAgent();
        ScsResult rc = ScsResult.SCS_OK;

        // The handle is the hash of the current time in ms written as a decimal string. Both
        // callbacks compare it with the handle they receive to recognise their own request.
        final int handle = String.valueOf(System.currentTimeMillis()).hashCode();// latest timestamp as request handle
        if (scsAgent != null) {
            // PAUC is used only when the server reported the capability and the jid shares the
            // user's domain. Otherwise the vCard request is sent.
            if (isPaucUserContactInfoSupported() && isUserInSameDomain(scsAgent, jid)) {
                Log.d("ScsCommander", "getUserContactInfo: retrieve using PAUC");
                rc = scsAgent.getUserContactInfo(jid, new OneShotScsResultListener(60000, true) {

                    @Override
                    public void onGetUserContactInfoResult(ScsResult result, List<String> arrResult, List<UserContactInfo> arrUserInfo, int iHandle) {
                        UserContactInfo userInfo = null;
                        String jidRef = null;
                        // On a mismatch, every pending handler for the jid is still completed,
                        // with SCS_INTERNAL_ERROR, so no caller is left waiting.
                        if (handle != iHandle) {
                            // callback for a different request.
                            Log.e("ScsCommander", "getUserContactInfo: handle mismatch " + iHandle + " " + handle);
                            onUserInfoComplete(jid, ScsResult.SCS_INTERNAL_ERROR, null);
                            return;
                        } else if (result != ScsResult.SCS_OK) {
                            Log.e("ScsCommander", "getUserContactInfo: failed " + result);
                            onUserInfoComplete(jid, result, null);
                            return;
                        } else {
                            // The reply must hold exactly one jid and one info whose jid equals
                            // it. Anything else ends as SCS_NOT_FOUND.
                            if (arrResult != null && arrResult.size() == 1) {
                                jidRef = arrResult.get(0);

                                if (arrUserInfo != null && arrUserInfo.size() == 1) {
                                    userInfo = arrUserInfo.get(0);
                                } else {
                                    Log.e("ScsCommander", "getUserContactInfo: userInfo invalid " + arrUserInfo);
                                }

                                if (userInfo != null && jidRef != null && jidRef.equals(userInfo.getJid())) {
                                    Log.d("ScsCommander", "getUserContactInfo: info retrieved " + userInfo.toFriendlyString());
                                    jidRef = userInfo.getJid();
                                    addInfoToCache(jidRef, userInfo);
                                    // Pending handlers are looked up by the requested jid.
                                    onUserInfoComplete(jid, result, userInfo);
                                    return;
                                }
                                Log.e("ScsCommander", "getUserContactInfo: jid mismatch info: " + userInfo + " jid: " + jidRef);
                            } else {
                                Log.e("ScsCommander", "getUserContactInfo: jids invalid " + arrResult);
                            }

                            Log.d("ScsCommander", "getUserContactInfo: info not found");
                            // complete the pending handlers registered for the requested jid.
                            onUserInfoComplete(jid, ScsResult.SCS_NOT_FOUND, null);
                            return;
                        }
                    }
                }, handle);
            } else {
                Log.d("ScsCommander", "getUserContactInfo fallback to vCard for " + jid);
                rc = scsAgent.getUserVCard(jid, new OneShotScsResultListener(60000, true) {

                    @Override
                    public void onGetUserVcardResult(ScsResult result, String jid,
                            UserVCard userVCard, int iHandle) {

                        // Inside this callback, jid is the callback's parameter and shadows the
                        // requested jid. Caching and completion use the value the service reports.
                        UserContactInfo uci = null;
                        if (handle != iHandle) {
                            Log.e("ScsCommander", "getUserContactInfo: handle mismatch " + iHandle + " " + handle);
                            onUserInfoComplete(jid, ScsResult.SCS_INTERNAL_ERROR, null);
                            return;
                        }
                        if (userVCard != null) {
                            Log.d("ScsCommander", "getUserContactInfo: vCard retrieved " + userVCard.toFriendlyString());
                            uci = userVCard.getUserContactInfo();
                            addInfoToCache(jid, uci);
                            onUserInfoComplete(jid, result, uci);
                        } else {// if userVCard is NULL
                            // A missing vCard is passed on with the service's own result, which
                            // may be SCS_OK, and nothing is cached.
                            onUserInfoComplete(jid, result, null);
                        }
                    }

                }, handle);
            }
        } else {
            rc = ScsResult.SCS_INTERNAL_ERROR;
            Log.e("ScsCommander", "getUserContactInfo: scsagent is null");
        }

        // Any failure to send the request is reported to every pending caller for the jid as
        // SCS_INTERNAL_ERROR, whatever rc was.
        if (rc != ScsResult.SCS_OK) {// if the getUserContactInfo call is not success then complete the pending list
            Log.e("ScsCommander", "getUserContactInfo: error occured " + rc);
            onUserInfoComplete(jid, ScsResult.SCS_INTERNAL_ERROR, null);
        }
    }

    /**
     * Adds the handler to the inprogress handler list.
     * The handler list will be later used to give callback for all the interesting requests
     * for which the server request is in progress and the cache does not have the information.
     * This helps to avoid multiple server requests for the same jid.
     * Called from multiple threads hence synchronized.
     * @param uci jid of the request
     * @param userInfoAsyncHandler
     */
    synchronized private void addToInProgressList(String uci, AsyncResultHandler<UserContactInfo> userInfoAsyncHandler) {
        Log.d("ScsCommander", "addToInProgressList " + uci);
        List<AsyncResultHandler<UserContactInfo>> lstHandler = mInProgress.get(uci);
        if (lstHandler == null) {
            lstHandler = new ArrayList<AsyncResultHandler<UserContactInfo>>();
        }
        lstHandler.add(userInfoAsyncHandler);
        Log.d("ScsCommander", "addToInProgressList " + uci + " list size: " + lstHandler.size());
        mInProgress.put(uci, lstHandler);
    }

    /**
     * Checks whether a request for the jid is already pending.
     *
     * @param jid
     * @return true if handlers are registered for the jid.
     */
    synchronized private boolean isGetInfoInProgress(String jid) {
        List<AsyncResultHandler<UserContactInfo>> lstHandler = mInProgress.get(jid);
        // An entry exists only while a request is outstanding. A list is never empty, because it
        // is created together with its first handler.
        return lstHandler == null ? false: true;
    }

    /**
     * Private method used to complete all the pending requests for the jid
     * and remove them from the in progress map.
     * @param result
     * @param userInfo
     */
    private void onUserInfoComplete(String uci, ScsResult result, UserContactInfo userInfo) {
        Log.d("ScsCommander", "onUserInfoComplete " + uci);
        List<AsyncResultHandler<UserContactInfo>> lstHandler = null;
        // The list is detached under the lock and the handlers are called after it is released. A
        // handler can then start a new lookup for the same jid without waiting on this monitor,
        // and that lookup sends a fresh request.
        synchronized(this) {
            lstHandler = mInProgress.get(uci);
            mInProgress.remove(uci);
        }

        if (lstHandler != null) {
            Iterator<AsyncResultHandler<UserContactInfo>> itHandler = lstHandler.iterator();
            for (; itHandler.hasNext();) {
                AsyncResultHandler<UserContactInfo> iAsyncResultHandler = itHandler.next();
                iAsyncResultHandler.postResult(result, userInfo);
            }
        } else {
            // Reached when no handler is registered under this jid.
            Log.e("ScsCommander", "onUserInfoComplete list is null");
        }
    }

    /**
     * Returns if the UserContactInfo feature from PAUC is supported by the server.
     * This is reset to false on initialization and on xmpp disconnect, and set
     * once the application is operational and the server reports the capability.
     *
     * @return true if the UserContactInfo feature from PAUC is supported by the server.
     */
    public boolean isPaucUserContactInfoSupported() {
        return mIsFeatureSupported;
    }

    /**
     * Used to set the operations availability considering server capabilities.
     */
    private void onOperational() {
        Log.d("ScsCommander", "onOperational");

        if (ScsCommander.getInstance().getServerCapabilitiesManager().isSupported("PaucUserContactInfo", false, false)) {
            mIsFeatureSupported = true;// enable all UserContactInfo operations.
        } else {
            Log.d("ScsCommander", "onOperational UserContactInfo feature not supported");
            mIsFeatureSupported = false;
        }
    }

    /**
     * Clears the cache. This should be called when application is shut down.
     */
    synchronized void terminate() {
        Log.d("ScsCommander", "terminate " + mInitialized);
        if (!mInitialized) {
            return;
        }
        // Only the cache is cleared. Pending handlers stay in their map and are still answered by
        // their callbacks.
        mInitialized = false;

        clearInfoCache();
    }

    /*
     * Interface methods implementations
     */

    @Override
    public String getComponentName() {
        String classname = RosterUserContactInfoManager.class.getSimpleName();
        return classname;
    }

    @Override
    public void onApplicationStarted(ScsCommander parentApp) {
        initialize();
    }

    @Override
    public void onApplicationRestarted(ScsCommander parentApp) {
        initialize();
    }

    @Override
    public boolean onApplicationSettingsChanged(ScsCommander holder) {
        /* there is no action to be taken and no relogin is needed. */
        return false;
    }

    @Override
    public void onApplicationShutdown(ScsCommander parentApp, ScsCommander.AppShutdownOrigin origin) {
        terminate();
    }

    @Override
    public void onUserImInfoObtained(ScsCommander holder, ScsUserImInfo userImInfo) {
        /* no action */
    }

    @Override
    public void onAppOperational(ScsCommander holder, ServerInformation info) {
        /* determine operations availability. */
        onOperational();
    }

    @Override
    public void onNetworkConnected(ScsCommander holder) {
        /* no action */
    }

    @Override
    public void onNetworkDisconnected(ScsCommander holder) {
        /* no action */
    }

    @Override
    public void onXmppConnected(ScsCommander holder, XmppConnection xmppConnection, boolean initialized) {
        /* no action */
    }

    /**
     * Forces the vCard path until onAppOperational checks the capability again.
     */
    @Override
    synchronized public void onXmppDisconnected(ScsCommander holder) {
        /* capability is determined again once the application is operational. */
        mIsFeatureSupported = false;
    }

    @Override
    public void onMediaMounted(ScsCommander holder) {
        /* no action */
    }

    @Override
    public void onMediaUnMounted(ScsCommander holder) {
        /* no action */
    }

    @Override
    public void onScsAgentServiceBound(ScsCommander holder, ScsAgentService.LocalBinder binder) {
    }

    @Override
    public void onScsAgentServiceUnbound(ScsCommander holder) {
    }

    @Override
    public void onApplicationReconnect(ScsCommander holder, ScsAgentService.LocalBinder binder) {
    }
}
