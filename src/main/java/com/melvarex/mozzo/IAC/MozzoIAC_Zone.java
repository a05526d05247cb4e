package com.melvarex.mozzo.IAC;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;

import org.json.JSONException;
import org.json.JSONObject;

/** Area of a component on its page, in page (.mz) units: a rectangle or the ellipse inscribed in it. */
public class MozzoIAC_Zone {

	public String maskType;
	public int xInPage;
	public int yInPage;
	public int maskWidth;
	public int maskHeight;
	
	private Path path = new Path();
	private RectF rect = new RectF();
	private Paint paint = new Paint();
	
	public MozzoIAC_Zone(JSONObject jsonZone) throws JSONException
	{
		maskType = jsonZone.optString("MaskType", "rectangle");
		xInPage = (int)jsonZone.getDouble("X");
		yInPage = (int)jsonZone.getDouble("Y");
		maskWidth = (int)jsonZone.getDouble("Width");
		maskHeight = (int)jsonZone.getDouble("Height");
	}
	
	/** Hit test of a point given in page units. */
	public boolean contains(float x, float y)
	{
		if (x < xInPage || y < yInPage || x > xInPage + maskWidth || y > yInPage + maskHeight)
			return false;
		if (!maskType.equals("ellipse"))
			return true;
		// normalised distance to the centre: the ellipse holds the points at 1 or less
		float rx = maskWidth / 2f;
		float ry = maskHeight / 2f;
		float dx = (x - xInPage - rx) / rx;
		float dy = (y - yInPage - ry) / ry;
		return dx * dx + dy * dy <= 1f;
	}
	
	/**
	 * Clips the canvas to the zone's shape, the zone's top left corner being at (left, top) of the
	 * canvas and page units turned into pixels by the two ratios. With outside, the clip keeps what
	 * lies outside the shape instead (the page drawn around a video). With fill, the clipped area is
	 * then filled with color.
	 */
	public void setClipping(Canvas canvas, float wRatio, float hRatio, boolean fill, int color, boolean outside, int left, int top)
	{
		rect.set(left, top, left + maskWidth * wRatio, top + maskHeight * hRatio);
		path.reset();
		if (maskType.equals("ellipse"))
			path.addOval(rect, Path.Direction.CW);
		else
			path.addRect(rect, Path.Direction.CW);
		if (outside)
			canvas.clipPath(path, Region.Op.DIFFERENCE);
		else
			canvas.clipPath(path);
		if (fill)
		{
			paint.setColor(color);
			canvas.drawPaint(paint);
		}
	}
}
