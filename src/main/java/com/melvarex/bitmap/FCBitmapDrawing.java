/*
 * Draws text and cached FCBitmap images onto an Android Canvas. Text is squeezed horizontally to
 * fit a maximum width and centered on its visible glyph bounds. Bitmaps are drawn in one of three
 * ways: from a sub-rectangle, stretched to fill a rectangle, or fitted with their aspect ratio
 * kept. When a_bHardwareAcc is set, the fill and fit methods paint through a BitmapShader and
 * drawRect instead of drawBitmap. Every bitmap method clears m_bLocked after drawing, which
 * releases the lock set by FCBitmapManager and lets the bitmap be evicted again.
 */
package com.melvarex.bitmap;

import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

public class FCBitmapDrawing
{
	public static void drawTextCentered(Canvas a_oCanvas, String a_sText, int a_nColor, int a_nTextHeight, int a_nMaxWidth, int a_nCenterX, int a_nCenterY, boolean a_bCenterX)
	{
		// Delegates with strike-through turned off.
		drawTextCentered(a_oCanvas, a_sText, a_nColor, a_nTextHeight, a_nMaxWidth, a_nCenterX, a_nCenterY, a_bCenterX, false);
	}
	
	public static void drawTextCentered(Canvas a_oCanvas, String a_sText, int a_nColor, int a_nTextHeight, int a_nMaxWidth, int a_nCenterX, int a_nCenterY, boolean a_bCenterX, boolean a_bBarre)
	{
		float	fTextWidth;
		int		nLeft, nTop;
		Rect	oBounds;
		Paint	oTextPaint;
		
		oTextPaint = new Paint();
		oTextPaint.setTextSize(a_nTextHeight);
		oTextPaint.setColor(a_nColor);
		oTextPaint.setAntiAlias(true);
		
		fTextWidth = oTextPaint.measureText(a_sText);
		// Shrinks glyphs horizontally so the text fits; e.g. a measured width of 200 with a
		// maximum of 150 gives a scale of 0.75.
		if(fTextWidth > a_nMaxWidth) 
			oTextPaint.setTextScaleX(a_nMaxWidth / fTextWidth);
		
		oBounds = new Rect();
		oTextPaint.getTextBounds(a_sText, 0, a_sText.length(), oBounds);
		
		// Subtracting oBounds.left cancels the glyph's left bearing, so the ink rather than the
		// origin is centered; e.g. center 100, width 40, left 2 gives x = 78.
		nLeft = a_bCenterX ? -oBounds.left + a_nCenterX - (oBounds.width() >> 1) : a_nCenterX;
		// The baseline goes half the ink height below the center; e.g. center 50 and height 20
		// give a baseline of 60.
		nTop = a_nCenterY + (oBounds.height() >> 1);
		
		a_oCanvas.drawText(a_sText, nLeft, nTop, oTextPaint);
		
		// The strike line uses the text paint, so it has the text colour, and it spans the ink
		// width at the center line.
		if(a_bBarre)
		{
			if(a_bCenterX)
				a_oCanvas.drawLine(a_nCenterX -(oBounds.width() >> 1), a_nCenterY, a_nCenterX + (oBounds.width() >> 1), a_nCenterY, oTextPaint);
			else
				a_oCanvas.drawLine(a_nCenterX, a_nCenterY, a_nCenterX + oBounds.width(),  a_nCenterY, oTextPaint);
		}
	}
	
	public static void drawBitmapSubRect(Canvas a_oCanvas, FCBitmap a_oBitmap, Rect a_oSrc, Rect a_oDst, boolean a_bHardwareAcc, ColorFilter a_oCF)
	{
		Paint oPaint;
		
		oPaint = new Paint();
		oPaint.setFilterBitmap(true);
		if(a_oCF != null) oPaint.setColorFilter(a_oCF);
		
		a_oCanvas.drawBitmap(a_oBitmap.m_oBmp, a_oSrc, a_oDst, oPaint);
		
		// Clearing the lock makes this bitmap a candidate for eviction in
		// FCBitmapManager.freeSomeMemoryIntern.
		a_oBitmap.m_bLocked = false;
	}
	
