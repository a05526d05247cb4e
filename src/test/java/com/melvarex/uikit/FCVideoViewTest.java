/*
 * Builds an FCVideoView from a YouTube link, measures it at 320x240 and reads the HTML it last
 * loaded, checking that the video id from a watch or embed link goes into the player source along
 * with the measured size.
 */
package com.melvarex.uikit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View.MeasureSpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FCVideoViewTest
{
	private static String page(String a_sLink)
	{
		FCVideoView oView = new FCVideoView(RuntimeEnvironment.getApplication(), a_sLink);
		oView.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(240, MeasureSpec.EXACTLY));
		// The page is read from the shadow's last loadData call, so measuring must have been
		// enough to make the view load its HTML.
		return shadowOf(oView).getLastLoadData().data;
	}

	@Test
	public void theYouTubeIdComesFromTheWatchOrEmbedLink()
	{
		String sPage = page("http://www.youtube.com/watch?v=aB3_x-9&feature=share");
		// The id stops at the first & in the watch link, so feature=share is dropped.
		assertTrue(sPage, sPage.contains("src=\"http://www.youtube.com/v/aB3_x-9?version=3&autoplay=1"));
		assertTrue(sPage.contains("width=\"320\" height=\"240\""));
		assertTrue(page("https://www.youtube.com/watch?v=Zz1").contains("/v/Zz1?"));
		assertTrue(page("http://www.youtube.com/embed/Qq7").contains("/v/Qq7?"));
	}
}
