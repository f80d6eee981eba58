/*
 * Wraps a voicemail message as a selectable history row, giving the base class its date and
 * duration. Every voicemail is treated as punctual, so its time span shows only the start time.
 * Equality and hashing depend only on the wrapped message.
 */
package com.jaltatia.ScsCommander.ui.EventHistoryScreen;

import com.jaltatia.ScsCommander.services.ScsAgent.ScsVoicemailMessage;

import java.util.Date;

class SelectableVoicemailEntry extends SelectableHistoryEventEntry
{
    private ScsVoicemailMessage mVoicemailEntry;

    public SelectableVoicemailEntry(ScsVoicemailMessage voicemailEntry)
    {
        mVoicemailEntry = voicemailEntry;
        // The field must be set first, because init reads the date through getEventDate.
        super.init();
    }

    ScsVoicemailMessage getDetails()
    {
        return  mVoicemailEntry;
    }

    @Override
    protected Date getEventDate()
    {
        return mVoicemailEntry.getDate();
    }

    @Override
    protected int getEventDuration()
    {
        return mVoicemailEntry.getDuration();
    }

    @Override
    protected int computeHashCode()
    {
        final int prime = 31;
        int result = 1;
        // A null message contributes 0, giving 31; otherwise the result is 31 plus the message's
        // hash.
        result = prime * result + ((mVoicemailEntry == null) ? 0 : mVoicemailEntry.hashCode());
        return result;
    }

    @Override
    protected boolean testEquality(Object obj) {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        // Exact class comparison, so a voicemail row never equals a call log row.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        SelectableVoicemailEntry other = (SelectableVoicemailEntry) obj;
        if (mVoicemailEntry == null)
        {
            if (other.mVoicemailEntry != null)
            {
                return false;
            }
        }
        else if (!mVoicemailEntry.equals(other.mVoicemailEntry))
        {
            return false;
        }
        return true;
    }

    /**
     * Returning true makes computeTimeSpanString return right after formatting the start, so
     * getEventDuration is never used for the span.
     */
    @Override
    protected boolean isEventPunctial()
    {
        return true;
    }

}
