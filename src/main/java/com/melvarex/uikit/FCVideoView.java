/*
 * WebView that plays a YouTube video. The constructor pulls the video id out of the link. On the
 * first measure pass the view loads an HTML page that embeds the player at the measured size, with
 * autoplay on.
 */
package com.melvarex.uikit;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

public class FCVideoView  extends WebView
{
	private String	m_sYouTubeID;
	private boolean m_bLoaded = false;

	public FCVideoView(Context a_oContext, String a_sVideoURL)
	{
		super(a_oContext);
		getSettings().setPluginsEnabled(true);
		getSettings().setJavaScriptEnabled(true);
		getSettings().setBuiltInZoomControls(false);
		setInitialScale(100);
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);

		// Links without "youtube" leave the id unset.
		if (a_sVideoURL.contains("youtube"))
			getYouTubeTagFromLink(a_sVideoURL);
	}

	
	public void getYouTubeTagFromLink(String a_sVideoURL)
	{
		if (a_sVideoURL.startsWith("http"))
		{
			int nStringIndex = a_sVideoURL.indexOf("v=") + 2;
			// indexOf returns -1 when "v=" is absent, and the +2 turns that into 1, so only a
			// value above 1 means a match.
			if (nStringIndex  > 1)
			{
				int nEndStringIndex = a_sVideoURL.indexOf("&", nStringIndex);
				if (nEndStringIndex  == -1)
					nEndStringIndex = a_sVideoURL.length();

				m_sYouTubeID = a_sVideoURL.substring(nStringIndex, nEndStringIndex);
			}
			else
			{
				//Check the version of youtube link
				if (a_sVideoURL.contains("embed"))
				{
					int nEndStringIndex = a_sVideoURL.lastIndexOf("/");
					if (nEndStringIndex != -1)
					{
						m_sYouTubeID = a_sVideoURL.substring(nEndStringIndex +1);
					}
				}
			}
		}
	}

	

	@Override
	protected void onMeasure(int a_nWidthMeasureSpec, int a_nHeightMeasureSpec)
	{
		super.onMeasure(a_nWidthMeasureSpec, a_nHeightMeasureSpec);

		// The page needs the measured size, which exists only after super.onMeasure. m_bLoaded
		// stops later measure passes from reloading the page.
		if (!m_bLoaded)
		{
			String sContent = "<html><head><style>* {margin:0;padding:0;}</style></head>" +
					"<body><object width=\""+ getMeasuredWidth() +"\" height=\""+ getMeasuredHeight() +"\">" +
					"<embed src=\"http://www.youtube.com/v/" + encodeVideoId(m_sYouTubeID) + "?version=3&autoplay=1" +
							"&showsearch=0&enablejsapi=1&controls=0&showinfo=0&rel=0\" type=\"application/x-shockwave-flash\" " +
							"width=\""+ getMeasuredWidth() +"\" height=\""+ getMeasuredHeight() +"\"/>" +
					"</body></html>";

			loadData(sContent, "text/html", "utf-8");
			m_bLoaded = true;
		}
	}

	// loadData percent-decodes its content once, so the '%' of the encoded id is escaped again
	private static String encodeVideoId(String a_sId)
	{
		if (a_sId == null)
			return null;
		return Uri.encode(a_sId).replace("%", "%25");
	}
	

	public void unload()
	{
		// Releases the WebView, so the view must not be used after this call.
		destroy();
		destroyDrawingCache();	
	}
	
}
