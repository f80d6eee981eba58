/*
 * Builds a one-line, localized description of a contact's calendar presence from string resources.
 * It walks a decision tree: no info, then an all-day event, then whether the event has started,
 * whether there are several events, whether it is an appointment or a meeting, and whether an end
 * date is known. Dates in the text come from FriendlyDateFormatter, with both of its flags passed
 * as false.
 */
package com.jaltatia.ScsCommander.utils.ui;

import android.content.Context;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.services.ScsAgent.ContactDescriptor;
import com.jaltatia.ScsCommander.tools.FriendlyDateFormatter;

import java.util.Calendar;
import java.util.Date;

public class CalendarInfoStringCreator {

	/**
	 * A null presence info gives the not-in-a-meeting text; the context is used only to read
	 * resources.
	 */
	public static String toString(ContactDescriptor.CalendarPresenceInfo ePresenceInfo, Context context) {
		String result;
		if(ePresenceInfo == null) {
			result = context.getResources().getString(R.string.not_in_a_meeting);
		} else if(ePresenceInfo.isAllDayEvent()) {
			if(ePresenceInfo.getEventType() == ContactDescriptor.CalendarEventType.appointment) {
				result = context.getResources().getString(R.string.is_in_all_day_appointment);
			} else {
				result = context.getResources().getString(R.string.is_in_all_day_meeting);
			}
		} else {
			// Only the timed branch reads the dates. Start must be non-null here because before()
			// is called on it, while a null end selects the open-ended wording.
			Date start = ePresenceInfo.getStartDate();
			Date end = ePresenceInfo.getEndDate();
			// Now is read once per call, so a start exactly equal to now is not before it and gets
			// the future-style from/to or starting-at wording.
			Date now = Calendar.getInstance().getTime();
			// Once the event has begun, only the end is shown. For example, a single meeting from
			// 9:00 to 10:00 checked at 9:30 gives the is-in-a-meeting-until string with 10:00
			// formatted, while a null end gives plain is-in-a-meeting.
			if(start.before(now)) {
				if(ePresenceInfo.isMultipleEvents()) {
					// Any event type other than appointment falls to the meeting wording.
					if(ePresenceInfo.getEventType() == ContactDescriptor.CalendarEventType.appointment) {
						if(end != null) {
							result = context.getResources().getString(R.string.has_appointments_until, FriendlyDateFormatter.getFriendlyDateString(end, context.getResources(), false, false));
						} else {
							result = context.getResources().getString(R.string.has_appointments);
						}
					} else {
						if(end != null) {
							result = context.getResources().getString(R.string.is_in_meetings_until, FriendlyDateFormatter.getFriendlyDateString(end, context.getResources(), false, false));
						} else {
							result = context.getResources().getString(R.string.is_in_meetings);
						}
					}
				} else {
					if(ePresenceInfo.getEventType() == ContactDescriptor.CalendarEventType.appointment) {
						if(end != null) {
							result = context.getResources().getString(R.string.has_an_appointment_until, FriendlyDateFormatter.getFriendlyDateString(end, context.getResources(), false, false));
						} else {
							result = context.getResources().getString(R.string.has_an_appointment);
						}
					} else {
						if(end != null) {
							result = context.getResources().getString(R.string.is_in_a_meeting_until, FriendlyDateFormatter.getFriendlyDateString(end, context.getResources(), false, false));
						} else {
							result = context.getResources().getString(R.string.is_in_a_meeting);
						}
					}
				}
			} else {
				// A future start is always shown, and the end is added as a from/to range only
				// when it is known.
				if(ePresenceInfo.isMultipleEvents()) {
					if(ePresenceInfo.getEventType() == ContactDescriptor.CalendarEventType.appointment) {
						if(end != null) {
							result = context.getResources().getString(R.string.has_appointments_from_to, FriendlyDateFormatter.getFriendlyDateString(start, context.getResources(), false, false), FriendlyDateFormatter.getFriendlyDateString(end, context.getResources(), false, false));
						} else {
							result = context.getResources().getString(R.string.has_appointments_starting_at, FriendlyDateFormatter.getFriendlyDateString(start, context.getResources(), false, false));
						}
					} else {
						if(end != null) {
							result = context.getResources().getString(R.string.has_meetings_from_to, FriendlyDateFormatter.getFriendlyDateString(start, context.getResources(), false, false), FriendlyDateFormatter.getFriendlyDateString(end, context.getResources(), false, false));
						} else {
							result = context.getResources().getString(R.string.has_meetings_starting_at, FriendlyDateFormatter.getFriendlyDateString(start, context.getResources(), false, false));
						}
					}
				} else {
					if(ePresenceInfo.getEventType() == ContactDescriptor.CalendarEventType.appointment) {
						if(end != null) {
							result = context.getResources().getString(R.string.has_an_appointment_from_to, FriendlyDateFormatter.getFriendlyDateString(start, context.getResources(), false, false), FriendlyDateFormatter.getFriendlyDateString(end, context.getResources(), false, false));
						} else {
							result = context.getResources().getString(R.string.has_an_appointment_starting_at, FriendlyDateFormatter.getFriendlyDateString(start, context.getResources(), false, false));
						}
					} else {
						if(end != null) {
							result = context.getResources().getString(R.string.has_a_meeting_from_to, FriendlyDateFormatter.getFriendlyDateString(start, context.getResources(), false, false), FriendlyDateFormatter.getFriendlyDateString(end, context.getResources(), false, false));
						} else {
							result = context.getResources().getString(R.string.has_a_meeting_starting_at, FriendlyDateFormatter.getFriendlyDateString(start, context.getResources(), false, false));
						}
					}
				}
			}
		}
		return result;
	}

}
