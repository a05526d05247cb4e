/*
 * Shows a platform-hosted video in a WebView by generating an embed page sized to the view, or by
 * loading a URL directly. Loading is deferred to the first onMeasure pass that reports non-zero
 * width and height, so the generated HTML can carry exact pixel sizes. The loaded flag makes that
 * pass run once. getTagFromLink supplies the video id for the YouTube page, while the other
 * branches use the link or stored ids directly. The gesture callbacks are empty, and unload clears
 * the cache and destroys the WebView.
 */
package com.melvarex.mozzo.fullscreen;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.melvarex.mozzo.IAC.MozzoIAC_Video;
import com.melvarex.utils.FCGestureFilter;
import com.melvarex.utils.FCGestureListener;

public class MozzoFullscreenVideoView extends WebView implements FCGestureListener
{
    public FCGestureFilter gestureFilter;
    private MozzoIAC_Video component;
    private boolean loaded;

	public MozzoFullscreenVideoView (Context context, MozzoIAC_Video component)
	{
		super (context);
		gestureFilter = new FCGestureFilter ((Activity)context, this);
		this.component = component;
		getSettings ().setPluginState (WebSettings.PluginState.ON);
		getSettings ().setBuiltInZoomControls (false);
		// The generated pages rely on scripts (the BrightCove page loads one and calls
		// createExperiences), so JavaScript and DOM storage are turned on.
		getSettings ().setJavaScriptEnabled (true);
		getSettings ().setAppCacheEnabled (true);
        getSettings ().setDomStorageEnabled (true);
        loaded = false;
		// A 100 percent scale keeps the pixel sizes written into the page at one page pixel per
		// view pixel.
		setInitialScale (100);
		setHorizontalScrollBarEnabled (false);
		setVerticalScrollBarEnabled (false);
		setWebChromeClient (new WebChromeClient () { });
	}

	// extracts the video id from the "v=" parameter of a link, or from the end of its path when it
	// has none ("https://youtu.be/abc"), or returns the link itself
	private String getTagFromLink ()
	{
		String tag;
		// A link starting with "http" but holding no "v=" takes the last path segment. A link
		// without "http" is used unchanged, for example a bare id.
		if (component.link.startsWith ("http") && !component.link.contains ("v="))
		{
			tag = Uri.parse (component.link).getLastPathSegment ();
		}
		else if (component.link.startsWith ("http"))
		{
			int first = component.link.indexOf ("v=") + 2;
			int last = component.link.indexOf ("&", first);
			if (last == -1)
			{
				last = component.link.length ();
			}
			tag = component.link.substring (first, last);
		}
		else
		{
			tag = component.link;
		}
		return (tag);
	}
	
    public void onSwipe (final int direction, final float X, final float Y, final float vX, final float vY)
    {

    }

    public void onDoubleTap (final float X, final float Y)
    {

    }

    public void onScroll (final float distanceX, final float distanceY, final float X, final float Y)
    {

    }

    public void onSingleTap (final float X, final float Y)
    {
    }

    public void onScale (final float X, final float Y, final float scale)
    {

    }

	public void unload ()
	{
		// The cache is cleared before destroy, because the WebView must not be used once it is
		// destroyed.
		clearCache (false);
		destroy ();
		destroyDrawingCache ();
	}

