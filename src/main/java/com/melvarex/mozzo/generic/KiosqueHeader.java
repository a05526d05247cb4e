/*
 * Draws the kiosque screen's header bar and lays out two buttons in it. The back button finishes
 * the hosting Activity, and the kiosques button asks the controller to show the kiosque list.
 * onLayout places both buttons at the left. onDraw then paints a stretched background bitmap, the
 * logo at the right edge, and the optional kiosqueName text in the gap between the buttons and the
 * logo. Because onDraw reads kiosquesButton.getRight(), the logo and text positions depend on
 * layout having run first.
 */
package com.melvarex.mozzo.generic;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.utils.FCHardwareAcc;

public class KiosqueHeader extends ViewGroup {

	private MelvarexButton kiosquesButton = null;
	private MelvarexButton backButton = null;
	
	private KiosqueController controller = null;
	/**
	 * Text drawn centred in the header when it is non-null and non-empty. onDraw reads it on every
	 * draw, and nothing in this class redraws the view when it changes.
	 */
	public  String kiosqueName = null;
	
    public KiosqueHeader(Context context, KiosqueController controller) {
        super(context);

        this.controller = controller;
        backButton = new MelvarexButton(context);
		backButton.setText("");
    	backButton.shadow = false;
		backButton.setResIcon(GenericConsts.RES_DRAW_BACK_FROM_KIOSQUE, false);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View sender) {
				((Activity)getContext()).finish();
			}
		});
        addView(backButton);
        
        kiosquesButton = new MelvarexButton(context);
        kiosquesButton.setText(GenericConsts.RES_STRING_KIOSQUES);
    	kiosquesButton.shadow = false;
		kiosquesButton.setResIcon(GenericConsts.RES_DRAW_KIOSQUES_ICON, true);
		kiosquesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View sender) {
				KiosqueHeader.this.controller.showKiosqueList();
			}
		});
        addView(kiosquesButton);
        
        // A ViewGroup skips onDraw by default; clearing this flag makes onDraw run so the
        // background, logo and name get painted.
        setWillNotDraw(false);
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	
    	// Buttons take 60% of the header height, with a floor of 24 px: a 100 px header gives 60,
    	// while a 30 px header gives 18, which is raised to 24.
    	int btnHeight = (getHeight() * 60) / 100;
    	if(btnHeight < 24)
    		btnHeight = 24;
    	
    	// Width is left unconstrained so each button sizes itself to its icon and text, while its
    	// height is forced to exactly btnHeight.
    	backButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(btnHeight, MeasureSpec.EXACTLY));
    	kiosquesButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(btnHeight, MeasureSpec.EXACTLY));
    	
    	backButton.layout(4, 4, 4 + backButton.getMeasuredWidth(), 4 + backButton.getMeasuredHeight());
    	// The kiosques button starts 4 px to the right of the back button, and both sit 4 px from
    	// the top.
    	kiosquesButton.layout(4 + backButton.getMeasuredWidth() + 4, 4, 4 + backButton.getMeasuredWidth() + 4 + kiosquesButton.getMeasuredWidth(), 4 + kiosquesButton.getMeasuredHeight());
    }
    
	@Override
	public void onDraw(Canvas canvas) {
		
		// Draw the header background
		Paint backpaint = new Paint();
		MozzoBitmap back = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_HEADER_BACK);
		if(back != null) {
			Matrix m = new Matrix();
			BitmapShader backshader = new BitmapShader(back.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			// Only the vertical axis is scaled, so the bitmap fills the header height.
			// Horizontally it keeps its own width, and CLAMP repeats its last column across any
			// remaining width.
			m.setScale(1, ((float)getHeight()) / back.height);
			backpaint.setFilterBitmap(true);
			backshader.setLocalMatrix(m);
			backpaint.setShader(backshader);
			canvas.drawRect(0, 0, getWidth(), getHeight(), backpaint);
			// Clears the bitmap's lock flag once the draw call has used it.
			back.lock = false;
		}
		
		// Draw the title
		MozzoBitmap title = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_LOGO_NAVBAR);
		if(title != null) {
			Paint paint = new Paint();
			paint.setFilterBitmap(true);
			
			// The integer division runs before the float conversion, so a 45 px header yields 31,
			// not 31.5.
			float titleHeight = (getHeight() * 70) / 100;
			// Keeps the bitmap's aspect ratio: a 200x50 bitmap at height 70 gets width 280.
			float titleWidth = (title.width * titleHeight) / title.height;
			// Default position: right-aligned with an 8 px margin, top at 0.
			RectF dstTitleRect = new RectF(getWidth() - titleWidth - 8, 0, getWidth() - 8, titleHeight);
			
			// Fall back to a position at three quarters of the width if the title overlaps the buttons
			if(dstTitleRect.left < kiosquesButton.getRight()) {
				// Example: with width 800 and titleWidth 200 the logo is centred on x = 600,
				// spanning 500..700.
				dstTitleRect.left = getWidth() * 0.75f - 0.5f * titleWidth;
				dstTitleRect.right = getWidth() * 0.75f + 0.5f * titleWidth;
			}
			
			Matrix m = new Matrix();
			// Scales the bitmap to the rect's size, then moves it to the rect's top-left corner.
			m.setScale(dstTitleRect.width() / title.width, dstTitleRect.height() / title.height);
			m.postTranslate(dstTitleRect.left, dstTitleRect.top);
			// With hardware acceleration the logo is drawn as a rect filled by a shader carrying
			// the same matrix. Otherwise the bitmap is drawn straight through the matrix. Both
			// routes put it inside dstTitleRect.
			if(FCHardwareAcc.isHardwareAccelerated(this)) {
				BitmapShader shader = new BitmapShader(title.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				shader.setLocalMatrix(m);
				paint.setShader(shader);
				canvas.drawRect(dstTitleRect, paint);
			}
			else {
				canvas.drawBitmap(title.bmp, m, paint);
			}
			title.lock = false;
	
			// Draw the kiosque name
			if(kiosqueName != null && kiosqueName.length() > 0) {
				Paint textPaint = new Paint();
				// The text size is half the logo height.
				textPaint.setTextSize(0.5f * titleHeight);
	        	textPaint.setColor(Color.WHITE);
	        	textPaint.setAntiAlias(true);
	        	
	        	// Compute the X offset
	    		float textWidth = textPaint.measureText(kiosqueName);
	    		int startX;
	    		// If centring on the full width would overlap the kiosques button or the logo, the
	    		// text is centred in the gap between them instead.
	    		if(((getWidth() - textWidth) * 0.5f < kiosquesButton.getRight()) || ((getWidth() + textWidth) * 0.5f > dstTitleRect.left)) {
		    		if(textWidth > dstTitleRect.left - kiosquesButton.getRight()) {
		    			// Squeezes the text horizontally to fit the gap: a 100 px gap and 150 px
		    			// of text give a scale of about 0.67. The width is then measured again
		    			// with that scale.
		    			textPaint.setTextScaleX((dstTitleRect.left - kiosquesButton.getRight()) / textWidth);
		    			textWidth = textPaint.measureText(kiosqueName);
		    		}
		    		startX = (int) ((kiosquesButton.getRight() + dstTitleRect.left - textWidth) * 0.5f);
	    		}
	    		else {
	    			startX = (int) ((getWidth() - textWidth) * 0.5f);
	    		}
	    		
	    		Rect textBounds = new Rect();
	    		textPaint.getTextBounds(kiosqueName, 0, kiosqueName.length(), textBounds);
	    		// The baseline sits at three quarters of the logo height.
	    		canvas.drawText(kiosqueName, startX, 0.25f * titleHeight + 0.5f * titleHeight, textPaint);
			}
		}
	}
}
