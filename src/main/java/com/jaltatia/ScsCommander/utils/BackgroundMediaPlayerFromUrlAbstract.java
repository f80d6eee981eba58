/*
 * Base class that keeps the download parameters, the fetched file and its content Uri, the
 * tracker, and a playback state guarded by synchronized accessors. prepare() starts a thread that
 * calls the subclass's doPrepare, then reports failure, cleans up after an interrupt, or hands
 * over to onFileDownloaded. The expected order is construct, prepare, optional control calls, then
 * release, which relies on the thread that prepare created. Subclasses supply the fetch, the
 * post-download step and the controls, and may override cleanup.
 */
package com.jaltatia.ScsCommander.utils;

import android.net.Uri;

import com.jaltatia.ScsCommander.logging.ScsLog;

import java.io.File;

/**
 * Handles background download of media files when necessary
 *
 */
public abstract class BackgroundMediaPlayerFromUrlAbstract {
	private static ScsLog Log = new ScsLog(BackgroundMediaPlayerFromUrlAbstract.class);

    /**
     * Enum to track player playback state.
     */
    public enum PlaybackState {
        INITIAL,
        BUFFERING,
        INITIALIZED,
        PLAYING,
        PAUSED,
        STOPPED, 
        UNDEFINED,
    }
    
    
    /**
     * Assigned only by prepare(); subclasses' release() reads it, so release before prepare would
     * find it null.
     */
    protected Thread mBackgroundThread;
    protected File mFile;
    protected Uri mFileUri;
    protected MediaPlaybackTracker mTracker;
    
    /**
     * Starts as INITIAL, moves to BUFFERING when the thread runs, and becomes UNDEFINED on fetch
     * failure or STOPPED on interrupt, completion or release. It is written from both the
     * background thread and callers, hence the synchronized setter and getter.
     */
    protected PlaybackState mState;
    protected String mUrl;
    protected String mUser;
    protected String mPassword;

    protected String mPrefix;
    protected String mExt;
    protected boolean mValidateCerts;
    
    public BackgroundMediaPlayerFromUrlAbstract(String url, String user , String password,
            String prefix, String fileExt, MediaPlaybackTracker tracker, boolean validateCerts) {
        super();
        mUrl = url;
        mUser = user;
        mPassword = password;
        mPrefix = prefix;
        mExt = fileExt;
        mValidateCerts = validateCerts;

        setPlaybackState(PlaybackState.INITIAL);

        mTracker = tracker;
    }

    public File getFile() {
        return mFile;
    }

    public Uri getFileUri() {
        return mFileUri;
    }

    protected void cleanup() {
        Log.d("ScsCommander", "cleanup");
        // Default cleanup for temporary downloads: the provider releases the file first so it can
        // be deleted, and the result of delete() is only logged. Voicemail subclasses override
        // this to keep their cached files.
        if (mFile != null) {
            // Release the file in case the MediaPlayer or FileProvider still hold it, so it can be deleted
            TemporaryFileProvider.releaseFile(mFile);
            // File.delete() returns true if the file was deleted:            
            boolean rc = mFile.delete();
            Log.d("ScsCommander", "cleanup deleted file " + mFile.getAbsolutePath() + " rc: " + rc);
        }
    }

    /**
     * Fetches the media file on a background thread.
     */
    public void prepare() {
        Log.d("ScsCommander", "prepare");
        // Each call creates and starts a new thread and overwrites mBackgroundThread, so release()
        // only sees the most recent one.
        mBackgroundThread = new Thread() {
            @Override
            public void run() {
                Log.d("ScsCommander", "run");
                setPlaybackState(PlaybackState.BUFFERING);
                mFile = doPrepare();
                // The null check comes before the interrupt check, so a failed fetch reports
                // onFileFetchFailure even if release() interrupted the thread.
                if (mFile == null) {
                    // Failed to fetch the file
                    Log.w("ScsCommander", "run Failed to fetch media file");
                    setPlaybackState(PlaybackState.UNDEFINED);
                    mTracker.onFileFetchFailure();
                } else if (Thread.interrupted()) {
                    Log.d("ScsCommander", "run Interrupted while fetching media file");
                    setPlaybackState(PlaybackState.STOPPED);
                    cleanup();
                } else {
                    onFileDownloaded();
                    Log.d("ScsCommander", "run completed");
                }
            }
        };
        mBackgroundThread.start();
    }

    
    /**
     * Method to set playback state synchronized.
     * @param state
     */
    protected synchronized void setPlaybackState(PlaybackState state) {
        // Synchronized with getPlaybackState so that a state written on the fetch thread or in
        // MediaPlayer callbacks is seen by callers on other threads.
        Log.d("ScsCommander", "setPlaybackState old state: " + mState + " new state: " + state);
        mState = state;
    }


    /**
     * Getter for playback state synchronized.
     */
    public synchronized PlaybackState getPlaybackState() {
        return mState;
    }



    /**************************
     * Abstract Methods
     *************************/
    public abstract void pause();
    public abstract void restart();
    public abstract void seekToStart();
    public abstract void start();
    public abstract void rewind();
    public abstract void forward();

    public abstract void release();
    
    protected abstract File doPrepare();
    protected abstract void onFileDownloaded();
}
