/*
 * Hosts the page view and the panels stacked over it. gestureFilter calls back the gesture methods
 * below. Each gesture is offered to the panels in screen coordinates, the last added first, and
 * when none returns true it is shifted into magView's coordinates and passed to the pages. Touch
 * down and up reach the pages only while no panel is shown. destroy removes and destroys every
 * panel, then lets magView close its views and stop its sounds.
 */
package com.melvarex.mozzo;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.utils.FCGestureFilter;
import com.melvarex.utils.FCGestureListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The reader: holds the MozzoMagView of an open issue and the panels shown over it (extra
 * components such as Favoris). The activity feeds its touches to gestureFilter; each gesture goes
 * to the panels first, the last added first, and to the pages when none consumes it.
 */
public class MozzoReaderController extends ViewGroup implements FCGestureListener
{
	public MozzoMagView magView;
	/** Set just before a fullscreen activity starts: leaving the reader then keeps its components open. */
	public boolean doNotDestroy = false;
	public FCGestureFilter gestureFilter;
	
	private ArrayList<MozzoCmptOverController> extraComponents = new ArrayList<MozzoCmptOverController>();
	
	/** published may be null (an issue without interactive components). */
	public MozzoReaderController(Activity activity, MozzoMzFile mzFile, JSONObject published)
	{
		super(activity);
		// The filter reports every gesture back to this object, which is the only place that
		// dispatches them.
		gestureFilter = new FCGestureFilter(activity, this);
		magView = new MozzoMagView(activity, this, mzFile);
		addView(magView);
		if (published != null)
		{
			try
			{
				magView.loadComponents(published);
			}
			catch (JSONException e) { Log.e("MOZZO", "published.json of " + mzFile.contentId + " unreadable", e); }
		}
		// This must come after loadComponents: showPages initializes the shown pages' components
		// for the view, so loading them later would leave page 0's components uninitialized until
		// the next page change.
		magView.goToPage(0, false);
	}
	
	public void addExtraComponent(MozzoCmptOverController component)
	{
		extraComponents.add(component);
		// Added after magView, a panel's view is drawn above the pages, and later panels above
		// earlier ones.
		addView(component.getView());
		requestLayout();
	}
	
	public void removeExtraComponent(MozzoCmptOverController component)
	{
		// remove returns false for a panel that is not held, so destroy and removeView run at most
		// once per panel.
		if (extraComponents.remove(component))
		{
			component.destroy();
			removeView(component.getView());
		}
	}
	
	public void destroy()
	{
		// This iterates over a copy because removeExtraComponent shrinks extraComponents, which
		// would otherwise throw ConcurrentModificationException.
		for (MozzoCmptOverController c : new ArrayList<MozzoCmptOverController>(extraComponents))
			removeExtraComponent(c);
		magView.destroy();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(w, h);
		// magView gets exactly the controller's size, while the panels get the raw sizes and
		// measure themselves.
		magView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		for (MozzoCmptOverController c : extraComponents)
			c.measure(this, w, h);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// magView fills the controller from its own top left corner, so its origin only moves with
		// the controller.
		magView.layout(0, 0, r - l, b - t);
		for (MozzoCmptOverController c : extraComponents)
			c.layout(this);
	}
	
	/* ----------------------------------------------------------- */
	/* Gestures: screen coordinates for the panels, the view's own for the pages */
	/* ----------------------------------------------------------- */
	
	private ArrayList<MozzoCmptOverController> topFirst()
	{
		ArrayList<MozzoCmptOverController> list = new ArrayList<MozzoCmptOverController>(extraComponents);
		// Reversing the copy makes the panel added last, the one drawn on top, the first to be
		// asked.
		Collections.reverse(list);
		return list;
	}
	
	private float[] toMag(float x, float y)
	{
		int[] pos = new int[2];
		magView.getLocationOnScreen(pos);
		// For example, magView at screen (0, 50) maps a touch at (100, 300) to (100, 250).
		return new float[] { x - pos[0], y - pos[1] };
	}
	
	@Override
	public void onTouchDown(float x, float y)
	{
		// While any panel is shown, touch down and up reach neither the panels nor the pages.
		if (extraComponents.isEmpty())
		{
			float[] p = toMag(x, y);
			magView.onTouchDown(p[0], p[1]);
		}
	}
	
	@Override
	public void onTouchUp()
	{
		if (extraComponents.isEmpty())
			magView.onTouchUp();
	}
	
	@Override
	public void onScroll(float distanceX, float distanceY, float x, float y)
	{
		for (MozzoCmptOverController c : topFirst())
			if (c.onScroll(distanceX, distanceY, x, y))
				return;
		float[] p = toMag(x, y);
		magView.onScroll(distanceX, distanceY, p[0], p[1]);
	}
	
	@Override
	public void onSwipe(int direction, float x, float y, float velocityX, float velocityY)
	{
		for (MozzoCmptOverController c : topFirst())
			if (c.onSwipe(direction, x, y, velocityX, velocityY))
				return;
		float[] p = toMag(x, y);
		magView.onSwipe(direction, p[0], p[1], velocityX, velocityY);
	}
	
	@Override
	public void onDoubleTap(float x, float y)
	{
		for (MozzoCmptOverController c : topFirst())
			if (c.onDoubleTap(x, y))
				return;
		float[] p = toMag(x, y);
		magView.onDoubleTap(p[0], p[1]);
	}
	
	@Override
	public void onSingleTap(float x, float y)
	{
		for (MozzoCmptOverController c : topFirst())
			if (c.onSingleTap(x, y))
				return;
		float[] p = toMag(x, y);
		magView.onSingleTap(p[0], p[1]);
	}
	
	@Override
	public void onScale(float x, float y, float factor)
	{
		for (MozzoCmptOverController c : topFirst())
			if (c.onScale(x, y, factor))
				return;
		float[] p = toMag(x, y);
		magView.onScale(p[0], p[1], factor);
	}
}
