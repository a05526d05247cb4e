/*
 * Single-method callback interface that receives an FCBitmap.
 */
package com.melvarex.bitmap;

public interface FCBitmapLoadListener
{
	public void bitmapLoaded(FCBitmap a_oBitmap);
}
