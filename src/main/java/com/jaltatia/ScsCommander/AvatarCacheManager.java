/*
 * Keeps avatars for bare JIDs in a map in memory, backed by image files in an external "avatars"
 * directory, and broadcasts AVATAR_CHANGED_ACTION whenever an entry is stored with persist set.
 * Lookups check the map first. On a miss they read the per-JID file, then a generic file named
 * from the user part of the JID, and cache whatever is found. The generic files come from bundled
 * assets, which are copied at most once per process. updateAvatar compares the incoming hash with
 * the cached entry, and only when it differs does it update the map, broadcast and write the file.
 * Lifecycle callbacks drive the state: start and restart run initialize, shutdown clears the map,
 * and a change of user or server name empties the cache.
 */
package com.jaltatia.ScsCommander;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.AvatarData;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsUserImInfo;
import com.jaltatia.ScsCommander.services.ScsAgent.ServerInformation;
import com.jaltatia.ScsCommander.services.ScsAgent.UserVCard;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppConnection;
import com.jaltatia.ScsCommander.utils.HexArray;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Registered with the application as a component, so its state is set up and torn down through the
 * CommanderMgrComponentIf callbacks rather than in the constructor.
 */
public class AvatarCacheManager implements CommanderMgrComponentIf {
    /**
     * A broadcast occurring when an avatar is changed for the given JID.
     */
    public static final String AVATAR_CHANGED_ACTION = "com.jaltatia.ScsCommander.AvatarCacheManager.AVATAR_CHANGED_ACTION";

    /**
     * Used both as the name of the external cache subdirectory and as the asset folder that holds
     * the bundled avatars.
     */
    private static final String AVATAR_SUBDIR = "avatars";

    private static ScsLog Log = new ScsLog(AvatarCacheManager.class);

    /**
     * Static, so it outlives terminate and new instances within one process; once true, later
     * initialize calls skip the asset copy.
     */
    private static boolean mAvatarsCopied = false;

    /**
     * Read and written only inside the synchronized initialize and terminate, which makes repeated
     * start or shutdown callbacks no-ops.
     */
    private boolean mInitialized = false;

    /**
     * Used only to send the avatar-changed broadcast.
     */
    private ScsCommander mApp;

    // Cached user name for the application
    private String mUserName;
    // Cached user entered server name
    private String mServerName;

    // key = bare JID, value = AvatarData (hash and image)
    // Once avatar is obtained, it will be cached here.
    private HashMap<String, AvatarData> mAvatars = new HashMap<String, AvatarData>();

    /**
     * Does no setup itself; names and map state are filled in by initialize when the application
     * starts.
     */
    public AvatarCacheManager(ScsCommander application) {
        mApp = application;
    }

    /**
     * Resolves the directory through the application singleton; callers treat a null result as "no
     * storage available" and skip all file work.
     */
    private static String getAvatarDirectoryName(Context context) {
        return ScsCommander.getExternalDirectory(ScsCommander.getInstance(), AVATAR_SUBDIR);
    }

