/*
 * Stand-in for AT Internet's (XiTi) tagger set-up: remembers where hits go (the sub-domain, a base URL
 * such as http://127.0.0.1:8089/xiti/) and for which site.
 */
package com.at;

import android.content.Context;

public class ATTag
{
	static String subDomain;
	static String siteId;
	static String subSite;

	public static void init(Context context, String subDomain, String siteId, String subSite)
	{
		ATTag.subDomain = subDomain.endsWith("/") ? subDomain : subDomain + "/";
		ATTag.siteId = siteId;
		ATTag.subSite = subSite;
	}
}
