/*
 * Draws a vertically scrolling list of entries from controller.contentStore.associatedApplications
 * under a centred title inside a rounded border, and opens a website, an installed app or a
 * download page when an entry is tapped. onMeasure sets the row size and title metrics that
 * onDraw, clipShift, onTouchUp and onSingleTap all use, so a measure pass must come before drawing
 * or hit-testing. The scroll offset lives in shift: onScroll moves it directly, onSwipe starts a
 * fling animation, and onTouchUp animates it back into range. animationType tells
 * valueInterpolated which of those animations is running. Icons load asynchronously, and
 * bitmapLoaded redraws when one arrives.
 */
package com.melvarex.mozzo.generic;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;

import com.at.ATParams;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapLoadListener;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.utils.FCGestureFilter;

import org.json.JSONObject;

public class AssociatedAppList extends View implements MozzoBitmapLoadListener, SimpleInterpolatorListener, Animation.AnimationListener
{
	private Paint		rectPaint;
	private RectF		outerRect;
	private Context		context;
	private LibraryController controller;
	/**
	 * Vertical scroll offset in pixels, added to every row's top; clipShift keeps it between -max
	 * and half a row.
	 */
	private int 	shift = 0;
	/**
	 * Title metrics, recomputed by getTextPaint on each measure and draw; textHeight + 12 marks
	 * the top of the scrolling area everywhere in this class.
	 */
	private float	textWidth;
	private float	textHeight;
	private int appHeight;
	private int appWidth;
	/**
	 * 0 means idle, 1 a settle animation that sets shift to each value, and 2 a fling that adds to
	 * shift.
	 */
	private int 	animationType;
    
