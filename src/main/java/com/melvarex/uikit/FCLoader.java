/*
 * Plays a frame animation whose frames are consecutive resource ids starting at m_nStartResId.
 * startAnimation starts a thread that asks the view to redraw every 15 ms and steps the frame
 * index back and forth. The draw methods, called from that view's drawing code, paint the current
 * frame.
 */
package com.melvarex.uikit;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import com.melvarex.bitmap.FCBitmap;
import com.melvarex.bitmap.FCBitmapDrawing;
import com.melvarex.bitmap.FCBitmapManager;
import com.melvarex.utils.FCException;

public class FCLoader
{
	public int 							m_nStartResId = -1;
	public int							m_nFrameNumber;
	public int							m_nCurrentFrame;
	/**
	 * Step direction, either +1 or -1.
	 */
	public int							m_nSens = 1;
	/**
	 * Volatile because the animation thread reads it on each pass to decide whether to keep
	 * looping.
	 */
	public volatile boolean				m_bAnimate = false;
	public View							m_oView = null;
		
	public synchronized void startAnimation(View a_oView, int a_nResourceId, int a_nFrameNumber)
	{
		if (a_oView == null)
			return;
		
		m_oView = a_oView;
		m_nFrameNumber = a_nFrameNumber;
		m_nStartResId = a_nResourceId;
		m_nCurrentFrame = 0;
		// Starting at -1 on frame 0 flips the step to +1 on the first tick, so the frames run up
		// to m_nFrameNumber-1 and back down. With 3 frames the order is 0,1,2,1,0,1…
		m_nSens = -1;
		Thread oAnimationThread = new Thread()
		{
			public void run()
			{
				while (m_bAnimate)
				{
					try
					{
						Thread.sleep(15);
					}
					catch (Exception e)
					{
						// An interrupt ends the loop after the current pass.
						m_bAnimate = false;
					}
					m_oView.postInvalidate();
					if (m_nCurrentFrame == m_nFrameNumber - 1 || m_nCurrentFrame == 0)
					{
						m_nSens *= -1;
					}
					m_nCurrentFrame += m_nSens;
				}	
			}
		};

		m_bAnimate = true;				
		oAnimationThread.start();					

	}

	
	public void drawCenteredNoTransformation(Canvas a_oCanvas, int a_nWidth, int a_nHeight, boolean a_bHardwareAcc)
	{
		try
		{
			FCBitmap oFrame = FCBitmapManager.g_oInstance.getFromResources(m_nCurrentFrame + m_nStartResId);
			
			if (oFrame != null)
			{
				// Centres the frame at its natural size: a 40-wide frame in a 200-wide area spans
				// 80 to 120.
				FCBitmapDrawing.drawBitmapFillRect(a_oCanvas, oFrame, new RectF (0, 0, oFrame.m_nWidth, oFrame.m_nHeight), new RectF((a_nWidth - oFrame.m_nWidth) >>1, (a_nHeight - oFrame.m_nHeight) >>1, (a_nWidth + oFrame.m_nWidth) >>1, (a_nHeight + oFrame.m_nHeight) >>1), a_bHardwareAcc, null);	
			}
		}
		catch (FCException e) 
		{
		}
	}
	
	
		

	public void drawCenteredAt(Canvas a_oCanvas, int a_nX, int a_nY, boolean a_bHardwareAcc)
	{
		try
		{
			FCBitmap oFrame = FCBitmapManager.g_oInstance.getFromResources(m_nCurrentFrame + m_nStartResId);
			
			if (oFrame != null)
			{
				// Both halves are shifted down, so an odd size loses one pixel: a width of 41 is
				// drawn into a 40-wide box.
				FCBitmapDrawing.drawBitmapFillRect(a_oCanvas, oFrame, new RectF (0, 0, oFrame.m_nWidth, oFrame.m_nHeight), new RectF(a_nX - (oFrame.m_nWidth>>1), a_nY  - (oFrame.m_nHeight>>1), a_nX + (oFrame.m_nWidth>>1), a_nY + (oFrame.m_nHeight>>1)), a_bHardwareAcc, null);
			}
			
		}
		catch (FCException e) 
		{
		}
	}	
}
