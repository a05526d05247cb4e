/*
 * Draws a dimmed full-screen overlay with a centred panel listing one issue's supplements, and
 * turns gestures passed in from outside into row taps and vertical scrolling. onLayout derives the
 * panel, the title height and the row height from the view size. rowTop, actionRect, onDraw,
 * onSingleTap and clipShift all read those values together with the shared shift offset. The list
 * is read again from the controller's content store on every draw, tap and clamp, so changes there
 * show without rebuilding the view. onTouchEvent consumes every touch, so views underneath never
 * receive one.
 */
package com.melvarex.mozzo.generic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.utils.FCGestureFilter;

import java.util.ArrayList;

/**
 * Full screen overlay listing the supplements of an issue, one row each (cover, name, date, the
 * button to download or read it as in the store). The list scrolls vertically (shift); "Fermer"
 * closes it.
 */
public class SupplementView extends ViewGroup
{
	private LibraryController controller;
	private MozzoIssue issue;
	private MelvarexButton closeButton;
	private RectF panel = new RectF();
	private int rowH, titleH;
	private int shift = 0;

	public SupplementView(Context context, LibraryController controller, MozzoIssue issue)
	{
		super(context);
		this.controller = controller;
		this.issue = issue;
		closeButton = new MelvarexButton(context);
		closeButton.setText("Fermer");
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SupplementView.this.controller.closeSupplement();
			}
		});
		addView(closeButton);
		setWillNotDraw(false);
	}

	/**
	 * Falls back to an empty list when the store has no entry for this issue's contentId, so
	 * callers can loop and count without a null check.
	 */
	private ArrayList<MozzoIssue> supplements()
	{
		ArrayList<MozzoIssue> list = controller.contentStore.supplements.get(issue.contentId);
		return (list == null) ? new ArrayList<MozzoIssue>() : list;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// The panel takes the middle 80% of each side: a 1000×600 view gives a panel from (100,60)
		// to (900,540), 800 by 480.
		panel.set((r - l) / 10, (b - t) / 10, (r - l) * 9 / 10, (b - t) * 9 / 10);
		// For that 800×480 panel, titleH is 60 and rowH is min(160, 266) = 160, so the row height
		// follows the shorter limit.
		titleH = (int) panel.height() / 8;
		rowH = (int) Math.min(panel.height() / 3, panel.width() / 3);
		// The width is left unspecified so MelvarexButton widens itself for its text and margins,
		// while its height is fixed at two thirds of the title band.
		closeButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(titleH * 2 / 3, MeasureSpec.EXACTLY));
		// Right-aligned 8 px inside the panel; a sixth of the band above plus two thirds of height
		// leaves a sixth below, centring it in the band.
		closeButton.layout((int) panel.right - 8 - closeButton.getMeasuredWidth(), (int) panel.top + titleH / 6, (int) panel.right - 8, (int) panel.top + titleH / 6 + titleH * 2 / 3);
	}

	private float rowTop(int i)
	{
		// clipShift keeps shift at zero or below, so scrolling only moves rows upward from their
		// resting place just under the title band.
		return panel.top + titleH + i * rowH + shift;
	}

	private RectF actionRect(int i)
	{
		// The button starts in the text column, right of the cover, which is three quarters of
		// rowH wide, and spans 55% to 80% of the row's height.
		float x = panel.left + 16 + rowH * 3 / 4;
		return new RectF(x, rowTop(i) + rowH * 0.55f, x + Math.min(panel.width() / 3, rowH), rowTop(i) + rowH * 0.8f);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		canvas.drawColor(0xA0000000);
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(0xFF26303A);
		canvas.drawRoundRect(panel, 12, 12, p);
		p = LibraryStore.textPaint(Color.WHITE, titleH / 2);
		canvas.drawText(LibraryStore.fit("Suppléments : " + issue.name, p, panel.width() / 2), panel.left + 16, panel.top + titleH * 0.65f, p);
		canvas.save();
		// Rows scrolled past the top are clipped here, so they never draw over the title or the
		// close button.
		canvas.clipRect(panel.left, panel.top + titleH, panel.right, panel.bottom - 8);
		ArrayList<MozzoIssue> list = supplements();
		for (int i = 0; i < list.size(); i++)
		{
			MozzoIssue sup = list.get(i);
			float y = rowTop(i);
			LibraryStore.drawCover(canvas, sup, new RectF(panel.left + 8, y + 8, panel.left + 8 + rowH * 3 / 4 - 8, y + rowH - 8));
			float x = panel.left + 16 + rowH * 3 / 4;
			p = LibraryStore.textPaint(Color.WHITE, rowH / 7);
			canvas.drawText(LibraryStore.fit(sup.name, p, panel.right - x - 8), x, y + rowH / 4, p);
			p = LibraryStore.textPaint(0xFFBBBBBB, rowH / 9);
			canvas.drawText(sup.publicationDate + "   " + LibraryStore.priceText(sup), x, y + rowH * 0.42f, p);
			// Label and progress are asked of controller.store on each draw, so a running
			// download's progress shows whenever the view is redrawn.
			LibraryStore.drawButton(canvas, actionRect(i), controller.store.actionText(sup), controller.store.progress(sup));
		}
		canvas.restore();
	}

	public void onSingleTap(float x, float y)
	{
		ArrayList<MozzoIssue> list = supplements();
		for (int i = 0; i < list.size(); i++)
		{
			// A tap counts only inside the visible list area below the title, so a row scrolled
			// under the title band cannot be hit; anywhere in the row triggers the store action.
			if ((y > panel.top + titleH) && (y < panel.bottom) && (y >= rowTop(i)) && (y < rowTop(i) + rowH) && (x > panel.left) && (x < panel.right))
				controller.store.interactWithIssue(list.get(i));
		}
		// Redraws after every tap, so any state change made by interactWithIssue shows.
		postInvalidate();
	}

	public void onScroll(float distX, float distY, float startX, float startY)
	{
		shift -= distY;
		clipShift();
		postInvalidate();
	}

	public void onSwipe(int direction, float startX, float startY, float velocityX, float velocityY)
	{
		// a fling moves the list by a third of a second of its speed
		if ((direction == FCGestureFilter.SWIPE_UP) || (direction == FCGestureFilter.SWIPE_DOWN))
		{
			// For example, an upward swipe at 900 px/s moves the list up by 300 px before
			// clamping.
			shift += (direction == FCGestureFilter.SWIPE_UP ? -velocityY : velocityY) / 3;
			clipShift();
			postInvalidate();
		}
	}

	public void onTouchUp()
	{
		clipShift();
	}

	private void clipShift()
	{
		// room is the space left below the rows: a 480 panel with titleH 60 and 5 rows of 160
		// gives 480-60-8-800 = -388, so shift stays in [-388, 0]; when all rows fit, room is
		// positive and shift is pinned at 0.
		float room = panel.height() - titleH - 8 - supplements().size() * rowH;
		shift = (int) Math.max(Math.min(0, room), Math.min(0, shift));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The real gestures arrive through onSingleTap, onScroll, onSwipe and onTouchUp.
		return true;
	}
}
