/*
 * Plays a downloaded media file in-app with an Android MediaPlayer. The base class's background
 * thread runs doPrepare to fetch a temporary file, then onFileDownloaded builds the player on that
 * thread and starts an asynchronous prepare. MediaPlayer callbacks then move the shared playback
 * state to INITIALIZED or STOPPED and forward events to the tracker. The control and query methods
 * act on the player only once it exists. release either interrupts a fetch still in progress or
 * releases the player, and then cleans up the file.
 */
package com.jaltatia.ScsCommander.utils;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.jaltatia.ScsCommander.logging.ScsLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class BackgroundMediaPlayerFromUrl extends BackgroundMediaPlayerFromUrlAbstract
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnPreparedListener {
	private static ScsLog Log = new ScsLog(BackgroundMediaPlayerFromUrl.class);

    /**
     * Null until onFileDownloaded assigns it on the background thread. Each method copies it into
     * a local before the null check so the check and the use see the same reference; until then
     * controls do nothing and the getters return -1 or false.
     */
    private MediaPlayer mMediaPlayer;

    public BackgroundMediaPlayerFromUrl(String url, String user , String password,
            String prefix, String fileExt, MediaPlaybackTracker tracker, boolean validateCerts) {
        super(url, user, password, prefix, fileExt, tracker, validateCerts);
    }

    /*****************************************
     * Implementation of Media Player Abstract
     *****************************************/

    @Override
    public void pause() {
        // The state is recorded before the player is paused, so a concurrent getPlaybackState
        // reader may see PAUSED just before playback actually stops.
        Log.d("ScsCommander", "pause");
        // Pauses playback from this media player:
        MediaPlayer mp = mMediaPlayer;
        if (mp != null) {
            setPlaybackState(PlaybackState.PAUSED);
            mp.pause();
        }
    }

    @Override
    public void restart() {
        Log.d("ScsCommander", "restart");
        // Continue playback from this media player:
        MediaPlayer mp = mMediaPlayer;
        if (mp != null) {
            setPlaybackState(PlaybackState.PLAYING);
            mp.start();
        }
    }

    @Override
    public void seekToStart() {
        Log.d("ScsCommander", "seekToStart");
        // Returns to the start of the player:
        MediaPlayer mp = mMediaPlayer;
        if (mp != null) {
            mp.seekTo(0);
        }
    }

    @Override
    public void start() {
        Log.d("ScsCommander", "start");
        // To start the player from the beginning:
        MediaPlayer mp = mMediaPlayer;
        if (mp != null) {
            // Seeks to 0 first so start always plays from the beginning, while restart resumes
            // from the current position.
            mp.seekTo(0);
            setPlaybackState(PlaybackState.PLAYING);
            mp.start();
        }
    }

    @Override
    public void rewind() {
        Log.d("ScsCommander", "rewind");
        MediaPlayer mp = mMediaPlayer;
        if (mp != null) {
            int cur = mp.getCurrentPosition();
            int duration = mp.getDuration();
            // Steps back a fifth of the duration, clamped at 0. For example, with duration 60000
            // and cur 5000 the step is 12000, newPos is -7000, and it is clamped to 0.
            int newPos = cur - duration/5;
            if (newPos < 0) {
                newPos = 0;
            }
            mp.seekTo(newPos);
            Log.d("ScsCommander", "Rewind: " + duration + ":" + cur + ":" + newPos);
        }
    }

    @Override
    public void forward() {
        MediaPlayer mp = mMediaPlayer;
        if (mp != null) {
            int cur = mp.getCurrentPosition();
            int duration = mp.getDuration();
            // Steps forward a fifth of the duration, capped at the duration. For example, with
            // duration 60000 and cur 50000, 50000 + 12000 = 62000 becomes 60000.
            int newPos = cur + duration / 5;
            if (newPos > duration) {
                newPos = duration;
            }
            mp.seekTo(newPos);
            Log.d("ScsCommander", "forward: " + duration +":" + cur + ":" + newPos);
        }
    }

    public int getCurrentPosition() {
        // -1 signals that no player exists yet, as getDuration does below.
        int pos = -1;
        MediaPlayer mp = mMediaPlayer;
        if (mp != null) {
            pos = mp.getCurrentPosition();
        }
        return pos;
    }

    public int getDuration() {
        int duration = -1;
        MediaPlayer mp = mMediaPlayer;
        if (mp != null) {
            duration = mp.getDuration();
        }
        return duration;
    }

    public boolean isPlaying() {
        boolean playing = false;
        MediaPlayer mp = mMediaPlayer;
        if (mp != null) {
            playing = mp.isPlaying();
        }
        return playing;
    }

    public void seekTo(int newPosition) {
        MediaPlayer mp = mMediaPlayer;
        if (mp != null) {
            mp.seekTo(newPosition);
        }
    }

    @Override
    public void release() {
        Log.d("ScsCommander", "release");
        // While the fetch thread is alive, interrupting it lets run() set STOPPED and clean up
        // once doPrepare returns. Otherwise any existing player is stopped and released. cleanup()
        // runs in both cases and deletes the temporary file.
        if (mBackgroundThread.isAlive()) {
            // Stop fetching the file
            mBackgroundThread.interrupt();
        } else {        
            // Stop playing if paused or playing
            MediaPlayer mp = mMediaPlayer;
            if (mp != null) {
                setPlaybackState(PlaybackState.STOPPED);
                mp.release();
            }
        }
        cleanup();
    }


	/******************************************
	 * Implementation of BackgroundMediaPlayer
	 ******************************************/
    @Override
    protected void onFileDownloaded() {
        Log.d("ScsCommander", "onFileDownloaded");
        
        // Runs on the background thread after a successful fetch. The listeners are set before
        // prepareAsync so that onPrepared, buffering and completion callbacks reach this object
        // and the tracker.
        mMediaPlayer = new MediaPlayer();

        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setLooping(false);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(mFile);
            // The player is given the file's descriptor rather than a path. MediaPlayer lets the
            // caller close the descriptor once setDataSource returns, so the finally block closes
            // the stream on every path.
            mMediaPlayer.setDataSource(fis.getFD());
            // Prepare async because it can take a while to play media
            mMediaPlayer.prepareAsync();
            // Interrupt signaled during above call?
            // Says it resets the interrupt status
            if (Thread.interrupted()) {
                Log.d("ScsCommander", "onFileDownloaded Interrupted while preparing media player");
                mMediaPlayer.release();
                setPlaybackState(PlaybackState.STOPPED);
                cleanup();
                return;
            } else {
                Log.d("ScsCommander", "onFileDownloaded success");
                return;
            }
        } catch (FileNotFoundException fne) {
            Log.d("ScsCommander", "onFileDownloaded Caught exception: " + fne.getMessage());
            fne.printStackTrace();
        } catch (IllegalArgumentException iae) {
            Log.d("ScsCommander", "onFileDownloaded Caught exception: " + iae.getMessage());
            iae.printStackTrace();
        } catch (IllegalStateException ise) {
            Log.d("ScsCommander", "onFileDownloaded Caught exception: " + ise.getMessage());
            ise.printStackTrace();
        } catch (IOException ioe) {
            Log.d("ScsCommander", "onFileDownloaded Caught exception: " + ioe.getMessage());
            ioe.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.d("ScsCommander", "onFileDownloaded close failed: " + e.getMessage());
                }
            }
        }
        // Reached only after one of the caught exceptions, since both branches of the try return;
        // the tracker is told the fetch failed, although the file itself was downloaded.
        mTracker.onFileFetchFailure();
        Log.d("ScsCommander", "onFileDownloaded failure");
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d("ScsCommander", "onPrepared");
        // Called by MediaPlayer when prepareAsync finishes; INITIALIZED marks the player as ready
        // for start().
        setPlaybackState(PlaybackState.INITIALIZED);
        mTracker.onPrepared();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // When buffering is complete a percent=100
        Log.d("ScsCommander", "onBufferingUpdate %:" + percent);
        // percent reaches 100 when buffering is complete, and each value is passed through to the
        // tracker unchanged.
        mTracker.onBufferingUpdate(percent);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d("ScsCommander", "onCompletion");
        setPlaybackState(PlaybackState.STOPPED);
        mTracker.onCompletion();
    }

    @Override
    protected File doPrepare() {

        mFile = null;
        mFileUri = null;
        // Fetch temp file for playing
        mFile = new FileFetcher().fetchTempFile(mUrl, mUser, mPassword, mPrefix, mExt, false, "audio/*", mValidateCerts);
        if (mFile != null) {
            TemporaryFileProvider.addFile(mFile);
            // Build content Uri for file
            mFileUri = Uri.parse(TemporaryFileProvider.CONTENT_URI + mFile.getName());
        }
        
        return mFile;
    }
}
