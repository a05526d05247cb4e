/*
 * Draws the issues already on disk as a scrolling list of cards and turns taps on them into the
 * controller's read and delete actions. Each draw and each tap takes a copy of
 * contentStore.libraryIssues under LOCK_LIBRARY, and cardAt places card i the same way for drawing
 * and for hit testing. The orientation picks the axis: in landscape the cards stack downward below
 * headerHeight, in portrait they run sideways. shift, kept in range by clipShift, offsets the
 * cards along that axis.
 */
package com.melvarex.mozzo.generic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.utils.FCGestureFilter;

import java.util.ArrayList;

/**
 * The issues on disk (contentStore.libraryIssues): a column at the right in landscape, a band at
 * the bottom in portrait, that scrolls along its length (shift). Each card shows the cover, the
 * name, the date, a button to read it and one to delete it.
 */
public class Library extends ScrollPanel
{
	public ContentStore contentStore = null;
	public boolean landscape;
	public int headerHeight;
	public int shift = 0;
	private LibraryController controller;
	/**
	 * These sizes are zero until onLayout sets them.
	 */
	private int cardW, cardH, titleH;

	public Library(Context context, LibraryController controller)
	{
		super(context);
		this.controller = controller;
		setWillNotDraw(false);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// The title band is a sixteenth of the height, at least 24 px.
		titleH = Math.max(24, (b - t) / 16);
		if (landscape)
		{
			cardW = r - l - 16;
			// In landscape a card fills the width less the margins and is 2/5 as tall, so a width
			// of 316 gives a 300 × 120 card.
			cardH = cardW * 2 / 5;
		}
		else
		{
			cardH = b - t - titleH - 16;
			// In portrait a card fills the height under the title and is 5/4 as wide; the cover
			// takes the first cardH * 3 / 4 px of it.
			cardW = cardH * 5 / 4;
		}
	}

	private ArrayList<MozzoIssue> issues()
	{
		ArrayList<MozzoIssue> list = new ArrayList<MozzoIssue>();
		if (contentStore != null)
		{
			synchronized (contentStore.LOCK_LIBRARY)
			{
				list.addAll(contentStore.libraryIssues);
			}
		}
		return list;
	}

	/** Top left corner of the card i, in view coordinates. */
	private float[] cardAt(int i)
	{
		int top = (landscape ? headerHeight : 0) + titleH + 8;
		if (landscape)
			return new float[] { 8, top + i * (cardH + 8) + shift };
		return new float[] { 8 + i * (cardW + 8) + shift, top };
	}

	private RectF readRect(float[] c)
	{
		// The buttons start 8 px right of the cover. The read button is as wide as the text area
		// or 0.8 × cardH, whichever is smaller.
		float x = c[0] + cardH * 3 / 4 + 8;
		return new RectF(x, c[1] + cardH * 0.55f, x + Math.min(cardW - cardH * 3 / 4 - 16, cardH * 0.8f), c[1] + cardH * 0.75f);
	}

