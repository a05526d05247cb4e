// Stand-in for Smart AdServer's ad server (/sas/): /sas/call?siteid=&pgid=&fmtid= answers the ad that
// stubs/data/sas/<siteid>-<pgid>-<fmtid>.json holds, with its impression and click pixel URLs, or 204 (no ad);
// /sas/pixel (those pixels) is only recorded.
package com.melvarex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SasHandler implements HttpHandler
{
	public void handle(HttpExchange a_exchange) throws IOException
	{
		String a_name = StubServer.fileName(a_exchange);
		if (a_name.equals("pixel"))
		{
			StubServer.reply(a_exchange, 200, "text/plain", null);
			return;
		}
		if (!a_name.equals("call"))
		{
			StubServer.reply(a_exchange, 404, "text/plain", null);
			return;
		}
		Map<String, String> a_query = StubServer.query(a_exchange);
		String a_placement = a_query.get("siteid") + "-" + a_query.get("pgid") + "-" + a_query.get("fmtid");
		File a_file = new File(new File(StubServer.DATA, "sas"), a_placement + ".json");
		// ids are plain names, never a path
		if (!a_placement.matches("[0-9A-Za-z_]+-[0-9A-Za-z_]+-[0-9A-Za-z_]+") || !a_file.isFile())
		{
			StubServer.reply(a_exchange, 204, null, null);
			return;
		}
		try
		{
			JSONObject a_ad = new JSONObject(new String(Files.readAllBytes(a_file.toPath()), StandardCharsets.UTF_8));
			String a_pixel = "http://" + a_exchange.getRequestHeaders().getFirst("Host") + "/sas/pixel?placement=" + a_placement
					+ "&tmstp=" + URLEncoder.encode(String.valueOf(a_query.get("tmstp")), StandardCharsets.UTF_8) + "&type=";
			a_ad.put("impressionUrl", a_pixel + "impression");
			a_ad.put("clickPixelUrl", a_pixel + "click");
			StubServer.replyJson(a_exchange, a_ad.toString());
		}
		catch (JSONException a_e)
		{
			StubServer.reply(a_exchange, 500, "text/plain", String.valueOf(a_e).getBytes(StandardCharsets.UTF_8));
		}
	}
}
