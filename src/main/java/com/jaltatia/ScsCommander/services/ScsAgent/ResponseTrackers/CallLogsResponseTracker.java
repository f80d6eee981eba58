/*
 * Turns a server call-log reply into a sorted list of CallLogEntry objects and attaches it, with
 * the requested log type, to the result Intent before sending. Only a CallLogResponse is accepted;
 * other types are logged and rejected. If converting or sorting throws, the listener is sent
 * SCS_INVALID_PARAMS and the tracker returns INVALID_MESSAGE instead. This tracker is not flagged
 * as a user action.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers;

import android.content.Context;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.CallLogEntry;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.messages.CallLogResponse;
import org.renratro.commons.paucparser.messages.complextypes.CallRecord;

public class CallLogsResponseTracker extends ResponseTracker
{
    private static ScsLog Log = new ScsLog(CallLogsResponseTracker.class);
    /**
     * Log category the caller requested; its getType() value is echoed on the Intent so receivers
     * can tell which list came back.
     */
    private CallLogEntry.CallLogEntryType mType;

    public CallLogsResponseTracker(ResponseTrackerOwner owner, Context ctx, ScsResultListener listener, int handle,
            CallLogEntry.CallLogEntryType callLogEntryType, String resultType)
    {
        super(owner, ctx, listener, handle, resultType, "GetCallLogsResult");
        this.mType = callLogEntryType;
    }

    @Override
    protected ResponseTrackerResult doProcessPaucResponse(PaucMessage response)
    {
        if (response instanceof CallLogResponse)
        {
            CallLogResponse callLogResponse = (CallLogResponse) response;
            // Set before the try block, so it is present even on the SCS_INVALID_PARAMS path.
            getIntent().putExtra("call_logs_type", mType.getType());

            try
            {
                // TODO BACK: sort now or depend on those controllers who want it sorted?
                List<CallRecord> callRecordList = callLogResponse.getCallRecords();
                ArrayList<CallLogEntry> callLogEntyList = new ArrayList<CallLogEntry>();
                for (CallRecord callRecord : callRecordList)
                {
                    callLogEntyList.add(new CallLogEntry(callRecord));
                }

                // Ordered newest first by LatestCallLogFirstComparator; an empty reply yields an
                // empty list that is still sent.
                Collections.sort(callLogEntyList, new CallLogEntry.LatestCallLogFirstComparator());
                getIntent().putParcelableArrayListExtra("call_logs_list", callLogEntyList);
                sendResponse((CallLogResponse) response);
                return ResponseTrackerResult.SUCCESS;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // Any exception during conversion, sorting or sending lands here.
                this.sendResponse(ScsResult.SCS_INVALID_PARAMS);
                return ResponseTrackerResult.INVALID_MESSAGE;
            }
        }
        else
        {
            Log.d("ScsCommander", "GetCallsResponseTracker did not expect right reponse type: " + response);
            return ResponseTrackerResult.BAD_MESSAGE_TYPE;
        }
    }

    @Override
    public boolean isUserAction()
    {
        return false;
    }
}