	private RectF deleteRect(float[] c)
	{
		float x = c[0] + cardH * 3 / 4 + 8;
		// The delete icon is a square of 0.2 × cardH at the card's bottom, below the read button.
		return new RectF(x, c[1] + cardH * 0.8f, x + cardH * 0.2f, c[1] + cardH);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		canvas.drawColor(0xFF1A2028);
		int top = landscape ? headerHeight : 0;
		Paint p = LibraryStore.textPaint(Color.WHITE, titleH * 0.7f);
		canvas.drawText("Ma bibliothèque", 8, top + titleH * 0.8f, p);
		ArrayList<MozzoIssue> list = issues();
		if (list.isEmpty())
		{
			p = LibraryStore.textPaint(0xFFBBBBBB, titleH * 0.6f);
			canvas.drawText("Aucun numéro téléchargé", 8, top + titleH * 2.2f, p);
			return;
		}
		canvas.save();
		// The clip keeps scrolled cards from being drawn over the title band.
		canvas.clipRect(0, top + titleH, getWidth(), getHeight());
		for (int i = 0; i < list.size(); i++)
		{
			MozzoIssue issue = list.get(i);
			float[] c = cardAt(i);
			LibraryStore.drawCover(canvas, issue, new RectF(c[0], c[1], c[0] + cardH * 3 / 4, c[1] + cardH));
			float x = c[0] + cardH * 3 / 4 + 8;
			float textW = cardW - cardH * 3 / 4 - 16;
			// The font size is bounded by both the card height and the text width, so narrow cards
			// get smaller text.
			p = LibraryStore.textPaint(Color.WHITE, Math.min(cardH / 8, textW / 13));
			canvas.drawText(LibraryStore.fit(issue.name, p, textW), x, c[1] + cardH / 6, p);
			p = LibraryStore.textPaint(0xFFBBBBBB, Math.min(cardH / 10, textW / 16));
			canvas.drawText(LibraryStore.fit(issue.publicationDate, p, textW), x, c[1] + cardH * 0.35f, p);
			LibraryStore.drawButton(canvas, readRect(c), GenericConsts.READ_TEXT, -1);
			RectF del = deleteRect(c);
			MozzoBitmap bin = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_POUBELLE);
			if (bin != null)
			{
				Paint bp = new Paint();
				bp.setFilterBitmap(true);
				canvas.drawBitmap(bin.bmp, null, del, bp);
				// The bitmap's lock is set back to false once it is drawn, as drawCover does.
				bin.lock = false;
			}
		}
		canvas.restore();
	}

	public boolean isOver(float x, float y)
	{
		int[] location = new int[2];
		getLocationOnScreen(location);
		// In landscape, the header band at the top of this view does not count as over the list.
		int minY = location[1] + (landscape ? headerHeight : 0);
		return (x >= location[0]) && (x <= location[0] + getWidth()) && (y >= minY) && (y <= location[1] + getHeight());
	}

	public void onSingleTap(float x, float y)
	{
		int[] location = new int[2];
		getLocationOnScreen(location);
		// Screen coordinates are turned into view coordinates so they can be tested against
		// cardAt.
		x -= location[0];
		y -= location[1];
		ArrayList<MozzoIssue> list = issues();
		for (int i = 0; i < list.size(); i++)
		{
			float[] c = cardAt(i);
			// Delete is tested before read; the first card whose area holds the point wins and the
			// method returns.
			if (deleteRect(c).contains(x, y))
			{
				controller.deleteIssue(list.get(i));
				return;
			}
			if (readRect(c).contains(x, y) || new RectF(c[0], c[1], c[0] + cardH * 3 / 4, c[1] + cardH).contains(x, y))
			{
				controller.readIssue(list.get(i));
				return;
			}
		}
	}

	public void onScroll(float distX, float distY)
	{
		scrolling = true;
		// Only movement along the list axis scrolls: distY in landscape, distX in portrait.
		scroll((int) -(landscape ? distY : distX));
	}

	public void onSwipe(int direction, float velocityX, float velocityY)
	{
		float velocity;
		if (landscape && ((direction == FCGestureFilter.SWIPE_UP) || (direction == FCGestureFilter.SWIPE_DOWN)))
			velocity = (direction == FCGestureFilter.SWIPE_UP) ? -velocityY : velocityY;
		else if (!landscape && ((direction == FCGestureFilter.SWIPE_LEFT) || (direction == FCGestureFilter.SWIPE_RIGHT)))
			velocity = (direction == FCGestureFilter.SWIPE_LEFT) ? -velocityX : velocityX;
		else
			return;
		// Swipes across the list axis are ignored; the others pass a signed velocity, negative for
		// up or left.
		fling(velocity);
	}

	void clipShift()
	{
		int n = issues().size();
		int room = landscape ? getHeight() - headerHeight - titleH - 16 - n * (cardH + 8) : getWidth() - 16 - n * (cardW + 8);
		// shift stays between room and 0, where room is negative only when the cards overflow.
		// With room -200, a shift of -300 becomes -200 and a shift of 50 becomes 0.
		shift = Math.max(Math.min(0, room), Math.min(0, shift));
	}

	@Override
	void scroll(int d)
	{
		shift += d;
		clipShift();
		invalidate();
	}
}
