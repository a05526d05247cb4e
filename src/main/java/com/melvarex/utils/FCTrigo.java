package com.melvarex.utils;

/** Sine and cosine tables for whole degrees 0..359. */
public final class FCTrigo
{
	public static final float[] g_oCOS = new float[360];
	public static final float[] g_oSIN = new float[360];

	static
	{
		for (int i = 0; i < 360; i++)
		{
			g_oCOS[i] = (float)Math.cos(Math.toRadians(i));
			g_oSIN[i] = (float)Math.sin(Math.toRadians(i));
		}
	}
}
