/*
 * Runs one background thread per issue that fetches a .mz file and an optional .zip from a source
 * URL into a directory, expanding the zip into a folder named after the content id. Clients bind
 * through the local Stub, start downloads, and poll sizes with getFileLength and getCurrentLength
 * while the thread fills the lengths and current arrays. The downloads map is both the registry of
 * running downloads and the lock for the client count, and stopIfIdle is only called while holding
 * it. A finished or failed download removes itself from the map, which can stop the service.
 */
package com.melvarex.mozzo.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.generic.GetFileInfoThread;
import com.melvarex.mozzo.service.googlebilling.MozzoDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads issues in the background: <source><contentId>.mz and, when the server has one,
 * <source><contentId>.zip, unzipped into <dir>/<contentId>/. The .mz gets its name only once
 * everything is in place, and the server's file infos are then recorded in FCCS_FileInfos.
 * The service stops when no client is connected and nothing is downloading.
 */
public class RemoteService extends Service
{
	/**
	 * Index 0 of names, lengths and current is the .mz and index 1 the .zip; lengths holds sizes
	 * from the response headers, current the bytes written so far.
	 */
	private class Download extends Thread
	{
		String contentId;
		String dir;
		String source;
		boolean adhoc;
		String[] names;
		long[] lengths = new long[2];
		long[] current = new long[2];

		Download(String contentId, String dir, String source, boolean adhoc)
		{
			this.contentId = contentId;
			this.dir = dir;
			this.source = source;
			this.adhoc = adhoc;
			names = new String[] { contentId + ".mz", contentId + ".zip" };
		}

		/**
		 * Sums the matching slot, or both when name is null: with lengths {5000, 2000},
		 * length(null) is 7000, length of the zip name is 2000, and an unknown name gives 0.
		 */
		long length(String name, long[] values)
		{
			long total = 0;
			for (int i = 0; i < 2; i++)
				if ((name == null) || name.equals(names[i]))
					total += values[i];
			return total;
		}

