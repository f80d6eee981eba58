/*
 * Adapts the VoipToolkit lifecycle and call-control operations to a native-backed client and
 * identity. The constructor loads the native library. doInitialize creates the background executer
 * and queues a task that builds the client. Every later lifecycle, registration and call operation
 * queues a BackgroundRvTkTask onto that executer, so the client and call work runs off the
 * caller's thread. Call operations first look up the call on the caller's thread and return false
 * for an unknown id. The identity is created lazily on the first doRegister, and doInitialize must
 * come first because the executer and client are created there.
 */
package com.jaltatia.ScsCommander.voip.beehd;

import com.jaltatia.ScsCommander.BackgroundTaskExecuter.BackgroundTask;
import com.jaltatia.ScsCommander.BackgroundTaskExecuter.BackgroundTaskExecuterUtil;
import com.jaltatia.ScsCommander.DirectoryManager.AsyncResultHandler;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.voip.VoipAudioCodec;
import com.jaltatia.ScsCommander.voip.VoipAudioDetails;
import com.jaltatia.ScsCommander.voip.VoipCallError;
import com.jaltatia.ScsCommander.voip.VoipToolkit;
import com.jaltatia.ScsCommander.voip.data.OutgoingSipCallData;
import com.calmelio.beehd.defs.RvV2oipMediaType;

import android.content.Context;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Each operation returns at once. A true result means the work was queued; the native outcome
 * happens later on the executer thread.
 */
public class RvVoipToolkit extends VoipToolkit {
    private static ScsLog Log = new ScsLog(RvVoipToolkit.class);

    //
    // Calmelio API Identity object
    //
    private RvTkVoipIdentity mVoipIdentity;
    /**
     * These package-private accessors give other classes in this package the client and identity.
     * The client is null until the initialize task has run, and the identity is null until
     * doRegister has created it.
     */
    RvTkVoipIdentity getIdentity() { return mVoipIdentity; }

    //
    // Calmelio API client object
    //
    private RvTkVoipClient mVoipClient;
    RvTkVoipClient getClient() { return mVoipClient; }

    //
    // Background task executer, for async processing
    //
    BackgroundTaskExecuterUtil mThreadExecuter;

    //
    // Restart timeout, in seconds
    //
    public static final int RESTART_TIMEOUT_SECS = 5;

    //
    // Result handler
    //
    AsyncResultHandler<RvVoipToolkit> mResultHander = new AsyncResultHandler<RvVoipToolkit>() {
        @Override
        public void processResult(ScsResult result, RvVoipToolkit toolkit) {

        }
    };

    //
    // SIP Rejection error code
    //
    private static final int RV_SIP_REJECT_CALL_CODE = 488;

    /**
     * Constructs an RvVoipToolkit and loads native library
     */
    public RvVoipToolkit() {
        Log.d("ScsCommander","RvVoipToolkit");

        try {
            // load native library before anything else
            System.loadLibrary("beehd");
        } catch (Exception e) {
            Log.e("ScsCommander","RvVoipToolkit failed to load native library");
            e.printStackTrace();
        }
    }

    /**
     * Initialize the Calmelio API
     */
    @Override
    protected void doInitialize() {
        Log.d("ScsCommander","doInitialize");
        // The executer is created and initialized on the calling thread before any task is queued.
        // Every other do* method and call operation adds to it, so calling them before
        // doInitialize fails on a null executer.
        mThreadExecuter = new BackgroundTaskExecuterUtil();
        mThreadExecuter.initialize();
        mThreadExecuter.addTask(new BackgroundRvTkTask(this, mResultHander) {
            @Override
            public void run() {
                RvVoipToolkit.Log.d("ScsCommander", "doInitialize thread processing");
                RvVoipToolkit toolkit = this.tk;
                // The client is built and initialized inside the queued task, so mVoipClient is
                // assigned only once this task runs. Operations that read it directly on the
                // caller's thread, such as the call lookups and doRegister, need this task to have
                // completed.
                toolkit.mVoipClient = new RvTkVoipClient(toolkit);
                // Clearing the identity makes the next doRegister create a fresh one bound to this
                // new client rather than keep one made for an earlier client.
                this.tk.mVoipIdentity = null;
                this.tk.mVoipClient.doInitialize();
            }
        });
    }

