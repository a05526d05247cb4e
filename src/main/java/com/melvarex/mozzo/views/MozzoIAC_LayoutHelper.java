package com.melvarex.mozzo.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.View.MeasureSpec;

import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.IAC.MozzoIAC_Zone;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTile;

import java.io.IOException;

/** Places component views on their zone, and builds the masks of non-rectangular zones. */
public class MozzoIAC_LayoutHelper {

	/**
	 * Measures and lays view out on the zone of iacView's component, on the page where the reader
	 * shows it (nothing when the page is not shown). layer is the component's rank on its page;
	 * views stack in the order they are added, so it is not used.
	 */
	public static void layout(MozzoMagView magView, View view, MozzoIACView iacView, int layer)
	{
		MozzoIAC_Zone zone = iacView.getComponent().zone;
		RectF pageRect = iacView.getPage() == null ? null : magView.getPageRect(iacView.getPage());
		if (zone == null || pageRect == null)
		{
			view.layout(0, 0, 0, 0);
			return;
		}
		int l = Math.round(pageRect.left + zone.xInPage * magView.m_wRatioForPicto);
		int t = Math.round(pageRect.top + zone.yInPage * magView.m_hRatioForPicto);
		int r = Math.round(pageRect.left + (zone.xInPage + zone.maskWidth) * magView.m_wRatioForPicto);
		int b = Math.round(pageRect.top + (zone.yInPage + zone.maskHeight) * magView.m_hRatioForPicto);
		view.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
		view.layout(l, t, r, b);
	}
	
	/**
	 * Hands view a mask of its size (locked): the page around the component's zone shape, drawn
	 * over the view's content. With reuse, a mask of the right size already held is kept.
	 */
	public static void generateMask(MozzoPage page, MozzoMagView magView, MozzoIAComponent component, MozzoIACView view, boolean reuse) throws IOException
	{
		int w = ((View) view).getWidth();
		int h = ((View) view).getHeight();
		MozzoBitmap mask = view.getMasking();
		if (w <= 0 || h <= 0 || reuse && mask != null && mask.width == w && mask.height == h)
			return;
		
		float wr = magView.m_wRatioForPicto;
		float hr = magView.m_hRatioForPicto;
		MozzoIAC_Zone zone = component.zone;
		mask = new MozzoBitmap();
		mask.bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mask.width = w;
		mask.height = h;
		mask.lock = true;
		Canvas canvas = new Canvas(mask.bmp);
		zone.setClipping(canvas, wr, hr, false, 0, true, 0, 0);
		Paint paint = new Paint();
		paint.setFilterBitmap(MozzoConsts.FILTER_BITMAP);
		
		// the page, its origin moved to the zone's corner
		float left = -zone.xInPage * wr;
		float top = -zone.yInPage * hr;
		RectF dst = new RectF(left, top, left + magView.mzFile.width * wr, top + magView.mzFile.height * hr);
		MozzoBitmap pageBmp = page.getBitmapForSize(Math.round(dst.width()), Math.round(dst.height()), !magView.zooming);
		if (pageBmp != null)
		{
			canvas.drawBitmap(pageBmp.bmp, null, dst, paint);
			pageBmp.lock = false;
		}
		else
		{
			for (MozzoTile tile : page.hd_tiles)
			{
				if (tile.bmp != null)
					tile.bmp = MozzoBitmapManager.instance.lockBitmap(tile.bmp);
				if (tile.bmp == null)
					MozzoBitmapManager.instance.getFromMz(tile.absOffset, tile.size, tile, null, false);
				float x = left + tile.column * MozzoTile.TILE_SIZE * wr;
				float y = top + tile.row * MozzoTile.TILE_SIZE * hr;
				canvas.drawBitmap(tile.bmp.bmp, null, new RectF(x, y, x + tile.bmp.width * wr, y + tile.bmp.height * hr), paint);
				tile.bmp.lock = false;
			}
		}
		view.setMasking(mask);
	}
}
