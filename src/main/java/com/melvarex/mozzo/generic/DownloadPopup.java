/*
 * Download progress overlay. A thread started in the constructor calls update every 150 ms until
 * running is cleared. Each update asks the IRemoteService supplied by the listener and stores
 * fractions, a file name and a failure flag in volatile fields that the panel and the two bars
 * read when they draw. When the service stops downloading, the issue's presence on disk decides
 * between completion and failure. The owner calls stopUpdateThread when it removes the popup,
 * since the loop otherwise ends only on success.
 */
package com.melvarex.mozzo.generic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.RemoteException;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.service.IRemoteService;

/**
 * Full screen overlay showing the download of an issue: the whole issue (progressBarGeneral) and
 * the file being fetched (progressBarUnit). Its thread asks the service every 150 ms; when the
 * download ends the popup closes (if closeWhenDone) or tells that it failed. "Fermer" closes it,
 * the download goes on.
 */
public class DownloadPopup extends ViewGroup
{
	public View panel;
	public View progressBarGeneral;
	public View progressBarUnit;
	private MozzoIssue issue;
	private DownloadPopupListener listener;
	private boolean closeWhenDone;
	private MelvarexButton closeButton;
	/**
	 * Fractions from 0 to 1, written by the polling thread and read while drawing, hence volatile.
	 */
	private volatile float general = 0;
	private volatile float unit = 0;
	private volatile String unitName = "";
	/**
	 * Set when the service has stopped but the issue is not on disk; cleared if a download
	 * restarts.
	 */
	private volatile boolean failed = false;
	/**
	 * Cleared by update on success or by stopUpdateThread; after a failure the loop keeps polling.
	 */
	private volatile boolean running = true;
	private Thread updateThread;

