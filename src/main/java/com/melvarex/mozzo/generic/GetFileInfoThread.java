/*
 * Fetches, on its own thread, the file infos of one issue as a JSON object and copies each value
 * into a map of strings. Callers set contentId and, if wanted, adhoc before start(), then read
 * result. result is volatile, so another thread sees the finished map, and it is assigned only
 * after every key has been copied.
 */
package com.melvarex.mozzo.generic;

import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Asks the content store for the server side file infos of an issue (MZDATE, MZLENGTH, IADATE).
 * result stays null when the server cannot tell.
 */
public class GetFileInfoThread extends Thread
{
	public boolean adhoc = false;
	public String contentId;
	public volatile HashMap<String, String> result = null;

	public void run()
	{
		try
		{
			// Uri.encode escapes the id so that characters such as & or spaces cannot break the
			// query; the adhoc parameter is added only when the flag is true.
			String url = GenericConsts.FCCONTENTSTORE + "fetchFileInfos.php?ContentID=" + Uri.encode(contentId) + (adhoc ? "&adhoc=1" : "");
			JSONObject json = new JSONObject(get(url));
			HashMap<String, String> infos = new HashMap<String, String>();
			Iterator<String> keys = json.keys();
			while (keys.hasNext())
			{
				String key = keys.next();
				infos.put(key, json.getString(key));
			}
			result = infos;
		}
		catch (Exception e)
		{
			// Any failure here leaves result null: the network, a non-200 status or JSON that
			// cannot be parsed.
			Log.e("MOZZO", "Exception caught while fetching the file infos of issue " + contentId, e);
		}
	}

	/** Body of a GET answered 200, else an exception. */
	static String get(String url) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(10000);
		try
		{
			// Any status other than 200 becomes an IOException, which run() catches like a network
			// error.
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new java.io.IOException("HTTP " + c.getResponseCode() + " for " + url);
			InputStream in = c.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			// read returns -1 at the end of the stream, so the loop stops there.
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			in.close();
			return out.toString("UTF-8");
		}
		finally
		{
			// The finally block disconnects both after a full read and after the status exception.
			c.disconnect();
		}
	}
}
