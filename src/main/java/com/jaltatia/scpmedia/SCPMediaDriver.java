package com.jaltatia.scpmedia;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Process;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class is responsible for platform dependent audio device management. It can initialize audio devices, start and
 * stop the play ,also call java audio objects in software translation to process the playout / record data.
 */
class SCPMediaDriver {
    /* call back notifying status to native interface. */
    private MediaEngine.IStatusListener _callback = null;
    /* the audio functions run in java space */
    private AudioTrack _audioTrack = null;
    /**
     * Created by InitRecording and released by ReleaseRecordingObjects; reads, stop and release
     * happen under _recLock.
     */
    private AudioRecord _audioRecord = null;
    /* temporary holder for play. */
    private byte[] _tempBufPlay;
    private int _defaultAudioStream = AudioManager.STREAM_VOICE_CALL;
    private int _defaultAudioSource = MediaRecorder.AudioSource.DEFAULT;
    /* the buffers for native layer / java layer data transfer */
    private ByteBuffer _playBuffer;
    private ByteBuffer _recBuffer;
    /**
     * Guards _audioTrack and the play counters so InitPlayback, StopPlayback and release cannot
     * interleave with a PlayAudio write.
     */
    private final ReentrantLock _playLock = new ReentrantLock();
    /**
     * Held around each read in RecordTask and around stop and release, so the AudioRecord is never
     * stopped or released mid-read.
     */
    private final ReentrantLock _recLock = new ReentrantLock();
    private boolean _doPlayInit = true;
    private boolean _doRecInit = true;
    private boolean _isRecording = false;
    private boolean _isPlaying = false;
    /**
     * Despite the name this is a byte count: one 10 ms block of 16-bit mono, e.g. 320 at 16000 Hz.
     */
    private int _bufferedRecSamples = 0;
    /**
     * Samples written to the track but not yet played, kept current by PlayAudio.
     */
    private int _bufferedPlaySamples = 0;
    /**
     * Last playback head position seen by PlayAudio, in frames.
     */
    private int _playPosition = 0;
    RecordTask _RecordTask;
    private Logger _log = Logger.getInstance();

    /**
     * Background loop that fills _recBuffer one block per read and hands each full block to native
     * code. Returns null when cancelled, or the negative read result on error.
     */
    private class RecordTask extends AsyncTask<Void, Integer, Long> {
        @Override
        protected Long doInBackground(Void... v) {
            Long res = null;
            // Block size is fixed when the task starts; a later InitRecording does not change a
            // running task.
            int recBufSize = _bufferedRecSamples;
            _log.DoLogD("RecordTask Starting");
            // Increase the java thread priority
            try
            {
                // Applies to the worker thread running this task; a failure is logged and
                // recording continues at normal priority.
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            }
            catch(Exception e)
            {
                _log.DoLogE("Set play thread priority failed: " +e.getMessage());
            }

            while (!isCancelled())
            {
                int samplesRead;
                _recLock.lock();
                try {
                    // The recorder may have been stopped or released while this task waited for
                    // the lock.
                    if (isCancelled() || _audioRecord == null) {
                        break;
                    }
                    // A read into a direct buffer writes at its current position, so rewinding
                    // makes every block start at offset 0.
                    _recBuffer.rewind();
                    samplesRead = _audioRecord.read(_recBuffer, recBufSize);
                }
                finally {
                    _recLock.unlock();
                }

                // Negative results are AudioRecord error codes; the loop stops and no further
                // blocks reach native code.
                if (samplesRead < 0) {
                    _log.DoLogE("_audioRecord.read() returned error (" + samplesRead +")" );
                    res = Long.valueOf(samplesRead);
                    break;
                }

                // Only complete blocks are passed on; a short read is logged and dropped.
                if (samplesRead == recBufSize) {
                    nativeRecordBufferReady(mNativeStorage);
                }
                else
                {
                       _log.DoLogE("Record did not retrieve a full buffer");
                }
            }
            return res;
        }
    }

