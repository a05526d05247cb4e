/*
 * Stand-in for Smart AdServer's exception reported when an ad request is still pending on a view.
 */
package com.smartadserver.android.library.exception;

public class SASPendingRequestException extends Exception
{
	public SASPendingRequestException(String message)
	{
		super(message);
	}
}
