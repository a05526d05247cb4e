/*
 * Shows a component's web content inside the reader. layout places the view on the zone and, on
 * its first pass only, starts a one-second MozzoEffectAnimation. The animation feeds
 * setEffectInterpolation, and onDraw turns that value into a cover of the back colour that grows
 * more transparent. Gestures routed here are taken unless the component has eventsDisabled.
 * Closing stops and destroys the web view before removing it and giving gestures back to the
 * reader.
 */
package com.melvarex.mozzo.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.webkit.WebView;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.IAC.MozzoIAC_Web;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.utils.FCHardwareAcc;

/** Web content of a web component, placed on its zone. An effect fades the back colour away. */
@SuppressLint("SetJavaScriptEnabled")
public class MozzoWebView extends WebView implements MozzoIACView {

	public MozzoMagView magView;
	public MozzoPage page;
	public MozzoIAC_Web component;
	private boolean started = false;
	private float effectFactor = 0;
	private Paint cover = new Paint();
	
	public MozzoWebView(Context context, MozzoPage page, MozzoIAC_Web component, MozzoMagView magView)
	{
		super(context);
		this.page = page;
		this.component = component;
		this.magView = magView;
		getSettings().setJavaScriptEnabled(true);
		getSettings().setDomStorageEnabled(true);
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		// Applies the zone's clipping only when drawing in software. The scroll offsets are passed
		// in because the canvas is in content coordinates.
		if (!FCHardwareAcc.isHardwareAccelerated(this) && component.zone != null)
			component.zone.setClipping(canvas, magView.m_wRatioForPicto, magView.m_hRatioForPicto, false, component.backColor, false, getScrollX(), getScrollY());
		super.onDraw(canvas);
		if (effectFactor > 0)
		{
			// setAlpha must come after setColor, which would replace the alpha with the colour's
			// own. For example, a factor of 0.5 gives alpha 127. The rectangle starts at the
			// scroll position so it covers the visible area.
			cover.setColor(component.backColor);
			cover.setAlpha((int)(effectFactor * 255));
			canvas.drawRect(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight(), cover);
		}
	}
	
	@Override public MozzoIAComponent getComponent() { return component; }
	
	@Override public MozzoPage getPage() { return page; }
	
	@Override
	public void layout()
	{
		MozzoIAC_LayoutHelper.layout(magView, this, this, -1);
		// started stops the effect from starting again, since the reader calls layout in each of
		// its layout passes.
		if (!started)
		{
			started = true;
			// Any effect name other than "None" gets the same fade. effectFactor is set to 1 first
			// so the view is fully covered before the animation's first frame.
			if (component.effect != null && !component.effect.equals("None"))
			{
				effectFactor = 1;
				MozzoEffectAnimation oEffect = new MozzoEffectAnimation(this);
				oEffect.setDuration(1000);
				startAnimation(oEffect);
			}
		}
	}
	
	@Override
	public void setEffectInterpolation(float factor)
	{
		effectFactor = factor;
		// Asks for a redraw so onDraw uses the new alpha of the cover.
		postInvalidate();
	}
	
	@Override
	public void reverseEffect()
	{
		// The web view is stopped and destroyed before it is removed, so it cannot be shown again.
		// Clearing routeEventsToActivated gives gestures back to the reader.
		unload();
		component.hidePicto = false;
		magView.removeView(this);
		magView.routeEventsToActivated = false;
		magView.requestLayout();
	}
	
	@Override
	public void unload()
	{
		stopLoading();
		destroy();
	}
	
	@Override public boolean acceptScroll() { return !component.eventsDisabled; }
	
	@Override public boolean acceptDoubleTap() { return !component.eventsDisabled; }
	
	@Override public boolean acceptSwipe() { return !component.eventsDisabled; }
	
	@Override public boolean onSwipe(int direction, float startX, float startY, float velocityX, float velocityY) { return !component.eventsDisabled; }
	
	@Override public boolean onDoubleTap(float x, float y) { return !component.eventsDisabled; }
	
	/** Scrolls the content by the gesture's distance. */
	@Override
	public boolean onScroll(float distanceX, float distanceY, float startX, float startY)
	{
		if (component.eventsDisabled)
			return false;
		// The distances are truncated to whole pixels, so a move smaller than one pixel scrolls
		// nothing.
		scrollBy((int)distanceX, (int)distanceY);
		return true;
	}
	
	@Override public boolean onSingleTap(float x, float y) { return !component.eventsDisabled; }
}
