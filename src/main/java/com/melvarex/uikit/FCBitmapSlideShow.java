/*
 * A horizontally sliding image viewer that shows one image from a URL list at a time and lets the
 * neighbouring image show through while it is dragged or swiped. The shared offset m_nSlide and
 * the index m_nCurrent drive everything: onScroll and the swipe animation move the offset,
 * clipSlide turns a crossing of half the width into a change of image, and onDraw paints from
 * these two values. A swipe runs an FCIntAnimation whose updates come back through
 * updateAnimation, and when it ends or hits either end of the list, unshiftAnimation eases the
 * offset back to zero. Bitmaps are fetched asynchronously, and bitmapLoaded triggers a redraw.
 * m_nWidth is only set in onMeasure, so layout must run before the offset logic gives sensible
 * results.
 */
package com.melvarex.uikit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;

import com.melvarex.bitmap.FCBitmap;
import com.melvarex.bitmap.FCBitmapDrawing;
import com.melvarex.bitmap.FCBitmapLoadListener;
import com.melvarex.bitmap.FCBitmapManager;
import com.melvarex.utils.FCException;
import com.melvarex.utils.FCGestureFilter;
import com.melvarex.utils.FCHardwareAcc;
import com.melvarex.utils.FCIntAnimation;
import com.melvarex.utils.FCIntAnimationListener;

import java.util.ArrayList;

public class FCBitmapSlideShow extends View implements FCBitmapLoadListener, FCIntAnimationListener, Animation.AnimationListener
{
	
	/**
	 * Index in the URL list of the image drawn at offset m_nSlide; clipSlide keeps it within 0 to
	 * m_nBmpCount-1.
	 */
	private int m_nCurrent = 0;
	/**
	 * onDraw paints nothing unless this is URL_SOURCE, which only setSourceURLs sets.
	 */
	private int m_nSrc = NO_SOURCE;
	/**
	 * Count used by clipSlide for the upper bound; onDraw reads the list size directly instead.
	 */
	private int m_nBmpCount = 0;
	
	private ArrayList<String> m_oURLs = null;
	
	/**
	 * Horizontal pixel offset of the current image; a positive value reveals the previous image on
	 * the left, a negative one the next image on the right.
	 */
	private int m_nSlide = 0;
	/**
	 * Stays zero until the first onMeasure, and then every half-width test in clipSlide compares
	 * against zero.
	 */
	private int m_nWidth;
	
	/**
	 * -1 means no arrow; the left arrow is drawn inside the right arrow's check, so a right id of
	 * -1 hides both.
	 */
	private int m_nArrowResLeft = -1;
	private int m_nArrowResRight = -1;
	
	private boolean m_bHasLoader = false;
	private int m_nLoaderResId;
	private int m_nLoaderFrames;
	
	/**
	 * A single loader shared by all three image slots in onDraw, so they share one animation state
	 * and one m_bAnimate flag.
	 */
	private FCLoader m_oLoader = new FCLoader();
	
	private static final int NO_SOURCE = 0;
	private static final int URL_SOURCE = 1;
	
	private static final int UNSHIFT_ANIMATION = 1;
	private static final int SWIPE_ANIMATION = 2;
	
	public FCBitmapSlideShow(Context a_oContext)
	{
		super(a_oContext);
	}
	
	/**
	 * The list is kept by reference and its size is cached here, so the count only reflects the
	 * list as it was at this call. A null list throws. The show starts again at the first image.
	 */
	public void setSourceURLs(ArrayList<String> a_oURLs)
	{
		m_nSrc = URL_SOURCE;
		m_oURLs = a_oURLs;
		m_nBmpCount = m_oURLs.size();
		m_nCurrent = 0;
	}
	
	public void setArrow(int a_nArrowLeft, int a_nArrowRight)
	{
		m_nArrowResLeft = a_nArrowLeft;
		m_nArrowResRight = a_nArrowRight;
	}
	