    public AssociatedAppList(Context context, LibraryController controller)
    {
        super(context);
        this.controller = controller;
        this.context = context;
        // Lets onDraw run for this view.
        setWillNotDraw(false);
		rectPaint = new Paint();
		rectPaint.setAntiAlias(true);
		rectPaint.setColor(0xFF666666);
		rectPaint.setStyle(Paint.Style.STROKE);
    }
    @Override
	public void onDraw(Canvas canvas)
	{	
		Paint textPaint = getTextPaint();
		canvas.drawText(GenericConsts.ASSOCIATED_APPS_TITLE, (getWidth() - textWidth) * 0.5f, textHeight + 4.0f, textPaint);
		canvas.drawRoundRect(outerRect, 8, 8, rectPaint);
		
		int saveId = canvas.save();
		// Rows are clipped to the inner list box so partly scrolled rows do not paint over the
		// title. The clip is removed before the box outline is drawn on top.
		canvas.clipRect(8, textHeight + 12.0f, getMeasuredWidth() - 9, getMeasuredHeight() - 9);
		
		try
		{
			// An exception on one entry stops drawing the remaining entries for this frame; the
			// catch keeps onDraw from throwing.
			for(int i = 0, iEnd = controller.contentStore.associatedApplications.length(); i < iEnd; i++)
			{
				JSONObject currentApp = controller.contentStore.associatedApplications.getJSONObject(i);
				drawApp(canvas, currentApp, i);
			}
		} catch(Exception ex)
		{
			Log.e("MOZZO", "Exception caught " + ex.toString());
			ex.printStackTrace();
		}
		canvas.restoreToCount(saveId);
		canvas.drawRect(8, textHeight + 12.0f, getMeasuredWidth() - 9, getMeasuredHeight() - 9, rectPaint);
	}
	private Paint getTextPaint()
	{
		Paint textPaint = new Paint();
		// The title size is one twentieth of the width, and the title is squeezed horizontally if
		// wider than 90% of it. E.g. width 400 gives size 20 and a limit of 360; a measured width
		// of 450 gives a scale of 0.8.
		float maxTextWidth = (getMeasuredWidth() * 9) / 10;
		textHeight = getMeasuredWidth() / 20f;
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(textHeight);
		textPaint.setAntiAlias(true);
		textWidth = textPaint.measureText(GenericConsts.ASSOCIATED_APPS_TITLE);
		if(textWidth > maxTextWidth)
		{
			textPaint.setTextScaleX(maxTextWidth / textWidth);
			textWidth = textPaint.measureText(GenericConsts.ASSOCIATED_APPS_TITLE);
		}
		return textPaint;
	}
	private void drawApp(Canvas canvas, JSONObject currentApp, int i) throws Exception
	{
		// The top of row i is i row heights below the list top, plus shift. E.g. with appHeight
		// 95, textHeight 20 and shift -50, row 2 starts at 190 + 32 - 50 = 172. Rows wholly
		// outside the visible band are skipped.
		int x = appHeight/5+8;
		int y = (int) (appHeight * i + textHeight + 12) + shift;
		int y2 = y + appHeight;
		if(y >= getMeasuredHeight() - 9 || y2 <= textHeight + 12) return;
		LinearGradient gradient = new LinearGradient(0, y, 0, y2, 
				GenericConsts.DOWNLOAD_PANEL_COLOR_1, GenericConsts.DOWNLOAD_PANEL_COLOR_2, Shader.TileMode.REPEAT);
		Paint gradientPaint = new Paint();
		gradientPaint.setAntiAlias(true);
		gradientPaint.setShader(gradient);

		canvas.drawRect(8, y, getMeasuredWidth() - 9, y2, gradientPaint);
		int yIcon = y + appHeight/10;
		boolean drawEmpty = true;
		if(currentApp.has("picture"))
		{
			String imageURL = currentApp.getString("picture");
			if(imageURL != null && imageURL.length() > 0)
			{
				// When this returns null, a grey rounded placeholder fills the icon square
				// instead; this view is passed as the listener, whose bitmapLoaded asks for a
				// redraw.
				MozzoBitmap bmp = MozzoBitmapManager.instance.getBitmapFromURLAsync(imageURL, this);
				if(bmp != null)
				{
					Matrix m = new Matrix();
					Paint paint = new Paint();
					paint.setFilterBitmap(true);
					// The icon is stretched into a square 80% of the row height, starting a tenth
					// of a row below the row top.
					m.setRectToRect(new RectF(0, 0, bmp.width, bmp.height), 
							new RectF(x, yIcon, x + (appHeight * 8 / 10), yIcon + (appHeight * 8 / 10)), Matrix.ScaleToFit.FILL);
					canvas.drawBitmap(bmp.bmp, m, paint);
					// The bmp is not locked anymore
		            bmp.lock = false;
					drawEmpty = false;
				}
			}
		}
		if(drawEmpty)
		{
			Paint emptyIconPaint = new Paint();
			emptyIconPaint.setAntiAlias(true);
			emptyIconPaint.setStyle(Paint.Style.FILL);
			emptyIconPaint.setColor(0xFF999999);
			canvas.drawRoundRect(new RectF(x, yIcon, x + (appHeight * 8 / 10), yIcon + (appHeight * 8 / 10)),
					8, 8, emptyIconPaint);
		}

		Paint textPaint = new Paint();
		// Label and description start one row height to the right of x and are squeezed to fit
		// within appWidth - appHeight - x.
		float maxTextWidth = appWidth - appHeight - x;
		textPaint.setAntiAlias(true);
		
		String label;
		// These locals shadow the title fields, so the layout values used elsewhere are not
		// changed here.
		float textHeight;
		float textWidth;
		// Draw label
		if(currentApp.has("label"))
		{
			label = currentApp.getString("label");
			textHeight = appHeight / 4;
			textPaint.setColor(Color.WHITE);
			textPaint.setTextSize(textHeight);
			
			textWidth = textPaint.measureText(label);
			if(textWidth > maxTextWidth)
			{
				textPaint.setTextScaleX(maxTextWidth / textWidth);
				textWidth = textPaint.measureText(label);
			}
			canvas.drawText(label, x + appHeight, yIcon + textHeight, textPaint);
		}
		// Draw description
		if(currentApp.has("description"))
		{
			label = currentApp.getString("description");
			textHeight = appHeight / 5;
			textPaint.setColor(0xFF999999);
			textPaint.setTextSize(textHeight);
			
			textWidth = textPaint.measureText(label);
			if(textWidth > maxTextWidth)
			{
				textPaint.setTextScaleX(maxTextWidth / textWidth);
				textWidth = textPaint.measureText(label);
			}
			canvas.drawText(label, x + appHeight, yIcon + (appHeight * 6 / 10), textPaint);
		}
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		getTextPaint();
		// E.g. width 400 gives appWidth 380 and appHeight 95.
		appWidth = getMeasuredWidth() - 20;
		appHeight = appWidth / 4;
		
		// The outer rect sits one pixel inside the edges so its stroke is not cut off.
		outerRect = new RectF(0, 0, getMeasuredWidth() - 1, getMeasuredHeight() - 1);
	}
	@Override
	public void bitmapLoaded(MozzoBitmap oBitmap)
	{
		// postInvalidate works from any thread, unlike invalidate.
		postInvalidate();		
	}
	public boolean contains(float x, float y)
	{
		// Compares against this view's bounds in parent coordinates, with the edges excluded.
		return x > getLeft() && x < getRight() && y > getTop() && y < getBottom();
	}
	public void onSwipe(int direction, float startX, float startY, float velocityX, float velocityY)
	{
		if(direction == FCGestureFilter.SWIPE_DOWN || direction == FCGestureFilter.SWIPE_UP)
		{
			// Vertical swipe
			if(startY > getTop() + textHeight + 12.0f && startY < getTop() + getMeasuredHeight() - 9)
			{
				// A swipe counts only if it starts inside the list band. Duration is 0.75 ms per
				// unit of velocity; e.g. 1000 gives 750 ms.
				SimpleInterpolator interpolator = new SimpleInterpolator(this, velocityY, 0f);
				interpolator.setDuration((long) (0.75f * Math.abs(velocityY)));
				interpolator.setAnimationListener(this);
				animationType = 2;
				startAnimation(interpolator);
			}
		}
	}
	public void onAnimationEnd(Animation animation)
	{
		// Both modes return to idle, and only a finished fling calls onTouchUp to pull back any
		// overscroll.
		if(animationType == 1)
		{
			animationType = 0;
		}
		else if(animationType == 2)
		{
			animationType = 0;
			onTouchUp();
		}
	}
	public void onAnimationRepeat(Animation animation)
	{
		
	}
	public void onAnimationStart(Animation animation)
	{
	
	}
	public void valueInterpolated(float value)
	{
		if(animationType == 1)
		{
			shift = (int) value;
		}
		else if(animationType == 2)
		{
			// Each fling step adds 4% of the value. If clipShift had to clamp, the fling has hit a
			// limit, so it is cancelled and the settle animation takes over.
			shift += (0.04f * value);
			int bakShift = shift;
			clipShift();
			if(shift != bakShift)
			{
				getAnimation().cancel();
				setAnimation(null);
				onTouchUp();
			}
		}
		postInvalidate();
		
	}
	private void clipShift()
	{
		// Allows up to half a row of overscroll at either end. E.g. appHeight 95, 5 entries and a
		// 300-pixel area give max = 475 - 300 + 47 = 222, so shift stays in -222..47. If all rows
		// fit, max is 47.
		if(shift > appHeight >> 1)
		{
			shift = appHeight >> 1;
		}
		else
		{
			int scrollHeight = (int) (getMeasuredHeight() - 9 - (textHeight + 12));
			int entryNum = controller.contentStore.associatedApplications.length();
			int max = appHeight * entryNum - scrollHeight + (appHeight >> 1);
			if(appHeight * entryNum < scrollHeight)
				max = appHeight >> 1;
			if(shift < -max)
				shift = -max;
		}
	}
	public void onTouchUp()
	{
		// Overscroll at the top animates back to 0 over 500 ms. Past the bottom, it animates back
		// to -max, which is content height minus visible height, or 0 if everything fits. Within
		// range, nothing happens.
		if(shift > 0)
		{  
			SimpleInterpolator interpolator = new SimpleInterpolator(this, shift, 0);
			interpolator.setDuration(500);
			interpolator.setAnimationListener(this);
			animationType = 1;
			startAnimation(interpolator);
		}
		else 
		{
			int scrollHeight = (int) (getMeasuredHeight() - 9 - (textHeight + 12));
			int entryNum = controller.contentStore.associatedApplications.length();
			int max = appHeight * entryNum - scrollHeight;
			if(appHeight * entryNum < scrollHeight)
				max = 0;
			if(shift < -max)
			{
				SimpleInterpolator interpolator = new SimpleInterpolator(this, shift, -max);
				interpolator.setDuration(500);
				interpolator.setAnimationListener(this);
				animationType = 1;
				startAnimation(interpolator);
			}
		}
	}

