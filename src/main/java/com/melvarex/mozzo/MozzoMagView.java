package com.melvarex.mozzo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.mozzo.IAC.MozzoIAC_Audio;
import com.melvarex.mozzo.IAC.MozzoIAC_Button;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.IAC.MozzoIAComponentFactory;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTile;
import com.melvarex.mozzo.views.MozzoIACView;
import com.melvarex.mozzo.views.MozzoMaskView;
import com.melvarex.utils.FCGestureFilter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Shows the current page, or two pages side by side in landscape (currentPage is then the even,
 * left one), from the page image when it is large enough, else from the HD tiles. A swipe turns
 * the pages, a pinch zooms (a scroll then pans), a tap on a component's zone activates it. The
 * views of the activated components and the button masks of the shown pages are its children.
 */
public class MozzoMagView extends ViewGroup
{
	public MozzoReaderController controller;
	public MozzoMzFile mzFile;
	/** Page units to pixels, zoom included. */
	public float m_wRatioForPicto = 1;
	public float m_hRatioForPicto = 1;
	public boolean landscape = false;
	public int magWidth = 0;
	public int magHeight = 0;
	public boolean zooming = false;
	/** While set, the gestures go first to the activated views that accept them. */
	public boolean routeEventsToActivated = false;
	/** Zero based. */
	public int currentPage = 0;
	
	private ArrayList<ArrayList<MozzoIAComponent>> components = new ArrayList<ArrayList<MozzoIAComponent>>();
	private ArrayList<View> activated = new ArrayList<View>();
	private ArrayList<View> masks = new ArrayList<View>();
	
	private float zoom = 1;
	private float panX = 0;
	private float panY = 0;
	/** Top left corner of the shown pages on the view. */
	private float originX = 0;
	private float originY = 0;
	private Paint paint = new Paint();
	
	public MozzoMagView(Context context, MozzoReaderController controller, MozzoMzFile mzFile)
	{
		super(context);
		this.controller = controller;
		this.mzFile = mzFile;
		for (int i = 0; i < mzFile.pages.size(); i++)
			components.add(new ArrayList<MozzoIAComponent>());
		paint.setFilterBitmap(MozzoConsts.FILTER_BITMAP);
		setWillNotDraw(false);
	}
	
	/** Builds the components of published.json ({"pages":[{"page":n,"components":[...]}]}). */
	public void loadComponents(JSONObject published) throws JSONException
	{
		JSONArray pages = published.getJSONArray("pages");
		for (int i = 0; i < pages.length(); i++)
		{
			JSONObject p = pages.getJSONObject(i);
			int num = p.getInt("page");
			if (num < 0 || num >= components.size())
				continue;
			JSONArray list = p.getJSONArray("components");
			for (int j = 0; j < list.length(); j++)
			{
				// A component that cannot be read is left out, the others stay.
				try
				{
					MozzoIAComponent c = MozzoIAComponentFactory.instanciate(getContext(), list.getJSONObject(j), mzFile, mzFile.pages.get(num), this, num);
					if (c != null)
						components.get(num).add(c);
				}
				catch (JSONException e) { Log.e("MOZZO", "Component " + j + " of page " + num + " unreadable", e); }
			}
		}
	}
	
	/** Shows page (zero based); without keepZoom the zoom goes back to the whole page. */
	public void goToPage(int page, boolean keepZoom)
	{
		if (!keepZoom)
		{
			zoom = 1;
			panX = panY = 0;
			zooming = false;
		}
		currentPage = Math.max(0, Math.min(page, mzFile.pages.size() - 1));
		showPages();
	}
	
	/** The pages on screen: the current one, and in landscape the pair it belongs to. */
	public ArrayList<MozzoPage> getShownPages()
	{
		ArrayList<MozzoPage> shown = new ArrayList<MozzoPage>();
		int first = landscape ? currentPage & ~1 : currentPage;
		for (int i = first; i < mzFile.pages.size() && i <= (landscape ? first + 1 : first); i++)
			shown.add(mzFile.pages.get(i));
		return shown;
	}
	
	/** Where page is drawn on this view, or null when it is not shown. */
	public RectF getPageRect(MozzoPage page)
	{
		int i = getShownPages().indexOf(page);
		if (i < 0)
			return null;
		float w = mzFile.width * m_wRatioForPicto;
		return new RectF(originX + i * w, originY, originX + (i + 1) * w, originY + mzFile.height * m_hRatioForPicto);
	}
	
	private void showPages()
	{
		if (landscape)
			currentPage &= ~1;
		closeAllActivated(true, false);
		for (View mask : masks)
			removeView(mask);
		masks.clear();
		for (MozzoPage page : getShownPages())
		{
			ArrayList<MozzoIAComponent> list = components.get(page.num);
			for (int i = 0; i < list.size(); i++)
				list.get(i).initializeForView(page, this, i);
		}
		requestLayout();
		invalidate();
	}
	