	/**
	 * The scroll distance is subtracted so the image follows the finger. The compound assignment
	 * truncates to int. Any running animation is cancelled so the drag takes over.
	 */
	public void onScroll(float a_fDistanceX, float a_fDistanceY, float a_fStartX, float a_fStartY)
	{
		if(getAnimation() != null)
		{
			getAnimation().cancel();
			setAnimation(null);
		}
		
		m_nSlide -= a_fDistanceX;

		clipSlide();
		
		postInvalidate();
	}
	
	/**
	 * Moves at most one image per call. With a width of 1000 and an offset of 520 at index 3, the
	 * offset becomes -480 and the index becomes 2. At index 0, the offset is clamped to 500 and
	 * the method returns true. It returns true only when clamped at either end, which a swipe uses
	 * to stop.
	 */
	private boolean clipSlide()
	{
		//on regarde si on tombe au dessus d'un nouveau contenu
		if(m_nSlide > m_nWidth>>1)
		{
			//si on n'a pas atteint la fin
			if(m_nCurrent > 0)
			{
				m_nSlide -= m_nWidth;
				m_nCurrent--;
			}
			else
			{
				m_nSlide = m_nWidth>>1;
				return true;
			}
		}

		else if(m_nSlide < -(m_nWidth>>1))
		{
			if(m_nCurrent < m_nBmpCount-1)
			{
				m_nSlide += m_nWidth;
				m_nCurrent++;
			}
			else
			{
				m_nSlide = -(m_nWidth>>1);
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public void onDraw(Canvas a_oCanvas)
	{
		boolean bHardwareAcc = FCHardwareAcc.isHardwareAccelerated(this);
		
		// Stays true unless some slot shows the loader. Otherwise the flag is reset at the end so
		// the loader restarts the next time an image is missing.
		boolean bStopLoader = true;
		
		if(m_nSrc == URL_SOURCE && m_oURLs != null && m_oURLs.size() > 0)
		{
			//extraction du bitmap au dessus
			FCBitmap oCurrentBmp = FCBitmapManager.g_oInstance.getBitmapFromURLAsync(m_oURLs.get(m_nCurrent), this);
			
			if(oCurrentBmp != null)
			{
				// Leaves a 5% margin on each side. With a width of 1000 and an offset of 0, the
				// image fills x 50 to 950, shifted by the offset.
				Rect oDst = new Rect((m_nSlide + m_nWidth * 5 / 100), 0, (m_nSlide + m_nWidth * 95 / 100), getHeight());
				
				FCBitmapDrawing.drawRectKeepRatio(a_oCanvas, oCurrentBmp, oDst, true, bHardwareAcc, null);
			}
			else if(m_bHasLoader)
			{
				if(!m_oLoader.m_bAnimate)
				{
					// On the first frame that needs the loader it only starts the animation;
					// drawing begins on the following frames.
					m_oLoader.startAnimation(this, m_nLoaderResId, m_nLoaderFrames);
				}
				else
				{
					m_oLoader.drawCenteredAt(a_oCanvas, m_nSlide + (m_nWidth>>1), getHeight()>>1, bHardwareAcc);
				}
				
				bStopLoader = false;
			}
			
			// Only one neighbour is ever drawn: the previous image for a positive offset, the next
			// image for a negative one.
			if(m_nSlide > 0 && m_nCurrent > 0)
			{
				FCBitmap oPrevBmp = FCBitmapManager.g_oInstance.getBitmapFromURLAsync(m_oURLs.get(m_nCurrent-1), this);
				
				if(oPrevBmp != null)
				{
					// The same margins as the current image, moved one full width to the left.
					Rect oDst = new Rect((m_nSlide + m_nWidth * 5 / 100) - (m_nWidth), 0, (m_nSlide + m_nWidth * 95 / 100) - (m_nWidth), getHeight());
					FCBitmapDrawing.drawRectKeepRatio(a_oCanvas, oPrevBmp, oDst, true, bHardwareAcc, null);
				}
				else if(m_bHasLoader)
				{
					if(!m_oLoader.m_bAnimate)
					{
						m_oLoader.startAnimation(this, m_nLoaderResId, m_nLoaderFrames);
					}
					else
					{
						m_oLoader.drawCenteredAt(a_oCanvas, m_nSlide - (m_nWidth>>1), getHeight()>>1, bHardwareAcc);
					}
					
					bStopLoader = false;
				}
			}
			else
				if(m_nSlide < 0 && m_nCurrent < m_nBmpCount-1)
			{
				FCBitmap oNextBmp = FCBitmapManager.g_oInstance.getBitmapFromURLAsync(m_oURLs.get(m_nCurrent+1), this);
				
				if(oNextBmp != null)
				{
					Rect oDst = new Rect((m_nSlide + m_nWidth * 5 / 100) + (m_nWidth), 0, (m_nSlide + m_nWidth * 95 / 100) + (m_nWidth), getHeight());
					FCBitmapDrawing.drawRectKeepRatio(a_oCanvas, oNextBmp, oDst, true, bHardwareAcc, null);
				}
				else if(m_bHasLoader)
				{
					if(!m_oLoader.m_bAnimate)
					{
						m_oLoader.startAnimation(this, m_nLoaderResId, m_nLoaderFrames);
					}
					else
					{
						m_oLoader.drawCenteredAt(a_oCanvas, m_nSlide + m_nWidth + (m_nWidth>>1), getHeight()>>1, bHardwareAcc);
					}
					
					bStopLoader = false;
				}
			}
			
			if(bStopLoader)
			{
				m_oLoader.m_bAnimate = false;
			}
			
			//on affiche la fleche de droite
			if(m_nArrowResRight != -1 && m_nSlide == 0)
			{
				if(m_nCurrent < m_oURLs.size()-1)
				{
					try
					{
						FCBitmap oArrowBmp = FCBitmapManager.g_oInstance.getFromResources(m_nArrowResRight);
						
						if(oArrowBmp!=null)
						{
							// With a width of 1000 the arrow is 20 px wide and 5 px from the edge;
							// a 40x80 arrow bitmap then gets a height of 40, centred vertically.
							int nArrowShift = ((m_nWidth * 5) / 1000);
							int nArrowWidth = (m_nWidth * 2) / 100;
							
							int nArrowHeight = nArrowWidth * oArrowBmp.m_nHeight / oArrowBmp.m_nWidth;
							
							FCBitmapDrawing.drawBitmapFillRect(a_oCanvas, oArrowBmp, new RectF(0, 0, oArrowBmp.m_nWidth, oArrowBmp.m_nHeight), new RectF(getWidth()-nArrowWidth-nArrowShift, (getHeight()-nArrowHeight) >> 1, getWidth()-nArrowShift, (getHeight()+nArrowHeight) >> 1), false, null);
						}
					}
					catch (FCException e)
					{
						Log.e("Melvarex", e.toString());
						e.printStackTrace();
					}
				}
				
				//on affiche la fleche de gauche
				if(m_nCurrent > 0)
				{
					try
					{
						FCBitmap oArrowBmp = FCBitmapManager.g_oInstance.getFromResources(m_nArrowResLeft);
						
						if(oArrowBmp!=null)
						{
							int nArrowShift = ((m_nWidth * 5) / 1000);
							int nArrowWidth = (m_nWidth * 2) / 100;
							
							int nArrowHeight = nArrowWidth * oArrowBmp.m_nHeight / oArrowBmp.m_nWidth;
							
							FCBitmapDrawing.drawBitmapFillRect(a_oCanvas, oArrowBmp, new RectF(0, 0, oArrowBmp.m_nWidth, oArrowBmp.m_nHeight), new RectF(nArrowShift, (getHeight()-nArrowHeight) >> 1, nArrowShift+nArrowWidth, (getHeight()+nArrowHeight) >> 1), false, null);
						}
					}
					catch (FCException e)
					{
						Log.e("Melvarex", e.toString());
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	public void setLoader(boolean a_bHasLoader, int a_nResId, int a_nFrames)
	{
		m_nLoaderResId = a_nResId;
		m_nLoaderFrames = a_nFrames;
		m_bHasLoader = a_bHasLoader;
	}
	
	/**
	 * Animates the offset from its current value back to 0 over 500 ms; updateAnimation sets each
	 * value directly in UNSHIFT_ANIMATION mode.
	 */
	private void unshiftAnimation()
	{
		//on unshift que si on est pas a zero
		if(m_nSlide != 0)
		{
			FCIntAnimation oAnimation = new FCIntAnimation(this, UNSHIFT_ANIMATION, m_nSlide, 0);
			oAnimation.setDuration(500);
			
			startAnimation(oAnimation);
		}
	}
	
	@Override
	protected void onMeasure(int a_nWidthMeasureSpec, int a_nHeightMeasureSpec)
	{
		super.onMeasure(a_nWidthMeasureSpec, a_nHeightMeasureSpec);
		
		// Taken from the width spec's size, not from the measured width.
		m_nWidth = MeasureSpec.getSize(a_nWidthMeasureSpec);
	}
	
	@Override
	public void bitmapLoaded(FCBitmap oBitmap)
	{
		postInvalidate();
	}
	
	@Override
	public void updateAnimation(int a_nMode, int a_nValue)
	{
		if(a_nMode == UNSHIFT_ANIMATION)
		{
			// Unshift values are absolute offsets.
			m_nSlide = a_nValue;
			postInvalidate();
		}
		else if(a_nMode == SWIPE_ANIMATION)
		{
			// Each swipe value is added to the offset as a step, so the show keeps moving while
			// the values stay non-zero.
			m_nSlide += a_nValue;
			
			//on recupere le flag quand on "clip" le slide
			//si on est au dessus des bornes
			if(clipSlide())
			{
				//on commence l'animation de défilement
				unshiftAnimation();
			}
			else
			{
				postInvalidate();
			}
		}
	}

	/**
	 * On release after a drag, the offset snaps back to zero, settling on whichever image
	 * clipSlide left current.
	 */
	public void onTouchUp()
	{
		unshiftAnimation();
	}
	
	/**
	 * x and y are screen coordinates, compared against this view's position on screen.
	 */
	public boolean isOver(int x, int y)
	{
		int[] oLocation = new int[2];
		getLocationOnScreen(oLocation);
		
		// Subtracts this view's on-screen origin, then checks the view's own size; the bounds checks
		// below are inclusive on every edge.
		int nLocalX = x - oLocation[0];
		int nLocalY = y - oLocation[1];

		if(	nLocalX >= 0 &&
			nLocalX <= getWidth() &&
			nLocalY >= 0 &&
			nLocalY <= getHeight())
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public void onSwipe(int a_nDirection, float a_fStartX, float a_fStartY, float a_fVelocityX, float a_fVelocityY)
	{
		// Only left and right swipes are handled; any other is ignored.
		if(a_nDirection == FCGestureFilter.SWIPE_LEFT || a_nDirection == FCGestureFilter.SWIPE_RIGHT)
		{
			// Cancels any running unshift or swipe so the new swipe starts from the current
			// offset.
			if(getAnimation() != null)
			{
				getAnimation().cancel();
				setAnimation(null);
			}
			
			FCIntAnimation oAnimation = null;
			if(a_nDirection == FCGestureFilter.SWIPE_LEFT)
			{
				// The start value is 3% of the velocity. A velocity of 2000 gives 60 px per step,
				// negated for a left swipe.
				oAnimation = new FCIntAnimation(this, SWIPE_ANIMATION, (int)(-a_fVelocityX*0.03f), 0);
			}
			else
			{
				oAnimation = new FCIntAnimation(this, SWIPE_ANIMATION, (int)(a_fVelocityX*0.03f), 0);
			}
			
			// Lets onAnimationEnd start the unshift once the 1500 ms swipe finishes without
			// reaching an end.
			oAnimation.setAnimationListener(this);
			
			oAnimation.setDuration(1500);
			startAnimation(oAnimation);
		}
	}

	@Override
	public void onAnimationEnd(Animation a_oAnimation)
	{
		// An exact class comparison, so subclasses of FCIntAnimation are ignored here.
		if(a_oAnimation.getClass() == FCIntAnimation.class)
		{
			if(((FCIntAnimation)a_oAnimation).getMode() == SWIPE_ANIMATION)
			{
				unshiftAnimation();
			}
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
	}
}
