/*
 * Wraps a call log entry as a selectable history row. It supplies the entry's date and duration to
 * the base class, which builds the row's header and time span from them. A missed call counts as
 * punctual, so its span shows only the start time. Equality and hashing depend only on the wrapped
 * entry.
 */
package com.jaltatia.ScsCommander.ui.EventHistoryScreen;

import com.jaltatia.ScsCommander.services.ScsAgent.CallLogEntry;

import java.util.Date;

class SelectableCallLogEntry extends SelectableHistoryEventEntry
{
    private CallLogEntry mCallLogEntry;

    public SelectableCallLogEntry(CallLogEntry callLogEntry)
    {
        mCallLogEntry = callLogEntry;
        // init must run after the field is set, because it calls getEventDate and the other hooks
        // that read mCallLogEntry.
        super.init();
    }

    CallLogEntry getDetails()
    {
        return  mCallLogEntry;
    }

    @Override
    protected Date getEventDate()
    {
        return mCallLogEntry.getDate();
    }

    @Override
    protected int getEventDuration()
    {
        return mCallLogEntry.getDuration();
    }

    @Override
    protected boolean isEventPunctial()
    {
        return mCallLogEntry.getType() == CallLogEntry.CallLogEntryType.MISSED;
    }


    @Override
    protected int computeHashCode()
    {
        final int prime = 31;
        int result = 1;
        // A null entry contributes 0, giving 31; otherwise the result is 31 plus the entry's hash.
        result = prime * result + ((mCallLogEntry == null) ? 0 : mCallLogEntry.hashCode());
        return result;
    }

    @Override
    protected boolean testEquality(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        // Exact class comparison, so a call log row never equals a voicemail row even if both wrap
        // equal-looking data.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        SelectableCallLogEntry other = (SelectableCallLogEntry) obj;
        if (mCallLogEntry == null)
        {
            if (other.mCallLogEntry != null)
            {
                return false;
            }
        }
        else if (!mCallLogEntry.equals(other.mCallLogEntry))
        {
            return false;
        }
        return true;
    }
}