    /**
     * Start the Calmelio API
     */
    @Override
    protected void doStart() {
        Log.d("ScsCommander","doStart");
        mThreadExecuter.addTask(new BackgroundRvTkTask(this, mResultHander) {
            @Override
            public void run() {
                RvVoipToolkit.Log.d("ScsCommander",
                        "doStart thread processing calls: " + tk.mVoipClient.getNumberOfCalls());
                tk.mVoipClient.doStart();
            }
        });
    }

    /**
     * Restart the Calmelio API
     */
    @Override
    protected void doRestart() {
        Log.d("ScsCommander","doRestart");
        mThreadExecuter.addTask(new BackgroundRvTkTask(this, mResultHander) {
            @Override
            public void run() {
                RvVoipToolkit.Log.d("ScsCommander",
                        "doRestart thread processing calls: " + tk.mVoipClient.getNumberOfCalls());
                tk.mVoipClient.doRestart();
            }
        });
    }

    /**
     * Stop the Calmelio API
     */
    @Override
    protected void doStop() {
        Log.d("ScsCommander","doStop");
        mThreadExecuter.addTask(new BackgroundRvTkTask(this, mResultHander) {
            @Override
            public void run() {
                RvVoipToolkit.Log.d("ScsCommander",
                        "doStop thread processing calls: " + tk.mVoipClient.getNumberOfCalls());
                tk.mVoipClient.doStop();
            }
        });
    }

    /**
     * Terminate the Calmelio API
     */
    @Override
    protected void doTerminate() {
        Log.d("ScsCommander","doTerminate");
        mThreadExecuter.addTask(new BackgroundRvTkTask(this, mResultHander) {
            @Override
            public void run() {
                RvVoipToolkit.Log.d("ScsCommander",
                        "doTerminate thread processing calls: " + tk.mVoipClient.getNumberOfCalls());
                tk.mVoipClient.doTerminate();
            }
        });
    }

    /**
     * Register the identity, creating it on first use
     */
    @Override
    public void doRegister() {
        Log.d("ScsCommander","doRegister");
        // The check-and-create is synchronized, so two threads registering at once build only one
        // identity. It runs on the caller's thread and passes mVoipClient, so the initialize task
        // must already have assigned the client.
        synchronized (this) {
            if (mVoipIdentity == null) {
                mVoipIdentity = new RvTkVoipIdentity(mVoipClient, this);
            }
        }
        mThreadExecuter.addTask(new BackgroundRvTkTask(this, mResultHander) {
            @Override
            public void run() {
                RvVoipToolkit.Log.d("ScsCommander",
                        "doRegister thread processing calls: " + tk.mVoipClient.getNumberOfCalls());
                // The task reads tk.mVoipIdentity when it runs, not when it is queued, so it
                // registers whichever identity is current at that moment.
                tk.mVoipIdentity.register();
            }
        });
    }

    /**
     * Unregister the identity
     */
    @Override
    public void doUnregister() {
        Log.d("ScsCommander","doUnregister");
        mThreadExecuter.addTask(new BackgroundRvTkTask(this, mResultHander) {
            @Override
            public void run() {
                RvVoipToolkit.Log.d("ScsCommander",
                        "doUnregister thread processing calls: " + tk.mVoipClient.getNumberOfCalls());
                // This needs an earlier doRegister, because the identity is only created there;
                // without one, mVoipIdentity is null when this task runs.
                tk.mVoipIdentity.unregister();
            }
        });
    }