    public SCPMediaDriver(MediaEngine.IStatusListener callback) {
        _callback = callback;
        // 960 bytes is 480 16-bit samples: one 10 ms block at 48000 Hz mono.
        final int frameSize = 960; // in bytes
        // Direct buffers are required by AudioRecord.read(ByteBuffer, int) and can be reached from
        // native code without copying.
        _playBuffer = ByteBuffer.allocateDirect(frameSize);
        _recBuffer = ByteBuffer.allocateDirect(frameSize);
        _tempBufPlay = new byte[frameSize];
    }

    /**
     * Takes effect on the next InitPlayback; an existing track keeps its stream type.
     */
    public void setDefaultAudioStreamType(int audioStream) {
        _defaultAudioStream = audioStream;
    }

    /**
     * Takes effect on the next InitRecording; an existing recorder keeps its source.
     */
    public void setDefaultAudioSource(int audioSource) {
        _log.DoLogD("Change recording audio source from " + _defaultAudioSource + "to " + audioSource);
        _defaultAudioSource = audioSource;
    }

    /**
     * Called once per full block; its result is not used.
     */
    private native int nativeRecordBufferReady(long storage);
    /**
     * Track the native used in the native interface. It does not matter for java part since native part will hide
     * this field to us.
     */
    private long mNativeStorage = 0;

    /**
     * called by native layer to initialize the audio record object.
     *
     * @param sampleRate
     *            the sample rate in Hz.
     * @return the number of bytes read per record buffer, or -1 on failure.
     */
    private int InitRecording(int sampleRate) {
        int recBufSize = 0;

        _log.DoLogD("SCPMediaDriver::InitRecording()");
        if (_callback != null) {
            _callback.onInitRecording();
        }

        /* create audio record object

         AudioRecord.getMinBufferSize()
         Returns the minimum buffer size required for the successful creation of an AudioRecord object. Note that
         this size doesn't guarantee a smooth recording under load, and higher values should be chosen according to
         the expected frequency at which the buffer will be read and the expected sample rate.
         */
        int min_buff_size = AudioRecord.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        _log.DoLogD("SCPMediaDriver::InitRecording() min rec buf size is " + min_buff_size);

        /*
         min_buf_size is the minimum buffer size required for the successful creation of an AudioRecord object.
         Note that this size doesn't guarantee a smooth recording under load. We add another portion to the end
         */
        min_buff_size *= 2;

        // Bytes per 10 ms of 16-bit mono: rate * 2 / 100. For 16000 Hz this is 320, for 48000 Hz
        // 960; the block must fit in the 960-byte _recBuffer, so rates must not exceed 48000 Hz.
        _bufferedRecSamples = (sampleRate * 2) / 100;
        _log.DoLogD("SCPMediaDriver::InitRecording() -rec buf set to " + min_buff_size);
        _log.DoLogD("SCPMediaDriver::InitRecording() -rough rec delay set to " + _bufferedRecSamples);

        // Release any earlier recorder so a repeated InitRecording does not hold two.
        if (_audioRecord != null) {
            _audioRecord.release();
            _audioRecord = null;
        }

        try {
            // Simply set sample rate, number of channels and resolution in the constructor

            _log.DoLogD("SCPMediaDriver::InitRecording() Creating the AudioRecord object " );

            _audioRecord = new AudioRecord(_defaultAudioSource,
                    sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    min_buff_size);
        } catch (Exception e) {
            _log.DoLogE(e.getMessage());
            // _audioRecord stays null after a constructor failure.
            return -1;
        }

        // check that the audio recorder is ready for use
        if (_audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            _log.DoLogE("rec not initialized " + sampleRate);
            // The uninitialized recorder is kept; ReleaseRecordingObjects or the next
            // InitRecording releases it.
            return -1;
        }

        int audioSource = _audioRecord.getAudioSource();
        _log.DoLogD("AudioRecord's AudioSource is " + audioSource);

        _log.DoLogD("SCPMediaDriver::InitRecording() -GME rec sample rate set to " + sampleRate);
        _log.DoLogD("SCPMediaDriver::InitRecording() AudioRecord rec sample rate set to " + _audioRecord.getSampleRate());

        return _bufferedRecSamples;
    }

