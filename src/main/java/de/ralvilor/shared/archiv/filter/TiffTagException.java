/*
 * Exception for TIFF tag problems that carries only a message passed on to BlueLineException.
 */
package de.ralvilor.shared.archiv.filter;

import com.ser.blueline.BlueLineException;

public class TiffTagException extends BlueLineException
{

	private static final long serialVersionUID = 8395650338538079221L;
	public TiffTagException(String message){
        super(message);
    }
}