	/* ----------------------------------------------------------- */
	/* Components */
	/* ----------------------------------------------------------- */
	
	public void addMaskView(MozzoMaskView mask, MozzoPage page)
	{
		masks.add(mask);
		addView(mask);
	}
	
	public void activateComponent(MozzoPage page, String componentName, boolean closeOtherActivated)
	{
		for (MozzoIAComponent c : components.get(page.num))
		{
			if (componentName.equals(c.name))
			{
				c.activate(this, page, closeOtherActivated);
				return;
			}
		}
	}
	
	public void addComponentView(View view, boolean closeOtherActivated)
	{
		if (closeOtherActivated)
			closeAllActivated(false, false);
		activated.add(view);
		addView(view);
		routeEventsToActivated = true;
		requestLayout();
	}
	
	/** Closes view (reverseEffect removes it); with keepRouting the others left open keep the gestures. */
	public void closeActivated(View view, boolean keepRouting)
	{
		if (activated.remove(view))
			((MozzoIACView) view).reverseEffect();
		routeEventsToActivated = keepRouting && !activated.isEmpty();
	}
	
	/** Closes the activated views, the permanent components' ones only with closePermanent. */
	public void closeAllActivated(boolean closePermanent, boolean keepRouting)
	{
		for (View v : new ArrayList<View>(activated))
		{
			if (closePermanent || !((MozzoIACView) v).getComponent().permanent)
				closeActivated(v, keepRouting);
		}
		routeEventsToActivated = keepRouting && !activated.isEmpty();
	}
	