	public static void drawBitmapFillRect(Canvas a_oCanvas, FCBitmap a_oBitmap, RectF a_oSrc, RectF a_oDst, boolean a_bHardwareAcc, ColorFilter a_oCF)
	{
		Paint 		oPaint;
		Matrix 		oM;
		BitmapShader	oShader;
		
		oPaint = new Paint();
		oM = new Matrix();
		// FILL scales x and y independently, so the source rectangle is stretched to the
		// destination without keeping its aspect ratio.
		oM.setRectToRect(a_oSrc, a_oDst, Matrix.ScaleToFit.FILL);				
		oPaint.setFilterBitmap(true);
		if(a_oCF != null) oPaint.setColorFilter(a_oCF);
				
		// In the shader path, CLAMP repeats the edge pixels beyond the bitmap, but drawRect limits
		// painting to a_oDst.
		if(a_bHardwareAcc)
		{
			oShader = new BitmapShader(a_oBitmap.m_oBmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			oShader.setLocalMatrix(oM);
			oPaint.setShader(oShader);
			a_oCanvas.drawRect(a_oDst, oPaint);
		}
		else
			a_oCanvas.drawBitmap(a_oBitmap.m_oBmp, oM, oPaint);
		
		a_oBitmap.m_bLocked = false;
	}
	
	public static void drawRectKeepRatio(Canvas a_oCanvas, FCBitmap a_oBitmap, Rect a_oDst, boolean a_bInner, boolean a_bHardwareAcc, ColorFilter a_oCF)
	{
		Paint 		oPaint;
		Matrix 		oM;
		Rect			oDst;
		float		fResizeRatio;
		int			nNewWidth, nNewHeight;
		BitmapShader	oShader;
		
		oPaint = new Paint();
		oM = new Matrix();
		// fResizeRatio is bitmap pixels per destination pixel and is matched to width first. Inner
		// switches to height if the image would be too tall, so it fits inside. Otherwise it
		// switches if the image would be too short, so it covers. Example: bitmap 400x200, dst
		// 100x100 gives ratio 4 and 100x50 when inner, and ratio 2 and 200x100 when not.
		fResizeRatio = (float)a_oBitmap.m_nWidth / a_oDst.width();
		
		oPaint.setFilterBitmap(true);
		if(a_oCF != null) oPaint.setColorFilter(a_oCF);
				
		if(a_bInner)
		{
			if(a_oBitmap.m_nHeight / fResizeRatio > a_oDst.height()) fResizeRatio = (float)a_oBitmap.m_nHeight / a_oDst.height();
		}
		else
		{
			if(a_oBitmap.m_nHeight / fResizeRatio < a_oDst.height()) fResizeRatio = (float)a_oBitmap.m_nHeight / a_oDst.height();
		}
		
		nNewWidth = (int)(a_oBitmap.m_nWidth / fResizeRatio);
		nNewHeight = (int)(a_oBitmap.m_nHeight / fResizeRatio);
		// Centered relative to a_oDst's own origin, so left and top can be negative; 200x100 in
		// 100x100 gives left -50, right 150, top 0, bottom 100.
		oDst = new Rect((a_oDst.width() - nNewWidth) >> 1, (a_oDst.height() - nNewHeight) >> 1, (a_oDst.width() + nNewWidth) >> 1, (a_oDst.height() + nNewHeight) >> 1);
		
		// Scaling from oDst's rounded size makes the image exactly fill oDst. The translation adds
		// a_oDst's position to the centering offset.
		oM.setScale((float)oDst.width() / a_oBitmap.m_nWidth, (float)oDst.height() / a_oBitmap.m_nHeight);
		oM.postTranslate(a_oDst.left + oDst.left, a_oDst.top + oDst.top);
		if(a_bHardwareAcc)
		{
			oShader = new BitmapShader(a_oBitmap.m_oBmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			oShader.setLocalMatrix(oM);
			oPaint.setShader(oShader);
			
			// The shader path needs the rectangle in canvas coordinates. The drawBitmap path draws
			// the whole scaled bitmap, which in cover mode extends past a_oDst.
			oDst.left += a_oDst.left;
			oDst.right += a_oDst.left;
			oDst.top += a_oDst.top;
			oDst.bottom += a_oDst.top;
			a_oCanvas.drawRect(oDst, oPaint);
		}
		else
		{
			a_oCanvas.drawBitmap(a_oBitmap.m_oBmp, oM, oPaint);
		}
		
		a_oBitmap.m_bLocked = false;
	}
	
	/**
	 * The target box is a_fWidthRatio of the width by a_fHeightRatio of the height. With a_bInner
	 * true, the height ratio is taken when the image would be shorter than the box, so it covers
	 * the box; otherwise it fits inside.
	 */
	public static void drawCenterXRatioY(Canvas a_oCanvas, FCBitmap a_oBitmap, Rect a_oDst, float a_fWidthRatio, float a_fHeightRatio, float a_fHeightCenterRatio, boolean a_bInner, boolean a_bHardwareAcc)
	{
		float	fResizeRatio;
		int		nNewWidth, nNewHeight;
		Rect	oDst;
		Paint 		oPaint;
		Matrix 		oM;
		BitmapShader	oShader;
		
		oM = new Matrix();
		oPaint = new Paint();
		fResizeRatio = a_oBitmap.m_nWidth / (a_oDst.width() * a_fWidthRatio);
		
		oPaint.setFilterBitmap(true);
				
		if(a_bInner)
		{
			if(a_oBitmap.m_nHeight / fResizeRatio < a_oDst.height() * a_fHeightRatio)
				fResizeRatio = a_oBitmap.m_nHeight / (a_oDst.height() * a_fHeightRatio);
		}
		else
		{
			if(a_oBitmap.m_nHeight / fResizeRatio > a_oDst.height() * a_fHeightRatio)
				fResizeRatio = a_oBitmap.m_nHeight / (a_oDst.height() * a_fHeightRatio);
		}
		
		nNewWidth = (int)(a_oBitmap.m_nWidth / fResizeRatio);
		nNewHeight = (int)(a_oBitmap.m_nHeight / fResizeRatio);
		// Horizontally centered in a_oDst. The vertical center lies at a_fHeightCenterRatio of the
		// height; e.g. height 200, ratio 0.25 and nNewHeight 60 give top 20 and bottom 80.
		oDst = new Rect((a_oDst.width() - nNewWidth) >> 1,
				(int)(a_fHeightCenterRatio * a_oDst.height()) - (nNewHeight >> 1),
				(a_oDst.width() + nNewWidth) >> 1,
				(int)(a_fHeightCenterRatio * a_oDst.height()) + (nNewHeight >> 1));
		
		oM.setScale((float)oDst.width() / a_oBitmap.m_nWidth, (float)oDst.height() / a_oBitmap.m_nHeight);
		// The translation uses only oDst's offsets, so a_oDst.left and top do not shift the
		// result.
		oM.postTranslate(oDst.left, oDst.top);
		if(a_bHardwareAcc)
		{
			oShader = new BitmapShader(a_oBitmap.m_oBmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			oShader.setLocalMatrix(oM);
			oPaint.setShader(oShader);
			
			a_oCanvas.drawRect(oDst, oPaint);
		}
		else
		{
			a_oCanvas.drawBitmap(a_oBitmap.m_oBmp, oM, oPaint);
		}
		
		a_oBitmap.m_bLocked = false;
	}
}
