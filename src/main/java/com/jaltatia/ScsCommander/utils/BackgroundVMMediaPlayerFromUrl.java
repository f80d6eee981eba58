/*
 * Voicemail variant of the in-app player. The file is fetched synchronously through
 * VoicemailDownloadManager with the VmPlayer origin instead of being downloaded directly, and it
 * is registered with TemporaryFileProvider under a content Uri. cleanup returns the cached file to
 * the manager and the provider without deleting it. Playback, controls and release come unchanged
 * from BackgroundMediaPlayerFromUrl.
 */
package com.jaltatia.ScsCommander.utils;

import android.net.Uri;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.VoicemailDownloader.VoicemailDownloadManager;
import com.jaltatia.ScsCommander.logging.ScsLog;

import java.io.File;

public class BackgroundVMMediaPlayerFromUrl extends BackgroundMediaPlayerFromUrl {
	private static ScsLog Log = new ScsLog(BackgroundVMMediaPlayerFromUrl.class);

    public BackgroundVMMediaPlayerFromUrl(String url, String user , String password,
            String prefix, String fileExt, MediaPlaybackTracker tracker, boolean validateCerts) {
        super(url, user, password, prefix, fileExt, tracker, validateCerts);
    }

    /********************************
     * Implementation of Background media player abstract 
     ********************************/
    @Override
    protected void cleanup() {
        // Replaces the base delete: the file's absolute path is released to the download manager,
        // then released from the provider, and the cached copy stays on disk.
        Log.d("ScsCommander", "cleanup");
        if (mFile != null) {
            VoicemailDownloadManager vmdm = ScsCommander.getInstance().getVoicemailDownloadManager();
            vmdm.releaseVmFile(mFile.getAbsolutePath());
            // In case it's still held:
            TemporaryFileProvider.releaseFile(mFile);
            // This is a cached file. Don't delete it.
        }
    }

    @Override
    protected File doPrepare() {
        Log.d("ScsCommander", "doPrepare");

        // Cleared so that a missing manager or a failed fetch returns null and the base run()
        // reports a fetch failure.
        mFile = null;
        mFileUri = null;
        File vmFileFetched;

        // Fetch voicemail file
        VoicemailDownloadManager vmdm = ScsCommander.getInstance().getVoicemailDownloadManager();
        if (vmdm != null) {
            // Blocks the background thread until the manager returns a file or null; the VmPlayer
            // origin is what separates this caller from the external variant.
            vmFileFetched = vmdm.fetchVmFileSync(mUrl, mPrefix, VoicemailDownloadManager.VmFetchOrigin.VmPlayer);
            if (vmFileFetched != null) {
                mFile = vmFileFetched;
                // The Uri is CONTENT_URI followed by the cached file's name, and the file is
                // registered with the provider next so that the Uri resolves.
                mFileUri = Uri.parse(TemporaryFileProvider.CONTENT_URI.toString() + vmFileFetched.getName());
                // Add LocalFileProvider file to cleanup list on exit:
                TemporaryFileProvider.addFile(mFile);
            }
        }
        return mFile;
    }
}
