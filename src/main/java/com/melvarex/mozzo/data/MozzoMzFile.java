package com.melvarex.mozzo.data;

import com.melvarex.mozzo.MozzoConsts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * An open issue file, MOZZO_DIR/contentId.mz: a 4-byte big-endian length N, N bytes of UTF-8 JSON
 * header, then the image data. The header gives the page size in page units and, per page, the
 * byte ranges of its whole-page image and of its HD tiles.
 */
public class MozzoMzFile
{
	public String contentId;
	public String path;
	/** Page size in page units (the unit of component zones and of the HD tile grid). */
	public int width;
	public int height;
	public ArrayList<MozzoPage> pages = new ArrayList<MozzoPage>();
	
	/**
	 * Reads the header of MOZZO_DIR/contentId.mz. A missing file or a damaged header (bad length,
	 * bad JSON) throws an IOException.
	 */
	public MozzoMzFile(String contentId) throws IOException
	{
		this.contentId = contentId;
		File f = new File(MozzoConsts.MOZZO_DIR, contentId + ".mz");
		path = f.getAbsolutePath();
		
		RandomAccessFile raf = new RandomAccessFile(f, "r");
		try
		{
			int headerLength = raf.readInt();
			if (headerLength <= 0 || headerLength > raf.length() - 4)
				throw new IOException("Damaged header in " + path);
			
			byte[] header = new byte[headerLength];
			raf.readFully(header);
			
			JSONObject json = new JSONObject(new String(header, "UTF-8"));
			width = json.getInt("width");
			height = json.getInt("height");
			
			JSONArray jsonPages = json.getJSONArray("pages");
			for (int i = 0; i < jsonPages.length(); i++)
				pages.add(new MozzoPage(this, i, jsonPages.getJSONObject(i)));
		}
		catch (JSONException e)
		{
			throw new IOException("Damaged header in " + path, e);
		}
		finally
		{
			raf.close();
		}
	}
	
	/** The size bytes at offset (absolute) of the .mz file at path. */
	public static byte[] read(String path, long offset, int size) throws IOException
	{
		byte[] data = new byte[size];
		RandomAccessFile raf = new RandomAccessFile(path, "r");
		try
		{
			raf.seek(offset);
			raf.readFully(data);
		}
		finally
		{
			raf.close();
		}
		return data;
	}
}
