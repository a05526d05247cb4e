/*
 * Draws a button background by cutting a resource bitmap into nine pieces and then drawing the
 * inherited text on top. The four corners are m_nBorder squares drawn at their source size. The
 * four edges are stretched along one axis, and the centre is stretched both ways to fill the
 * measured button. Destination rects are rebuilt in onMeasure from the size FCButtonCustom
 * measures, while source rects come from the bitmap's size in onDraw, so measuring must happen
 * before drawing. A pressed button is drawn darker through a colour filter. If the resource lookup
 * throws, nothing is drawn for that frame.
 */
package com.melvarex.uikit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;

import com.melvarex.bitmap.FCBitmap;
import com.melvarex.bitmap.FCBitmapDrawing;
import com.melvarex.bitmap.FCBitmapManager;
import com.melvarex.utils.FCException;
import com.melvarex.utils.FCHardwareAcc;

public class FCButtonNinePatch extends FCButtonCustom
{
	private int m_nResId;
	/**
	 * Border thickness in pixels, used alike in the bitmap and on the button, so corners are never
	 * scaled.
	 */
	private int m_nBorder;
	
	/**
	 * Serves as both source and destination, since the top-left corner sits at the origin in both.
	 */
	private Rect m_oUpLeft;	//upper rect, top left point
	private Rect m_oUpDstRight;
	private Rect m_oUpSrcRight = null;
	private Rect m_oBottomSrcLeft = null;	//bottom rect, lower left point
	private Rect m_oBottomSrcRight = null;
	private Rect m_oBottomDstLeft;	//bottom rect, lower left point
	private Rect m_oBottomDstRight;
	private Rect m_oUpSrc;
	private Rect m_oUpDst;
	private Rect m_oLeftSrc;
	private Rect m_oLeftDst;
	private Rect m_oRightSrc;
	private Rect m_oRightDst;
	private Rect m_oBottomSrc;
	private Rect m_oBottomDst;
	private Rect m_oCenterSrc;
	private Rect m_oCenterDst;
	
	/**
	 * While true, the source rects are rebuilt from the bitmap on every draw.
	 */
	private boolean m_bComputeRects = true;
	
	/**
	 * Construit un bouton avec le texte passé en parametre
	 * */
	public FCButtonNinePatch(Context a_oContext, String a_sText, int a_nResId, int a_nBorder)
	{
		super(a_oContext, a_sText);
		
		m_nResId = a_nResId;
		m_nBorder = a_nBorder;
	}
	
