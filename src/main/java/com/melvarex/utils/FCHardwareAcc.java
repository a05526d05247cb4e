/*
 * Reports whether a view is hardware accelerated by looking up View.isHardwareAccelerated through
 * reflection, so the code also runs where View lacks that method. The lookup runs once, and its
 * result is cached in static fields.
 */
package com.melvarex.utils;

import android.util.Log;
import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FCHardwareAcc
{
	private static Method 	isHardwareAcc = null;
	private static boolean	isHardwareAccInit = false;

	public static boolean isHardwareAccelerated (View view) 
	{
		if (!isHardwareAccInit)
		{
			try 
			{
				isHardwareAcc = View.class.getMethod("isHardwareAccelerated", new Class[0]);
			} 
			catch (SecurityException e) 
			{
				Log.e("Melvarex","SecurityException caught while checking for hardware acceleration");
			} 
			catch (NoSuchMethodException e) 
			{
				Log.e("Melvarex","NoSuchMethodException caught while checking for hardware acceleration");
			}
			// Set even when the lookup failed, so a missing method is never searched for again and
			// every later call returns false.
			isHardwareAccInit = true;
		}
		
		if (isHardwareAcc != null)
		{
			try 
			{
				return ((Boolean)(isHardwareAcc.invoke(view, new Object [] {}))).booleanValue();
			} 
			catch (IllegalArgumentException e) 
			{
				Log.e("Melvarex","IllegalArgumentException caught while checking for hardware acceleration");
			} 
			catch (IllegalAccessException e) 
			{
				Log.e("Melvarex","IllegalAccessException caught while checking for hardware acceleration");
			}
			catch (InvocationTargetException e) 
			{
				Log.e("Melvarex","InvocationTargetException caught while checking for hardware acceleration");
			}
		}
		// Reached when the method is missing or the call threw.
		return false;
	}
}
