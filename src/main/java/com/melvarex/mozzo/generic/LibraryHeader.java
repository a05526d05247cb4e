/*
 * Draws the library screen's header. When kiosques exist, it also adds a login button at the right
 * that opens a KiosqueLogger dialog. Drawing goes in layers: a full drawer replaces everything.
 * Otherwise the background comes from backDrawer or a stretched bitmap, the title from titleDrawer
 * or a logo bitmap, and postDrawer paints last on top. Every drawer receives the landscape flag
 * and the current size. Logo placement reads the login button's left edge, so it relies on
 * onLayout having placed the button.
 */
package com.melvarex.mozzo.generic;

import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.utils.FCHardwareAcc;

public class LibraryHeader extends ViewGroup {

	/**
	 * Passed unchanged to every drawer and not read otherwise in this class.
	 */
	public boolean landscape;
	
	public UIDrawer drawer = null;
	public UIDrawer backDrawer = null;
	public UIDrawer titleDrawer = null;
	public UIDrawer postDrawer = null;
	/**
	 * Null unless the constructor was told there are kiosques; onDraw and onLayout both check for
	 * null.
	 */
	public MelvarexButton kiosqueLogin = null;
	private Context context = null;
	private LibraryController libraryController;
	
    public LibraryHeader(Context context, LibraryController libraryController, boolean hasKiosques) {
        super(context);
        this.context = context;
        this.libraryController = libraryController;
        
        if(hasKiosques) {
	        kiosqueLogin = new MelvarexButton(context);
	        kiosqueLogin.setResIcon(GenericConsts.RES_DRAW_LOGIN_ICON, true);
	        kiosqueLogin.setText("Accès pour les utilisateurs");
	    	kiosqueLogin.color1 = GenericConsts.DOWNLOAD_BUTTON_COLOR1;
	    	kiosqueLogin.color2 = GenericConsts.DOWNLOAD_BUTTON_COLOR2;
	    	kiosqueLogin.pressColor1 = GenericConsts.DOWNLOAD_BUTTON_PRESS_COLOR1;
	    	kiosqueLogin.pressColor2 = GenericConsts.DOWNLOAD_BUTTON_PRESS_COLOR2;
	    	kiosqueLogin.shadow = GenericConsts.DOWNLOAD_BUTTON_SHADOW;
	    	kiosqueLogin.shadowColor1 = GenericConsts.DOWNLOAD_BUTTON_SHADOW_COLOR1;
	    	kiosqueLogin.shadowColor2 = GenericConsts.DOWNLOAD_BUTTON_SHADOW_COLOR2;
	    	kiosqueLogin.textColor = GenericConsts.DOWNLOAD_BUTTON_TEXT_COLOR;
	        kiosqueLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View sender) {
					// Each click creates a new KiosqueLogger, so every dialog gets its own fields.
					KiosqueLogger kl = new KiosqueLogger();
					kl.loginForKiosque(LibraryHeader.this.libraryController, LibraryHeader.this.context);
				}
			});
	        addView(kiosqueLogin);
        }
        
        // Needed for onDraw to run on a ViewGroup.
        setWillNotDraw(false);
    }
    
	@Override
	public void onDraw(Canvas canvas) {
		
		// Firstly : trying & using drawer, if any
		if(drawer != null) {
			drawer.draw(canvas, landscape, getWidth(), getHeight());
			// Returning here skips the default background, the title and postDrawer.
			return;
		}
		
		// Secondly : trying & using back drawer, if any
		if(backDrawer != null) {
			backDrawer.draw(canvas, landscape, getWidth(), getHeight());
		}
		else {
			// Draw the header background
			Paint backpaint = new Paint();
			MozzoBitmap back = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_HEADER_BACK);
			if(back != null) {
				Matrix m = new Matrix();
				BitmapShader backshader = new BitmapShader(back.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				// Height is scaled to the view while the width stays at the bitmap's own, with the
				// edge column clamped across the rest.
				m.setScale(1, ((float)getHeight()) / back.height);
				backpaint.setFilterBitmap(true);
				backshader.setLocalMatrix(m);
				backpaint.setShader(backshader);
				canvas.drawRect(0, 0, getWidth(), getHeight(), backpaint);
				back.lock = false;
			}
		}
		
		// Thirdly : trying & using title drawer, if any
		if(titleDrawer != null) {
			titleDrawer.draw(canvas, landscape, getWidth(), getHeight());
		}
		else {
			// Draw the title
			MozzoBitmap title = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_LOGO_NAVBAR);
			if(title != null) {
				Paint paint = new Paint();
				paint.setFilterBitmap(true);
				
				// The integer division runs before the float conversion: a 100 px header gives 70.
				float titleHeight = (getHeight() * 70) / 100;
				float titleWidth = (title.width * titleHeight) / title.height;
				// Centred horizontally: width 480 and titleWidth 280 give a rect from 100 to 380.
				RectF dstTitleRect = new RectF(0.5f * (getWidth() - titleWidth), 0, 0.5f * (getWidth() + titleWidth), titleHeight);
				
				// Move the title to the left if it overlaps the login button
				if(kiosqueLogin != null && dstTitleRect.right > kiosqueLogin.getLeft()) {
					dstTitleRect.left = 8;
					dstTitleRect.right = 8 + titleWidth;
				}
				
				Matrix m = new Matrix();
				m.setScale(dstTitleRect.width() / title.width, dstTitleRect.height() / title.height);
				m.postTranslate(dstTitleRect.left, dstTitleRect.top);
				// With hardware acceleration a shader-filled rect is drawn; otherwise the bitmap
				// is drawn through the matrix. Both routes place it in dstTitleRect.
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
	
			}
		}
			
		// Finally : trying & using post drawer, if any
		if(postDrawer != null) {
			// Drawn after the background and title so it paints over them.
			postDrawer.draw(canvas, landscape, getWidth(), getHeight());
		}
	}

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	if(kiosqueLogin != null) {
	    	int btnHeight = (getHeight() * 60) / 100;
	    	if(btnHeight < 24)
	    		btnHeight = 24;
	    	// The height spec is UNSPECIFIED, so btnHeight is only a hint and the button may
	    	// choose its own height.
	    	kiosqueLogin.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(btnHeight, MeasureSpec.UNSPECIFIED));
	    	// Right-aligned with an 8 px margin, 4 px from the top.
	    	kiosqueLogin.layout(getWidth() - 8 - kiosqueLogin.getMeasuredWidth(), 4, getWidth() - 8, 4 + kiosqueLogin.getMeasuredHeight());
    	}
    }
}
