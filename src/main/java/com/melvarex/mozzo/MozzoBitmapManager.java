package com.melvarex.mozzo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoTile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Cache of every bitmap the app draws, within a memory budget (MAX_SIZE bytes, 4 bytes a pixel).
 * Bitmaps are handed out locked; when room is needed, unlocked ones are unloaded, resources first,
 * the least recently used (then the largest) first. Locked bitmaps are never unloaded.
 */
public class MozzoBitmapManager
{
	public static MozzoBitmapManager instance = new MozzoBitmapManager();

	private static final int RESOURCE = 1, URL_FILE = 2, HD = 3, ZIP = 4, MZ = 5;

	/** Budget and what is left of it, in bytes (set by the SplashScreen). */
	public int MAX_SIZE = 4096 * 1024;
	public int available = MAX_SIZE;
	/** Used to read resources. */
	public Context context;
	/** The issue open in the reader: getFromZip reads its files. */
	public String contentId;

	private ArrayList<MozzoBitmap> bitmaps = new ArrayList<MozzoBitmap>();
	private HashMap<String, ArrayList<MozzoBitmapLoadListener>> downloads = new HashMap<String, ArrayList<MozzoBitmapLoadListener>>();

	/** A drawable or raw resource, null when it cannot be read or does not fit. */
	public synchronized MozzoBitmap getFromResources(int resId)
	{
		MozzoBitmap found = find(RESOURCE, String.valueOf(resId));
		if (found != null || context == null)
			return found;
		try
		{
			// The size is checked from the bounds before decoding.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream in = context.getResources().openRawResource(resId);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			if (!makeRoom((options.outWidth * options.outHeight) << 2))
				return null;
			in = context.getResources().openRawResource(resId);
			Bitmap bmp = BitmapFactory.decodeStream(in);
			in.close();
			return add(bmp, RESOURCE, String.valueOf(resId));
		}
		catch (Exception e)
		{
			Log.e("MOZZO", "Cannot load resource " + resId, e);
			return null;
		}
		catch (OutOfMemoryError e)
		{
			Log.e("MOZZO", "Out of memory loading resource " + resId);
			return null;
		}
	}

	/** A file of the issues folder, e.g. a cover "1001.png"; null when it cannot be decoded. */
	public synchronized MozzoBitmap getFromHD(String fileName) throws FileNotFoundException
	{
		File file = MozzoFileProxy.getFile(fileName);
		MozzoBitmap found = find(HD, file.getPath());
		if (found != null)
			return found;
		try
		{
			return add(decodeFile(file), HD, file.getPath());
		}
		catch (FileNotFoundException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			Log.e("MOZZO", "Cannot read " + file, e);
			return null;
		}
	}

	/** An image among the files of the open issue (contentId/name). */
	public synchronized MozzoBitmap getFromZip(String name) throws IOException
	{
		File file = MozzoFileProxy.getFile(name, contentId);
		MozzoBitmap found = find(ZIP, file.getPath());
		if (found != null)
			return found;
		MozzoBitmap bitmap = add(decodeFile(file), ZIP, file.getPath());
		if (bitmap == null)
			throw new IOException("No room for " + file);
		return bitmap;
	}

	/** The image of the open issue already loaded under that name (not locked), else null. */
	public synchronized MozzoBitmap findFromZip(String name)
	{
		String key = MozzoFileProxy.getFile(name, contentId).getPath();
		for (MozzoBitmap bitmap : bitmaps)
		{
			if (bitmap.source == ZIP && bitmap.key.equals(key))
				return bitmap;
		}
		return null;
	}