	public void onScroll(float distX, float distY, float startX, float startY)
	{
		// Dragging moves the content against the scroll distance, and clipShift caps the
		// overscroll.
		shift -= distY;
		clipShift();
		postInvalidate();
	}
	public void onSingleTap(float x, float y)
	{
		if(y > getTop() + textHeight + 12.0f && y < getTop() + getMeasuredHeight() - 9)
		{
			// The tap is converted to list coordinates with the scroll removed, then divided by
			// row height. E.g. top 0, textHeight 20, shift -100 and a tap at 100 give yLocal 68 +
			// 100 = 168, which is index 1 for appHeight 95.
			int yLocal = (int) (y - (getTop() + textHeight + 12)) - shift;
			int index = yLocal / appHeight;
			int length = controller.contentStore.associatedApplications.length();
			try
			{
				if(index < length)
				{
					JSONObject currentApp = controller.contentStore.associatedApplications.getJSONObject(index);
					// An entry without websiteBool does nothing on tap. A value of 1 opens
					// websiteLink in a browser, and any other value treats the entry as an app.
					if(currentApp.has("websiteBool"))
					{
						// case website
						if(currentApp.getInt("websiteBool")==1)
						{
							if(currentApp.has("websiteLink"))
							{
								String openWebSiteLink = currentApp.getString("websiteLink");
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(openWebSiteLink));
								getContext().startActivity(browserIntent);
							}
						}
						// case application
						else
						{
							if(currentApp.has("openApplicationLink"))
							{
								// The tracking tag is sent only when the flag set from the app
								// parameters is on.
								if(MozzoConsts.XITI_IS_ACTIVATED)
								{
									ATParams atp = new ATParams();
									atp.setPage("Lancement_application");
									atp.xt_sendTag();
								}
								String openLink = currentApp.getString("openApplicationLink");
								Intent launchIntent = null;
								
								// Try to get the launch intent to launch the application. If an exception is thrown
								//  it means we don't have the application installed so just set the intent to null
								try {
									launchIntent = getContext().getPackageManager().getLaunchIntentForPackage(openLink);	
								}
								catch (Exception e) {
									launchIntent = null;
								}
								
								// With no launch intent, the download link opens instead if
								// present; otherwise the tap does nothing.
								if (launchIntent != null){
									getContext().startActivity(launchIntent);
								}
								else{ 
									if(currentApp.has("downloadApplicationLink"))
									{
										String url = currentApp.getString("downloadApplicationLink");
										Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
										getContext().startActivity(intent);
									}
								}
							}
						}
					}
				}
			} catch(Exception ex)
			{
				// Any JSON error or failure to start an activity is logged here and the tap is
				// dropped.
				Log.e("MOZZO", "exception "+ex.toString());
				ex.printStackTrace();
			}
		}
	}
}
