/*
 * Passes a directory-deltas reply straight to a DirectoryDeltasListener, with the directory type
 * and request handle, instead of broadcasting it. It uses a 45-second expiry in place of the
 * default and disarms the timer itself once a reply arrives. A null listener is allowed: the reply
 * is then dropped but still counts as SUCCESS.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;

import com.jaltatia.ScsCommander.DirectoryManager.DirectoryDeltasListener;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsDirectoryType;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.messages.DirectoryDeltasResponse;

public class DirectoryDeltasResponseTracker extends ResponseTracker
{
    // 45 seconds
    private static final int DIRECTORY_DELTAS_EXPIRY_IN_MS = 45000;
    private static ScsLog Log = new ScsLog(DirectoryDeltasResponseTracker.class);

    private DirectoryDeltasListener mDirectoryDeltasListener;
    /**
     * Own copy of the request handle, kept so it can be passed to the listener.
     */
    private int mHandle;
    private ScsDirectoryType mDirectoryType;

    public DirectoryDeltasResponseTracker(ResponseTrackerOwner owner, Context ctx, ScsResultListener listener, DirectoryDeltasListener directoryDeltasListener, ScsDirectoryType directoryType, int handle, String resultType)
    {
        // Passes the 45000 ms expiry to the extended base constructor.
        super(owner, ctx, listener, handle, resultType, "DirectoryDeltasResult", DIRECTORY_DELTAS_EXPIRY_IN_MS);
        mHandle = handle;
        mDirectoryDeltasListener = directoryDeltasListener;
        mDirectoryType = directoryType;
    }

    @Override
    protected ResponseTrackerResult doProcessPaucResponse(PaucMessage response)
    {
        if(response instanceof DirectoryDeltasResponse)
        {
            DirectoryDeltasResponse directoryDeltasResponse = (DirectoryDeltasResponse)response;

            if (null != mDirectoryDeltasListener)
            {
                mDirectoryDeltasListener.handleDirectoryDeltas(directoryDeltasResponse, mDirectoryType, mHandle);
            }

            // Only this path calls disarmTimer; a wrong message type leaves the timer as it was.
            disarmTimer();
            return ResponseTrackerResult.SUCCESS;
        }
        else
        {
            Log.d("ScsCommander", "DirectoryDeltasResponseTracker did not expect right reponse type: " + response);
            return ResponseTrackerResult.BAD_MESSAGE_TYPE;
        }
    }

    @Override
    public boolean isUserAction()
    {
        return true;
    }
}
