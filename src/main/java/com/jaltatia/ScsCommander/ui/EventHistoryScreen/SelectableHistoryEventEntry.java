/*
 * Base for selectable event history rows. It keeps a selection flag and an associated contact, and
 * precomputes a day header tag and a time span text from the subclass's date, duration and
 * punctuality hooks. Each subclass constructor must set its data before calling init, because init
 * calls those abstract hooks. equals and hashCode delegate to the subclass's testEquality and
 * computeHashCode.
 */
package com.jaltatia.ScsCommander.ui.EventHistoryScreen;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactDescriptor;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.tools.FriendlyDateFormatter;
import com.jaltatia.ScsCommander.tools.LocalizableDateFormat;
import com.jaltatia.ScsCommander.ui.custom.multiselection.SelectableEntry;

import java.util.Calendar;
import java.util.Date;

public abstract class SelectableHistoryEventEntry implements SelectableEntry
{
    private static ScsLog Log = new ScsLog(SelectableHistoryEventEntry.class);

    private boolean mbSelected;
    /**
     * Uppercased friendly day string, set once in init and not recomputed.
     */
    private String mListHeaderTag;
    private String mTimeSpanString;
    private UniversalContactDescriptor mAssociatedContact;

    @Override
    public void setSelected(boolean selectionState)
    {
        mbSelected = selectionState;
    }

    @Override
    public boolean isSelected()
    {
        return mbSelected;
    }

    public String getListHeaderTag()
    {
        return mListHeaderTag;
    }

    protected abstract int computeHashCode();

    protected abstract Date getEventDate();

    protected abstract int getEventDuration();

    protected abstract boolean testEquality(Object obj);

    protected abstract boolean isEventPunctial();

    @Override
    public int hashCode()
    {
        return computeHashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        return testEquality(obj);
    }

    public String getTimeSpanString()
    {
        return mTimeSpanString;
    }

    /**
     * Formats the start as "H:mm" and, for non-punctual events, adds the duration to get the end.
     * Example: start 9:58:00 with 150 s gives "9:58 - 10:00". Start 9:58:10 with 20 s ends at
     * 9:58:30, the same minute, so it gives "9:58". A null date gives "".
     */
    private String computeTimeSpanString()
    {
        if (getEventDate() != null)
        {
            String startDateString = LocalizableDateFormat.getInstance().formatTimeOnly(getEventDate(), "H:mm");

            // if punctial event we know it will have the same endDate as a startDate
            if (isEventPunctial()){
                return startDateString;
            }

            Calendar endDateCal = Calendar.getInstance();
            endDateCal.setTime(getEventDate());
            // Duration is added as seconds. A span past midnight shows only the two times, e.g.
            // "23:59 - 0:01".
            endDateCal.add(Calendar.SECOND, getEventDuration());
            String endDateString = LocalizableDateFormat.getInstance().formatTimeOnly(endDateCal.getTime(), "H:mm");

            if (startDateString.equals(endDateString)){
                return startDateString;
            }
            else {
                return startDateString + " - " + endDateString;
            }
        }

        return "";
    }

    public void setAssociatedUniversalContact(UniversalContactDescriptor contact)
    {
        mAssociatedContact = contact;
    }

    public UniversalContactDescriptor getAssociatedUniversalContact()
    {
        return mAssociatedContact;
    }

    protected void init()
    {
        // Both strings are computed once here, so they stay as they were at construction.
        mListHeaderTag = FriendlyDateFormatter.getFriendlyDayString(getEventDate(),
                ScsCommander.getInstance().getApplicationContext().getResources()).toUpperCase();
        mTimeSpanString = computeTimeSpanString();
    }

}
