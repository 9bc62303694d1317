package com.gallara.mail.util;

import android.content.Context;

import com.gallara.mail.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DateFormatter {
	/**
	 * Returns a formatted date string. If the date lies today, only the time
	 * is returned; if it lies yesterday, it's converted to "Yesterday".
	 * 
	 * @return Formatted date string.
	 */
	public static CharSequence formatRelative(Date date, Context context) {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		// Today starts at local midnight. Any later date, including a future one, shows only the
		// time.
		if (date.after(today.getTime())) {
			return DateFormat.getTimeInstance(DateFormat.MEDIUM).format(date);
		}
		else {
			// Matched by both year and day of year, so yesterday also works across a year
			// boundary. Older dates show the medium date format.
			Calendar yesterday = Calendar.getInstance();
			yesterday.add(Calendar.DAY_OF_YEAR, -1);

			Calendar calDate = Calendar.getInstance();
			calDate.setTime(date);

			return ((yesterday.get(Calendar.YEAR) == calDate.get(Calendar.YEAR) && yesterday.get(Calendar.DAY_OF_YEAR) == calDate.get(Calendar.DAY_OF_YEAR)) ? context.getText(R.string.yesterday)
					: DateFormat.getDateInstance(DateFormat.MEDIUM).format(date));
		}
	}
}
