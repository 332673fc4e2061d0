/*
 * Lets filter errors be thrown as BlueLineException, built with no argument, a message text, or a
 * wrapped cause exception.
 */
package de.ralvilor.shared.archiv.filter;

import com.ser.blueline.BlueLineException;

/*
 * Standard Error Handling/Constructors
 */

public class FilterExeption extends BlueLineException{

	private static final long serialVersionUID = -9020876844417078611L;

	
	public FilterExeption() {
	}
	
	public FilterExeption(String msgStr)
	{
		super(msgStr);
	}
	
	public FilterExeption(Exception e) {
		super(e);
	}

}