    public void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure (widthMeasureSpec, heightMeasureSpec);
		// Early measure passes can report a zero size. Loading waits for a real size so the
		// embedded player is not built at 0x0.
		if (loaded == false && MeasureSpec.getSize (widthMeasureSpec) != 0 && MeasureSpec.getSize (heightMeasureSpec) != 0)
		{
			if (component.plateforme.equals ("YouTube"))
			{
                // The measured width and height are written into the div, object and iframe. The
                // id is HTML-encoded before being placed in the embed URL.
                String data = "<html><head><style>* {margin:0;padding:0;}</style></head><body><div style='border:0px #000 solid;width:" + Integer.toString (MeasureSpec.getSize (widthMeasureSpec)) + "px;height:" + Integer.toString (MeasureSpec.getSize (heightMeasureSpec)) + "px;'/><object width=\"" + Integer.toString (MeasureSpec.getSize (widthMeasureSpec)) + "\" height=\"" + Integer.toString (MeasureSpec.getSize (heightMeasureSpec)) + "\"><iframe title=\"YouTube video player\" class=\"youtube-player\" type=\"text/html\"" + "width=" + Integer.toString (MeasureSpec.getSize (widthMeasureSpec)) + " height=" + Integer.toString (MeasureSpec.getSize (heightMeasureSpec)) + " src=\"http://www.youtube.com/embed/" + TextUtils.htmlEncode (getTagFromLink ()) + "\" frameborder=\"0\" autoplay=\"1\" allowFullScreen></iframe> </div></body></html>";
				loadDataWithBaseURL (null, data, "text/html", "utf-8", null);
			}
			else if (component.plateforme.equals ("DailyMotion"))
			{
                // The link itself is used as the embed source, HTML-encoded into the attribute.
                String data = "<html><head><style>* {margin:0;padding:0;}</style></head><body><div style='border:0px #000 solid;width:" + Integer.toString (MeasureSpec.getSize (widthMeasureSpec)) + "px;height:" + Integer.toString (MeasureSpec.getSize (heightMeasureSpec)) + "px;'/><object width=\"" + Integer.toString (MeasureSpec.getSize (widthMeasureSpec)) + "\" height=\"" + Integer.toString (MeasureSpec.getSize (heightMeasureSpec)) + "\"><embed src=\"" + TextUtils.htmlEncode (component.link) + "\" width=\"" + Integer.toString (MeasureSpec.getSize (widthMeasureSpec)) + "\" height=\"" + Integer.toString (MeasureSpec.getSize (heightMeasureSpec)) + "\"/></object></div></body></html>";
				loadDataWithBaseURL (null, data, "text/html", "utf-8", null);
			}
			else if (component.plateforme.equals ("Vimeo"))
			{
                // The link is treated as a video id and appended to the player URL.
                String data = "<html><head><style>* {margin:0;padding:0;}</style></head><body><div style='border:0px #000 solid;width:" + Integer.toString (MeasureSpec.getSize (widthMeasureSpec)) + "px;height:" + Integer.toString (MeasureSpec.getSize (heightMeasureSpec)) + "px;'/><object width=\"" + Integer.toString (MeasureSpec.getSize (widthMeasureSpec)) + "\" height=\"" + Integer.toString (MeasureSpec.getSize (heightMeasureSpec)) +
                        "\"><iframe src=\"http://player.vimeo.com/video/" + TextUtils.htmlEncode (component.link) + "\" width=\"" + Integer.toString (MeasureSpec.getSize (widthMeasureSpec)) + "\" height=\"" + Integer.toString (MeasureSpec.getSize (heightMeasureSpec)) + "\" frameborder=\"0\" webkitAllowFullScreen mozallowfullscreen allowFullScreen></iframe></div></body></html>";
                loadDataWithBaseURL (null, data, "text/html", "utf-8", null);
			}
			else if (component.plateforme.equals ("BrightCove"))
			{
				String sW;
				String sH;
				sW = "" + MeasureSpec.getSize (widthMeasureSpec);
				sH = "" + MeasureSpec.getSize (heightMeasureSpec);
				
                // The player id, key and link come from the component and are HTML-encoded into
                // the params. The closing script calls createExperiences once the loader script is
                // in the page.
                String data = "<html><head/><body style=\"margin:0;\"><div style=\"display:none\"></div><script language=\"JavaScript\" type=\"text/javascript\" src=\"http://admin.brightcove.com/js/BrightcoveExperiences.js\"></script>" +
                              "<object id=\"myVideo\" class=\"BrightcoveExperience\">" +
                              "<param name=\"bgcolor\" value=\"#FFFFFF\" />" +
                              "<param name=\"width\" value=\"" + sW + "\" />" +
                              "<param name=\"height\" value=\"" + sH + "\" />" +
                              "<param name=\"playerID\" value=\"" + TextUtils.htmlEncode (String.valueOf (component.brightCoveId)) + "\" />" +
                              "<param name=\"playerKey\" value=\"" + TextUtils.htmlEncode (String.valueOf (component.brightCoveKey)) + "\" />" +
                              "<param name=\"isVid\" value=\"true\" />" +
                              "<param name=\"isUI\" value=\"true\" />" +
                              "<param name=\"dynamicStreaming\" value=\"true\" /> <param name=\"@videoPlayer\" value=\"" + TextUtils.htmlEncode (component.link) + "\" /> </object>" +
                              "<script type=\"text/javascript\">brightcove.createExperiences();</script></body></html>";
                loadDataWithBaseURL (null, data, "text/html", "utf-8", null);
            }
			else if (component.plateforme.equals ("Explicit"))
			{
				// The link is loaded as a URL directly, with no generated page or size.
				loadUrl (component.link);
			}
			// The flag is set even when no platform branch matched, so an unrecognised platform
			// leaves the view empty and is never tried again.
			loaded = true;
		}
    }

	public void onTouchUp ()
	{

	}

	public void onTouchDown (float x, float y)
	{
		
	}
}
