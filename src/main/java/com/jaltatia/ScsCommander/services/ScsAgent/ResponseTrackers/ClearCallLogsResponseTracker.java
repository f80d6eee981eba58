/*
 * Confirms that a clear-call-logs request was answered and sends back the cleared log type and the
 * list it was given. A GenericResponse is sent through the overridden sendResponse, which always
 * adds both extras. If that throws, SCS_INVALID_PARAMS is sent and INVALID_MESSAGE is returned.
 * Other message types are logged and rejected.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.CallLogEntry;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

import java.util.ArrayList;

import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.messages.GenericResponse;

public class ClearCallLogsResponseTracker extends ResponseTracker
{
    private static ScsLog Log = new ScsLog(ClearCallLogsResponseTracker.class);
    private CallLogEntry.CallLogEntryType mType;
    /**
     * Entries supplied by the caller, echoed back unchanged; the reply itself carries no log data.
     */
    ArrayList<CallLogEntry> mCallLogs;

    public ClearCallLogsResponseTracker(ResponseTrackerOwner owner, Context ctx, ScsResultListener listener, int handle,
            CallLogEntry.CallLogEntryType callLogEntryType, ArrayList<CallLogEntry> callLogs, String resultType)
    {
        super(owner, ctx, listener, handle, resultType, "ClearCallLogsResult");
        mType = callLogEntryType;
        mCallLogs = callLogs;
    }

    @Override
    protected ResponseTrackerResult doProcessPaucResponse(PaucMessage response)
    {
        if (response instanceof GenericResponse)
        {
            try
            {
                sendResponse((GenericResponse) response);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // Goes through the same override, so the type and list extras are added again on
                // this path.
                this.sendResponse(ScsResult.SCS_INVALID_PARAMS);
                return ResponseTrackerResult.INVALID_MESSAGE;
            }
            return ResponseTrackerResult.SUCCESS;
        }
        else
        {
            Log.d("ScsCommander", "ClearCallsResponseTracker did not expect right reponse type: " + response);
            return ResponseTrackerResult.BAD_MESSAGE_TYPE;
        }
    }

    @Override
    public void sendResponse(ScsResult scsResult)
    {
        getIntent().putExtra("call_logs_type", mType.getType());
        // Sent on success and failure alike, so receivers always see which logs the result refers
        // to.
        getIntent().putParcelableArrayListExtra("call_logs_list", mCallLogs);

        super.sendResponse(scsResult);
    }

    @Override
    public boolean isUserAction()
    {
        return true;
    }
}