	public DownloadPopup(Context context, MozzoIssue issue, DownloadPopupListener listener, boolean closeWhenDone)
	{
		super(context);
		this.issue = issue;
		this.listener = listener;
		this.closeWhenDone = closeWhenDone;
		panel = new View(context)
		{
			@Override
			public void onDraw(Canvas canvas)
			{
				Paint p = new Paint();
				p.setAntiAlias(true);
				p.setColor(0xFF26303A);
				canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), 12, 12, p);
				int line = getHeight() / 9;
				p = LibraryStore.textPaint(Color.WHITE, line * 0.8f);
				// line is a ninth of the panel height; the text rows at 1.3, 2.5, 3.6 and 5.1
				// lines match the bars laid out at rows 4 and 5.5.
				canvas.drawText(failed ? "Le téléchargement a échoué" : GenericConsts.DOWNLOADING_TEXT, line, line * 1.3f, p);
				canvas.drawText(LibraryStore.fit(DownloadPopup.this.issue.name, p, getWidth() - 2 * line), line, line * 2.5f, p);
				p = LibraryStore.textPaint(0xFFBBBBBB, line * 0.6f);
				// Example: general 0.437 shows 43 %, because the cast truncates.
				canvas.drawText("Numéro : " + (int) (general * 100) + " %", line, line * 3.6f, p);
				if (unitName.length() > 0)
					canvas.drawText(unitName + " : " + (int) (unit * 100) + " %", line, line * 5.1f, p);
			}
		};
		progressBarGeneral = new Bar(context, true);
		progressBarUnit = new Bar(context, false);
		closeButton = new MelvarexButton(context);
		closeButton.setText("Fermer");
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DownloadPopup.this.listener.closeDownloadPopup();
			}
		});
		addView(panel);
		addView(progressBarGeneral);
		addView(progressBarUnit);
		addView(closeButton);
		setWillNotDraw(false);
		updateThread = new Thread()
		{
			@Override
			public void run()
			{
				while (running)
				{
					update();
					try
					{
						Thread.sleep(150);
					}
					catch (InterruptedException e)
					{
						// An interrupt from stopUpdateThread ends the loop even in the middle of a
						// sleep.
						return;
					}
				}
			}
		};
		updateThread.start();
	}

	private class Bar extends View
	{
		private boolean isGeneral;

		Bar(Context context, boolean isGeneral)
		{
			super(context);
			this.isGeneral = isGeneral;
		}

		@Override
		public void onDraw(Canvas canvas)
		{
			Paint p = new Paint();
			p.setAntiAlias(true);
			p.setColor(GenericConsts.DOWNLOAD_BACK_COLOR);
			canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), 4, 4, p);
			p.setColor(GenericConsts.DOWNLOAD_MAIN_COLOR);
			// The filled width is the fraction of the bar width: 0.25 on a 400 px bar fills 100
			// px.
			canvas.drawRoundRect(new RectF(0, 0, getWidth() * (isGeneral ? general : unit), getHeight()), 4, 4, p);
			p.setColor(GenericConsts.DOWNLOAD_BORDER_COLOR);
			p.setStyle(Paint.Style.STROKE);
			// The outline is inset by one pixel so its stroke stays inside the view.
			canvas.drawRoundRect(new RectF(0, 0, getWidth() - 1, getHeight() - 1), 4, 4, p);
		}
	}

	/** Asks the service how far the download is; at its end closes or shows the failure. */
	private void update()
	{
		// With no service yet, this round is skipped and the thread asks again 150 ms later.
		IRemoteService service = listener.getRemoteService();
		if (service == null)
			return;
		try
		{
			String id = issue.contentId;
			// Not downloading means either finished or never started, so the file on disk decides
			// between success and failure.
			if (!service.isDownloading(id))
			{
				if (issue.isOnHD(getContext()))
				{
					general = unit = 1;
					running = false;
					if (closeWhenDone)
					{
						// update runs on the polling thread, so closing is posted to the UI
						// thread.
						post(new Runnable()
						{
							@Override
							public void run()
							{
								listener.closeDownloadPopup();
							}
						});
					}
				}
				else
					failed = true;
				postInvalidate();
				return;
			}
			// A restarted download clears an earlier failure.
			failed = false;
			long total = service.getFileLength(id, null);
			// A total of 0 shows 0 rather than dividing by an unknown length.
			general = (total > 0) ? (float) service.getCurrentLength(id, null) / total : 0;
			// the .mz comes first, then the interactive content
			String name = id + ".mz";
			// Once the .mz is complete and a .zip with a known length exists, the unit bar follows
			// the zip; before that, or without a zip, it stays on the .mz.
			if ((service.getCurrentLength(id, name) >= service.getFileLength(id, name)) && (service.getFileLength(id, id + ".zip") > 0))
				name = id + ".zip";
			long length = service.getFileLength(id, name);
			unit = (length > 0) ? (float) service.getCurrentLength(id, name) / length : 0;
			unitName = name;
		}
		catch (RemoteException e)
		{
			Log.e("MOZZO", "RemoteException caught when asking download service for status on issue (download popup)", e);
		}
	}

	public void stopUpdateThread()
	{
		// The flag is set first and the interrupt follows, so the loop exits whether it is
		// sleeping or about to test running.
		running = false;
		updateThread.interrupt();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int w = Math.min(r - l, 600) * 8 / 10;
		int h = w * 3 / 5;
		int x = (r - l - w) / 2, y = (b - t - h) / 2, line = h / 9;
		panel.layout(x, y, x + w, y + h);
		progressBarGeneral.layout(x + line, y + line * 4, x + w - line, y + line * 4 + line / 2);
		progressBarUnit.layout(x + line, y + line * 5 + line / 2, x + w - line, y + line * 6);
		closeButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(line * 3 / 2, MeasureSpec.EXACTLY));
		closeButton.layout(x + w - line - closeButton.getMeasuredWidth(), y + h - line * 2, x + w - line, y + h - line * 2 + closeButton.getMeasuredHeight());
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		canvas.drawColor(0xA0000000);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// nothing under the popup gets the touches
		return true;
	}
}
