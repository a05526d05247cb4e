/*
 * Draws the catalogue as a sideways strip of slots above a bottom info band, and turns taps into
 * buy, download, read or supplement actions through the controller. onLayout derives the slot
 * geometry from the view height and the header height. Slot i starts at 16 + i * slotW + shiftX,
 * and drawing, hit testing and clipShift all use this formula. Issues are copied from storeIssues,
 * then storeIssuesSpecial, under LOCK_LIBRARY, and only once contentStore.ready is set.
 * setSubscription and initialize store their state and post the view changes to the UI thread. The
 * static text, cover and button helpers are also used by Library.
 */
package com.melvarex.mozzo.generic;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.utils.FCGestureFilter;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The store: the catalogue's issues in a row that scrolls sideways (shiftX), each with its cover,
 * name, date, price, the button to buy, download or read it and, when it has some, its
 * supplements. The info band at the bottom shows the subscription state, the subscribe button
 * and the button that opens InfoPopup.
 */
public class LibraryStore extends ScrollPanel
{
	public ContentStore contentStore = null;
	public boolean landscape;
	public ViewGroup info;
	public int shiftX = 0;
	private LibraryController controller;
	/**
	 * It is volatile because setSubscription writes it on the caller's thread while info.onDraw
	 * reads it on the UI thread.
	 */
	private volatile boolean subscribed = false;
	private MelvarexButton subscribeButton;
	private MelvarexButton infoButton;
	// geometry of a slot, set by onLayout
	private int top, coverW, coverH, slotW, lineH;