		public void run()
		{
			HttpURLConnection[] conns = new HttpURLConnection[2];
			// Writing under a .part suffix means the final .mz name only ever appears once the
			// whole file is written.
			File[] parts = { new File(dir, names[0] + ".part"), new File(dir, names[1] + ".part") };
			try
			{
				new File(dir).mkdirs();
				// Both lengths are known before reading, for the progress of the whole issue
				for (int i = 0; i < 2; i++)
				{
					conns[i] = (HttpURLConnection) new URL(source + names[i]).openConnection();
					conns[i].setConnectTimeout(10000);
					conns[i].setReadTimeout(30000);
					// getContentLengthLong returns -1 when the server sends no length, so the max
					// turns that into 0.
					if (conns[i].getResponseCode() == HttpURLConnection.HTTP_OK)
						lengths[i] = Math.max(0, conns[i].getContentLengthLong());
					else if (i == 0)
						throw new IOException("HTTP " + conns[i].getResponseCode() + " for " + names[i]);
					else
						conns[i] = null;	// no interactive content
				}
				for (int i = 0; i < 2; i++)
				{
					if (conns[i] == null)
						continue;
					InputStream in = conns[i].getInputStream();
					OutputStream out = new FileOutputStream(parts[i]);
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) > 0)
					{
						out.write(buf, 0, n);
						current[i] += n;
					}
					out.close();
					in.close();
				}
				// The zip is expanded before the .mz is renamed, so when the .mz appears its
				// interactive content is already on disk.
				if (conns[1] != null)
					unzip(parts[1], new File(dir, contentId));
				// renameTo reports failure by returning false, not by throwing, so it is turned
				// into an IOException that also skips saveFileInfos.
				if (!parts[0].renameTo(new File(dir, names[0])))
					throw new IOException("cannot rename " + parts[0]);
				saveFileInfos(contentId, adhoc);
			}
			catch (IOException e)
			{
				Log.e("MOZZO", "IOException caught while downloading issue " + contentId, e);
			}
			finally
			{
				// Runs on success and on failure: after a rename the .mz part no longer exists,
				// the zip part is no longer needed once unzipped, and after an error both hold
				// partial data.
				for (int i = 0; i < 2; i++)
				{
					parts[i].delete();
					if (conns[i] != null)
						conns[i].disconnect();
				}
				// Leaving the map makes isDownloading false and lets the same id be downloaded
				// again; stopIfIdle then stops the service if no client is bound.
				synchronized (downloads)
				{
					downloads.remove(contentId);
					stopIfIdle();
				}
			}
		}
	}

	private final HashMap<String, Download> downloads = new HashMap<String, Download>();
	/**
	 * volatile since setDir writes it from a binder call while download reads it; each Download
	 * keeps the dir it was started with.
	 */
	private volatile String dir = MozzoConsts.MOZZO_DIR;
	private int clients = 0;

	private final IRemoteService.Stub binder = new IRemoteService.Stub()
	{
		public void clientConnected(boolean connected)
		{
			synchronized (downloads)
			{
				// Each connect adds one and each disconnect takes one; the service stops once the
				// count is zero or below and nothing is downloading.
				clients += connected ? 1 : -1;
				stopIfIdle();
			}
		}

		public boolean isDownloading(String contentId)
		{
			synchronized (downloads)
			{
				return downloads.containsKey(contentId);
			}
		}

		public void setDir(String newDir)
		{
			dir = newDir;
		}

		public void download(String contentId, String sourceUrl, boolean adhoc)
		{
			downloadWithDir(contentId, dir, sourceUrl, adhoc);
		}

		public void downloadWithDir(String contentId, String downloadDir, String sourceUrl, boolean adhoc)
		{
			synchronized (downloads)
			{
				// A second request for an id already downloading is ignored, whatever its dir or
				// URL.
				if (!downloads.containsKey(contentId))
				{
					Download download = new Download(contentId, downloadDir, sourceUrl, adhoc);
					downloads.put(contentId, download);
					download.start();
				}
			}
		}

		public long getFileLength(String contentId, String fileName)
		{
			Download download = get(contentId);
			// Both getters give 0 for an id with no running download, including one just finished
			// or failed.
			return (download == null) ? 0 : download.length(fileName, download.lengths);
		}

		public long getCurrentLength(String contentId, String fileName)
		{
			Download download = get(contentId);
			return (download == null) ? 0 : download.length(fileName, download.current);
		}
	};

	private Download get(String contentId)
	{
		synchronized (downloads)
		{
			return downloads.get(contentId);
		}
	}

	private void stopIfIdle()
	{
		if ((clients <= 0) && downloads.isEmpty())
			stopSelf();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START_NOT_STICKY means the system does not restart the service on its own after killing
		// it.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	private static void unzip(File zip, File target) throws IOException
	{
		ZipInputStream in = new ZipInputStream(new java.io.FileInputStream(zip));
		try
		{
			ZipEntry entry;
			byte[] buf = new byte[8192];
			while ((entry = in.getNextEntry()) != null)
			{
				File file = new File(target, entry.getName());
				if (entry.isDirectory())
				{
					file.mkdirs();
					continue;
				}
				// Parent folders are created because a zip may list files without separate
				// directory entries.
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				int n;
				while ((n = in.read(buf)) > 0)
					out.write(buf, 0, n);
				out.close();
			}
		}
		finally
		{
			in.close();
		}
	}

	/** Records the server's dates of the files just downloaded, that LibraryController.readIssue compares. */
	private void saveFileInfos(String contentId, boolean adhoc)
	{
		GetFileInfoThread infos = new GetFileInfoThread();
		infos.adhoc = adhoc;
		infos.contentId = contentId;
		// run is called directly, not start, so the info request runs on the download thread and
		// its result is ready on the next line.
		infos.run();
		if (infos.result == null)
			return;
		MozzoDatabase.init(getApplicationContext());
		// INSERT OR REPLACE keeps one row per ContentID, overwriting dates recorded by an earlier
		// download of the same issue.
		MozzoDatabase.insert("INSERT OR REPLACE INTO FCCS_FileInfos (ContentID, MZDate, IADate) VALUES (?, ?, ?)",
				new Object[] { contentId, infos.result.get("MZDATE"), infos.result.get("IADATE") });
	}
}
