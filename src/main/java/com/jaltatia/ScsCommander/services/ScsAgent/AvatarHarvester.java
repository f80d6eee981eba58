package com.jaltatia.ScsCommander.services.ScsAgent;

import android.graphics.Bitmap;

import com.jaltatia.ScsCommander.AvatarCacheManager;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.utils.CountingWakeLock;
import com.jaltatia.ScsCommander.utils.HexArray;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smackx.packet.VCard;

/**
 * The Harvester retrieves contacts' avatars on its own thread.
 * Jobs are queued with the contact and the incoming avatar data;
 * the avatar is loaded from the contact's VCard only when the cached
 * avatar is missing or its hash differs.
 */
class AvatarHarvester implements Runnable {
    private static ScsLog Log = new ScsLog(AvatarHarvester.class);
    private Thread mHarvesterThread;
    private LinkedBlockingQueue<AvatarHarvesterJob> mToDoList = new LinkedBlockingQueue<AvatarHarvesterJob>();
    private RosterManager mRosterManager;
    private ScsAgentService mScsAgent;
    private AvatarCacheManager mAvatarManager;

    /**
     * Set once by shutdown. run, its job loop and seedAvatarCache all poll it to stop.
     */
    private volatile boolean mDone;

    AvatarHarvester(RosterManager rosterManager, ScsAgentService scsAgent) {
        mRosterManager = rosterManager;
        mScsAgent      = scsAgent;
        mAvatarManager = ScsCommander.getInstance().getAvatarCacheManager();
        mDone          = false;

        // Created here but started only in start(), and a Thread can be started only once.
        mHarvesterThread = new Thread(this, "AvatarHarvesterThread");

    }

    /*
     * Acquires the wakelock and starts the harvester thread.
     * The thread continues the roster manager's start, releases the wakelock,
     * seeds the avatar cache and then processes queued jobs.
     */
    void start() {
        Log.d("ScsCommander", "start");
        // Released by the harvester thread after continueStart, so the device stays awake through
        // the roster manager's start even though this method returns at once.
        CountingWakeLock.acquire();
        mHarvesterThread.start(); // this thread seeds the cache
    }

    /*
     * At quit, do the following:
     *      mDone = true
     *      put an empty job onto queue
     *      interrupt thread
     */
    void shutdown() {
        Log.d("ScsCommander", "shutdown");

        mDone = true;
        try {
            // This sentinel job only wakes a blocked take(). mDone is set first, so run sees it
            // and never reads the sentinel's null contact.
            mToDoList.put(new AvatarHarvesterJob(null, null));
        } catch (InterruptedException e) {
            Log.d("ScsCommander", "shutdown exception");
            e.printStackTrace();
        }
        // Also unblocks take() if the put above was interrupted and no sentinel was queued.
        mHarvesterThread.interrupt();
    }

    public void run() {
        Log.d("ScsCommander", "thread started");

        if (!mDone)
            mRosterManager.continueStart();
        // Released unconditionally, so the acquire in start() is balanced even when shutdown came
        // before the thread ran.
        CountingWakeLock.release();
        if (!mDone)
            seedAvatarCache();

        while (!mDone) {
            try {
                // Jobs are handled one at a time, in the order they were queued.
                AvatarHarvesterJob avatar = mToDoList.take();
                if (mDone) {
                    Log.d("ScsCommander", "run done");
                    continue; // shutdown put an empty job onto queue so it would unblock and break out of here
                }
                ContactDescriptor contactDesc = avatar.getDesc();
                Log.d("ScsCommander", "run process " + contactDesc.getJid());
                mAvatarManager.getAvatar(contactDesc.getJid());
                checkObtainAvatar(avatar);
            } catch (InterruptedException e) {
                // interrupted while blocked on take(); loop re-checks mDone
            }
        }
        Log.d("ScsCommander", "run thread ended");
    }


    /*
     * Clears the cached avatar if the contact has none; otherwise retrieves
     * the avatar when no avatar is cached or the incoming hash differs from the cached one.
     * Returns true if nothing had to be retrieved, else the result of obtainAvatar.
     */
    private boolean checkObtainAvatar(AvatarHarvesterJob avatarJob) {
        ContactDescriptor contactDesc = avatarJob.getDesc();
        byte[] hash = avatarJob.getAvatarData().getHash();
        String jid = contactDesc.getJid();
        // False means the contact has no avatar, whatever the hash says.
        boolean doesExist = avatarJob.getAvatarData().doesExist();
        Log.d("ScsCommander", "checkObtainAvatar " + jid + " hash " + HexArray.byteArrayToHexString(hash));

        // the contact may have no avatar on the server
        if (!doesExist) {
            Log.d("ScsCommander", "checkObtainAvatar user has no avatar " + contactDesc.getJid());
            // The cache entry is cleared, but unlike processAvatar the roster manager is not
            // notified here.
            mAvatarManager.updateAvatar(jid, (Bitmap)null, (String)null);
            return true;
        }
        else {
            // get last hash
            AvatarData avatar = getAvatarData(jid);

            if (avatar == null) {
                Log.d("ScsCommander", "checkObtainAvatar avatar not found - retrieve avatar for user " + contactDesc.getJid());
                // fall through to obtain avatar since we have never stored a hash or bitmap
            }
            else if (hash == null || !hasAvatarChanged(avatar, hash)) {
                return true; // no incoming hash to compare or current avatar is up to date
            }
            else {
                Log.d("ScsCommander", "checkObtainAvatar avatar changed - retrieve avatar for user " + contactDesc.getJid());
                // fall through
            }
        }
        // request contact's vcard avatar
        return obtainAvatar(contactDesc);

    }

