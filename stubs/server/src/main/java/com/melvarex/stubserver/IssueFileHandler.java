// Stand-in for the publisher's file servers: /files/<contentId>.mz (built from start on, in the
// background, from the page images of stubs/data/issues/<contentId>/pages/, see MzBuilder), /files/<contentId>.zip (published.json and the other
// files of that folder but pages/, zipped at request time, paths relative to the folder) and
// fetchFileInfos.php?ContentID= (dates of those files, length of the .mz).
package com.melvarex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

class IssueFileHandler implements HttpHandler
{
	static final File ISSUES = new File(StubServer.DATA, "issues");
	private static Map<String, FutureTask<byte[]>> m_mz;

	/** Builds every issue's .mz in the background; a request for one not built yet builds it at once. */
	IssueFileHandler()
	{
		Map<String, FutureTask<byte[]>> a_mz = new TreeMap<String, FutureTask<byte[]>>();
		File[] a_dirs = ISSUES.listFiles();
		if (a_dirs != null)
			for (File a_dir : a_dirs)
				if (new File(a_dir, "pages").isDirectory())
					a_mz.put(a_dir.getName(), new FutureTask<byte[]>(() -> MzBuilder.build(a_dir)));
		m_mz = a_mz;
		Thread a_thread = new Thread(() -> a_mz.values().forEach(FutureTask::run), "stubserver-mz");
		a_thread.setDaemon(true);
		a_thread.start();
	}

	private static byte[] mz(String a_id) throws IOException
	{
		FutureTask<byte[]> a_task = m_mz.get(a_id);
		if (a_task == null)
			return null;
		a_task.run();
		try
		{
			return a_task.get();
		}
		catch (InterruptedException | ExecutionException a_e)
		{
			throw new IOException("cannot build " + a_id + ".mz", a_e);
		}
	}

	public void handle(HttpExchange a_exchange) throws IOException
	{
		String a_name = StubServer.fileName(a_exchange);
		int a_dot = a_name.lastIndexOf('.');
		String a_id = a_dot < 0 ? "" : a_name.substring(0, a_dot);
		File a_dir = new File(ISSUES, a_id);
		byte[] a_mz = a_name.endsWith(".mz") ? mz(a_id) : null;
		if (a_mz != null)
			StubServer.reply(a_exchange, 200, "application/octet-stream", a_mz);
		else if (a_name.endsWith(".zip") && new File(a_dir, "published.json").isFile())
			StubServer.reply(a_exchange, 200, "application/zip", zip(a_dir));
		else
			StubServer.reply(a_exchange, 404, "text/plain", null);
	}

	/** fetchFileInfos.php?ContentID= */
	static void fileInfos(HttpExchange a_exchange) throws IOException
	{
		String a_id = StubServer.query(a_exchange).get("ContentID");
		File a_dir = new File(ISSUES, String.valueOf(a_id));
		byte[] a_mz = mz(String.valueOf(a_id));
		if (a_mz == null)
		{
			StubServer.reply(a_exchange, 404, "text/plain", null);
			return;
		}
		List<File> a_pages = new ArrayList<File>();
		list(new File(a_dir, "pages"), a_pages);
		JSONObject a_json = new JSONObject();
		try
		{
			a_json.put("MZDATE", date(a_pages));
			a_json.put("MZLENGTH", String.valueOf(a_mz.length));
			a_json.put("IADATE", new File(a_dir, "published.json").isFile() ? date(iaFiles(a_dir)) : "");
		}
		catch (org.json.JSONException a_e)
		{
			throw new IOException(a_e);
		}
		StubServer.replyJson(a_exchange, a_json.toString());
	}

	/** Date of the newest of the files. */
	private static String date(List<File> a_files)
	{
		long a_last = 0;
		for (File a_file : a_files)
			a_last = Math.max(a_last, a_file.lastModified());
		SimpleDateFormat a_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		a_format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return a_format.format(new Date(a_last));
	}

	private static List<File> iaFiles(File a_dir)
	{
		List<File> a_files = new ArrayList<File>();
		for (File a_file : a_dir.listFiles())
			if (!a_file.getName().equals("pages"))
				list(a_file, a_files);
		return a_files;
	}

	private static void list(File a_file, List<File> a_files)
	{
		if (a_file.isFile())
			a_files.add(a_file);
		File[] a_children = a_file.listFiles();
		if (a_children != null)
			for (File a_child : a_children)
				list(a_child, a_files);
	}

	private static byte[] zip(File a_dir) throws IOException
	{
		ByteArrayOutputStream a_out = new ByteArrayOutputStream();
		ZipOutputStream a_zip = new ZipOutputStream(a_out);
		int a_prefix = a_dir.getPath().length() + 1;
		for (File a_file : iaFiles(a_dir))
		{
			a_zip.putNextEntry(new ZipEntry(a_file.getPath().substring(a_prefix).replace(File.separatorChar, '/')));
			a_zip.write(Files.readAllBytes(a_file.toPath()));
			a_zip.closeEntry();
		}
		a_zip.close();
		return a_out.toByteArray();
	}
}
