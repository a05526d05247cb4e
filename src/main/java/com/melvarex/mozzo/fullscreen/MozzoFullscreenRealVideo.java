/*
 * Full-screen activity that plays a component's native video out of an issue file. The caller sets
 * both static weak references before starting it. onCreate reads them once and finishes at once if
 * either is unset or already collected; otherwise it centres a MozzoFullscreenRealVideoView on a
 * black frame. Every touch reaches the view's gesture filter before normal dispatch. Dialog 1017
 * reports a load failure and closes the activity, and onDestroy unloads the view.
 */
package com.melvarex.mozzo.fullscreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.melvarex.mozzo.IAC.MozzoIAC_Video;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.generic.GenericConsts;

import java.lang.ref.WeakReference;

/** Plays the native video of the component held in component full screen, fitted and centred. */
public class MozzoFullscreenRealVideo extends Activity {

	/**
	 * Weak, so keeping them here keeps neither object alive; set them before launching, since
	 * onCreate only reads them once.
	 */
	public static WeakReference<MozzoIAC_Video> component;
	public static WeakReference<MozzoMzFile> mzFile;
	
	public MozzoFullscreenRealVideoView videoView;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, which comes later in
		// this method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		MozzoIAC_Video video = component == null ? null : component.get();
		MozzoMzFile file = mzFile == null ? null : mzFile.get();
		if (video == null || file == null)
		{
			finish();
			return;
		}
		FrameLayout frame = new FrameLayout(this);
		frame.setBackgroundColor(Color.BLACK);
		videoView = new MozzoFullscreenRealVideoView(this, video, file);
		// WRAP_CONTENT with CENTER gravity lets the view pick its own fitted size while the black
		// frame fills the rest of the screen.
		frame.addView(videoView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setContentView(frame);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// The gesture filter sees every event before normal dispatch, even events a child then
		// consumes.
		if (videoView != null)
			videoView.gestureFilter.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
	
	/** 1017: the video cannot be loaded; closing the message leaves. */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Other ids go to the platform default.
		if (id != 1017)
			return super.onCreateDialog(id);
		return new AlertDialog.Builder(this)
			.setMessage(GenericConsts.DIALOG_VIDEO_ERROR)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				// Closing the error message ends the player, since there is no video left to show.
				public void onClick(DialogInterface dialog, int which) { finish(); }
			})
			.create();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// videoView stays null when onCreate finished early, hence the check.
		if (videoView != null)
		{
			videoView.unload();
		}
	}
}
