/*
 * Stand-in for AT Internet's (XiTi) hit parameters: xt_sendTag GETs <sub-domain>hit.xiti?s=<site>[&s2=..]&p=<page>[&roimt=<price>]
 * on its own thread; without ATTag.init the hit is dropped.
 */
package com.at;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class ATParams
{
	private String page;
	private String orderPrice;

	public void setPage(String page)
	{
		this.page = page;
	}

	public void setOrderPrice(String orderPrice)
	{
		this.orderPrice = orderPrice;
	}

	public void xt_sendTag()
	{
		if (ATTag.subDomain == null)
		{
			Log.w("ATParams", "xt_sendTag without ATTag.init: " + page);
			return;
		}
		final String url = ATTag.subDomain + "hit.xiti?s=" + URLEncoder.encode(ATTag.siteId, StandardCharsets.UTF_8)
				+ (ATTag.subSite == null || ATTag.subSite.length() == 0 ? "" : "&s2=" + URLEncoder.encode(ATTag.subSite, StandardCharsets.UTF_8))
				+ (page == null ? "" : "&p=" + URLEncoder.encode(page, StandardCharsets.UTF_8))
				+ (orderPrice == null ? "" : "&roimt=" + URLEncoder.encode(orderPrice, StandardCharsets.UTF_8));
		new Thread()
		{
			public void run()
			{
				try
				{
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(5000);
					connection.setReadTimeout(5000);
					connection.getResponseCode();
					connection.disconnect();
				}
				catch (Exception e)
				{
					Log.w("ATParams", "hit failed: " + url, e);
				}
			}
		}.start();
	}
}
