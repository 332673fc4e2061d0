/*
 * Enumerates PDF document-information entries, each pairing a key with an optional default value.
 * Static helpers turn a Calendar into text and back using one fixed day.month.year
 * hour:minute:second pattern. Failures in either helper are logged and yield null instead of an
 * exception.
 */
package de.ralvilor.shared.archiv.xfilter.export;

import de.ralvalix.tools.BluelineUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.commons.logging.Log;

public enum PDFDocInformation {

	/**
	 * PRODUCER and both date entries have no default, so getDefaultValue returns null for them;
	 * the CREATOR default holds three %s placeholders for String.format.
	 */
	TITLE("Title", "Doxis4 Dokument"), CREATOR("Creator", "Doxis4 Java API %s (%s, %s)"), PRODUCER("Producer", null), AUTHOR(
			"Author", "Doxis4"), CREATION_DATE("CreationDate", null), MODIFICATION_DATE("ModificationDate", null);

	private static final Log logger = BluelineUtils.getLog("blueline.xfilter");
	private static final String DATE_FORMAT_PATTERN = "dd.MM.yyyy HH:mm:ss";

	private final String key;
	private final String defaultValue;

	PDFDocInformation(String key, String defaultValue) {
		this.key = key;
		this.defaultValue = defaultValue;
	}

	public String getKey() {
		return key;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public static String formatDate(Calendar dateTimeValue) {

		String result = null;
		if (dateTimeValue != null) {
			try {
				// A null Calendar skips formatting and returns null without logging.
				result = new SimpleDateFormat(DATE_FORMAT_PATTERN).format(dateTimeValue.getTime());
			} catch (IllegalArgumentException e) {
				logger.error("Cannot format date because argument '" + dateTimeValue
						+ "' cannot be formatted to a String value.");
			}
		}

		return result;
	}

	public static Calendar parseDate(String dateAsString) {

		Calendar result = null;

		try {
			Calendar cal = new GregorianCalendar();
			// A fresh SimpleDateFormat per call avoids sharing one between threads, since that
			// class is not thread-safe.
			Date parsedDate = new SimpleDateFormat(DATE_FORMAT_PATTERN).parse(dateAsString);
			cal.setTime(parsedDate);
			result = cal;
		} catch (ParseException e) {
			logger.error("Cannot parse date '" + dateAsString + "'.", e);
		}

		return result;
	}
}
