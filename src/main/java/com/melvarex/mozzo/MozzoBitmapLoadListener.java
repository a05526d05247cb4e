package com.melvarex.mozzo;

/**
 * Told when a bitmap asked for asynchronously has been loaded (on the loading thread).
 */
public interface MozzoBitmapLoadListener
{
	void bitmapLoaded(MozzoBitmap bitmap);
}