	@Override
	public void onDraw(Canvas a_oCanvas)
	{
		boolean bHardwareAcc = FCHardwareAcc.isHardwareAccelerated(this);
		
		try
		{
			FCBitmap oNinePatch = FCBitmapManager.g_oInstance.getFromResources(m_nResId);
			
			if(oNinePatch != null)
			{
				if(m_bComputeRects)
				{
					// For a 60x40 bitmap with a border of 10, the top-right source is (50,0,60,10)
					// and the centre is (10,10,50,30).
					m_oUpSrcRight = new Rect(oNinePatch.m_nWidth - m_nBorder, 0, oNinePatch.m_nWidth, m_nBorder);
					m_oBottomSrcLeft = new Rect(0, oNinePatch.m_nHeight - m_nBorder, m_nBorder, oNinePatch.m_nHeight);	//bottom rect, lower left point
					m_oBottomSrcRight = new Rect(oNinePatch.m_nWidth - m_nBorder, oNinePatch.m_nHeight - m_nBorder, oNinePatch.m_nWidth, oNinePatch.m_nHeight);
					
					m_oUpSrc = new Rect(m_nBorder, 0, oNinePatch.m_nWidth - m_nBorder, m_nBorder);
					m_oLeftSrc = new Rect(0, m_nBorder, m_nBorder, oNinePatch.m_nHeight - m_nBorder);
					m_oRightSrc = new Rect(oNinePatch.m_nWidth - m_nBorder, m_nBorder, oNinePatch.m_nWidth, oNinePatch.m_nHeight - m_nBorder);
					m_oBottomSrc = new Rect(m_nBorder, oNinePatch.m_nHeight - m_nBorder, oNinePatch.m_nWidth - m_nBorder, oNinePatch.m_nHeight);
					m_oCenterSrc = new Rect(m_nBorder, m_nBorder, oNinePatch.m_nWidth - m_nBorder, oNinePatch.m_nHeight - m_nBorder);
				}
				
				//si le bouton est pressé
				ColorFilter oCF = null;
				if(isPressed())
				{
					ColorMatrix oCM = new ColorMatrix();
					// Subtracts 50 from red, green and blue and leaves alpha unchanged. A pixel of
					// 200,120,30 becomes 150,70,0, with results clamped at zero.
					oCM.set(new float[] {
						1, 0, 0, 0, -50,
						0, 1, 0, 0, -50,
						0, 0, 1, 0, -50,
						0, 0, 0, 1,   0 });
					
					oCF = new ColorMatrixColorFilter(oCM);
				}
				
				//on dessine la bande du haut
				//gauche
				FCBitmapDrawing.drawBitmapSubRect(a_oCanvas, oNinePatch, m_oUpLeft, m_oUpLeft, bHardwareAcc, oCF);
				//droite
				FCBitmapDrawing.drawBitmapSubRect(a_oCanvas, oNinePatch, m_oUpSrcRight, m_oUpDstRight, bHardwareAcc, oCF);
				
				//on dessine la bande du bas
				//gauche
				FCBitmapDrawing.drawBitmapSubRect(a_oCanvas, oNinePatch, m_oBottomSrcLeft, m_oBottomDstLeft, bHardwareAcc, oCF);
				//droite
				FCBitmapDrawing.drawBitmapSubRect(a_oCanvas, oNinePatch, m_oBottomSrcRight, m_oBottomDstRight, bHardwareAcc, oCF);
				
				//haut
				FCBitmapDrawing.drawBitmapSubRect(a_oCanvas, oNinePatch, m_oUpSrc, m_oUpDst, bHardwareAcc, oCF);
				//gauche
				FCBitmapDrawing.drawBitmapSubRect(a_oCanvas, oNinePatch, m_oLeftSrc, m_oLeftDst, bHardwareAcc, oCF);
				//droite
				FCBitmapDrawing.drawBitmapSubRect(a_oCanvas, oNinePatch, m_oRightSrc, m_oRightDst, bHardwareAcc, oCF);
				//bas
				FCBitmapDrawing.drawBitmapSubRect(a_oCanvas, oNinePatch, m_oBottomSrc, m_oBottomDst, bHardwareAcc, oCF);
				//centre
				FCBitmapDrawing.drawBitmapSubRect(a_oCanvas, oNinePatch, m_oCenterSrc, m_oCenterDst, bHardwareAcc, oCF);
				
				// Text is drawn last so it sits above every nine-patch piece, using the size
				// stored by the parent's onMeasure.
				drawText(a_oCanvas);
			}
		}
		catch(FCException a_oException)
		{}
	}
	
	@Override
	protected void onMeasure(int a_nWidthMeasureSpec, int a_nHeightMeasureSpec)
	{
		// The parent's onMeasure stores the final size in m_nWidth and m_nHeight, which the rects
		// below rely on.
		super.onMeasure(a_nWidthMeasureSpec, a_nHeightMeasureSpec);
		
		//on reconstruit les rects du dessin a la taille mesuree du bouton
		int nWidth = m_nWidth;
		int nHeight = m_nHeight;
		
		m_oUpLeft = new Rect(0, 0, m_nBorder, m_nBorder);	//upper rect, top left point
		m_oUpDstRight = new Rect(nWidth - m_nBorder, 0, nWidth, m_nBorder);
		m_oBottomDstLeft = new Rect(0, nHeight - m_nBorder, m_nBorder, nHeight);	//bottom rect, lower left point
		m_oBottomDstRight = new Rect(nWidth - m_nBorder, nHeight - m_nBorder, nWidth, nHeight);
		
		m_oUpDst = new Rect(m_nBorder, 0, nWidth - m_nBorder, m_nBorder);
		m_oLeftDst = new Rect(0, m_nBorder, m_nBorder, nHeight - m_nBorder);
		m_oRightDst = new Rect(nWidth - m_nBorder, m_nBorder, nWidth, nHeight - m_nBorder);
		m_oBottomDst = new Rect(m_nBorder, nHeight - m_nBorder, nWidth - m_nBorder, nHeight);
		// For a 200x50 button with a border of 10, the stretched centre covers (10,10,190,40).
		m_oCenterDst = new Rect(m_nBorder, m_nBorder, nWidth - m_nBorder, nHeight - m_nBorder);
	}
}
