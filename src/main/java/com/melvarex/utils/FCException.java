/*
 * A checked exception that carries only a message, with no cause.
 */
package com.melvarex.utils;

public class FCException extends Exception
{
	public FCException(String a_sMessage)
	{
		super(a_sMessage);
	}
}