    /**
     * Use an async task after start recording the audio.
     *
     * @return 0 on success, -1 if recording could not be started.
     */
    private int StartRecording() {
        _log.DoLogD("SCPMediaDriver::StartRecording()");
        if (_callback != null) {
            int audioSessionID = -1;
            // getAudioSessionId needs API 16; older devices report -1.
            if (Build.VERSION.SDK_INT >= 16)
                audioSessionID = _audioRecord.getAudioSessionId();
            _callback.onStartRecording(audioSessionID);
        }

            // start recording
            try {
                _log.DoLogD("SCPMediaDriver::StartRecording() StartRecording AudioRecord ");
                _audioRecord.startRecording();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return -1;
            }

        // Set only after startRecording succeeds, so StopRecording rejects a failed start.
        _isRecording = true;

        // Starting background recording task
        // An AsyncTask cannot be executed twice.
        _log.DoLogD("SCPMediaDriver::StartRecording() instantiating _RecordTask ");
        _RecordTask = new RecordTask();
        _log.DoLogD("SCPMediaDriver::StartRecording() Executing _RecordTask ");
        _RecordTask.execute();
        return 0;
    }

    /**
     * called by native layer to initialize the audio track object.
     *
     * @param sampleRate
     *            the sample rate in Hz.
     * @return 0 on success, -1 on failure.
     */
    private int InitPlayback(int sampleRate) {
        // scope for play lock
        {
            _log.DoLogD("SCPMediaDriver::InitPlayback()");

            // Held only until the new track is created; the finally below releases it on every
            // path out of the try.
            _playLock.lock();

            // Get min buffer for playout side

            // AudioTrack.getMinBufferSize()
            // Returns the minimum buffer size required for the successful creation of an AudioTrack object to be created
            // in the MODE_STREAM mode. Note that this size doesn't guarantee a smooth playback under load, and higher
            // values should be chosen according to the expected frequency at which the buffer will be refilled with
            // additional data to play.

            int min_buff_size = AudioTrack.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);

            _log.DoLogD("SCPMediaDriver::InitPlayback()- min play buf size is " + min_buff_size);

            int current_buff_size = min_buff_size;

            // double small buffers
            if (current_buff_size < 6000) {
                // Example: a 3840-byte minimum becomes 7680; minimums of 6000 bytes or more are
                // used as is.
                current_buff_size *= 2;
            }

            // The new track starts empty; PlayAudio corrects _playPosition when it sees the head
            // restart at 0.
            _bufferedPlaySamples = 0;

            if (_callback != null) {
                _callback.onInitPlayback();
            }

            _log.DoLogD("SCPMediaDriver::InitPlayback() - play buf size is " + current_buff_size);

            // Replace any earlier track rather than holding two.
            if (_audioTrack != null) {
                _audioTrack.release();
                _audioTrack = null;
            }

            try {
                _log.DoLogD("SCPMediaDriver::InitPlayback() Create AudioTrack ");
                _audioTrack = new AudioTrack(_defaultAudioStream,
                        sampleRate,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        current_buff_size,
                        AudioTrack.MODE_STREAM);
            } catch (Exception e) {
                _log.DoLogE(e.getMessage());
                return -1;
            }
            finally
            {
                _playLock.unlock();
            }

            // check that the audio track is ready for use
            if (_audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                _log.DoLogE("play not initialized " + sampleRate);
                return -1;
            }

            _log.DoLogD("GME play sample rate set to " + sampleRate);
            _log.DoLogD("AudioTrack play sample rate set to " + _audioTrack.getSampleRate());

            return 0;
        }
    }

    /**
     * called by native layer to start the audio play..
     *
     * @return 0 on success or if already playing, -1 on failure.
     */
    private int StartPlayback() {
        {
            _log.DoLogD("SCPMediaDriver::StartPlayback()");

            // start playout
            if (_isPlaying) {
                _log.DoLogD("SCPMediaDriver::StartPlayback() play already started");
                // Calling again while playing is a no-op that reports success.
                return 0;
            }

                if (_callback != null) {
                    _callback.onStartPlayback();
                }

                try {
                    _log.DoLogD("SCPMediaDriver::StartPlayback() start playing AudioTrack");
                    // Throws IllegalStateException if the track was never initialized; _isPlaying
                    // then stays false.
                    _audioTrack.play();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    return -1;
                }

            _isPlaying = true;
            return 0;
        }
    }

    /**
     * Stop the native recording.
     *
     * @return 0 on success, -1 on failure.
     */
    private int StopRecording() {
        int audioSessionID = -1;

        _log.DoLogD("SCPMediaDriver::StopRecording");

        // scope for rec lock
        {
            // Also reached from ReleaseRecordingObjects, which calls this only while _isRecording
            // is set.
            if (!_isRecording) {
                _log.DoLogE("StopRecording() fails: it is not recording");
                return -1;
            }

            // Stop record task
            _log.DoLogD("SCPMediaDriver::StopRecording() Cancelling _RecordTask ");
            // cancel(false) does not interrupt the worker; its loop exits at the next isCancelled
            // check.
            _RecordTask.cancel(false);
            // Waits for any read in progress to return before the recorder is stopped. Reentrant,
            // so this also works when ReleaseRecordingObjects already holds the lock.
            _recLock.lock();

            try {
                // only stop if we are recording
                if (_audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        try {
                            _log.DoLogD("SCPMediaDriver::StopRecording() stopping AudioRecord");
                            _audioRecord.stop();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                            // On failure _isRecording stays true and the listener is not notified.
                            return -1;
                        }
                }
            } finally {
                _recLock.unlock();
            }

            if (_callback != null) {
                // Same API 16 rule as in StartRecording.
                if (Build.VERSION.SDK_INT >= 16)
                    audioSessionID = _audioRecord.getAudioSessionId();
                _callback.onStopRecording(audioSessionID);
            }

            _isRecording = false;
        }

        return 0;
    }

    /**
     * Stop the native playback.
     *
     * @return 0 on success, -1 on failure.
     */
    private int StopPlayback() {
        _log.DoLogD("SCPMediaDriver::StopPlayback()");

        // Reentrant: ReleasePlaybackObjects calls this while already holding the lock.
        _playLock.lock();
        try {
            if (!_isPlaying) {
                _log.DoLogE("StopPlayback() fails: it is not playing");
                return -1;
            }
            // only stop if we are playing
            if (_audioTrack.getPlayState()
                    == AudioTrack.PLAYSTATE_PLAYING) {

                    try {
                        _log.DoLogD("SCPMediaDriver::StopPlayback() stopping AudioTrack");
                        _audioTrack.stop();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        return -1;
                    }
                    // Flush the buffers to ensure that the device shuts down faster
                    _log.DoLogD("SCPMediaDriver::StopPlayback() flushing AudioTrack");
                    // Flush comes after stop so data still queued in the track is dropped.
                    _audioTrack.flush();
            }
        } finally {
            _playLock.unlock();
        }

        // The listener is called after the lock is released, and only when the track stopped
        // without error.
        if (_callback != null) {
            _callback.onStopPlayback();
        }

        _isPlaying = false;
        return 0;
    }

    /**
     * play audio clip.
     *
     * @param lengthInBytes
     *            data length in bytes.
     * @return the number of buffered play samples (0 while recording), -1 if not all data was written, -2 if there is
     *         no audio track.
     */
    private int PlayAudio(int lengthInBytes) {
        int write = 0;
        int delay = 0;
        int playbackHeadPosition = 0;

        _playLock.lock();
        try {
            if (_audioTrack == null) {
                _log.DoLogE("PlayAudio failed _audioTrack is null");
                return -2; // -1 can be interpreted as an error
            }

            // Priority is raised on the thread calling PlayAudio, once per track;
            // ReleasePlaybackObjects re-arms it.
            if (_doPlayInit) {
                try {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                } catch (Exception e) {
                    _log.DoLogE("Set play thread priority failed: " + e.getMessage());
                }
                _doPlayInit = false;
            }

            // get data from native layer
            // get the used part of buffer.
            _playBuffer.get(_tempBufPlay);

            // get() above copies all 960 bytes and moves the position to the end, hence the rewind
            // below; only lengthInBytes of them are written, so lengthInBytes must be at most 960.
            write = _audioTrack.write(_tempBufPlay, 0, lengthInBytes);

            // reset the position
            _playBuffer.rewind();

            // buffering 16-bit audio, we need the samples not bytes.
            _bufferedPlaySamples += write >> 1;
            // Head position counts frames, which for mono equals samples.
            playbackHeadPosition = _audioTrack.getPlaybackHeadPosition();
            // A new track restarts its head at 0, below the last position seen on the old one.
            if (playbackHeadPosition < _playPosition) {
                // playback head position reset detected by audio track, set position accordingly.
                _playPosition = 0;
            }

            // adapt buffered samples with playback head.
            _bufferedPlaySamples -= playbackHeadPosition - _playPosition;
            // Example: writing 960 bytes adds 480; the head moving from 1000 to 1320 removes 320,
            // leaving 160 more samples queued than before.
            _playPosition = playbackHeadPosition;

            // While recording the method reports 0 instead of the queued samples.
            if (!_isRecording) {
                delay = _bufferedPlaySamples;
            }

            // The counters above already include the partial write.
            if (write != lengthInBytes) {
                _log.DoLogE("Could not write all data to sc (written = " + write + ", length = "
                        + lengthInBytes + ")");
                return -1;
            }
        } finally {
            _playLock.unlock();
        }

        return delay;
    }

    /**
     * Release the recording objects. it is not recording if called during the recording.
     *
     * @return 0 on success, -1 if recording could not be stopped.
     */
    private int ReleaseRecordingObjects() {
        _log.DoLogD("SCPMediaDriver::ReleasingRecordingObjects()");

        _recLock.lock();
        try {
            if (_audioRecord == null) {
                _log.DoLogE("ReleaseRecordingObjects() fails: audioRecord is not initialized");
                // Nothing to release counts as success.
                return 0;
            }

            if (_isRecording) {
                // If stopping fails the recorder is kept and not released.
                if (StopRecording() != 0) {
                    _log.DoLogE("ReleaseRecordingObjects() fails: StopRecording is failed");
                    return -1;
                }
            }
            _log.DoLogD("SCPMediaDriver::ReleasingRecordingObjects() Releasing AudioRecord");
            _audioRecord.release();
            _audioRecord = null;
            _doRecInit = true;
        } finally {
            _recLock.unlock();
        }

        return 0;
    }

    /**
     * Release the audio play objects, it is not playing if called during the playing.
     *
     * @return 0 on success, -1 if playback could not be stopped.
     */
    private int ReleasePlaybackObjects() {
        _log.DoLogD("SCPMediaDriver::ReleasingPlaybackObjects()");

        _playLock.lock();
        try {
            if (_audioTrack == null) {
                _log.DoLogE("ReleasePlayoutObjects() fails: audioTrack is not initialized");
                return 0;
            }

            if (_isPlaying) {
                if (StopPlayback() != 0) {
                    _log.DoLogE("ReleasePlayoutObjects() fails: StopPlayback is failed");
                    return -1;
                }
            }
            _log.DoLogD("SCPMediaDriver::ReleasingPlaybackObjects() releasing AudioTrack");
            _audioTrack.release();
            _audioTrack = null;
            // Lets the next PlayAudio raise its thread priority again.
            _doPlayInit = true;
        } finally {
            _playLock.unlock();
        }

        return 0;
    }

    /**
     * set the priority of current thread.
     *
     * @return 0 on success, -1 on failure.
     */
    private int SetThreadPriority() {
        // if possible. set priority of current thread to urgent (it's not
        // urgent now)
        try {
            // Applies to the calling thread only.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        } catch (Exception e) {
            _log.DoLogE("Set rec thread priority failed: " + e.getMessage());
            return -1;
        }
        return 0;
    }

    public interface ILogger {
        void LogMessage(MediaEngine.LogLevel level, String message);
    }

}
