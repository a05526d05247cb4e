/*
 * A full-screen, dimmed overlay with the associated-apps list in a centred column and a close
 * button below it. The close button hands control back through controller.closeInfoPopup.
 * onTouchEvent consumes every touch, so views under the overlay get none. Gestures reach the list
 * through onSwipe, onScroll and onSingleTap, and only when they start inside the list's area.
 */
package com.melvarex.mozzo.generic;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.utils.FCGestureFilter;

/**
 * Full screen overlay with the list of the publisher's other applications (AssociatedAppList),
 * which gets the gestures, and a button that closes it.
 */
public class InfoPopup extends ViewGroup
{
	private LibraryController controller;
	private AssociatedAppList appList;
	private MelvarexButton closeButton;

	public InfoPopup(Context context, LibraryController controller)
	{
		super(context);
		this.controller = controller;
		appList = new AssociatedAppList(context, controller);
		closeButton = new MelvarexButton(context);
		closeButton.setText("Fermer");
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				InfoPopup.this.controller.closeInfoPopup();
			}
		});
		addView(appList);
		addView(closeButton);
		// A ViewGroup skips onDraw by default; this turns it on so the translucent backdrop gets
		// painted.
		setWillNotDraw(false);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// The width is capped at 800 px before taking 80%, so a 1280 px wide view gives min(1280,
		// 800) * 8 / 10 = 640, centred at x = 320.
		int w = Math.min(r - l, 800) * 8 / 10;
		// y is the margin left both above the list and below the button; the button is a
		// fourteenth of the height but never less than 32 px.
		int x = (r - l - w) / 2, y = (b - t) / 10, bh = Math.max(32, (b - t) / 14);
		// The list gets what remains after both margins, the button and an 8 px gap: for a height
		// of 1000 this is 1000 - 200 - 71 - 8 = 721.
		appList.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(b - t - 2 * y - bh - 8, MeasureSpec.EXACTLY));
		appList.layout(x, y, x + w, y + appList.getMeasuredHeight());
		closeButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(bh, MeasureSpec.EXACTLY));
		// The button keeps its natural width, is right-aligned with the list, and its bottom sits
		// y px above the view's bottom.
		closeButton.layout(x + w - closeButton.getMeasuredWidth(), b - t - y - bh, x + w, b - t - y);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		canvas.drawColor(0xE0101418);
	}

	public void onSwipe(int direction, float startX, float startY, float velocityX, float velocityY)
	{
		// the filter gives speeds without sign, the list wants the sign of the move
		if (appList.contains(startX, startY))
			appList.onSwipe(direction, startX, startY, velocityX, (direction == FCGestureFilter.SWIPE_UP) ? -velocityY : velocityY);
	}

	public void onScroll(float distX, float distY, float startX, float startY)
	{
		if (appList.contains(startX, startY))
			appList.onScroll(distX, distY, startX, startY);
	}

	public void onSingleTap(float x, float y)
	{
		if (appList.contains(x, y))
			appList.onSingleTap(x, y);
	}

	public void onTouchUp()
	{
		// The touch-up is passed on without the start-point check, so the list always learns that
		// a gesture ended.
		appList.onTouchUp();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Returning true swallows every touch, so nothing behind the overlay reacts.
		return true;
	}
}
