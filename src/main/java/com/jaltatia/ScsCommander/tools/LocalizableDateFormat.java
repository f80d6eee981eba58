package com.jaltatia.ScsCommander.tools;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats dates and times in the current default locale, read at each call so that a language
 * change applies at once.
 */
public class LocalizableDateFormat {

    private static final LocalizableDateFormat sInstance = new LocalizableDateFormat();

    public static LocalizableDateFormat getInstance() {
        return sInstance;
    }

    public String formatDateOnly(Date date) {
        return format(date, true, false);
    }

    public String formatTimeOnly(Date date) {
        return format(date, false, true);
    }

    public String formatTimeOnly(Date date, String timePattern) {
        return format(date, timePattern, false, true);
    }

    /**
     * @return the date alone, the time alone, or (both flags false) the date and the time
     */
    public String format(Date date, boolean dateOnly, boolean timeOnly) {
        DateFormat dateFormat;
        if (dateOnly) {
            dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        } else if (timeOnly) {
            dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        } else {
            dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        }
        return dateFormat.format(date);
    }

    /**
     * As format(Date, boolean, boolean), with the time written in the given pattern (e.g. "H:mm").
     */
    public String format(Date date, String timePattern, boolean dateOnly, boolean timeOnly) {
        if (dateOnly) {
            return formatDateOnly(date);
        }
        String time = new SimpleDateFormat(timePattern).format(date);
        if (timeOnly) {
            return time;
        }
        return formatDateOnly(date) + " " + time;
    }
}
