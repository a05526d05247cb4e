/*
 * Confirmation overlay for deleting a downloaded issue. It dims the screen and draws a centred
 * rounded panel with the question and the issue name. Two buttons sit along the panel's lower
 * edge, and every touch is swallowed so nothing beneath reacts. delete first swaps in a library
 * list without the issue under LOCK_LIBRARY, then removes the .mz file and the content folder,
 * closes the popup through the LibraryController and redraws the library and the store.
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

import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.data.MozzoIssue;

import java.io.File;
import java.util.ArrayList;

/**
 * Full screen overlay asking to confirm that an issue is deleted. "Supprimer" deletes its files
 * (the .mz and the interactive content; the cover stays for the store) and takes it out of the
 * library; both buttons close the popup.
 */
public class DeletePopup extends ViewGroup
{
	private MozzoIssue issue;
	private LibraryController controller;
	private MelvarexButton deleteButton;
	private MelvarexButton cancelButton;
	private RectF panel = new RectF();

	public DeletePopup(Context context, MozzoIssue issue, LibraryController controller)
	{
		super(context);
		this.issue = issue;
		this.controller = controller;
		deleteButton = new MelvarexButton(context);
		deleteButton.setText("Supprimer");
		deleteButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				delete();
			}
		});
		cancelButton = new MelvarexButton(context);
		cancelButton.setText("Annuler");
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DeletePopup.this.controller.closeDeletePopup();
			}
		});
		addView(deleteButton);
		addView(cancelButton);
		// A ViewGroup skips onDraw by default; this turns the panel drawing on.
		setWillNotDraw(false);
	}

	private void delete()
	{
		ContentStore store = controller.contentStore;
		// A new list is swapped in under the lock, as ContentStore requires, instead of removing
		// the issue in place.
		synchronized (store.LOCK_LIBRARY)
		{
			ArrayList<MozzoIssue> library = new ArrayList<MozzoIssue>(store.libraryIssues);
			library.remove(issue);
			store.libraryIssues = library;
		}
		// Files are deleted on the UI thread after the list swap, and a failed delete goes
		// unreported.
		MozzoFileProxy.getFile(issue.contentId + ".mz").delete();
		deleteTree(MozzoFileProxy.getDir(issue.contentId));
		controller.closeDeletePopup();
		controller.library.clipShift();
		controller.library.postInvalidate();
		controller.store.postInvalidate();
	}

	/**
	 * Depth first, so children go before their folder, because a non-empty folder cannot be
	 * deleted; listFiles returns null for a plain file or a missing path, which ends the
	 * recursion.
	 */
	private static void deleteTree(File file)
	{
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteTree(child);
		file.delete();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Example: a 1000 px wide view gives w 480, h 240 and button height 48, and the buttons'
		// top sits 72 px above the panel bottom.
		int w = Math.min(r - l, 600) * 8 / 10;
		int h = w / 2;
		panel.set((r - l - w) / 2, (b - t - h) / 2, (r - l + w) / 2, (b - t + h) / 2);
		int bh = h / 5;
		int y = (int) panel.bottom - bh - bh / 2;
		for (MelvarexButton btn : new MelvarexButton[] { deleteButton, cancelButton })
			btn.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(bh, MeasureSpec.EXACTLY));
		int cx = (int) panel.centerX();
		// The buttons sit 8 px on either side of the panel's centre, with Supprimer on the left.
		deleteButton.layout(cx - 8 - deleteButton.getMeasuredWidth(), y, cx - 8, y + bh);
		cancelButton.layout(cx + 8, y, cx + 8 + cancelButton.getMeasuredWidth(), y + bh);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		// A translucent black veil covers the whole screen before the panel is drawn.
		canvas.drawColor(0xA0000000);
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(0xFF26303A);
		canvas.drawRoundRect(panel, 12, 12, p);
		p = LibraryStore.textPaint(Color.WHITE, panel.height() / 10);
		p.setTextAlign(Paint.Align.CENTER);
		// fit keeps each text within the panel width minus 8 px on each side.
		canvas.drawText(LibraryStore.fit("Supprimer de votre bibliothèque ?", p, panel.width() - 16), panel.centerX(), panel.top + panel.height() / 4, p);
		canvas.drawText(LibraryStore.fit(issue.name, p, panel.width() - 16), panel.centerX(), panel.top + panel.height() * 0.45f, p);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Consumes every touch so the screen below stays inert while the popup is up.
		return true;
	}
}
