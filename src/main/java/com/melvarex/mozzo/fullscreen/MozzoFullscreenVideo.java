/*
 * Full-screen activity for a component's web-hosted video. onCreate reads the static weak
 * reference, which the caller sets before launch, and finishes if it is empty; otherwise it fills
 * the window with a MozzoFullscreenVideoView. Touches go to the view's gesture filter before
 * normal dispatch, and onDestroy unloads the view.
 */
package com.melvarex.mozzo.fullscreen;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.melvarex.mozzo.IAC.MozzoIAC_Video;

import java.lang.ref.WeakReference;

/** Plays the web-hosted video of the component held in component full screen. */
public class MozzoFullscreenVideo extends Activity {

	/**
	 * Weak, so this field keeps nothing alive; it must be set before the activity starts.
	 */
	public static WeakReference<MozzoIAC_Video> component;
	
	public MozzoFullscreenVideoView videoView;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		MozzoIAC_Video video = component == null ? null : component.get();
		if (video == null)
		{
			finish();
			return;
		}
		videoView = new MozzoFullscreenVideoView(this, video);
		setContentView(videoView);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		if (videoView != null)
			videoView.gestureFilter.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Null when onCreate finished early.
		if (videoView != null)
			videoView.unload();
	}
}
