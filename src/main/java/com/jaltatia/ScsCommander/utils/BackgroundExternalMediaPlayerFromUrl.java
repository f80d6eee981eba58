/*
 * Fetches a media file to a temporary file on the background thread that the base class starts,
 * registers it with TemporaryFileProvider and builds a content Uri for it, but creates no player
 * of its own. Once the file is on disk the tracker is told it is prepared, and callers reach the
 * file through getFile or getFileUri. The control methods only log a warning, and pause, start and
 * restart also record a playback state. complete() is the only path here that reports completion,
 * so outside code must call it when playback ends.
 */
package com.jaltatia.ScsCommander.utils;

import android.net.Uri;

import com.jaltatia.ScsCommander.logging.ScsLog;

import java.io.File;

public class BackgroundExternalMediaPlayerFromUrl extends BackgroundMediaPlayerFromUrlAbstract {
	private static ScsLog Log = new ScsLog(BackgroundExternalMediaPlayerFromUrl.class);


    public BackgroundExternalMediaPlayerFromUrl(String url, String user , String password,
            String prefix, String fileExt, MediaPlaybackTracker tracker, boolean validateCerts) {
        super(url, user, password, prefix, fileExt, tracker, validateCerts);
    }

    /*****************************************
     * Implementation of Media Player Abstract
     *****************************************/

    @Override
    public void pause() {
        Log.w("ScsCommander", "pause call not expected");
        setPlaybackState(PlaybackState.PAUSED);
    }

    @Override
    public void restart() {
        Log.w("ScsCommander", "restart call not expected");
        setPlaybackState(PlaybackState.PLAYING);
    }

    @Override
    public void seekToStart() {
        Log.w("ScsCommander", "seekToStart call not expected");
    }

    @Override
    public void start() {
        Log.w("ScsCommander", "start call not expected");
        setPlaybackState(PlaybackState.PLAYING);
    }

    @Override
    public void rewind() {
        Log.w("ScsCommander", "rewind call not expected");
    }

    @Override
    public void forward() {
        Log.w("ScsCommander", "forward call not expected");
    }

    /**
     * prepare() must have run first, because mBackgroundThread is only assigned there. A live
     * thread is interrupted and its run method sets STOPPED itself; otherwise the state is set
     * here. cleanup() then releases and deletes the temporary file in either case.
     */
    @Override
    public void release() {
        Log.d("ScsCommander", "release");
        if (mBackgroundThread.isAlive()) {
            mBackgroundThread.interrupt();
        } else {
            setPlaybackState(PlaybackState.STOPPED);
        }
        cleanup();
    }
    

    /**
     * Nothing in this class calls this method, so completion is reported only when a caller
     * invokes it; it sets STOPPED and then notifies the tracker.
     */
    public void complete() {
        Log.d("ScsCommander", "complete");
        setPlaybackState(PlaybackState.STOPPED);
        mTracker.onCompletion();
    }

    /********************************
     * Implementation of Background media player abstract 
     ********************************/
    @Override
    protected void onFileDownloaded() {
        // Unlike the in-app player, no INITIALIZED state is set here: the tracker hears onPrepared
        // as soon as the fetch succeeds, while the state stays BUFFERING.
        Log.d("ScsCommander", "onFileDownloaded");
        mTracker.onPrepared();
    }

    @Override
    protected File doPrepare() {

        // Both fields are cleared first so a failed fetch leaves no stale file or Uri, and the
        // null return makes run() report onFileFetchFailure.
        mFile = null;
        mFileUri = null;
        // Fetch temp file for playing
        mFile = new FileFetcher().fetchTempFile(mUrl, mUser, mPassword, mPrefix, mExt, true, "audio/*", mValidateCerts);
        if (mFile != null) {
            TemporaryFileProvider.addFile(mFile);
            // Build content Uri for file
            mFileUri = Uri.parse(TemporaryFileProvider.CONTENT_URI + mFile.getName());
        }
        
        return mFile;
    }
}
