/*
 * Carries the outcome of one asynchronous request back to its listener as a broadcast Intent. The
 * constructor stamps the listener's Intent with the result type and handle, and a send method adds
 * the outcome and broadcasts it. Subclasses add their extras through getIntent first, because the
 * same Intent object is reused for every send.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.AsyncResponseProcessors;

import android.content.Context;
import android.content.Intent;

import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

public class AsyncResponseProcessor
{
    private int mHandle;
    private Intent mResponseIntent;

    public AsyncResponseProcessor(ScsResultListener listener, int handle, String resultType)
    {
        mHandle = handle;

        mResponseIntent = listener.getNewResponseIntent();
        mResponseIntent.putExtra("result_type", resultType);
        mResponseIntent.putExtra("handle", mHandle);
    }

    public void sendResponse(Context context, ScsResult scsResult)
    {
        // Sent as an ordinal, so receivers must decode it with the same ScsResult ordering.
        mResponseIntent.putExtra("scs_result", scsResult.ordinal());

        context.sendBroadcast(mResponseIntent);
    }

    public void sendErrorResponse(Context context, ScsResult scsResult, String NaturalLanguageResponse)
    {
        mResponseIntent.putExtra("scs_result", scsResult.ordinal());
        mResponseIntent.putExtra("natural_language_response", NaturalLanguageResponse);
        context.sendBroadcast(mResponseIntent);
    }

    protected Intent getIntent()
    {
        return mResponseIntent;
    }

    protected int getHandle()
    {
        return mHandle;
    }
}