	/**
	 * Decodes the size bytes at offset (absolute) of the tile's .mz file into tile.bmp, locked. If
	 * async, it is done on another thread, which then tells the listener, and null is returned.
	 */
	public synchronized MozzoBitmap getFromMz(final long offset, final int size, final MozzoTile tile, final MozzoBitmapLoadListener listener, boolean async) throws IOException
	{
		if (async)
		{
			new Thread()
			{
				public void run()
				{
					try
					{
						MozzoBitmap bitmap = getFromMz(offset, size, tile, null, false);
						if (listener != null)
							listener.bitmapLoaded(bitmap);
					}
					catch (IOException e) { Log.e("MOZZO", "Cannot read tile of " + tile.mzPath, e); }
				}
			}.start();
			return null;
		}
		if (tile.bmp != null && lockBitmap(tile.bmp) != null)
			return tile.bmp;
		byte[] data = MozzoMzFile.read(tile.mzPath, offset, size);
		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, size);
		if (bmp == null)
			throw new IOException("Bad image at " + offset + " in " + tile.mzPath);
		MozzoBitmap bitmap = add(bmp, MZ, tile.mzPath + "@" + offset);
		if (bitmap == null)
			throw new IOException("No room for a tile of " + tile.mzPath);
		bitmap.tile = tile;
		tile.bmp = bitmap;
		return bitmap;
	}

	/**
	 * A cached image at once, else null: it is downloaded on another thread, which then tells the
	 * listener (each listener once per download).
	 */
	public synchronized MozzoBitmap getBitmapFromURLAsync(final String url, MozzoBitmapLoadListener listener)
	{
		MozzoBitmap found = find(URL_FILE, url);
		if (found != null)
			return found;
		synchronized (downloads)
		{
			ArrayList<MozzoBitmapLoadListener> listeners = downloads.get(url);
			if (listeners != null)
			{
				if (!listeners.contains(listener))
					listeners.add(listener);
				return null;
			}
			listeners = new ArrayList<MozzoBitmapLoadListener>();
			listeners.add(listener);
			downloads.put(url, listeners);
		}
		Thread thread = new Thread()
		{
			public void run()
			{
				Bitmap bmp = null;
				try
				{
					InputStream in = new URL(url).openStream();
					bmp = BitmapFactory.decodeStream(in);
					in.close();
				}
				catch (IOException e) { Log.e("MOZZO", "Cannot download " + url, e); }
				MozzoBitmap bitmap;
				ArrayList<MozzoBitmapLoadListener> listeners;
				synchronized (MozzoBitmapManager.this)
				{
					bitmap = add(bmp, URL_FILE, url);
					synchronized (downloads)
					{
						listeners = downloads.remove(url);
					}
				}
				if (bitmap != null)
				{
					for (MozzoBitmapLoadListener l : listeners)
						l.bitmapLoaded(bitmap);
				}
			}
		};
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
		return null;
	}

	/** Locks a bitmap held across frames again; null once it has been unloaded. */
	public synchronized MozzoBitmap lockBitmap(MozzoBitmap bitmap)
	{
		if (bitmap == null || bitmap.recycled)
			return null;
		bitmap.lock = true;
		return bitmap;
	}

	public synchronized void unload(MozzoBitmap bitmap)
	{
		if (bitmap.recycled)
			return;
		bitmap.recycled = true;
		bitmap.bmp.recycle();
		bitmaps.remove(bitmap);
		available += bitmap.size;
		if (bitmap.tile != null && bitmap.tile.bmp == bitmap)
			bitmap.tile.bmp = null;
	}

	/** Unloads unlocked bitmaps until size bytes are free; -1 unloads every unlocked one. */
	public synchronized void freeUpSomeBmpSync(int size)
	{
		makeRoom(size);
	}

	// Returns whether size bytes are now free (size below the budget); -1 frees all it can.
	private boolean makeRoom(int size)
	{
		if (size >= MAX_SIZE)
			return false;
		while (size == -1 || available < size)
		{
			MozzoBitmap oldest = null;
			for (MozzoBitmap bitmap : bitmaps)
			{
				if (bitmap.lock)
					continue;
				if (oldest == null || older(bitmap, oldest))
					oldest = bitmap;
			}
			if (oldest == null)
				return size == -1;
			unload(oldest);
		}
		return true;
	}

	// Resources go before the rest; then the highest count, then the largest.
	private static boolean older(MozzoBitmap a, MozzoBitmap b)
	{
		if ((a.source == RESOURCE) != (b.source == RESOURCE))
			return a.source == RESOURCE;
		if (a.count != b.count)
			return a.count > b.count;
		return a.size > b.size;
	}

	// Ages every bitmap, then hands out the one asked for (locked), if cached.
	private MozzoBitmap find(int source, String key)
	{
		MozzoBitmap found = null;
		for (MozzoBitmap bitmap : bitmaps)
		{
			bitmap.count++;
			if (bitmap.source == source && bitmap.key.equals(key))
				found = bitmap;
		}
		if (found != null)
		{
			found.count = 0;
			found.lock = true;
		}
		return found;
	}

	private static Bitmap decodeFile(File file) throws IOException
	{
		FileInputStream in = new FileInputStream(file);
		try
		{
			return BitmapFactory.decodeStream(in);
		}
		finally
		{
			in.close();
		}
	}

	// Registers a decoded bitmap, locked, making room for it; null (and recycled) if it cannot fit.
	private MozzoBitmap add(Bitmap bmp, int source, String key)
	{
		if (bmp == null)
			return null;
		int size = (bmp.getWidth() * bmp.getHeight()) << 2;
		if (!makeRoom(size))
		{
			bmp.recycle();
			return null;
		}
		MozzoBitmap bitmap = new MozzoBitmap();
		bitmap.bmp = bmp;
		bitmap.width = bmp.getWidth();
		bitmap.height = bmp.getHeight();
		bitmap.source = source;
		bitmap.key = key;
		bitmap.size = size;
		bitmap.lock = true;
		bitmaps.add(bitmap);
		available -= size;
		return bitmap;
	}
}