	/* ----------------------------------------------------------- */
	/* View */
	/* ----------------------------------------------------------- */
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		magWidth = w;
		magHeight = h;
		if (landscape != w > h)
		{
			landscape = w > h;
			showPages();
		}
	}
	
	/** Scale, pan (kept inside the pages when they are larger than the view) and origin. */
	private void computeGeometry()
	{
		int n = landscape ? 2 : 1;
		float scale = Math.min((float)magWidth / (n * mzFile.width), (float)magHeight / mzFile.height) * zoom;
		m_wRatioForPicto = m_hRatioForPicto = scale;
		float w = n * mzFile.width * scale;
		float h = mzFile.height * scale;
		float maxX = Math.max(0, (w - magWidth) / 2);
		float maxY = Math.max(0, (h - magHeight) / 2);
		panX = Math.max(-maxX, Math.min(maxX, panX));
		panY = Math.max(-maxY, Math.min(maxY, panY));
		originX = (magWidth - w) / 2 + panX;
		originY = (magHeight - h) / 2 + panY;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		computeGeometry();
		for (int i = 0; i < getChildCount(); i++)
		{
			View v = getChildAt(i);
			if (v instanceof MozzoIACView)
				((MozzoIACView) v).layout();
		}
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		computeGeometry();
		canvas.drawColor(0xFF202020);
		for (MozzoPage page : getShownPages())
		{
			RectF rect = getPageRect(page);
			try
			{
				MozzoBitmap bmp = page.getBitmapForSize(Math.round(rect.width()), Math.round(rect.height()), !zooming);
				if (bmp != null)
				{
					canvas.drawBitmap(bmp.bmp, null, rect, paint);
					bmp.lock = false;
				}
				else
					drawTiles(canvas, page, rect);
			}
			catch (IOException e) { Log.e("MOZZO", "IOException caught while drawing page " + page.num, e); }
		}
	}
	
	/** Draws the HD tiles of page that are on the view, 256 page units a side each. */
	private void drawTiles(Canvas canvas, MozzoPage page, RectF rect) throws IOException
	{
		float s = m_wRatioForPicto;
		for (MozzoTile tile : page.hd_tiles)
		{
			float left = rect.left + tile.column * MozzoTile.TILE_SIZE * s;
			float top = rect.top + tile.row * MozzoTile.TILE_SIZE * s;
			if (left > magWidth || top > magHeight || left + MozzoTile.TILE_SIZE * s < 0 || top + MozzoTile.TILE_SIZE * s < 0)
				continue;
			MozzoBitmap bmp = MozzoBitmapManager.instance.getFromMz(tile.absOffset, tile.size, tile, null, false);
			// Edge tiles may be smaller than 256: they keep their own size.
			canvas.drawBitmap(bmp.bmp, new Rect(0, 0, bmp.width, bmp.height), new RectF(left, top, left + bmp.width * s, top + bmp.height * s), paint);
			bmp.lock = false;
		}
	}
	
	/* ----------------------------------------------------------- */
	/* Gestures (coordinates of this view): while routeEventsToActivated, a gesture */
	/* starting on an activated view that accepts it goes to that view first */
	/* ----------------------------------------------------------- */
	
	/** The topmost activated view under (x, y), or null. */
	private MozzoIACView activatedAt(float x, float y)
	{
		for (int i = activated.size() - 1; i >= 0; i--)
		{
			View v = activated.get(i);
			if (x >= v.getLeft() && x < v.getRight() && y >= v.getTop() && y < v.getBottom())
				return (MozzoIACView) v;
		}
		return null;
	}
	
	/** While events are routed: the activated view under (x, y), else null. */
	private MozzoIACView routedTo(float x, float y)
	{
		return routeEventsToActivated ? activatedAt(x, y) : null;
	}
	
	public void onSingleTap(float x, float y)
	{
		MozzoIACView v = activatedAt(x, y);
		if (v != null && v.onSingleTap(x, y))
			return;
		
		for (MozzoPage page : getShownPages())
		{
			RectF rect = getPageRect(page);
			if (!rect.contains(x, y))
				continue;
			float px = (x - rect.left) / m_wRatioForPicto;
			float py = (y - rect.top) / m_hRatioForPicto;
			ArrayList<MozzoIAComponent> list = components.get(page.num);
			for (int i = list.size() - 1; i >= 0; i--)
			{
				MozzoIAComponent c = list.get(i);
				if (c.zone != null && c.zone.contains(px, py))
				{
					c.activate(this, page, true);
					return;
				}
			}
		}
		// A tap elsewhere closes what is open.
		closeAllActivated(false, false);
	}
	
	public void onDoubleTap(float x, float y)
	{
		MozzoIACView v = routedTo(x, y);
		if (v != null && v.acceptDoubleTap() && v.onDoubleTap(x, y))
			return;
		onScale(x, y, zooming ? 1 / zoom : 2);
	}
	
	public void onSwipe(int direction, float startX, float startY, float velocityX, float velocityY)
	{
		MozzoIACView v = routedTo(startX, startY);
		if (v != null && v.acceptSwipe() && v.onSwipe(direction, startX, startY, velocityX, velocityY))
			return;
		if (zooming)
			return;
		int step = landscape ? 2 : 1;
		if (direction == FCGestureFilter.SWIPE_LEFT && currentPage + step < mzFile.pages.size())
			goToPage(currentPage + step, false);
		else if (direction == FCGestureFilter.SWIPE_RIGHT && currentPage > 0)
			goToPage(currentPage - step, false);
	}
	
	public void onScroll(float distanceX, float distanceY, float x, float y)
	{
		MozzoIACView v = routedTo(x, y);
		if (v != null && v.acceptScroll() && v.onScroll(distanceX, distanceY, x, y))
			return;
		if (!zooming)
			return;
		panX -= distanceX;
		panY -= distanceY;
		requestLayout();
		invalidate();
	}
	
	/** Zooms by factor around (x, y), between the whole page and 4 times it. */
	public void onScale(float x, float y, float factor)
	{
		MozzoIACView v = routedTo(x, y);
		if (v != null && v.acceptScale() && v.onScale(x, y, factor))
			return;
		computeGeometry();
		float oldScale = m_wRatioForPicto;
		float newScale = oldScale / zoom;
		zoom = Math.max(1, Math.min(4, zoom * factor));
		zooming = zoom > 1;
		newScale *= zoom;
		// The page point under (x, y) stays there.
		panX = x - (x - originX) * newScale / oldScale - (magWidth - (landscape ? 2 : 1) * mzFile.width * newScale) / 2;
		panY = y - (y - originY) * newScale / oldScale - (magHeight - mzFile.height * newScale) / 2;
		requestLayout();
		invalidate();
	}
	
	public void onTouchDown(float x, float y)
	{
		MozzoIACView v = routedTo(x, y);
		if (v != null && v.acceptTouchDown())
			v.onTouchDown(x, y);
	}
	
	public void onTouchUp()
	{
		MozzoIACView v = routeEventsToActivated && !activated.isEmpty() ? (MozzoIACView) activated.get(activated.size() - 1) : null;
		if (v != null && v.acceptTouchUp())
			v.onTouchUp();
	}
	
	public void destroy()
	{
		closeAllActivated(true, false);
		// A sound has no view to close: it would play on after the reader, a button's linked one too.
		for (ArrayList<MozzoIAComponent> list : components)
			for (MozzoIAComponent c : list)
			{
				if (c instanceof MozzoIAC_Button)
					c = ((MozzoIAC_Button) c).linkedComponentObj;
				if (c instanceof MozzoIAC_Audio)
					((MozzoIAC_Audio) c).stop();
			}
	}
}