    /**
     * Reads a raw resource into a string, or returns null on failure
     */
    public String rawFileToString(int resourceId) {
        Log.d("ScsCommander","rawFileToFile " + resourceId);
        // The whole resource is read with one read call into a buffer sized by available(), then
        // decoded with the platform default charset. Any exception while opening, or an
        // IOException while reading, makes the method return null.
        InputStream stream;
        int available;
        try {
            stream = ScsCommander.getInstance().getResources().openRawResource(resourceId);
            available = stream.available();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // A resource that reports zero available bytes gives an empty buffer, so the result is an
        // empty string, not null.
        byte[] buffer = new byte[available];
        try {
            stream.read(buffer, 0, available);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return new String(buffer);
    }

    /**
     * Copies a raw resource into an application file
     */
    public void rawFileToFile(int resourceId, String fileName) {
        Log.d("ScsCommander","rawFileToFile " + fileName);
        InputStream stream = null;
        FileOutputStream outStream = null;
        try {
            // The content is copied through a buffer sized by available(), until the end of the
            // resource is reached.
            stream = ScsCommander.getInstance().getResources().openRawResource(resourceId);
            int available = stream.available();
            // The buffer holds at least one byte, because read with a zero length returns 0 rather
            // than -1 and the loop would never end. For example, a resource whose available() is 0
            // is still copied through a 1-byte buffer until read returns -1.
            byte[] buffer = new byte[Math.max(available, 1)];
            // MODE_PRIVATE creates or overwrites the named file in the app's private files
            // directory.
            outStream = ScsCommander.getInstance().openFileOutput(fileName, Context.MODE_PRIVATE);
            int count;
            // Each pass writes exactly the count just read, so short reads are copied correctly;
            // the loop ends only when read returns -1.
            while ((count = stream.read(buffer, 0, buffer.length)) != -1) {
                outStream.write(buffer, 0, count);
            }
            outStream.flush();
            outStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // These closes cover the paths where an exception skipped the close above; closing an
            // already closed FileOutputStream again has no effect.
            closeQuietly(stream);
            closeQuietly(outStream);
        }
    }

    /**
     * Closes the stream if it is non-null and prints any IOException instead of throwing it, so a
     * failed first close in the finally block does not prevent the second.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean endCall(String callId) {
        Log.d("ScsCommander","endCall " + callId);
        // The lookup runs on the caller's thread, so an unknown id fails at once with false. The
        // task then drops the call object captured here.
        RvTkVoipCall call = mVoipClient.getCall(callId);
        if (call == null) {
            Log.w("ScsCommander","endCall call not found " + callId);
            return false;
        }
        mThreadExecuter.addTask(new BackgroundRvTkTask(this, mResultHander) {
            @Override
            public void run() {
                RvVoipToolkit.Log.d("ScsCommander",
                        "endCall thread processing calls: " + tk.mVoipClient.getNumberOfCalls());
                call.drop();
            }
        });
        return true;
    }

    @Override
    public boolean acceptCall(String callId) {
        Log.d("ScsCommander","acceptCall " + callId);
        // As in endCall, false means only an unknown id; answering happens later on the executer
        // thread.
        RvTkVoipCall call = mVoipClient.getCall(callId);
        if (call == null) {
            Log.w("ScsCommander","acceptCall call not found " + callId);
            return false;
        }
        mThreadExecuter.addTask(new BackgroundRvTkTask(this, mResultHander) {
            @Override
            public void run() {
                RvVoipToolkit.Log.d("ScsCommander",
                        "acceptCall thread processing calls: " + tk.mVoipClient.getNumberOfCalls());
                call.answer();
            }
        });
        return true;
    }

    @Override
    public boolean holdCall(String callId) {
        Log.d("ScsCommander","holdCall " + callId);
        // Holding uses the same lookup-then-queue pattern; true means the hold was queued.
        RvTkVoipCall call = mVoipClient.getCall(callId);
        if (call == null) {
            Log.w("ScsCommander","holdCall call not found " + callId);
            return false;
        }
        mThreadExecuter.addTask(new BackgroundRvTkTask(this, mResultHander) {
            @Override
            public void run() {
                RvVoipToolkit.Log.d("ScsCommander",
                        "holdCall thread processing calls: " + tk.mVoipClient.getNumberOfCalls());
                call.hold();
            }
        });
        return true;
    }

    @Override
    public boolean resumeCall(String callId) {
        Log.d("ScsCommander","resumeCall " + callId);
        // Resuming releases the hold through unhold on the captured call object.
        RvTkVoipCall call = mVoipClient.getCall(callId);
        if (call == null) {
            Log.w("ScsCommander","resumeCall call not found " + callId);
            return false;
        }
        mThreadExecuter.addTask(new BackgroundRvTkTask(this, mResultHander) {
            @Override
            public void run() {
                RvVoipToolkit.Log.d("ScsCommander",
                        "resumeCall thread processing calls: " + tk.mVoipClient.getNumberOfCalls());
                call.unhold();
            }
        });
        return true;
    }

    @Override
    public boolean muteCall(String callId) {
        Log.d("ScsCommander","muteCall " + callId);
        if (mVoipClient.getCall(callId) == null) {
            Log.w("ScsCommander","muteCall call not found " + callId);
            return false;
        }
        mThreadExecuter.addTask(new BackgroundRvTkTask(this, mResultHander) {
            @Override
            public void run() {
                RvVoipToolkit.Log.d("ScsCommander",
                        "muteCall thread processing calls: " + tk.mVoipClient.getNumberOfCalls());
            }
        });
        return true;
    }

    @Override
    public boolean unmuteCall(String callId) {
        Log.d("ScsCommander","unmuteCall " + callId);
        // The call is looked up before queueing, so unmuting an unknown id returns false without
        // queueing anything.
        RvTkVoipCall call = mVoipClient.getCall(callId);
        if (call == null) {
            Log.w("ScsCommander","unmuteCall call not found " + callId);
            return false;
        }
        mThreadExecuter.addTask(new BackgroundRvTkTask(this, mResultHander) {
            @Override
            public void run() {
                RvVoipToolkit.Log.d("ScsCommander",
                        "unmuteCall thread processing calls: " + tk.mVoipClient.getNumberOfCalls());
                // Only the audio media type is unmuted.
                call.unmute(RvV2oipMediaType.AUDIO);
            }
        });
        return true;
    }

    @Override
    public boolean setCodecPreferences(VoipAudioCodec[] codecs) {
        Log.e("ScsCommander","setCodecPreferences not implemented");
        return false;
    }

    @Override
    public VoipAudioCodec[] getCodecPreferences() {
        Log.e("ScsCommander","getCodecPreferences not implemented");
        return null;
    }

    @Override
    public VoipAudioDetails getAudioDetails(String callId) {
        Log.e("ScsCommander","getAudioDetails not implemented");
        return null;
    }

    @Override
    public boolean rejectCall(String callId, VoipCallError error) {
        Log.d("ScsCommander","rejectCall " + callId + " " + error);
        // The VoipCallError argument is used only in the log line; true means the rejection was
        // queued, not that it was sent.
        RvTkVoipCall call = mVoipClient.getCall(callId);
        if (call == null) {
            Log.w("ScsCommander","rejectCall call not found " + callId);
            return false;
        }
        mThreadExecuter.addTask(new BackgroundRvTkTask(this, mResultHander) {
            @Override
            public void run() {
                RvVoipToolkit.Log.d("ScsCommander",
                        "rejectCall thread processing calls: " + tk.mVoipClient.getNumberOfCalls());
                call.reject(RV_SIP_REJECT_CALL_CODE);
            }
        });
        return true;
    }

    @Override
    public boolean ignoreCall(String callId) {
        Log.d("ScsCommander","ignoreCall " + callId);
        if (mVoipClient.getCall(callId) == null) {
            Log.w("ScsCommander","ignoreCall call not found " + callId);
            return false;
        }
        mThreadExecuter.addTask(new BackgroundRvTkTask(this, mResultHander) {
            @Override
            public void run() {
                RvVoipToolkit.Log.d("ScsCommander",
                        "ignoreCall thread processing calls: " + tk.mVoipClient.getNumberOfCalls());
            }
        });
        return true;
    }

    @Override
    public boolean transferCall(String callId, String target, boolean consult) {
        Log.w("ScsCommander","transferCall not implemented : " + callId + " target: " + target + " consult: " + consult);
        return false;
    }

    @Override
    public boolean completeCallTransfer(String callId, String targetCallId, String consultCallId) {
        Log.w("ScsCommander","completeCallTransfer not implemented : " + targetCallId + " consult: " + consultCallId);
        return false;
    }

    /**
     * Destructs the call with the given id in the background
     */
    boolean destructCall(String callId) {
        // This method is package-private rather than a VoipToolkit override. Like the others, it
        // returns false for an unknown id and otherwise queues destruct on the found call object.
        Log.d("ScsCommander","destructCall " + callId);
        RvTkVoipCall call = mVoipClient.getCall(callId);
        if (call == null) {
            Log.w("ScsCommander","destructCall call not found " + callId);
            return false;
        }
        mThreadExecuter.addTask(new BackgroundRvTkTask(this, mResultHander) {
            @Override
            public void run() {
                RvVoipToolkit.Log.d("ScsCommander",
                        "destructCall thread processing calls: " + tk.mVoipClient.getNumberOfCalls());
                call.destruct();
            }
        });
        return true;
    }

    @Override
    public boolean makeCall(String destination) {
        Log.d("ScsCommander","makeCall " + destination);
        // No call id exists yet, so makeCall always returns true. Success or failure is reported
        // later through the user callbacks from inside the task.
        mThreadExecuter.addTask(new BackgroundRvTkTask(this, mResultHander) {
            @Override
            public void run() {
                RvVoipToolkit.Log.d("ScsCommander",
                        "makeCall thread processing calls: " + tk.mVoipClient.getNumberOfCalls());
                // append our SIP domain when the destination has none
                String sipUri = !destination.contains("@") ? destination + "@" + RvVoipToolkit.this.getSettings().getSipDomain() : destination;
                String callId = RvVoipToolkit.this.mVoipClient.makeCall(sipUri);
                // A null call id from the client signals failure. It is reported as
                // INTERNAL_ERROR, and no outgoing-call data is built.
                if (callId == null) {
                    RvVoipToolkit.Log.w("ScsCommander", "makeCall thread processing call failed " + destination);
                    tk.getUser().voipTkOnNewOutgoingCallFailed(destination, VoipCallError.INTERNAL_ERROR);
                    return;
                }
                String ourSipUri = tk.getOurSipUri();
                // isConference always returns false in this class, so each new outgoing call is
                // marked as not a conference.
                boolean conference = RvVoipToolkit.this.isConference(callId);
                // The unexpanded destination, not sipUri, is passed as both the third and the
                // fourth argument.
                OutgoingSipCallData data = new OutgoingSipCallData(ourSipUri, callId, destination, destination, conference);
                tk.getUser().voipTkOnNewOutgoingCall(callId, data);
            }
        });
        return true;
    }

    @Override
    public boolean sendDtmf(String callId, String newChar) {
        Log.d("ScsCommander","sendDtmf " + callId);
        // Only the first character of newChar is sent, with 200 as the second argument. An empty
        // string throws inside the task after true has already been returned.
        RvTkVoipCall call = mVoipClient.getCall(callId);
        if (call == null) {
            Log.w("ScsCommander","destructCall call not found " + callId);
            return false;
        }
        mThreadExecuter.addTask(new BackgroundRvTkTask(this, mResultHander) {
            @Override
            public void run() {
                RvVoipToolkit.Log.d("ScsCommander",
                        "sendDtmf thread processing calls: " + tk.mVoipClient.getNumberOfCalls());
                call.sendDTMF(newChar.charAt(0), 200);
            }
        });
        return true;
    }

    @Override
    public String getPrintableAudioSettingsString() {
        return "";
    }

    @Override
    public boolean isCallMuted(String callId) {
        // Mute state is not tracked here, so every call reports as unmuted.
        return false;
    }

    @Override
    public boolean isConference(String callId) {
        return false;
    }

    //
    // Background task bound to this toolkit
    //
    abstract static class BackgroundRvTkTask extends BackgroundTask<RvVoipToolkit> {
        /**
         * A static nested class has no toolkit of its own, so it is held in tk. The anonymous
         * subclasses in this file pass this, so tk and RvVoipToolkit.this are the same object.
         */
        protected RvVoipToolkit tk;

        BackgroundRvTkTask(RvVoipToolkit tk, AsyncResultHandler<RvVoipToolkit> handler) {
            super(handler);
            this.tk = tk;
        }
    }
}
