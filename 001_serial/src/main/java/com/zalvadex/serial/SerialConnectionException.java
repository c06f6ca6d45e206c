/*
 * Checked exception with only a message, thrown by openConnection and setConnectionParameters.
 */
package com.zalvadex.serial;

public class SerialConnectionException extends Exception 
{
	private static final long serialVersionUID = 1L;

	public SerialConnectionException(String message) 
	{
		super(message);
	}
}
