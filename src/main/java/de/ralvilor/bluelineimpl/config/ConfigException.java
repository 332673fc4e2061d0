package de.ralvilor.bluelineimpl.config;

import com.ser.blueline.BlueLineException;

/**
 * Configuration failure. It extends BlueLineException, so existing handlers for that type also
 * catch it.
 */
public class ConfigException extends BlueLineException {
	private static final long serialVersionUID = 3561856724426309028L;

	/**
	 * Instantiates a new config exception.
	 */
	public ConfigException() {
		super();
	}

	/**
	 * Instantiates a new config exception.
	 *
	 * @param str the str
	 */
	public ConfigException(String str) {
		super(str);
	}

	/**
	 * Instantiates a new config exception.
	 *
	 * @param e the e
	 */
	public ConfigException(Exception e) {
		super(e);
	}

}