    /**
     * Returns the SHA-1 digest, which is 20 bytes, of the given bytes. The result is null both for
     * null input and when the platform lacks SHA-1, so callers must handle null.
     */
    public static byte[] getHash(byte[] bitmapBytes) {
        byte[] byteHash = null;

        if(bitmapBytes == null)
            return byteHash;

        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("SHA-1");
            messageDigest.reset();
            messageDigest.update(bitmapBytes);
            byteHash = messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            Log.e("ScsCommander", "getHash Cannot perform hashing of avatar");
            e.printStackTrace();
        }
        return byteHash;
    }


    /**
     * Decodes the raw bytes into a bitmap and passes it down the chain of overloads. Null bytes
     * give a null bitmap, which stands for an empty avatar.
     */
    private void processAvatar(String bareJid, byte[] imageBytes, String hashString, boolean persist) {
        Log.d("ScsCommander", "processAvatar image jid " + bareJid + " hash " + hashString);

        Bitmap bitmap = null;
        if (imageBytes != null) {
            bitmap = UserVCard.setAvatarBitmapFromAvatarBytes(imageBytes);
        }

        processAvatar(bareJid, bitmap, hashString, persist);
    }

    private void processAvatar(String bareJid, Bitmap bitmap, String hashString, boolean persist) {
        Log.d("ScsCommander", "processAvatar bitmap jid " + bareJid + " hash " + hashString);
        // Converts the hex hash text to bytes so the stored AvatarData can later be compared
        // through hasAvatarChanged.
        byte[] hashBytes = HexArray.hexStringToByteArray(hashString);

        AvatarData avatar = new AvatarData(hashBytes, bitmap);

        processAvatar(bareJid, avatar, persist);
    }

    /**
     * Last step of the processAvatar chain. The persist flag only decides whether listeners are
     * told; the file is written separately, by updateAvatar.
     */
    private void processAvatar(String bareJid, AvatarData avatar, boolean persist) {
        Log.d("ScsCommander", "processAvatar data jid " + bareJid + " hash " + avatar.toString());

        // The map is guarded by its own monitor, separate from the instance monitor that
        // initialize and terminate hold.
        synchronized (mAvatars) {
            mAvatars.put(bareJid, avatar);
        }

        if (persist) {
            // The broadcast's hash extra is the avatar's toString form, not the hex string that
            // was passed in.
            announceAvatarChange(bareJid, avatar.toString());
        }
    }

    /**
     * Cache-first lookup. On a miss it loads from disk and stores the result with persist true, so
     * loading from storage also fires a change broadcast. A JID with no file is not cached, so
     * every lookup for it reads the disk again.
     */
    private AvatarData seedAvatarFromStorage(String bareJid) {
        Log.d("ScsCommander", "seedAvatarFromStorage jid " + bareJid);

        boolean cached;
        AvatarData avatar;

        synchronized (mAvatars) {
            avatar = mAvatars.get(bareJid);
            cached = (avatar != null);
        }
        if (!cached) {
            avatar = getAvatarFromStorage(bareJid);
            if (avatar != null) {
                processAvatar(bareJid, avatar, true);
                Log.d("ScsCommander", "seedAvatarFromStorage cached avatar for " + bareJid + " hash: " + avatar.toString());
            }
        }

        return avatar;
    }

    // Retrieve the avatar for the bare JID from the local file system.
    private AvatarData getAvatarFromStorage(String bareJid) {
        Log.d("ScsCommander", "getAvatarFromStorage jid " + bareJid);

        Context context = ScsCommander.getInstance();
        String dirName = getAvatarDirectoryName(context);
        // Without an external directory there is nothing to read, so the lookup reports not found.
        if (dirName == null) {
            Log.w("ScsCommander", "getAvatarFromStorage no avatar directory available");
            return null;
        }

        byte[] imageBytes = null;
        FileInputStream fileInputStream;
        File fileAvatar = null;
        String fileName = getAvatarFilenameForContact(bareJid);

        try {
            fileAvatar = new File(dirName + File.separator + fileName);
            if (!fileAvatar.exists()) {
                // Fall back to the generic avatar file named after the user part of the JID
                fileName = getGenericAvatarFilenameForContact(bareJid);
                fileAvatar = new File(dirName + File.separator + fileName);
                Log.d("ScsCommander", "getAvatarFromStorage try generic avatar for user " + bareJid);
            }

            if (fileAvatar.exists()) {
                // A zero-length file marks an empty avatar, as written by writeAvatarToStorage for
                // null bytes. It returns an empty AvatarData, which differs from null, meaning
                // nothing found.
                if (fileAvatar.length() != 0) {
                    fileInputStream = new FileInputStream(fileAvatar);
                    // The buffer is sized to the file length. Only a positive read count yields
                    // AvatarData; otherwise null is returned after the stream is closed.
                    imageBytes = new byte[(int) fileAvatar.length()];
                    int read = fileInputStream.read(imageBytes);

                    AvatarData avatarData = null;
                    if (read > 0) {
                        avatarData = new AvatarData(imageBytes);
                    }

                    Log.d("ScsCommander", "getAvatarFromStorage read " + read + " from " + fileAvatar.getAbsolutePath());
                    fileInputStream.close();
                    return avatarData;
                } else {
                    AvatarData avatarData = new AvatarData(null, null, true);

                    Log.d("ScsCommander", "getAvatarFromStorage read empty file from " + fileAvatar.getAbsolutePath());
                    return avatarData;
                }
            }
        } catch (FileNotFoundException e) {
            // Every exception falls through to the final null, so read failures look the same as a
            // missing avatar.
            Log.w("ScsCommander", "getAvatarFromStorage no avatar file found for " + fileAvatar.getAbsolutePath());
            // Fall through
        } catch (IOException e) {
            Log.e("ScsCommander", "getAvatarFromStorage I/O exception trying to read " + fileAvatar.getAbsolutePath());
            e.printStackTrace();
            // Fall through
        } catch (SecurityException e) {
            Log.e("ScsCommander", "getAvatarFromStorage securityException trying to read " + fileAvatar.getAbsolutePath());
            e.printStackTrace();
            // Fall through
        }

        // Nothing read.
        return null;
    }

    /**
     * Writes the image under the per-JID name only, never under the generic name. Null bytes leave
     * a zero-length file, which getAvatarFromStorage reads back as an empty avatar.
     */
    private void writeAvatarToStorage(String bareJid, byte[] imageBytes) {
        Context context = ScsCommander.getInstance();
        String dirName = getAvatarDirectoryName(context);
        if (dirName == null) {
            Log.w("ScsCommander", "writeAvatarToStorage no avatar directory available");
            return;
        }

        FileOutputStream fileOutputStream;
        File fileAvatar = null;
        String fileName = getAvatarFilenameForContact(bareJid);

        try {
            fileAvatar = new File(dirName + File.separator + fileName);
            // Opening the stream creates the file or truncates an existing one before anything is
            // written.
            fileOutputStream = new FileOutputStream(fileAvatar);
            if (imageBytes != null) {
                try {
                    fileOutputStream.write(imageBytes);
                } finally {
                    fileOutputStream.close();
                }
                Log.d("ScsCommander", "writeAvatarToStorage Wrote avatar " + fileAvatar.getAbsolutePath());
            } else {
                // For an empty avatar the stream is closed first, then the file is deleted and
                // recreated, leaving a zero-length marker.
                fileOutputStream.close();
                fileAvatar.delete();
                fileAvatar.createNewFile();
                Log.d("ScsCommander", "writeAvatarToStorage Wrote empty avatar " + fileAvatar.getAbsolutePath());
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e("ScsCommander", "writeAvatarToStorage no avatar file found " + fileAvatar.getAbsolutePath());
        } catch (IOException e) {
            Log.e("ScsCommander", "writeAvatarToStorage I/O exception trying to write " + fileAvatar.getAbsolutePath());
            e.printStackTrace();
        } catch (SecurityException e) {
            Log.e("ScsCommander", "writeAvatarToStorage security exception trying to write " + fileAvatar.getAbsolutePath());
            e.printStackTrace();
        }
    }

    private String getAvatarFilenameForContact(String bareJid) {
        String avatarFileName = bareJid.
                replace('@', '_').
                replace('.', '_').
                replace('?', '_').
                replace('\\', '_').
                replace('<', '_').
                replace(':', '_').
                replace('/', '_').
                replace('*', '_').
                replace('"', '_')
                + "_avatar.png";

        return avatarFileName;
    }

    // Generic filename built from the user part of the JID
    private String getGenericAvatarFilenameForContact(String bareJid) {
        String avatarFileName = StringUtils.parseName(bareJid).
                replace('@', '_').
                replace('.', '_').
                replace('?', '_').
                replace('\\', '_').
                replace('<', '_').
                replace(':', '_').
                replace('/', '_').
                replace('*', '_').
                replace('"', '_')
                + "_avatar.png";
        return avatarFileName;
    }

    private boolean hasAvatarChanged(AvatarData avatar, byte[] hashBytes) {
        // The comparison is delegated to the stored AvatarData, which holds the hash bytes it was
        // built with.
        return avatar.hasAvatarChanged(hashBytes);
    }

    private boolean hasAvatarChanged(AvatarData avatar, String hashString) {
        return hasAvatarChanged(avatar, HexArray.hexStringToByteArray(hashString));
    }

    public void updateAvatar(String bareJid, Bitmap avatar, String hashString) {
        Log.d("ScsCommander", "updateAvatar bitmap jid " + bareJid + " hash: " + hashString);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // Compress the image, if there is one.
        if(avatar != null) {
            // PNG is lossless, so the quality argument has no effect. The hash passed on is the
            // caller's and is not recomputed from these compressed bytes.
            avatar.compress(Bitmap.CompressFormat.PNG, 0, bos);

            updateAvatar(bareJid, bos.toByteArray(), hashString);
        }
        // No image: store an empty avatar.
        else {
            updateAvatar(bareJid, (byte[]) null, hashString);
        }
    }

    // This is the central call for updating avatars.
    // The imageBytes are null for an empty avatar.
    public void updateAvatar(String bareJid, byte[] imageBytes, String hashString) {
        Log.d("ScsCommander", "updateAvatar bytes jid " + bareJid + " hash: " + hashString);

        AvatarData avatar;

        synchronized (mAvatars) {
            avatar = mAvatars.get(bareJid);
        }
        // Only the memory cache is consulted, not the files. After the map is cleared by a restart
        // or a user change, the first update for each JID is always treated as new and rewrites
        // its file.
        if (avatar == null || hasAvatarChanged(avatar, hashString)) {
            Log.d("ScsCommander", "updateAvatar new avatar detected for " + bareJid);
            // The map is updated and the broadcast sent before the file is written, so a listener
            // that calls getAvatar is served from the map.
            processAvatar(bareJid, imageBytes/*null for empty avatar*/, hashString, true);
            Log.d("ScsCommander", "updateAvatar saving avatar for " + bareJid + " to storage");
            writeAvatarToStorage(bareJid, imageBytes/*null for empty avatar*/);
        } else {
            Log.d("ScsCommander", "updateAvatar avatar not changed for " + bareJid + "; update skipped");
        }
    }

    /**
     * Returns null when neither the map nor storage has an entry for the JID.
     */
    public Bitmap getAvatar(String bareJid) {
        Log.d("ScsCommander", "getAvatar for " + bareJid);

        Bitmap result = null;
        AvatarData avatar = seedAvatarFromStorage(bareJid);
        if (avatar != null){
            result = avatar.getBitmap();
        } else {
            Log.d("ScsCommander", "getAvatar avatar not found for " + bareJid);
        }
        return result;
    }

    /**
     * Unlike getAvatar, returns the whole AvatarData, so callers can tell an empty-avatar entry
     * from a missing one, which is null.
     */
    public AvatarData getAvatarData(String bareJid) {
        Log.d("ScsCommander", "getAvatarData for " + bareJid);
        AvatarData avatar = seedAvatarFromStorage(bareJid);
        if (avatar == null) {
            Log.d("ScsCommander", "getAvatarData avatar not found for " + bareJid);
        }
        return avatar;
    }

    private void announceAsynchronousEvent(Intent intent) {
        // Announce the event to all broadcast receivers.
        mApp.sendBroadcast(intent);
    }

    private void announceAvatarChange(String bareJid, String hashString) {
        if (bareJid == null) {
            Log.w("ScsCommander", "announceAvatarChange jid is null");
            return;
        }
        Intent intent = new Intent(AVATAR_CHANGED_ACTION);
        // Receivers must read the extras under the keys "bare_jid" and "hash_string".
        intent.putExtra("bare_jid", bareJid);
        intent.putExtra("hash_string", hashString);
        announceAsynchronousEvent(intent);
    }

    // Only logs the received intent.
    protected void onReceiveBroadcastIntent(Intent intent) {
        Log.d("ScsCommander", "onReceiveBroadcastIntent intent: " + intent);
    }

    /**
     * Runs once per start; a second call before terminate returns at once.
     */
    private synchronized void initialize() {
        Log.d("ScsCommander", "initialize " + mInitialized);
        if (mInitialized) return;

        // Initialize state.
        mUserName = ScsCommander.getInstance().getUserName();
        if(mUserName == null) {
            // Null names are stored as "", so the equals calls in onApplicationSettingsChanged
            // always have a non-null receiver.
            mUserName = "";
        }

        mServerName = ScsCommander.getInstance().getUserEnteredServerName();
        if(mServerName == null) {
            mServerName = "";
        }

        mInitialized = true;

        // Initialize data.
        mAvatars.clear();

        // Runs after mInitialized is set; failures here are only logged and do not undo
        // initialization.
        copyAvatarAssets();
    }

    /**
     * Clears only the memory cache; avatar files on disk are kept and can be reloaded later.
     */
    synchronized void terminate() {
        Log.d("ScsCommander", "terminate " + mInitialized);
        if (!mInitialized) return;
        mInitialized = false;

        mAvatars.clear();
    }

    private synchronized void copyAvatarAssets() {
        Log.d("ScsCommander", "copyAvatarAssets");
        // Checked under the instance lock, but because the flag is static, the copy happens at
        // most once per process across all instances.
        if (mAvatarsCopied) {
            // copy avatar file into cache directory once
            return;
        }

        String dirName = getAvatarDirectoryName(ScsCommander.getInstance());
        if (dirName != null) {
            File dir = new File(dirName);
            // A failed mkdirs is caught by the exists check below, which then skips the copy.
            if (!dir.exists()) {
                Log.d("ScsCommander", "copyAvatarAssets create avatar dir: " + dirName);
                // Create missing directory.
                dir.mkdirs();
            }

            if (dir.exists()) {
                // Iterate through all files in the avatars assets folder
                AssetManager assetManager = ScsCommander.getInstance().getAssets();
                try {
                    String[] assetList = assetManager.list(AVATAR_SUBDIR);
                    String fileName;

                    if (assetList != null) {
                        File fileAvatar;

                        Log.d("ScsCommander", "copyAvatarAssets found files " + assetList.length);
                        for (String fileFullPath : assetList) {
                            Log.d("ScsCommander", "copyAvatarAssets handle " + fileFullPath);
                            // An existing file with the same name is kept, so earlier copies are
                            // never overwritten.
                            fileName = dirName + File.separator + fileFullPath;
                            // don't extract asset file if the file with such name already exists in the directory
                            fileAvatar = new File(fileName);
                            if (!fileAvatar.exists()) {
                                // remove older avatar files with the same prefix
                                deleteSimilarAvatarFiles(fileFullPath, dir);
                                // copy asset file
                                copyAvatarAssetToFile(fileFullPath, fileAvatar);
                            }
                        }
                    } else {
                        Log.d("ScsCommander", "copyAvatarAssets not found files");
                    }
                    // Set once the asset list was read, even if some copies failed, since
                    // copyAvatarAssetToFile handles its own errors. A null directory or a listing
                    // IOException leaves it false, so the next initialize tries again.
                    mAvatarsCopied = true;
                } catch (IOException e) {
                    Log.e("ScsCommander", "copyAvatarAssets threw " + e.getMessage());
                    e.printStackTrace();
                }
            }
        } else {
            Log.e("ScsCommander", "copyAvatarAssets avatar cache dir is null");
        }
    }

    private synchronized void deleteSimilarAvatarFiles(String assetFileName, File dir) {
        Log.d("ScsCommander", "deleteSimilarAvatarFiles file: " + assetFileName + " dir: " + dir.getAbsolutePath());

        // For "alice_avatar.png" the prefix is "alice", so "alice_example_com_avatar.png" and
        // "alice2_avatar.png" in the directory are both deleted.
        int posEnd = assetFileName.lastIndexOf("_avatar.");
        // If "_avatar." is missing or opens the name (position 0), nothing is deleted, but the
        // asset is still copied afterwards.
        if (posEnd <= 0 ) {
            Log.w("ScsCommander", "deleteSimilarAvatarFiles filename format mismatch " + assetFileName);
            return;
        }

        String prefix = assetFileName.substring(0, posEnd);

        String[] fileNames = dir.list();
        if (fileNames != null) {
            // delete old avatar files with same prefix to avoid duplication of same avatar
            for (String fileName : fileNames) {
                // A plain prefix test, so any file in the directory starting with the prefix is
                // removed, whatever its suffix.
                if (fileName.startsWith(prefix)) {
                    // file with same prefix found - delete it.
                    Log.d("ScsCommander", "deleteSimilarAvatarFiles deleting file: " + fileName + " prefix " + prefix);
                    (new File(dir.getAbsoluteFile() + File.separator + fileName)).delete();
                }
            }
        }
    }

    // Asset name is relative to the avatars asset directory
    private synchronized void copyAvatarAssetToFile(String assetFileName, File fileAvatar) {
        Log.d("ScsCommander", "copyAvatarAssetToFile from " + assetFileName + " to " + fileAvatar.getAbsoluteFile());

        BufferedInputStream bufferedInStream = null;
        FileOutputStream outStream = null;

        try {
            // Asset paths are relative to the asset root, so the name is joined with the avatars
            // folder.
            String assetFullName = AVATAR_SUBDIR + File.separator + assetFileName;
            bufferedInStream = new BufferedInputStream(ScsCommander.getInstance().getAssets().open(assetFullName));
            byte buffer[] = new byte[1024];
            int dataSize;
            outStream = new FileOutputStream(fileAvatar);

            // Transfer data from the asset to the local file.
            while ((dataSize = bufferedInStream.read(buffer, 0, buffer.length)) > 0) {
                outStream.write(buffer, 0, dataSize);
            }
        } catch (IOException e) {
            Log.e("ScsCommander", "copyAvatarAssetToFile threw " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Both streams are closed whether the copy worked or not; an error partway through can
            // leave a partial file behind.
            try {
                if (null != bufferedInStream) {
                    bufferedInStream.close();
                }
                if (null != outStream) {
                    outStream.close();
                }
            } catch (IOException e) {
                Log.e("ScsCommander", "copyAvatarAssetToFile close threw " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /*
     *   Implementation of CommanderMgrComponentIf
     */
    @Override
    public String getComponentName() {
        // Reports the simple class name, "AvatarCacheManager".
        return AvatarCacheManager.class.getSimpleName();
    }

    @Override
    public void onApplicationStarted(ScsCommander commander) {
        // Start and restart both call initialize, which does nothing if this instance is already
        // initialized.
        initialize();
    }

    @Override
    public void onApplicationReconnect(ScsCommander commander, ScsAgentService.LocalBinder scsBinder) {
        // Not used
    }

    @Override
    public void onApplicationRestarted(ScsCommander commander) {
        initialize();
    }

    @Override
    public void onApplicationShutdown(ScsCommander commander, ScsCommander.AppShutdownOrigin origin) {
        // Shutdown clears only memory state, whatever the shutdown origin.
        terminate();
    }

    /**
     * Clears the cache when either stored name differs from the current settings, and returns
     * false in every case.
     */
    @Override
    public boolean onApplicationSettingsChanged(ScsCommander commander) {
        boolean userChanged = false;

        // If the current user name is null, it never equals the stored "", so each call counts as
        // a change and clears the cache again.
        if(!mUserName.equals(ScsCommander.getInstance().getUserName())) {
            userChanged = true;
            mUserName = ScsCommander.getInstance().getUserName();
            if(mUserName == null) {
                mUserName = "";
            }
        }

        if(!mServerName.equals(ScsCommander.getInstance().getUserEnteredServerName())) {
            userChanged = true;
            mServerName = ScsCommander.getInstance().getUserEnteredServerName();
            if(mServerName == null) {
                mServerName = "";
            }
        }

        if(userChanged) {
            Log.i("ScsCommander", "onApplicationSettingsChanged user settings changed - clean avatar cache");

            // If user changed, clear avatar cache.
            synchronized (mAvatars) {
                // Only the memory cache is emptied; files stay on disk and are reloaded by later
                // lookups.
                mAvatars.clear();
            }
        }
        return false;
    }

    @Override
    public void onAppOperational(ScsCommander commander, ServerInformation serverInfo) {
        // Not used
    }

    @Override
    public void onScsAgentServiceBound(ScsCommander commander, ScsAgentService.LocalBinder scsBinder) {
        // Not used
    }

    @Override
    public void onScsAgentServiceUnbound(ScsCommander commander) {
        // Not used
    }

    @Override
    public void onXmppConnected(ScsCommander commander, XmppConnection conn, boolean reconnect) {
        // Not used
    }

    @Override
    public void onXmppDisconnected(ScsCommander commander) {
        // Not used
    }

    @Override
    public void onUserImInfoObtained(ScsCommander commander, ScsUserImInfo imInfo) {
        // Not used
    }

    @Override
    public void onNetworkConnected(ScsCommander commander) {
        // Not used
    }

    @Override
    public void onNetworkDisconnected(ScsCommander commander) {
        // Not used
    }

    @Override
    public void onMediaMounted(ScsCommander commander) {
        // Not used
    }

    @Override
    public void onMediaUnMounted(ScsCommander commander) {
        // Not used
    }
}
