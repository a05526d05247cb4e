/*
 * Starts an HTTP server on a loopback port picked by the system as soon as it is built, and
 * answers each request path with the bytes registered for it through put or putPng, or 404 when
 * none is. Every requested path, missed or not, is appended to m_oHits so a test can check what a
 * client fetched; stop shuts the server down.
 */
package com.melvarex.utils;

import android.graphics.Bitmap;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Test helper: an HTTP server on 127.0.0.1 (free port) serving the bodies put in it, 404 otherwise. */
public class LocalServer
{
	/**
	 * Holds paths only, with no query string, since getPath drops it; synchronized because server
	 * threads append while the test reads.
	 */
	public final List<String> m_oHits = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, byte[]> m_oBodies = new ConcurrentHashMap<String, byte[]>();
	private final HttpServer m_oServer;

	public LocalServer() throws IOException
	{
		m_oServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_oServer.createContext("/", a_oExchange -> {
			String sPath = a_oExchange.getRequestURI().getPath();
			m_oHits.add(sPath);
			byte[] oBody = m_oBodies.get(sPath);
			// A length of -1 sends a 404 with no body.
			a_oExchange.sendResponseHeaders(oBody == null ? 404 : 200, oBody == null ? -1 : oBody.length);
			if (oBody != null) a_oExchange.getResponseBody().write(oBody);
			a_oExchange.close();
		});
		m_oServer.start();
	}

	public String put(String a_sPath, byte[] a_oBody)
	{
		m_oBodies.put(a_sPath, a_oBody);
		// The port is read back from the bound address because port 0 let the system choose it;
		// putting the same path again replaces its body.
		return "http://127.0.0.1:" + m_oServer.getAddress().getPort() + a_sPath;
	}

	/** Serves a w x h PNG of one colour (Robolectric tests only). */
	public String putPng(String a_sPath, int a_nW, int a_nH, int a_nColor)
	{
		Bitmap oBmp = Bitmap.createBitmap(a_nW, a_nH, Bitmap.Config.ARGB_8888);
		oBmp.eraseColor(a_nColor);
		ByteArrayOutputStream oOut = new ByteArrayOutputStream();
		oBmp.compress(Bitmap.CompressFormat.PNG, 100, oOut);
		return put(a_sPath, oOut.toByteArray());
	}

	public void stop()
	{
		// A delay of 0 stops at once, without waiting for exchanges still open.
		m_oServer.stop(0);
	}

	/** A URL on 127.0.0.1 where nothing listens. */
	public static String deadUrl(String a_sPath) throws IOException
	{
		// Port 0 takes a free port; closing the socket before building the URL leaves no listener
		// there.
		ServerSocket oSocket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		oSocket.close();
		return "http://127.0.0.1:" + oSocket.getLocalPort() + a_sPath;
	}
}
