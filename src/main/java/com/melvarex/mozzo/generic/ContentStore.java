/*
 * Fetches an application's catalogue from the content store server and keeps it as lists of
 * MozzoIssue. initialize starts a thread that runs load. load parses issues, specials and
 * supplements, downloads missing covers, and marks the issues already on disk as the library. It
 * then swaps all lists in one block under LOCK_LIBRARY, applies an active subscription, sets ready
 * and notifies the listener on the main thread. Every server exchange goes through call, which
 * builds the URL from the app id, the device id and the kiosque flag, and returns parsed JSON or
 * null. Payment and subscription methods reuse call and flip flags on issues in place.
 */
package com.melvarex.mozzo.generic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.utils.MozzoUID;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The catalogue of an application (store issues, specials, supplements, associated applications,
 * subscription) from the content store, the issues on disk (library) and the store calls for
 * payments. Lists are replaced, never changed in place, and only while LOCK_LIBRARY is held.
 */
public class ContentStore
{
	/**
	 * Shown as a toast by networkError when the caller asks for a message.
	 */
	private static final String NETWORK_ERROR = "Le serveur est injoignable. Vérifiez votre connexion puis relancez l'application.";

	public final Object LOCK_LIBRARY = new Object();
	/**
	 * Volatile because the loading thread writes it and other threads read it; it is set only
	 * after a successful load.
	 */
	public volatile boolean ready = false;
	public ArrayList<MozzoIssue> storeIssues = new ArrayList<MozzoIssue>();
	public ArrayList<MozzoIssue> storeIssuesSpecial = new ArrayList<MozzoIssue>();
	/**
	 * Keyed by each key under "supplements" in the answer; each value is parsed like the main
	 * lists.
	 */
	public HashMap<String, ArrayList<MozzoIssue>> supplements = new HashMap<String, ArrayList<MozzoIssue>>();
	public ArrayList<MozzoIssue> libraryIssues = new ArrayList<MozzoIssue>();
	public JSONArray associatedApplications = new JSONArray();
	public boolean isMozzoReaderDevice = "MozzoReader".equals(Build.MODEL);

	private ContentStoreListener listener;
	private ContentStoreController controller;
	/**
	 * Null until initialize; isNetworkReachable dereferences it, so call that only afterwards.
	 */
	private Context context;
	private String appID;
	/**
	 * Adds kiosque=1 to every store request, and makes load apply a subscription itself instead of
	 * through the controller.
	 */
	private boolean isKiosqueMode;

	public ContentStore(ContentStoreListener listener, String appID, boolean isKiosqueMode)
	{
		this.listener = listener;
		this.appID = appID;
		this.isKiosqueMode = isKiosqueMode;
	}

	/** Loads the catalogue and the covers in a background thread. */
	public void initialize(ContentStoreController controller, Context context)
	{
		this.controller = controller;
		this.context = context;
		// Network and file work run off the UI thread; the result comes back through the listener.
		new Thread()
		{
			public void run()
			{
				load();
			}
		}.start();
	}

