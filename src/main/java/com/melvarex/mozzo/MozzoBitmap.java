package com.melvarex.mozzo;

import android.graphics.Bitmap;

import com.melvarex.mozzo.data.MozzoTile;

/**
 * A bitmap held by MozzoBitmapManager. Every get* hands it out locked: the caller draws bmp, then
 * sets lock = false so that the manager may unload it when memory runs short.
 */
public class MozzoBitmap
{
	public Bitmap bmp;
	public int width;
	public int height;
	public volatile boolean lock;

	// Kept by the manager: where it came from, its size in bytes and its age.
	int source;
	String key;
	int size;
	/** Lookups of other bitmaps since this one was last handed out; the oldest goes first. */
	int count;
	volatile boolean recycled;
	/** The .mz tile whose bmp this is, cleared when it is unloaded. */
	MozzoTile tile;
}
