package de.ralvilor.shared.archiv.filter;

import java.util.Date;

/**
 * PDF comment entry structure.
 * 
 */
public class PDFCommentEntry {
	
	/**
	 * array of comment messages
	 */
	protected String[] text;
	
	/**
	 * note date
	 */
	protected Date from;
	
	/**
	 * Create an entry
	 * 
	 * @param from note date
	 * @param text array of comment messages
	 */
	public PDFCommentEntry(Date from, String[] text) {
		// The array is kept as given, so later changes to the caller's array show up in this
		// entry.
		this.text = text;
		this.from = from;
	}
	
	/**
	 * Returns comments array
	 * 
	 * @return array of strings
	 */
	public String[] getText() {
		return text;
	}
	
	/**
	 * Returns note date
	 * 
	 * @return note date
	 */
	public Date getFrom() {
		return from;
	}
}