	public LibraryStore(Context context, LibraryController controller)
	{
		super(context);
		this.controller = controller;
		info = new ViewGroup(context)
		{
			@Override
			protected void onLayout(boolean changed, int l, int t, int r, int b)
			{
				int h = (b - t) * 6 / 10;
				int x = r - l - 8;
				// Buttons are placed right to left starting 8 px from the edge, info first; a
				// hidden subscribe button takes no room.
				for (MelvarexButton btn : new MelvarexButton[] { infoButton, subscribeButton })
				{
					if (btn.getVisibility() == View.VISIBLE)
					{
						btn.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
						btn.layout(x - btn.getMeasuredWidth(), (b - t - h) / 2, x, (b - t + h) / 2);
						x -= btn.getMeasuredWidth() + 8;
					}
				}
			}

			@Override
			public void onDraw(Canvas canvas)
			{
				canvas.drawColor(0xFF202830);
				Paint p = textPaint(Color.WHITE, getHeight() / 3);
				// The status text stops before the leftmost visible button: with a width of 800
				// and button lefts of 700 and 580, the text gets 580 - 16 = 564 px.
				int right = Math.min(infoButton.getLeft(), (subscribeButton.getVisibility() == View.VISIBLE) ? subscribeButton.getLeft() : getWidth());
				canvas.drawText(fit(subscribed ? "Abonnement actif" : "Abonnez-vous pour recevoir tous les numéros", p, right - 16), 8, getHeight() * 0.6f, p);
			}
		};
		info.setWillNotDraw(false);
		subscribeButton = new MelvarexButton(context);
		subscribeButton.setText("S'abonner");
		subscribeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				LibraryStore.this.controller.googleSubscription();
			}
		});
		infoButton = new MelvarexButton(context);
		infoButton.setText("Infos");
		infoButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				LibraryStore.this.controller.showInfo();
			}
		});
		info.addView(subscribeButton);
		info.addView(infoButton);
		addView(info);
		setWillNotDraw(false);
	}

	public void initialize()
	{
		// The scroll is reset at once; the relayout and redraw are posted so they run on the UI
		// thread.
		shiftX = 0;
		post(new Runnable()
		{
			@Override
			public void run()
			{
				requestLayout();
				invalidate();
			}
		});
	}

	public void setSubscription(final boolean subscribed)
	{
		this.subscribed = subscribed;
		post(new Runnable()
		{
			@Override
			public void run()
			{
				// The captured parameter, not the field, sets the visibility, so each post applies
				// the value it was sent with.
				subscribeButton.setVisibility(subscribed ? View.GONE : View.VISIBLE);
				info.requestLayout();
				info.invalidate();
			}
		});
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int h = b - t;
		// The info band is a tenth of the height, at least 40 px.
		int infoH = Math.max(40, h / 10);
		info.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(infoH, MeasureSpec.EXACTLY));
		info.layout(0, h - infoH, r - l, h);
		top = (controller.header != null ? controller.header.getMeasuredHeight() : 0) + 8;
		lineH = Math.max(14, (h - infoH - top) / 16);
		// The cover gets what is left after the top margin, an 8 px gap and seven text lines; the
		// supplement button ends 6.8 lines below the cover. With h 800 and a 72 px header: infoH
		// 80, top 80, lineH 40, coverH 800 - 80 - 80 - 8 - 280 = 352, coverW 264, slotW 288.
		coverH = h - infoH - top - 8 - 7 * lineH;
		coverW = coverH * 3 / 4;
		slotW = coverW + 24;
	}

	/** The issues shown, catalogue first then specials (a copy, taken under LOCK_LIBRARY). */
	private ArrayList<MozzoIssue> issues()
	{
		ArrayList<MozzoIssue> list = new ArrayList<MozzoIssue>();
		if ((contentStore != null) && contentStore.ready)
		{
			synchronized (contentStore.LOCK_LIBRARY)
			{
				list.addAll(contentStore.storeIssues);
				list.addAll(contentStore.storeIssuesSpecial);
			}
		}
		return list;
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		canvas.drawColor(0xFF303A44);
		if ((contentStore == null) || !contentStore.ready)
		{
			Paint p = textPaint(Color.WHITE, lineH);
			p.setTextAlign(Paint.Align.CENTER);
			canvas.drawText("Chargement du catalogue...", getWidth() / 2, getHeight() / 2, p);
			return;
		}
		ArrayList<MozzoIssue> list = issues();
		for (int i = 0; i < list.size(); i++)
		{
			MozzoIssue issue = list.get(i);
			int x = 16 + i * slotW + shiftX;
			// Slots that lie wholly off screen are skipped.
			if ((x + coverW < 0) || (x > getWidth()))
				continue;
			drawCover(canvas, issue, new RectF(x, top, x + coverW, top + coverH));
			Paint p = textPaint(Color.WHITE, lineH);
			float y = top + coverH + lineH * 1.5f;
			canvas.drawText(fit(issue.name, p, coverW), x, y, p);
			p = textPaint(0xFFBBBBBB, lineH * 0.8f);
			canvas.drawText(fit(priceText(issue) + "   " + issue.publicationDate, p, coverW), x, y + lineH * 1.2f, p);
			drawButton(canvas, actionRect(x), actionText(issue), progress(issue));
			// The supplement button is drawn only when the map holds a non-empty list for the
			// issue's contentId.
			ArrayList<MozzoIssue> sup = contentStore.supplements.get(issue.contentId);
			if ((sup != null) && !sup.isEmpty())
				drawButton(canvas, supplementRect(x), "Suppléments (" + sup.size() + ")", -1);
		}
	}

	private RectF actionRect(int x)
	{
		float y = top + coverH + lineH * 3.2f;
		return new RectF(x, y, x + coverW, y + lineH * 1.8f);
	}

	private RectF supplementRect(int x)
	{
		float y = top + coverH + lineH * 5.2f;
		return new RectF(x, y, x + coverW, y + lineH * 1.6f);
	}

	static String priceText(MozzoIssue issue)
	{
		if (issue.price == 0)
			return "Gratuit";
		// Locale.FRANCE gives a decimal comma, so 2.5 with EUR prints as 2,50 EUR.
		return String.format(Locale.FRANCE, "%.2f %s", issue.price, issue.ccy);
	}

	public String actionText(MozzoIssue issue)
	{
		// The checks run in priority order: downloading first, then on disk means read, then
		// owned, free or subscribed means download, and anything else must be bought.
		if (issue.downloading)
			return GenericConsts.DOWNLOADING_TEXT;
		else if (issue.isOnHD(getContext()))
			return GenericConsts.READ_TEXT;
		else if (issue.owned || (issue.price == 0) || issue.subscribed)
			return GenericConsts.DOWNLOAD_TEXT;
		return GenericConsts.BUY_TEXT;
	}

	/** Part downloaded of an issue being downloaded, asked to the service; -1 otherwise. */
	float progress(MozzoIssue issue)
	{
		// No bar is drawn (-1) unless the issue is downloading and the service is bound.
		if (!issue.downloading || (controller.remoteService == null))
			return -1;
		try
		{
			// The lengths on the issue are refreshed on every draw; after a RemoteException the
			// percent comes from the values stored before.
			issue.totalFileLength = controller.remoteService.getFileLength(issue.contentId, null);
			issue.currentTotalLength = controller.remoteService.getCurrentLength(issue.contentId, null);
		}
		catch (RemoteException e)
		{
			Log.e("MOZZO", "RemoteException caught when asking download service for status on issue", e);
		}
		return issue.getDownloadedPercent();
	}

	static Paint textPaint(int color, float size)
	{
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(color);
		p.setTextSize(size);
		return p;
	}

	static String fit(String text, Paint p, float width)
	{
		if (text == null)
			return "";
		int n = p.breakText(text, true, width, null);
		// When the text overflows, one more character is dropped to make room for the ellipsis: if
		// 10 of 15 characters fit, 9 are kept plus '…'.
		return (n < text.length()) ? text.substring(0, Math.max(0, n - 1)) + "…" : text;
	}

	/** The cover (MOZZO_DIR/contentId.png) fitted in dst, a grey box until it is there. */
	static void drawCover(Canvas canvas, MozzoIssue issue, RectF dst)
	{
		MozzoBitmap bmp = null;
		try
		{
			// A failure while loading the cover is handled like a missing cover, so the grey box
			// is drawn.
			bmp = MozzoBitmapManager.instance.getFromHD(issue.contentId + ".png");
		}
		catch (Exception e)
		{
		}
		Paint p = new Paint();
		if (bmp == null)
		{
			p.setColor(Color.DKGRAY);
			canvas.drawRect(dst, p);
			return;
		}
		p.setFilterBitmap(true);
		// The cover is scaled to fit inside dst, keeping its proportions, centred across and
		// aligned to the bottom. A 600×900 cover in a 264×352 box gets scale min(0.44, 0.391) =
		// 0.391, which gives about 235×352, inset 14.7 px on each side.
		float scale = Math.min(dst.width() / bmp.width, dst.height() / bmp.height);
		float w = bmp.width * scale, h = bmp.height * scale;
		float left = dst.left + (dst.width() - w) / 2;
		canvas.drawBitmap(bmp.bmp, null, new RectF(left, dst.bottom - h, left + w, dst.bottom), p);
		bmp.lock = false;
	}

	/** A button drawn in r; progress from 0 to 1 fills it, -1 draws none. */
	static void drawButton(Canvas canvas, RectF r, String label, float progress)
	{
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(GenericConsts.DOWNLOAD_BUTTON_COLOR2);
		canvas.drawRoundRect(r, 6, 6, p);
		if (progress >= 0)
		{
			p.setColor(GenericConsts.DOWNLOAD_MAIN_COLOR);
			// Progress above 1 is capped, so the fill never runs past the button.
			canvas.drawRoundRect(new RectF(r.left, r.top, r.left + r.width() * Math.min(1, progress), r.bottom), 6, 6, p);
		}
		p = textPaint(GenericConsts.DOWNLOAD_BUTTON_TEXT_COLOR, r.height() / 2);
		p.setTextAlign(Paint.Align.CENTER);
		// The label is half the button's height, with its baseline a sixth of the height below the
		// centre.
		canvas.drawText(fit(label, p, r.width() - 8), r.centerX(), r.centerY() + r.height() / 6, p);
	}

	public boolean isOver(float x, float y, boolean belowHeader)
	{
		int[] location = new int[2];
		getLocationOnScreen(location);
		int minY = location[1] + ((belowHeader && (controller.header != null)) ? controller.header.getHeight() : 0);
		// The info band at the bottom is always excluded; the header is excluded only when
		// belowHeader is true.
		return (x >= location[0]) && (x <= location[0] + getWidth()) && (y >= minY) && (y <= location[1] + getHeight() - info.getHeight());
	}

	public void onSingleTap(float x, float y)
	{
		int[] location = new int[2];
		getLocationOnScreen(location);
		x -= location[0];
		y -= location[1];
		ArrayList<MozzoIssue> list = issues();
		// The slot is found by division, not by scanning: x 300 with shiftX -100 and slotW 288
		// gives floor(384 / 288) = 1. A tap in the 24 px gap after a cover falls in that slot but
		// fails the x <= left + coverW test below.
		int i = (int) Math.floor((x - 16 - shiftX) / slotW);
		if ((i < 0) || (i >= list.size()))
			return;
		MozzoIssue issue = list.get(i);
		int left = 16 + i * slotW + shiftX;
		ArrayList<MozzoIssue> sup = contentStore.supplements.get(issue.contentId);
		// The supplement button is tested first. The issue action needs a tap between the cover's
		// top and the action button's bottom; any other point in the slot does nothing.
		if ((sup != null) && !sup.isEmpty() && supplementRect(left).contains(x, y))
			controller.showSupplement(issue);
		else if ((x <= left + coverW) && (y >= top) && (y <= actionRect(left).bottom))
			interactWithIssue(issue);
	}

	/** A tap on an issue: download, read, or buy then download, as the kiosque does. */
	public void interactWithIssue(final MozzoIssue issue)
	{
		// Nothing happens while a download popup is open.
		if (controller.downloadPopup != null)
			return;
		if (issue.downloading)
			controller.downloadIssue(issue);
		else if (issue.isOnHD(getContext().getApplicationContext()))
			controller.readIssue(issue);
		else if (!controller.buyIssue(issue))
		{
			// A subscribed issue that is not yet owned is marked owned here; only a paid one also
			// calls getBySubscription.
			if (issue.subscribed && !issue.owned)
			{
				if (issue.price != 0.0f)
					contentStore.getBySubscription(issue);
				issue.owned = true;
				issue.paymentInProgress = false;
			}
			if (issue.owned)
			{
				if (issue.paymentInProgress)
				{
					if (controller.waitDialog != null)
						controller.waitDialog.dismiss();
					// Any earlier wait dialog is dismissed first, so only one is shown at a time.
					controller.waitDialog = ProgressDialog.show(controller.getContext(), "", GenericConsts.WAIT_CONF, true);
				}
				// Here downloadIssue runs on a new thread, whereas the downloading branch above
				// calls it on the caller's thread.
				new Thread()
				{
					@Override
					public void run()
					{
						controller.downloadIssue(issue);
					}
				}.start();
			}
		}
		postInvalidate();
	}

	public void onScroll(float distX, float distY)
	{
		scrolling = true;
		// Only horizontal movement scrolls the strip.
		scroll((int) -distX);
	}

	public void onSwipe(int direction, float velocityX, float velocityY)
	{
		if ((direction != FCGestureFilter.SWIPE_LEFT) && (direction != FCGestureFilter.SWIPE_RIGHT))
			return;
		fling((direction == FCGestureFilter.SWIPE_LEFT) ? -velocityX : velocityX);
	}

	private void clipShift()
	{
		// The lowest shiftX lets the last slot end 32 px short of the right edge. With a width of
		// 800, 5 issues and slotW 288, min = 800 - 32 - 1440 = -672; when all slots fit, min is 0
		// and the strip cannot move.
		int min = Math.min(0, getWidth() - 32 - issues().size() * slotW);
		shiftX = Math.max(min, Math.min(0, shiftX));
	}

	@Override
	void scroll(int d)
	{
		shiftX += d;
		clipShift();
		invalidate();
	}
}
