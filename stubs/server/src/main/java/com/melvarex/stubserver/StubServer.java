// Stand-in for the publisher's servers (content store, ad servers, statistics, file downloads),
// listening on 127.0.0.1:8089 and computing its answers from stubs/data and the request.
package com.melvarex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class StubServer
{
	public static final File DATA = new File("stubs/data").getAbsoluteFile();
	public static final int PORT = 8089;

	private static HttpServer m_server;
	private static final List<String> m_hits = new ArrayList<String>();
	private static final Map<String, Map<String, String>> m_overrides = new HashMap<String, Map<String, String>>();
	// Per request (HttpExchange attributes are shared by the whole context).
	private static final Map<HttpExchange, String> m_bodies = Collections.synchronizedMap(new WeakHashMap<HttpExchange, String>());
	private static final Map<HttpExchange, Boolean> m_recorded = Collections.synchronizedMap(new WeakHashMap<HttpExchange, Boolean>());

	public static synchronized void start()
	{
		if (m_server != null)
			return;
		// A Robolectric sandbox loads its own copy of this class: the last one started takes the port over.
		Object a_old = System.getProperties().get(HttpServer.class.getName());
		if (a_old instanceof HttpServer)
			((HttpServer) a_old).stop(0);
		try
		{
			HttpServer a_server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
			a_server.createContext("/store/", new StoreRouter());
			a_server.createContext("/sas/", new SasHandler());
			a_server.createContext("/fcad/", new FcadHandler());
			a_server.createContext("/xiti/", new HitHandler());
			a_server.createContext("/ojd", new HitHandler());
			a_server.createContext("/files/", new IssueFileHandler());
			a_server.setExecutor(Executors.newFixedThreadPool(4, a_r -> { Thread a_t = new Thread(a_r, "stubserver"); a_t.setDaemon(true); return a_t; }));
			a_server.start();
			m_server = a_server;
			System.getProperties().put(HttpServer.class.getName(), a_server);
		}
		catch (IOException a_e)
		{
			throw new RuntimeException("stand-in server cannot start on port " + PORT + " (already used?)", a_e);
		}
	}

	public static synchronized void reset()
	{
		synchronized (m_hits)
		{
			m_hits.clear();
		}
		synchronized (m_overrides)
		{
			m_overrides.clear();
		}
		resetHandler(StoreHandler.class);
		resetHandler(SasHandler.class);
	}

	/** The other handlers keep their state (purchases...) in statics cleared by their own static reset() (any access), if any. */
	private static void resetHandler(Class<?> a_class)
	{
		try
		{
			Method a_reset = a_class.getDeclaredMethod("reset");
			a_reset.setAccessible(true);
			if (Modifier.isStatic(a_reset.getModifiers()))
				a_reset.invoke(null);
		}
		catch (NoSuchMethodException a_e)
		{
		}
		catch (ReflectiveOperationException a_e)
		{
			throw new RuntimeException(a_e);
		}
	}

	/** "path?query" strings received under the prefix, in order; a POST body follows a '#'. */
	public static List<String> hits(String a_pathPrefix)
	{
		List<String> a_list = new ArrayList<String>();
		synchronized (m_hits)
		{
			for (String a_hit : m_hits)
				if (a_hit.startsWith(a_pathPrefix))
					a_list.add(a_hit);
		}
		return a_list;
	}

	/** A test's own call: changes one parameter of fetchAppParams.php for that app until reset() (null drops it). */
	public static void override(String a_appId, String a_key, String a_value)
	{
		synchronized (m_overrides)
		{
			m_overrides.computeIfAbsent(a_appId, a_k -> new HashMap<String, String>()).put(a_key, a_value);
		}
	}

	static Map<String, String> overrides(String a_appId)
	{
		synchronized (m_overrides)
		{
			Map<String, String> a_map = m_overrides.get(a_appId);
			return a_map == null ? new HashMap<String, String>() : new HashMap<String, String>(a_map);
		}
	}

	/** Reads the request body once (kept for later calls). */
	public static String body(HttpExchange a_exchange) throws IOException
	{
		String a_body = m_bodies.get(a_exchange);
		if (a_body == null)
		{
			a_body = new String(readAll(a_exchange.getRequestBody()), StandardCharsets.UTF_8);
			m_bodies.put(a_exchange, a_body);
		}
		return a_body;
	}

	/** Records the hit ("path?query", then "#body" if any). Handlers need not call it: reply() does. */
	public static void record(HttpExchange a_exchange) throws IOException
	{
		if (m_recorded.put(a_exchange, Boolean.TRUE) != null)
			return;
		String a_query = a_exchange.getRequestURI().getRawQuery();
		String a_hit = a_exchange.getRequestURI().getRawPath() + (a_query == null ? "" : "?" + a_query);
		String a_body = body(a_exchange);
		if (a_body.length() > 0)
			a_hit += "#" + a_body;
		synchronized (m_hits)
		{
			m_hits.add(a_hit);
		}
	}

	/** Decoded query parameters, then those of a form-encoded POST body. */
	public static Map<String, String> query(HttpExchange a_exchange) throws IOException
	{
		Map<String, String> a_map = new LinkedHashMap<String, String>();
		parse(a_exchange.getRequestURI().getRawQuery(), a_map);
		String a_type = a_exchange.getRequestHeaders().getFirst("Content-Type");
		if ("POST".equals(a_exchange.getRequestMethod()) && (a_type == null || a_type.startsWith("application/x-www-form-urlencoded")))
			parse(body(a_exchange), a_map);
		return a_map;
	}

	private static void parse(String a_raw, Map<String, String> a_map)
	{
		if (a_raw == null || a_raw.length() == 0)
			return;
		for (String a_pair : a_raw.split("&"))
		{
			int a_eq = a_pair.indexOf('=');
			String a_key = a_eq < 0 ? a_pair : a_pair.substring(0, a_eq);
			String a_value = a_eq < 0 ? "" : a_pair.substring(a_eq + 1);
			a_map.put(URLDecoder.decode(a_key, StandardCharsets.UTF_8), URLDecoder.decode(a_value, StandardCharsets.UTF_8));
		}
	}

	/** Records the hit and sends the reply (a null body sends none). */
	public static void reply(HttpExchange a_exchange, int a_status, String a_contentType, byte[] a_body) throws IOException
	{
		record(a_exchange);
		if (a_contentType != null)
			a_exchange.getResponseHeaders().set("Content-Type", a_contentType);
		boolean a_empty = a_body == null || a_body.length == 0 || "HEAD".equals(a_exchange.getRequestMethod());
		a_exchange.sendResponseHeaders(a_status, a_empty ? -1 : a_body.length);
		if (!a_empty)
		{
			OutputStream a_out = a_exchange.getResponseBody();
			a_out.write(a_body);
			a_out.close();
		}
		a_exchange.close();
	}

	public static void replyJson(HttpExchange a_exchange, String a_json) throws IOException
	{
		reply(a_exchange, 200, "application/json; charset=utf-8", a_json.getBytes(StandardCharsets.UTF_8));
	}

	static byte[] readAll(InputStream a_in) throws IOException
	{
		ByteArrayOutputStream a_out = new ByteArrayOutputStream();
		byte[] a_buf = new byte[8192];
		int a_n;
		while ((a_n = a_in.read(a_buf)) > 0)
			a_out.write(a_buf, 0, a_n);
		a_in.close();
		return a_out.toByteArray();
	}

	/** Last element of the request path. */
	static String fileName(HttpExchange a_exchange)
	{
		String a_path = a_exchange.getRequestURI().getPath();
		return a_path.substring(a_path.lastIndexOf('/') + 1);
	}

	public static void main(String[] a_args) throws Exception
	{
		start();
		System.out.println("stand-in server on http://127.0.0.1:" + PORT + "/, data " + DATA);
	}

	/** /store/: this file's handlers by file name, the rest to StoreHandler. */
	static class StoreRouter implements HttpHandler
	{
		private final HttpHandler m_store = new StoreHandler();

		public void handle(HttpExchange a_exchange) throws IOException
		{
			try
			{
				String a_name = fileName(a_exchange);
				if (a_name.equals("fetchAppParams.php"))
					appParams(a_exchange);
				else if (a_name.equals("fetchFileInfos.php"))
					IssueFileHandler.fileInfos(a_exchange);
				else if (a_name.equals("kiosqueLogin.php"))
					kiosqueLogin(a_exchange);
				else
					m_store.handle(a_exchange);
			}
			catch (RuntimeException a_e)
			{
				a_e.printStackTrace();
				reply(a_exchange, 500, "text/plain", String.valueOf(a_e).getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	/** /xiti/ and /ojd: statistics hits, recorded for the tests. */
	static class HitHandler implements HttpHandler
	{
		public void handle(HttpExchange a_exchange) throws IOException
		{
			reply(a_exchange, 200, "text/plain", null);
		}
	}

	/** Base URL of this server as the client named it, put for "{BASE}" in the data files. */
	static String withBase(HttpExchange a_exchange, String a_text)
	{
		return a_text.replace("{BASE}", "http://" + a_exchange.getRequestHeaders().getFirst("Host") + "/");
	}

	/** fetchAppParams.php?AppID=: stubs/data/apps/<AppID>.json with the test's overrides; 404 for an unknown app. */
	static void appParams(HttpExchange a_exchange) throws IOException
	{
		String a_appId = String.valueOf(query(a_exchange).get("AppID"));
		File a_file = new File(DATA, "apps/" + a_appId + ".json");
		if (!a_appId.matches("\\w+") || !a_file.isFile())
		{
			reply(a_exchange, 404, "text/plain", null);
			return;
		}
		try
		{
			JSONObject a_params = new JSONObject(withBase(a_exchange, new String(Files.readAllBytes(a_file.toPath()), StandardCharsets.UTF_8)));
			for (Map.Entry<String, String> a_entry : overrides(a_appId).entrySet())
				a_params.put(a_entry.getKey(), a_entry.getValue());
			replyJson(a_exchange, a_params.toString());
		}
		catch (JSONException a_e)
		{
			throw new IOException(a_e);
		}
	}

	/** kiosqueLogin.php (POST kiosqueLogin, kiosquePassword = MD5 of kiosquePasswordNoMD5): the account's kiosques from stubs/data/kiosques.json. */
	static void kiosqueLogin(HttpExchange a_exchange) throws IOException
	{
		Map<String, String> a_form = query(a_exchange);
		String a_pass = a_form.get("kiosquePasswordNoMD5");
		JSONObject a_reply = new JSONObject();
		try
		{
			JSONObject a_account = new JSONObject(new String(Files.readAllBytes(new File(DATA, "kiosques.json").toPath()), StandardCharsets.UTF_8)).optJSONObject(String.valueOf(a_form.get("kiosqueLogin")));
			boolean a_ok = a_account != null && a_pass != null && a_pass.equals(a_account.getString("password")) && md5(a_pass).equalsIgnoreCase(String.valueOf(a_form.get("kiosquePassword")));
			a_reply.put("status", a_ok ? "1" : "0");
			if (a_ok)
				a_reply.put("kiosques", a_account.getJSONArray("kiosques"));
		}
		catch (JSONException a_e)
		{
			throw new IOException(a_e);
		}
		replyJson(a_exchange, a_reply.toString());
	}

	private static String md5(String a_text)
	{
		try
		{
			byte[] a_digest = MessageDigest.getInstance("MD5").digest(a_text.getBytes(StandardCharsets.UTF_8));
			StringBuilder a_sb = new StringBuilder();
			for (byte a_b : a_digest)
				a_sb.append(String.format("%02x", a_b));
			return a_sb.toString();
		}
		catch (NoSuchAlgorithmException a_e)
		{
			throw new RuntimeException(a_e);
		}
	}

	/** /fcad/: the ad campaigns (.fcad, their URLs made absolute) and their images, from stubs/data/fcad. */
	static class FcadHandler implements HttpHandler
	{
		public void handle(HttpExchange a_exchange) throws IOException
		{
			String a_name = fileName(a_exchange);
			File a_file = new File(DATA, "fcad/" + a_name);
			if (a_name.startsWith(".") || !a_file.isFile())
				reply(a_exchange, 404, "text/plain", null);
			else if (a_name.endsWith(".fcad"))
				replyJson(a_exchange, withBase(a_exchange, new String(Files.readAllBytes(a_file.toPath()), StandardCharsets.UTF_8)));
			else
				reply(a_exchange, 200, a_name.endsWith(".png") ? "image/png" : "text/html; charset=utf-8", Files.readAllBytes(a_file.toPath()));
		}
	}
}