	private void load()
	{
		// With showError true, a failed fetch shows the toast and load returns, leaving ready
		// false and the listener uncalled.
		JSONObject json = call("fetchContents.php", "", true);
		if (json == null)
			return;
		try
		{
			// optJSONArray gives null for a missing key, and parseIssues turns that into an empty
			// list.
			ArrayList<MozzoIssue> issues = parseIssues(json.optJSONArray("issues"));
			ArrayList<MozzoIssue> specials = parseIssues(json.optJSONArray("specials"));
			HashMap<String, ArrayList<MozzoIssue>> supps = new HashMap<String, ArrayList<MozzoIssue>>();
			JSONObject jsonSupps = json.optJSONObject("supplements");
			if (jsonSupps != null)
			{
				Iterator<String> keys = jsonSupps.keys();
				while (keys.hasNext())
				{
					String id = keys.next();
					// getJSONArray throws if a supplement value is not an array, which aborts the
					// whole load through the catch below.
					supps.put(id, parseIssues(jsonSupps.getJSONArray(id)));
				}
			}
			ArrayList<MozzoIssue> all = new ArrayList<MozzoIssue>(issues);
			all.addAll(specials);
			for (ArrayList<MozzoIssue> list : supps.values())
				all.addAll(list);
			ArrayList<MozzoIssue> library = new ArrayList<MozzoIssue>();
			// Covers are fetched one by one on this thread before any list is published, so
			// initialization waits for every missing cover.
			for (MozzoIssue issue : all)
			{
				saveCover(issue);
				if (issue.isOnHD(context))
					library.add(issue);
			}
			// All lists are swapped in one locked block so readers never see old and new
			// catalogues mixed.
			synchronized (LOCK_LIBRARY)
			{
				storeIssues = issues;
				storeIssuesSpecial = specials;
				supplements = supps;
				libraryIssues = library;
				// Without the key, the previous associated applications stay.
				if (json.has("associatedApplications"))
					associatedApplications = json.getJSONArray("associatedApplications");
			}
			JSONObject sub = json.optJSONObject("subscription");
			if ((sub != null) && sub.optBoolean("active"))
			{
				ArrayList<String> pids = strings(sub.optJSONArray("productIds"));
				ArrayList<ArrayList<String>> periods = new ArrayList<ArrayList<String>>();
				JSONArray jsonPeriods = sub.optJSONArray("defaultPeriods");
				// A missing defaultPeriods gives an empty list; each entry is itself an array of
				// strings.
				for (int i = 0; (jsonPeriods != null) && (i < jsonPeriods.length()); i++)
					periods.add(strings(jsonPeriods.getJSONArray(i)));
				// The kiosque has no store view to tell
				if (isKiosqueMode)
					unlockSubscription(sub.optString("startDate"), sub.optString("endDate"), sub.optString("issuesForm"), pids, periods);
				else
					controller.unlockSubscription(sub.optString("startDate"), sub.optString("endDate"), sub.optString("issuesForm"), pids, periods);
			}
			// Reached only when parsing succeeded; a JSONException skips both this and the
			// callback.
			ready = true;
			// The listener contract asks for the UI thread, so the callback is posted to the main
			// looper.
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				public void run()
				{
					listener.contentStoreInitialized();
				}
			});
		}
		catch (JSONException e)
		{
			Log.e("MOZZO", "JSONException caught while reading the catalogue of application " + appID, e);
		}
	}

	private static ArrayList<String> strings(JSONArray array) throws JSONException
	{
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; (array != null) && (i < array.length()); i++)
			list.add(array.getString(i));
		return list;
	}

	private static ArrayList<MozzoIssue> parseIssues(JSONArray array) throws JSONException
	{
		ArrayList<MozzoIssue> list = new ArrayList<MozzoIssue>();
		for (int i = 0; (array != null) && (i < array.length()); i++)
		{
			JSONObject o = array.getJSONObject(i);
			MozzoIssue issue = new MozzoIssue();
			// getString throws when contentId is missing, which fails the whole load; the other
			// fields fall back to empty, 0 or false.
			issue.contentId = o.getString("contentId");
			issue.name = o.optString("name");
			issue.publicationDate = o.optString("publicationDate");
			issue.description = o.optString("description");
			issue.periodicity = o.optString("periodicity");
			issue.price = (float) o.optDouble("price", 0);
			issue.ccy = o.optString("ccy");
			issue.productId = o.optString("productId");
			// Every issue takes the current GenericConsts.DOMAIN, not a value from the answer.
			issue.domain = GenericConsts.DOMAIN;
			issue.cover = o.optString("cover");
			issue.slideMode = o.optInt("slideMode");
			issue.scrollMode = o.optBoolean("scrollMode");
			issue.owned = o.optBoolean("owned");
			list.add(issue);
		}
		return list;
	}

	/** Fetches the cover once, as <MOZZO_DIR>/<contentId>.png. */
	private void saveCover(MozzoIssue issue)
	{
		File file = new File(MozzoConsts.MOZZO_DIR, issue.contentId + ".png");
		// An existing file or an empty cover URL means there is nothing to do, so a cover on disk
		// is never refreshed.
		if (file.exists() || (issue.cover.length() == 0))
			return;
		// The image is written to a .part file and then renamed, so a half-written download never
		// passes the exists check above.
		File part = new File(MozzoConsts.MOZZO_DIR, issue.contentId + ".png.part");
		try
		{
			HttpResponse response = client().execute(new HttpGet(issue.cover));
			// The body is read before the status check, so the entity is consumed whatever the
			// status.
			byte[] data = EntityUtils.toByteArray(response.getEntity());
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				throw new IOException("HTTP " + response.getStatusLine().getStatusCode());
			// mkdirs creates MOZZO_DIR on first use.
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(part);
			out.write(data);
			out.close();
			part.renameTo(file);
		}
		catch (Exception e)
		{
			Log.e("MOZZO", "Exception caught while fetching the cover of issue " + issue.contentId, e);
		}
	}

	private static DefaultHttpClient client()
	{
		// A new client for each request, with 5 s to connect and 10 s of socket inactivity.
		DefaultHttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 5000);
		HttpConnectionParams.setSoTimeout(client.getParams(), 10000);
		return client;
	}

	/** A content store call for this application, device and mode: its JSON answer, null on failure. */
	private JSONObject call(String page, String params, boolean showError)
	{
		// Example: page checkPayment.php with params &ContentID=42 gives
		// <FCCONTENTSTORE>checkPayment.php?AppID=…&androidid=…[&kiosque=1]&ContentID=42. params
		// must begin with & and hold already-encoded values.
		HttpGet get = new HttpGet(GenericConsts.FCCONTENTSTORE + page + "?AppID=" + Uri.encode(appID) + "&androidid=" + Uri.encode(MozzoUID.get(context, 0))
				+ (isKiosqueMode ? "&kiosque=1" : "") + params);
		try
		{
			HttpResponse response = client().execute(get);
			// Only HTTP 200 is parsed; any other status is logged and may show the toast.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
			networkError(get, false, response, context, showError);
		}
		catch (IOException e)
		{
			networkError(get, true, null, context, showError);
		}
		catch (JSONException e)
		{
			// A malformed body is only logged and never shown to the user, whatever showError
			// says.
			Log.e("MOZZO", "JSONException caught while reading the answer of " + get.getURI(), e);
		}
		return null;
	}

	/** Logs a failed exchange (error: no answer) and, if asked, tells the user. */
	public void networkError(HttpUriRequest request, boolean error, HttpResponse response, final Context context, boolean showMessage)
	{
		// response is read only when error is false, so a caller passing false must give a
		// response.
		Log.e("MOZZO", "Network error" + (request == null ? "" : " on " + request.getURI()) + (error ? ": no answer" : ": HTTP " + response.getStatusLine().getStatusCode()));
		if (showMessage)
		{
			// Posted to the main looper because call runs on worker threads.
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				public void run()
				{
					Toast.makeText(context, NETWORK_ERROR, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	public boolean isNetworkReachable()
	{
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// No active network, or one that is not connected, counts as unreachable.
		return (info != null) && info.isConnected();
	}

	public void addToLibrary(MozzoIssue issue)
	{
		synchronized (LOCK_LIBRARY)
		{
			// contains uses MozzoIssue equality, and an issue already present is ignored.
			if (!libraryIssues.contains(issue))
			{
				// Copy, add, swap: a reader still iterating the old list is unaffected.
				ArrayList<MozzoIssue> library = new ArrayList<MozzoIssue>(libraryIssues);
				library.add(issue);
				libraryIssues = library;
			}
		}
	}

	/** Asks the store whether the issue's payment is registered; if so it is owned. */
	public void checkPayment(MozzoIssue issue)
	{
		// Blocking network call with showError false, so it must run off the UI thread and
		// failures stay silent.
		JSONObject json = call("checkPayment.php", "&ContentID=" + Uri.encode(issue.contentId), false);
		if ((json != null) && json.optBoolean("owned"))
		{
			// Only a positive answer changes the issue; a failed call leaves owned and
			// paymentInProgress as they were.
			issue.owned = true;
			issue.paymentInProgress = false;
		}
	}

	/** Asks the store to deliver a priced issue to a subscriber (in the background). */
	public void getBySubscription(final MozzoIssue issue)
	{
		new Thread()
		{
			public void run()
			{
				JSONObject json = call("getBySubscription.php", "&ContentID=" + Uri.encode(issue.contentId), false);
				// Only status "1" counts as accepted; the result is just logged, and the issue is
				// not changed here.
				if ((json == null) || !"1".equals(json.optString("status")))
					Log.e("MOZZO", "The store refused to deliver issue " + issue.contentId + " by subscription");
			}
		}.start();
	}

	/** Registers a purchase made through a payment system (LibraryController.PAYMENT_*). */
	public boolean purchasedIssueGGL(MozzoIssue issue, String receipt, int paymentType, ContentStoreController controller)
	{
		JSONObject json = call("purchasedIssue.php", "&ContentID=" + Uri.encode(issue.contentId) + "&ProductID=" + Uri.encode(issue.productId)
				+ "&Payment=" + paymentType + "&Receipt=" + Uri.encode(receipt), false);
		// The view is redrawn whatever the answer.
		controller.getView().postInvalidate();
		return (json != null) && "1".equals(json.optString("status"));
	}

	/** Has the store check and register a Google purchase. */
	public boolean validatePurchase(String productId, String orderId, String referenceToken)
	{
		JSONObject json = call("validatePurchase.php", "&ProductID=" + Uri.encode(productId) + "&OrderID=" + Uri.encode(orderId)
				+ "&Token=" + Uri.encode(referenceToken), false);
		boolean valid = (json != null) && "1".equals(json.optString("status"));
		// a product that no issue sells is the subscription: the store then shows what a new start would
		if (valid)
		{
			// A valid product that matches some issue's productId returns at once; an unmatched
			// one reloads the whole catalogue on this thread before returning true.
			for (MozzoIssue issue : allIssues())
				if (productId.equals(issue.productId))
					return true;
			load();
		}
		return valid;
	}

	private ArrayList<MozzoIssue> allIssues()
	{
		// Copied under the lock so callers can iterate without holding it.
		synchronized (LOCK_LIBRARY)
		{
			ArrayList<MozzoIssue> all = new ArrayList<MozzoIssue>(storeIssues);
			all.addAll(storeIssuesSpecial);
			for (ArrayList<MozzoIssue> list : supplements.values())
				all.addAll(list);
			return all;
		}
	}

	/** Issues published from startDate to endDate (yyyy-MM-dd, empty: no limit) become subscribed. */
	public void unlockSubscription(String startDate, String endDate, String issuesForm, ArrayList<String> listpids, ArrayList<ArrayList<String>> defaultPeriods)
	{
		for (MozzoIssue issue : allIssues())
		{
			// The dates compare as strings, which orders yyyy-MM-dd values correctly; issues
			// outside the range keep their previous flag, since nothing is reset here.
			if ((issue.publicationDate.compareTo(startDate) >= 0) && ((endDate.length() == 0) || (issue.publicationDate.compareTo(endDate) <= 0)))
				issue.subscribed = true;
		}
	}

	public void lockSubscription()
	{
		// Clears the flag on every store issue, whatever the dates.
		for (MozzoIssue issue : allIssues())
			issue.subscribed = false;
	}
}
