/*
 * Draws a button component as a plain view. The reader places it on the button's zone through
 * MozzoIAC_LayoutHelper and closes it by removing it from its parent. Each draw chooses an image
 * from the button's state and scales it to the view.
 */
package com.melvarex.mozzo.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.IAC.MozzoIAC_Button;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.data.MozzoPage;

import java.io.IOException;

/**
 * A button drawn over its zone: its off image, or its on image once it has been activated; without
 * images, the zone's shape in the back colour. It takes no gesture: a tap on it reaches the
 * button's zone.
 */
public class MozzoMaskView extends View implements MozzoIACView {

	public MozzoMagView magView;
	public MozzoPage page;
	public MozzoIAC_Button component;
	public String imageOff;
	public String imageOn;
	private Paint paint = new Paint();
	private Rect src = new Rect();
	private Rect dst = new Rect();
	
	public MozzoMaskView(Context context, MozzoPage page, MozzoIAC_Button component, MozzoMagView magView, String imageOff, String imageOn)
	{
		super(context);
		this.page = page;
		this.component = component;
		this.magView = magView;
		this.imageOff = imageOff;
		this.imageOn = imageOn;
	}
	
	@Override public MozzoIAComponent getComponent() { return component; }
	
	@Override public MozzoPage getPage() { return page; }
	
	@Override
	public void layout()
	{
		MozzoIAC_LayoutHelper.layout(magView, this, this, -1);
	}
	
	@Override
	public void reverseEffect()
	{
		magView.removeView(this);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		// hidePicto chooses the on image, but only when a non-empty one is set; otherwise the off
		// image is used.
		String image = component.hidePicto && imageOn != null && !imageOn.equals("") ? imageOn : imageOff;
		if (image == null || image.equals(""))
		{
			// With no image, the reader's picto ratios and backColor go to the zone so that it
			// paints its own shape, and nothing else is drawn.
			component.zone.setClipping(canvas, magView.m_wRatioForPicto, magView.m_hRatioForPicto, true, component.backColor, false, 0, 0);
			return;
		}
		try
		{
			MozzoBitmap bmp = MozzoBitmapManager.instance.getFromZip(image);
			// The whole image is stretched over the whole view, without keeping its aspect ratio.
			src.set(0, 0, bmp.width, bmp.height);
			dst.set(0, 0, getWidth(), getHeight());
			paint.setFilterBitmap(MozzoConsts.FILTER_BITMAP);
			canvas.drawBitmap(bmp.bmp, src, dst, paint);
			// Clears the lock once the bitmap is drawn, in the same way MozzoIAC_LayoutHelper
			// releases page and tile bitmaps after drawing them.
			bmp.lock = false;
		}
		catch (IOException e) { Log.e("MOZZO", "IOException caught while drawing button " + image, e); }
	}
}
