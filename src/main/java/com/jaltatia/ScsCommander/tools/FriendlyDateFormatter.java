package com.jaltatia.ScsCommander.tools;

import android.content.res.Resources;

import com.jaltatia.ScsCommander.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Dates as people say them: "Today", "Yesterday", or the date.
 */
public class FriendlyDateFormatter {

    /**
     * @param useDayNames today's and yesterday's dates read "Today 10:05" and "Yesterday 10:05";
     *        otherwise today's date reads as the time alone and yesterday's as the date and time
     * @param showSeconds the time includes the seconds
     */
    public static String getFriendlyDateString(Date date, Resources resources, boolean useDayNames, boolean showSeconds) {
        String time = DateFormat.getTimeInstance(showSeconds ? DateFormat.MEDIUM : DateFormat.SHORT).format(date);
        int daysAgo = getDaysAgo(date);
        if (daysAgo == 0) {
            return useDayNames ? resources.getString(R.string.today) + " " + time : time;
        }
        if (daysAgo == 1 && useDayNames) {
            return resources.getString(R.string.yesterday) + " " + time;
        }
        return LocalizableDateFormat.getInstance().formatDateOnly(date) + " " + time;
    }

    /**
     * @return "Today", "Yesterday" or the full date, e.g. "Monday, March 3, 2025"
     */
    public static String getFriendlyDayString(Date date, Resources resources) {
        int daysAgo = getDaysAgo(date);
        if (daysAgo == 0) {
            return resources.getString(R.string.today);
        }
        if (daysAgo == 1) {
            return resources.getString(R.string.yesterday);
        }
        return DateFormat.getDateInstance(DateFormat.FULL).format(date);
    }

    /**
     * @return 0 for a date today, 1 for yesterday, -1 for any other day
     */
    private static int getDaysAgo(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        Calendar today = Calendar.getInstance();
        if (isSameDay(day, today)) {
            return 0;
        }
        today.add(Calendar.DAY_OF_YEAR, -1);
        if (isSameDay(day, today)) {
            return 1;
        }
        return -1;
    }

    private static boolean isSameDay(Calendar first, Calendar second) {
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }
}
