/*
 * Builds the kiosque screen from the login reply: it parses the kiosque array, shows the first
 * kiosque and lets the user switch to another through a dialog. Switching creates a ContentStore
 * in kiosque mode, points both the controller and the shelves at it, resets the shelves, and then
 * starts the store's initialization; contentStoreInitialized rebuilds the shelf buttons and
 * redraws. Layout stacks a header of clamped height above the shelves. Gestures reach the shelves
 * only when they start over them, no download popup is open and events are not inhibited.
 */
package com.melvarex.mozzo.generic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.melvarex.utils.FCGestureFilter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The kiosque screen: a KiosqueHeader on top of the shelves (KiosqueLibrary) of one of the kiosques
 * that the login reply lists. Downloads, reading and payments are the library's.
 */
public class KiosqueController extends LibraryController
{
	public KiosqueHeader kiosqueHeader;
	public KiosqueLibrary kiosqueLibrary;
	/**
	 * It starts as an empty array, so a reply that cannot be parsed leaves a valid zero-length
	 * list.
	 */
	public JSONArray kiosques = new JSONArray();

	/** kiosquesJson: the login reply, {"status":"1","kiosques":[{"name","appId"}, ...]}. */
	public KiosqueController(Context context, String kiosquesJson)
	{
		super(context, GenericConsts.APP_ID, false, true);
		kiosqueHeader = new KiosqueHeader(context, this);
		kiosqueLibrary = new KiosqueLibrary(context, this);
		addView(kiosqueLibrary);
		addView(kiosqueHeader);
		try
		{
			kiosques = new JSONObject(kiosquesJson).getJSONArray("kiosques");
		}
		catch (Exception e)
		{
			Log.e("MOZZO", "Unreadable kiosque list", e);
		}
		// With no kiosques, nothing is loaded; loadKiosque needs an index within the array.
		if (kiosques.length() > 0)
			loadKiosque(0);
	}

	/** Lets the user pick one of the kiosques. */
	public void showKiosqueList()
	{
		String[] names = new String[kiosques.length()];
		for (int i = 0; i < names.length; i++)
			names[i] = kiosques.optJSONObject(i).optString("name");
		new AlertDialog.Builder(getContext()).setTitle(GenericConsts.RES_STRING_KIOSQUES).setItems(names, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// which is the tapped row, and it matches the kiosque index because the names were
				// built in array order.
				loadKiosque(which);
			}
		}).show();
	}

	/** Shows the shelves of kiosque n, its catalogue loaded in kiosque mode. */
	public void loadKiosque(int n)
	{
		JSONObject kiosque = kiosques.optJSONObject(n);
		ContentStore store = new ContentStore(this, kiosque.optString("appId"), true);
		// The controller and the shelves hold the same new store, and the shelves' offset goes
		// back to 0 for the new catalogue.
		contentStore = store;
		kiosqueLibrary.contentStore = store;
		kiosqueLibrary.offset = 0;
		kiosqueLibrary.kiosqueLoaded = true;
		kiosqueHeader.kiosqueName = kiosque.optString("name");
		kiosqueHeader.invalidate();
		// The previous kiosque's buttons go; this one's come with its catalogue
		kiosqueLibrary.setButtons();
		// Initialization is started only after the shared fields are set, so anything it calls
		// back on sees the new store.
		store.initialize(this, getContext());
	}

	@Override
	public void contentStoreInitialized()
	{
		kiosqueLibrary.setButtons();
		kiosqueLibrary.postInvalidate();
	}

	@Override
	public void close()
	{
		// The shelves' update thread is interrupted before the base close runs.
		kiosqueLibrary.updateThread.interrupt();
		super.close();
	}

	@Override
	protected void updateUIOnDownload()
	{
		kiosqueLibrary.postInvalidate();
		if (downloadPopup != null)
		{
			downloadPopup.panel.postInvalidate();
			downloadPopup.progressBarGeneral.postInvalidate();
			downloadPopup.progressBarUnit.postInvalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		int headerHeight = (int) (h * GenericConsts.RATIO_HEADER_HEIGHT);
		// The header height is a share of the view height, clamped between MIN and MAX; a
		// FORCE_HEADER_HEIGHT other than -1 overrides the result.
		headerHeight = Math.max(GenericConsts.MIN_HEADER_HEIGHT, Math.min(GenericConsts.MAX_HEADER_HEIGHT, headerHeight));
		if (GenericConsts.FORCE_HEADER_HEIGHT != -1)
			headerHeight = GenericConsts.FORCE_HEADER_HEIGHT;
		kiosqueHeader.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(headerHeight, MeasureSpec.EXACTLY));
		// The shelves get exactly the height the header leaves.
		kiosqueLibrary.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h - headerHeight, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int headerHeight = kiosqueHeader.getMeasuredHeight();
		kiosqueHeader.layout(0, 0, r - l, headerHeight);
		kiosqueLibrary.layout(0, headerHeight, r - l, b - t);
		super.onLayout(changed, l, t, r, b);
	}

	private boolean overLibrary(float x, float y)
	{
		// All three conditions must hold for a gesture to reach the shelves.
		return (!inhibateEvents) && (downloadPopup == null) && kiosqueLibrary.isOver(x, y);
	}

	@Override
	public void onSwipe(int direction, float startX, float startY, float velocityX, float velocityY)
	{
		// The filter gives absolute velocities: a swipe up moves the shelves up (a negative velocity)
		if (overLibrary(startX, startY) && ((direction == FCGestureFilter.SWIPE_UP) || (direction == FCGestureFilter.SWIPE_DOWN)))
			kiosqueLibrary.onSwipe(direction, velocityX, direction == FCGestureFilter.SWIPE_UP ? -velocityY : velocityY);
	}

	@Override
	public void onDoubleTap(float x, float y)
	{
		if (overLibrary(x, y))
			kiosqueLibrary.stopScrolling();
	}

	@Override
	public void onScroll(float distX, float distY, float startX, float startY)
	{
		if (overLibrary(startX, startY))
			kiosqueLibrary.onScroll(distX, distY);
	}

	@Override
	public void onSingleTap(float x, float y)
	{
		// popupTouched was set at touch-down, so a tap that began while the download popup was
		// open is ignored even if the popup is gone by the time the tap arrives.
		if (!popupTouched && overLibrary(x, y))
		{
			// A tap during a scroll only stops the scroll; it does not act on a shelf.
			if (kiosqueLibrary.scrolling)
				kiosqueLibrary.stopScrolling();
			else
				kiosqueLibrary.onSingleTap(x, y);
		}
	}

	@Override
	public synchronized void onTouchUp()
	{
		kiosqueLibrary.stopScrolling();
	}

	@Override
	public synchronized void onTouchDown(float x, float y)
	{
		popupTouched = downloadPopup != null;
		if (overLibrary(x, y))
		{
			// Touching down over the shelves cancels any running view animation and clears the
			// animating flag.
			kiosqueLibrary.clearAnimation();
			kiosqueLibrary.setAnimation(null);
			kiosqueLibrary.animating = false;
		}
	}
}
