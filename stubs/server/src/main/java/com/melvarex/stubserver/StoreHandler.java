// Stand-in for the publisher's content store: the catalogue (fetchContents.php, from
// stubs/data/catalogue/<AppID>.json), the covers (covers/<name>.png, from stubs/data/covers) and
// the payment and subscription calls. Purchases are kept per app and device (androidid) and are
// registered only by validatePurchase.php, validateAmazon.php and getBySubscription.php; a fresh
// start owns nothing that costs money. A subscription is active once one of the catalogue's
// subscription products is registered, or, for a kiosque catalogue, for a kiosque client.
package com.melvarex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreHandler implements HttpHandler
{
	private static final String BASE = "http://127.0.0.1:" + StubServer.PORT + "/";
	private static final File CATALOGUES = new File(StubServer.DATA, "catalogue");
	private static final File COVERS = new File(StubServer.DATA, "covers");
	/** "appId/androidid/contentId" or "appId/androidid/sub" */
	private static final Set<String> m_purchases = new HashSet<String>();

	static void reset()
	{
		synchronized (m_purchases)
		{
			m_purchases.clear();
		}
	}

	public void handle(HttpExchange a_exchange) throws IOException
	{
		String a_name = StubServer.fileName(a_exchange);
		File a_cover = new File(COVERS, a_name);
		if (a_name.endsWith(".png") && a_cover.isFile())
		{
			StubServer.reply(a_exchange, 200, "image/png", Files.readAllBytes(a_cover.toPath()));
			return;
		}
		Map<String, String> a_query = StubServer.query(a_exchange);
		boolean a_amazon = a_name.equals("validateAmazon.php");
		String a_app = a_query.get(a_amazon ? "appid" : "AppID");
		File a_file = new File(CATALOGUES, a_app + ".json");
		if (a_app == null || !a_app.matches("\\w+") || !a_file.isFile())
		{
			StubServer.reply(a_exchange, 404, "text/plain", null);
			return;
		}
		String a_device = a_app + "/" + a_query.getOrDefault("androidid", "") + "/";
		try
		{
			JSONObject a_cat = new JSONObject(new String(Files.readAllBytes(a_file.toPath()), StandardCharsets.UTF_8).replace("{BASE}", BASE));
			boolean a_subscribed = owns(a_device + "sub") || (a_cat.optBoolean("kiosque") && "1".equals(a_query.get("kiosque")));
			JSONObject a_issue = find(a_cat, a_query.get(a_amazon ? "contentid" : "ContentID"));
			String a_status = "0";
			switch (a_name)
			{
			case "fetchContents.php":
				StubServer.replyJson(a_exchange, contents(a_cat, a_device, a_subscribed).toString());
				return;
			case "checkPayment.php":
				StubServer.replyJson(a_exchange, new JSONObject().put("owned", a_issue != null && owned(a_issue, a_device)).toString());
				return;
			case "purchasedIssue.php":
				// The payment is announced; validatePurchase.php registers it
				if (a_issue != null && a_issue.getString("productId").equals(a_query.get("ProductID")))
					a_status = "1";
				break;
			case "validatePurchase.php":
				if (!a_query.getOrDefault("OrderID", "").isEmpty() && !a_query.getOrDefault("Token", "").isEmpty())
					a_status = registerProduct(a_cat, a_device, a_query.get("ProductID")) ? "1" : "0";
				break;
			case "validateAmazon.php":
				boolean a_ok = !a_query.getOrDefault("token", "").isEmpty()
						&& (a_issue == null || a_issue.getString("productId").equals(a_query.get("productid")))
						&& registerProduct(a_cat, a_device, a_query.get("productid"));
				StubServer.reply(a_exchange, a_ok ? 200 : 400, "text/plain", null);
				return;
			case "getBySubscription.php":
				if (a_subscribed && a_issue != null && inPeriod(a_cat.getJSONObject("subscription"), a_issue))
				{
					register(a_device + a_issue.getString("contentId"));
					a_status = "1";
				}
				break;
			default:
				StubServer.reply(a_exchange, 404, "text/plain", null);
				return;
			}
			StubServer.replyJson(a_exchange, new JSONObject().put("status", a_status).toString());
		}
		catch (JSONException a_e)
		{
			throw new IOException(a_e);
		}
	}

	private static boolean owns(String a_key)
	{
		synchronized (m_purchases)
		{
			return m_purchases.contains(a_key);
		}
	}

	private static void register(String a_key)
	{
		synchronized (m_purchases)
		{
			m_purchases.add(a_key);
		}
	}

	private static boolean owned(JSONObject a_issue, String a_device) throws JSONException
	{
		return a_issue.getDouble("price") == 0 || owns(a_device + a_issue.getString("contentId"));
	}

	private static boolean inPeriod(JSONObject a_sub, JSONObject a_issue) throws JSONException
	{
		String a_date = a_issue.getString("publicationDate");
		String a_end = a_sub.getString("endDate");
		return a_date.compareTo(a_sub.getString("startDate")) >= 0 && (a_end.isEmpty() || a_date.compareTo(a_end) <= 0);
	}

	/** Registers the issue or the subscription sold as this product; false if none is. */
	private static boolean registerProduct(JSONObject a_cat, String a_device, String a_product) throws JSONException
	{
		JSONArray a_subs = a_cat.getJSONObject("subscription").getJSONArray("productIds");
		for (int a_i = 0; a_i < a_subs.length(); a_i++)
		{
			if (a_subs.getString(a_i).equals(a_product))
			{
				register(a_device + "sub");
				return true;
			}
		}
		for (JSONArray a_list : lists(a_cat))
		{
			for (int a_i = 0; a_i < a_list.length(); a_i++)
			{
				if (a_list.getJSONObject(a_i).getString("productId").equals(a_product))
				{
					register(a_device + a_list.getJSONObject(a_i).getString("contentId"));
					return true;
				}
			}
		}
		return false;
	}

	/** The issue lists of a catalogue: issues, specials, then each issue's supplements. */
	private static JSONArray[] lists(JSONObject a_cat) throws JSONException
	{
		JSONObject a_supps = a_cat.optJSONObject("supplements");
		JSONArray[] a_lists = new JSONArray[2 + (a_supps == null ? 0 : a_supps.length())];
		a_lists[0] = a_cat.getJSONArray("issues");
		a_lists[1] = a_cat.optJSONArray("specials") == null ? new JSONArray() : a_cat.getJSONArray("specials");
		int a_n = 2;
		if (a_supps != null)
			for (Iterator<String> a_it = a_supps.keys(); a_it.hasNext();)
				a_lists[a_n++] = a_supps.getJSONArray(a_it.next());
		return a_lists;
	}

	private static JSONObject find(JSONObject a_cat, String a_contentId) throws JSONException
	{
		for (JSONArray a_list : lists(a_cat))
			for (int a_i = 0; a_i < a_list.length(); a_i++)
				if (a_list.getJSONObject(a_i).getString("contentId").equals(a_contentId))
					return a_list.getJSONObject(a_i);
		return null;
	}

	/** The catalogue as the client reads it: cover URL and ownership per issue, subscription state. */
	private static JSONObject contents(JSONObject a_cat, String a_device, boolean a_subscribed) throws JSONException
	{
		for (JSONArray a_list : lists(a_cat))
		{
			for (int a_i = 0; a_i < a_list.length(); a_i++)
			{
				JSONObject a_issue = a_list.getJSONObject(a_i);
				a_issue.put("cover", BASE + "store/covers/" + a_issue.getString("contentId") + ".png");
				a_issue.put("owned", owned(a_issue, a_device));
			}
		}
		a_cat.getJSONObject("subscription").put("active", a_subscribed);
		a_cat.remove("kiosque");
		return a_cat;
	}
}
