/* Stand-in for the exception of Google's in-app billing helper. */
package com.garlano.commerce;

public class IabException extends Exception
{
	public IabException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
