/*
 * Holds one cached image with its origin, byte size, usage counter and the locked and recycled
 * flags shared by manager and drawing code.
 */
package com.melvarex.bitmap;

import android.graphics.Bitmap;

public class FCBitmap
{
	public static final int		FC_RESOURCES			= 1;
	public static final int		FC_URL					= 2;
	
	public int 			m_nSource;
	public Bitmap		m_oBmp;
	public int 			m_nResId;
	public String 		m_sURL;
	public int			m_nUncompressedSize;
	public int			m_nCount;
	public int			m_nWidth;
	public int			m_nHeight;
	public volatile boolean		m_bRecycled;
	public volatile boolean		m_bLocked;
}
