package com.melvarex.mozzo.data;

import android.graphics.BitmapFactory;

import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A page of a .mz file: one reduced whole-page image and the grid of 256x256 HD tiles, listed
 * column by column with hd_rows rows.
 */
public class MozzoPage
{
	public MozzoMzFile mzFile;
	/** Zero based. */
	public int num;
	/** Whole-page image: absolute offset and byte length. */
	public long offset;
	public int size;
	public long hd_offset;
	public int hd_rows;
	public ArrayList<MozzoTile> hd_tiles = new ArrayList<MozzoTile>();
	
	/** The whole-page image, loaded through the bitmap manager like a tile. */
	private MozzoTile image;
	/** Pixel size of the whole-page image, read once from its header (-1 until then). */
	private int imageWidth = -1;
	private int imageHeight = -1;
	
	public MozzoPage(MozzoMzFile mzFile, int num, JSONObject json) throws JSONException
	{
		this.mzFile = mzFile;
		this.num = num;
		offset = json.getLong("offset");
		size = json.getInt("size");
		hd_offset = json.getLong("hd_offset");
		hd_rows = json.getInt("hd_rows");
		image = new MozzoTile(mzFile.path, 0, (int)offset, size, -1, -1);
		
		JSONArray tiles = json.getJSONArray("hd_tiles");
		for (int i = 0; i < tiles.length(); i++)
		{
			JSONArray t = tiles.getJSONArray(i);
			hd_tiles.add(new MozzoTile(mzFile.path, hd_offset, t.getInt(0), t.getInt(1), i / hd_rows, i % hd_rows));
		}
	}
	
	/**
	 * The whole-page image (locked) when it is at least as large as the page drawn to fit
	 * width x height, else null: the caller then draws the HD tiles. notZooming is the caller's
	 * !zooming; the rule is the same either way.
	 */
	public MozzoBitmap getBitmapForSize(int width, int height, boolean notZooming) throws IOException
	{
		if (imageWidth < 0)
		{
			byte[] data = MozzoMzFile.read(mzFile.path, offset, size);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, size, options);
			if (options.outWidth <= 0)
				throw new IOException("Page " + num + " image unreadable");
			imageWidth = options.outWidth;
			imageHeight = options.outHeight;
		}
		
		// The page keeps its ratio inside width x height.
		float scale = Math.min((float)width / mzFile.width, (float)height / mzFile.height);
		if (imageWidth < (int)(mzFile.width * scale) || imageHeight < (int)(mzFile.height * scale))
			return null;
		
		return MozzoBitmapManager.instance.getFromMz(offset, size, image, null, false);
	}
}