    /**
     * Updates the avatar cache with the avatar obtained by loading the contact's VCard.
     * It calls
     *      BLOCKING RPCs or I/O
     *
     * Therefore it must be run on a separate thread.
     *
     * @param contactDesc the contact
     * @return true if the avatar was updated, false otherwise
     */
    private  boolean obtainAvatar(ContactDescriptor contactDesc) {
        Log.d("ScsCommander", "obtainAvatar jid " + contactDesc.getJid());

        XmppConnection connection = mScsAgent.getXmppConnection();
        VCard vcard;

        // Without a connected XmppConnection the job is dropped and nothing re-queues it.
        if ((connection != null) && connection.isConnected()) {
            try {
                // loadVCard blocks on the network, which is why obtainAvatar runs only on the
                // harvester thread.
                vcard = connection.loadVCard(contactDesc.getJid());
            } catch (Exception e) {
                // there are multiple different exceptions that could be thrown, so just catch them all
                e.printStackTrace();
                Log.e("ScsCommander", "obtainAvatar can't load vcard for " + contactDesc.getJid() +  " " + e.getMessage());
                return false;
            }
            return updateAvatar(contactDesc, vcard);
        }
        else {
            Log.e("ScsCommander", "obtainAvatar no XMPP connection - can't obtain avatar for " + contactDesc.getJid());
            return false;
        }
    }

    /**
     * Updates the contact's avatar from a VCard
     * @param contactDesc
     * @param vcard where to get avatar
     * @return  true on success
     */
    boolean updateAvatar(ContactDescriptor contactDesc, VCard vcard ) {
        Log.d("ScsCommander", "updateAvatar jid " + contactDesc.getJid());
            
        if (vcard != null) {
            byte[] avatar = vcard.getAvatar();
            String hash   = vcard.getAvatarHash();
            if (avatar != null) {
                Log.d("ScsCommander", "updateAvatar avatar hash: " + hash + " size: " + avatar.length);
            }
            else {
                Log.d("ScsCommander", "updateAvatar avatar hash: " + hash + " size: -1");
            }
            // The avatar bytes may be null, in which case null data is stored and a null bitmap is
            // reported.
            processAvatar(contactDesc.getJid(), avatar, hash, true);
            return true;
        }
        else {
            Log.e("ScsCommander", "updateAvatar can't load vcard for " + contactDesc.getJid());
            return false;
        }
    }

    /**
     * Stores the avatar bytes and hash in the cache and,
     * if requested, reports the new bitmap to the roster manager.
     *
     * @param jid the contact
     * @param data avatar bytes, may be null
     * @param hash avatar hash
     * @param notify whether to report the change
     */
    private void processAvatar(String jid, byte[] data, String hash, boolean notify) {
        Log.d("ScsCommander", "processAvatar jid "  + jid + " hash " + hash);

        // The bitmap is decoded from the same bytes that are stored, so the roster manager gets a
        // bitmap matching the cache.
        Bitmap bm = (data != null) ? UserVCard.setAvatarBitmapFromAvatarBytes(data)  : null;
        mAvatarManager.updateAvatar(jid, data, hash);

        if (notify) {
            mRosterManager.recordAvatarChange(jid, bm);
        }
    }


    /**
     * Loads the cached avatar of every roster contact, stopping early on shutdown.
     */
    private void seedAvatarCache() {
        Log.d("ScsCommander", "seedAvatarCache");
        List<ContactDescriptor> roster = new ArrayList<ContactDescriptor> ();
        // getRoster fills the supplied list.
        mRosterManager.getRoster(roster);
        for (ContactDescriptor contactDesc : roster) {
            mAvatarManager.getAvatar(contactDesc.getJid());
            // Checked after each contact, so shutdown stops seeding after at most one more cache
            // lookup.
            if (mDone) {
                Log.i("ScsCommander", "seedAvatarTableFromStorage aborting");
                break;
            }
        }
    }

    /*
     * @return true if the stored hash differs from the incoming hash.
     */
    private boolean hasAvatarChanged(AvatarData last, byte[] incoming) {
        return last.hasAvatarChanged(incoming);
    }

    /*
     * returns cached bitmap associated with user
     * @return
     */
    public Bitmap getAvatar(String id) {
        return mAvatarManager.getAvatar(id);
    }

    /*
     * returns cached avatar data associated with user
     * @return
     */
    public AvatarData getAvatarData(String id) {
        return mAvatarManager.getAvatarData(id);
    }

    /*
     * Puts a job on the harvester's queue and returns immediately.
     * Returns false if the job could not be queued.
     */
    boolean addWorkForHarvester(ContactDescriptor contactDesc, AvatarData avatar) {
        // contactDesc and avatar must not be null, because both are dereferenced for this log line
        // before anything is queued.
        Log.d("ScsCommander", "addWorkForHarvester add " + contactDesc.getJid()
                + " hash " + HexArray.byteArrayToHexString(avatar.getHash())
                + " exists " + avatar.doesExist());
        try {
            // The queue is unbounded, so put never waits for space. It fails only if the calling
            // thread is interrupted.
            mToDoList.put(new AvatarHarvesterJob(contactDesc, avatar));
            return true;
        } catch (InterruptedException e) {
            Log.d("ScsCommander", "addWorkForHarvester add failed for " + contactDesc.getJid());
            e.printStackTrace();
            return false;
        }
    }

    // Encapsulates paired bits
    private class AvatarHarvesterJob {
        private ContactDescriptor mContactDesc;
        AvatarData                mData;

        public AvatarHarvesterJob(ContactDescriptor contactDesc, AvatarData data)
        {
            mContactDesc = contactDesc;
            mData   = data;
        }

        public ContactDescriptor getDesc() {
            return mContactDesc;
        }

        public AvatarData getAvatarData() {
            return mData;
        }
    }
}
