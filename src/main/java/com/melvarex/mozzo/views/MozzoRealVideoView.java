package com.melvarex.mozzo.views;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.IAC.MozzoIAC_Video;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.fullscreen.MozzoFullscreenRealVideoView;

/**
 * Native video of a video component on its zone: a frame holding the fullscreen video view, whose
 * player fits the video into the zone. Its gesture methods answer void, the reader's ones boolean,
 * hence the frame. One such video plays at a time.
 */
public class MozzoRealVideoView extends FrameLayout implements MozzoIACView {

	private static MozzoRealVideoView instance = null;
	
	public MozzoMagView magView;
	public MozzoPage page;
	public MozzoIAC_Video component;
	public MozzoFullscreenRealVideoView video;
	
	/** A new video view; the one still shown, if any, is closed first. */
	public static MozzoRealVideoView getInstance(Context context, MozzoPage page, MozzoIAC_Video component, MozzoMagView magView)
	{
		if (instance != null && instance.getParent() != null)
			instance.reverseEffect();
		instance = new MozzoRealVideoView(context, page, component, magView);
		return instance;
	}
	
	private MozzoRealVideoView(Context context, MozzoPage page, MozzoIAC_Video component, MozzoMagView magView)
	{
		super(context);
		this.page = page;
		this.component = component;
		this.magView = magView;
		setBackgroundColor(component.backColor);
		video = new MozzoFullscreenRealVideoView(context, component, magView.mzFile);
		addView(video, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}
	
	@Override public MozzoIAComponent getComponent() { return component; }
	
	@Override public MozzoPage getPage() { return page; }
	
	@Override
	public void layout()
	{
		MozzoIAC_LayoutHelper.layout(magView, this, this, -1);
	}
	
	@Override
	public void reverseEffect()
	{
		unload();
		component.hidePicto = false;
		magView.removeView(this);
		magView.routeEventsToActivated = false;
		magView.requestLayout();
	}
	
	/** Stops and releases the player. */
	@Override
	public void unload()
	{
		video.unload();
	}
	
	@Override public boolean acceptDoubleTap() { return true; }
	
	@Override public boolean acceptSwipe() { return !component.eventsDisabled; }
	
	@Override public boolean acceptScale() { return !component.eventsDisabled; }
	
	@Override public boolean onSwipe(int direction, float startX, float startY, float velocityX, float velocityY) { return !component.eventsDisabled; }
	
	/** Closes the view and opens the video full screen. */
	@Override
	public boolean onDoubleTap(float x, float y)
	{
		magView.closeActivated(this, false);
		component.toFullscreen(page, getContext(), magView.controller, null);
		return true;
	}
	
	/** Shows or hides the player's controls. */
	@Override
	public boolean onSingleTap(float x, float y)
	{
		video.onTouchUp();
		return true;
	}
	
	@Override public boolean onScale(float x, float y, float factor) { return !component.eventsDisabled; }
}
