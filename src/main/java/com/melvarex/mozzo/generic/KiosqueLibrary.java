/*
 * Renders a scrollable kiosk that shows issue covers on repeated shelf images, with one button
 * under each cover. A background thread invalidates the view every 30 ms. When the last snapshot
 * has been drawn, it also queues layoutButtons, which copies offset into offsetForDrawing; onDraw
 * uses that value and resets it to -1. Scrolls and swipe animations change offset, and clipOffset
 * bounds it by the number of shelf rows the store's issues fill. onLayout must run before drawing
 * or tapping, because it computes the shelf metrics and the xPositions column pairs. Taps on a
 * cover go through onClick, and both taps and button clicks reach interactWithIssue, which reads,
 * downloads or buys the issue through the controller.
 */
package com.melvarex.mozzo.generic;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.RemoteException;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.utils.FCHardwareAcc;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

public class KiosqueLibrary extends ViewGroup implements SimpleInterpolatorListener, Animation.AnimationListener, View.OnClickListener
{
	/**
	 * Button that carries the issue it acts on; onClick accepts only this exact class and reads
	 * the issue from it.
	 */
	private class KiosqueIssueButton extends MelvarexButton
	{
		public MozzoIssue issue = null;
		public KiosqueIssueButton(Context a_oContext, MozzoIssue a_oIssue)
		{
			super(a_oContext);
			issue = a_oIssue;
		}
	}
	
	private int pageMaxHeight;
	private int pageMaxWidth;
	private int pagePerShelf;
	private int shelfBase;
	private int shelfButtonBase;
	private int shelfHeight;
	private int shelfThickness;
	/**
	 * Left and right x edges of each column: entry 2*i is column i's left edge and 2*i+1 its right
	 * edge, so the array holds two entries per column.
	 */
	private int[] xPositions;
	
	public ContentStore contentStore = null;
	public KiosqueController controller = null;
	
	public boolean kiosqueLoaded = false;
	
	/**
	 * Scroll position in pixels from the top of the content; clipOffset keeps it between 0 and the
	 * content height minus the view height.
	 */
	public float offset = 0;
	/**
	 * -1 means no button layout has copied offset since the last draw; layoutButtons sets it and
	 * onDraw resets it.
	 */
	public float offsetForDrawing = -1;
	public float offsetInDrawing = 0;

	/**
	 * Offset drawn in the previous frame, reused when no new copy arrived, so covers stay aligned
	 * with the buttons last laid out.
	 */
	public float lastOffset = 0;
	
	private boolean hardwareAcc = false;
	
	/**
	 * Index of the ripple animation frame, bouncing between 17 and 69; rippleSens is the step
	 * direction.
	 */
	private int nCurrentRipple = 17;
	private int rippleSens = 1;
	
	public boolean animating = false;
	public boolean scrolling = false;
	public Thread updateThread = null;
	
	/**
	 * Built by setButtons in store order, so button i belongs to the i-th store issue; onSingleTap
	 * relies on this index match.
	 */
	public ArrayList<KiosqueIssueButton> buttons = new ArrayList<KiosqueIssueButton>();
	
	public KiosqueLibrary(Context context, KiosqueController a_oController) 
	{
		super(context);
		controller = a_oController;
		hardwareAcc = FCHardwareAcc.isHardwareAccelerated(this);
		/*
		 * Create the thread on initialization
		 */
		updateThread = new Thread()
		{
			@Override
			public void run() 
			{
				// Runs until the thread is interrupted; an interrupt during the sleep returns and
				// ends the loop.
				while(true)
				{
					
					try 
					{
						Thread.sleep(30);
					} 
					catch (InterruptedException e) 
					{
						return;
					}
					// postInvalidate queues a redraw from this non-UI thread; a new button layout
					// is queued only after onDraw has consumed the previous offset copy.
					postInvalidate();
					if (offsetForDrawing == -1)
						layoutButtons();
				}
			}
		};
		//Start the kiosque animation
		updateThread.start();
		// ViewGroup skips onDraw by default; this turns drawing on.
		setWillNotDraw(false);
	}

	
	@Override
	public  void onDraw(Canvas a_oCanvas)
	{		
		// Use the offset copied by layoutButtons if one is pending; otherwise keep last frame's
		// offset.
		if (offsetForDrawing == -1)
			offsetInDrawing = lastOffset;
		else
			offsetInDrawing = offsetForDrawing;
		
		if (!kiosqueLoaded)
		{
			//KIOSQUE NOT LOADED : Draw background
			MozzoBitmap oBmpBack = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_BACK_KIOSQUE);
			if (oBmpBack != null)
			{
				Paint paint = new Paint();
				Matrix m = new Matrix();
				
				RectF oDst = new RectF(0,0,getWidth(),getHeight());
				//Scale the background image to fit inside the view, aligned to the top left
				m.setRectToRect(new RectF(0,0,oBmpBack.width,oBmpBack.height),oDst,Matrix.ScaleToFit.START);
				paint.setFilterBitmap(true);
				
				// With hardware acceleration the bitmap is painted as a clamped shader filling the
				// destination rect; otherwise it is drawn directly through the matrix.
				if (FCHardwareAcc.isHardwareAccelerated(this))
				{
					/*
					 * NEW RENDERING METHOD FOR HARDWARE ACCELERATION
					 */
					BitmapShader oShader = new BitmapShader(oBmpBack.bmp,Shader.TileMode.CLAMP,Shader.TileMode.CLAMP);
					oShader.setLocalMatrix(m);
					paint.setShader(oShader);
					
					a_oCanvas.drawRect(oDst, paint);					
				}
				else
				{
					a_oCanvas.drawBitmap(oBmpBack.bmp,m,paint);
				}
				// Every draw path in this class clears the fetched bitmap's lock flag once it has
				// finished drawing it.
				oBmpBack.lock = false;
			}
		}
		else
		{
			//KIOSQUE LOADED : draw shelves, items, text, etc, etc
			MozzoBitmap oImg = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_SHELF);
			
			if (oImg != null && oImg.bmp != null)
			{	
				// Shelf image scaled to the full view width, with height kept in ratio: a 768x345
				// image on a 384-wide view gives 172.
				int nDrawnShelfHeight = oImg.height * getWidth() / oImg.width;
				// Start above the top by offset modulo one shelf height so the tiles scroll:
				// offset 400 with 172-high shelves starts at -56, then tiles repeat until past the
				// bottom.
				int nCurrentY = -(((int)offsetInDrawing%nDrawnShelfHeight));
				Rect dstRect = null;
				
				while (nCurrentY < getHeight())
				{
					Matrix m = new Matrix();
					dstRect = new Rect(0,nCurrentY, getWidth(), nCurrentY + nDrawnShelfHeight);
					Paint paint = new Paint();
					paint.setFilterBitmap(true);
					m.setScale((float)dstRect.width()/oImg.width,(float)dstRect.height()/oImg.height);
					m.postTranslate(dstRect.left, dstRect.top);
					
					if (hardwareAcc)
					{
						/*
						 * NEW RENDERING METHOD FOR HARDWARE ACCELERATION
						 */
						BitmapShader oShader = new BitmapShader(oImg.bmp,Shader.TileMode.CLAMP,Shader.TileMode.CLAMP);
						oShader.setLocalMatrix(m);
						paint.setShader(oShader);
						
						a_oCanvas.drawRect(dstRect, paint);
						/*
						 * END NEW RENDERING METHOD
						 */
					}
					else
					{
						a_oCanvas.drawBitmap(oImg.bmp, m,paint);
					}
					
					nCurrentY += nDrawnShelfHeight;
				}			
				oImg.lock = false;
			}
			
			if (!contentStore.ready)
			{	
				//DRAW LOADING
				MozzoBitmap bmp = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_RIPPLE_1+nCurrentRipple);
				// Advance the ripple frame, rising from 17 to 69 and then falling back;
				// drawContents advances it the same way once the store is ready.
				nCurrentRipple += rippleSens;
				if (nCurrentRipple==17)
				{
					rippleSens = 1;
				}else if (nCurrentRipple==69){
					rippleSens = -1;
				}
				
				if (bmp != null)
				{
					MozzoBitmap oBmpBack = bmp;
					Paint oPaint = new Paint();
					Matrix m = new Matrix();
					
					oPaint.setFilterBitmap(GenericConsts.FILTER_BITMAP_STORE);
					
					//Center the loading animation
					m.postTranslate(getWidth()-oBmpBack.width >>1, getHeight()-oBmpBack.height >>1);
					
					if (hardwareAcc)
					{
						/*
						 * NEW RENDERING METHOD FOR HARDWARE ACCELERATION
						 */
						BitmapShader oShader = new BitmapShader(oBmpBack.bmp,Shader.TileMode.CLAMP,Shader.TileMode.CLAMP);
						oShader.setLocalMatrix(m);
						oPaint.setShader(oShader);					
						a_oCanvas.drawRect(0, 0, getWidth(), getHeight(), oPaint);
					}
					else
					{
						a_oCanvas.drawBitmap(oBmpBack.bmp,m,oPaint);
					}
					bmp.lock = false;
				}
			}
			else //Store is ready, let's draw items			
				drawContents(a_oCanvas);
		}
		// Record the offset that was drawn and clear the copy so the update thread queues a fresh
		// button layout.
		lastOffset = offsetInDrawing;
		offsetForDrawing = -1;
	}
	
	/**
	 * Placeholder for an issue without a cover: a dark grey rect, a ripple frame centered in it,
	 * and the header title above it.
	 */
	private void drawGreyCover(Rect dstRect, Canvas canvas, final MozzoIssue issue)
	{
		//No cover image available --> draw gray rect
		Paint grayPaint = new Paint();
		grayPaint.setColor(android.graphics.Color.DKGRAY);
		grayPaint.setStyle(Paint.Style.FILL);
		canvas.drawRect(dstRect, grayPaint);
		
		MozzoBitmap bmp = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_RIPPLE_1+nCurrentRipple);
		
		if (bmp != null)
		{
			MozzoBitmap oBmpBack = bmp;
			Paint oPaint = new Paint();
			Matrix m = new Matrix();
			RectF src = null;
			RectF dst = new RectF();
					
			src = new RectF(0,0,oBmpBack.width,oBmpBack.height);
			
			oPaint.setFilterBitmap(GenericConsts.FILTER_BITMAP_STORE);
			
			// Ripple square side is a quarter of the rect width: a rect 200 wide at left 50 gives
			// side 50, left (200-50>>1)+50 = 125 and right 175.
			dst.left = (dstRect.width()-(dstRect.width()/4) >>1)+dstRect.left;
			dst.right = dst.left + dstRect.width()/4;
			dst.top = (dstRect.height()-(dstRect.width()/4) >>1)+dstRect.top;
			dst.bottom = dst.top + dstRect.width()/4;
			
			m.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
			
			if (hardwareAcc)
			{
				/*
				 * NEW RENDERING METHOD FOR HARDWARE ACCELERATION
				 */
				BitmapShader oShader = new BitmapShader(oBmpBack.bmp,Shader.TileMode.CLAMP,Shader.TileMode.CLAMP);
				oShader.setLocalMatrix(m);
				oPaint.setShader(oShader);		
				
				canvas.drawRect(0, 0, getWidth(), getHeight(), oPaint);
			}
			else
			{	
				canvas.drawBitmap(oBmpBack.bmp,m,oPaint);
			}
			bmp.lock = false;
		}
		
		// Header band height is one eighth of the cover rect's height.
		drawHeaderTitle(canvas, dstRect, dstRect.height()>>3, issue);
	}
	
	/**
	 * Only downloading issues get a bar. Their lengths are refreshed from the remote service
	 * first; if that throws, the previous lengths remain and the bar still draws.
	 */
	private void drawDownloadBar(MozzoIssue currentIssue, Rect dstRect, Canvas canvas)
	{
		if(currentIssue.downloading)
		{
			try
			{
				currentIssue.totalFileLength = controller.remoteService.getFileLength( currentIssue.contentId , null );
				currentIssue.currentTotalLength = controller.remoteService.getCurrentLength( currentIssue.contentId , null);
			} 
			catch (RemoteException e)
			{
				Log.e("MOZZO", "RemoteException caught when asking download service for status on issue (when drawing contents in store component)" , e); 
			}
			
			if( GenericConsts.DRAW_DOWNLOAD_ON_COVER )
			{
				float infoLength = currentIssue.getDownloadedPercent() ;
				
				Paint infoPaint = new Paint(); 
				infoPaint.setAntiAlias(true);
				
				infoPaint.setColor( GenericConsts.DOWNLOAD_BACK_COLOR );
				infoPaint.setStyle(Paint.Style.FILL);
				// Track 8 px high, inset 8 px from the cover's sides and bottom.
				RectF filledRect = new RectF(dstRect.left + 8 , dstRect.bottom - 16, dstRect.right - 8, dstRect.bottom - 8); 
				canvas.drawRoundRect( filledRect , 4 , 4 , infoPaint );
				
				if( infoLength > 0.0f )
				{
					infoPaint.setColor( GenericConsts.DOWNLOAD_MAIN_COLOR );
					// Fill width is the inner track width times the downloaded fraction: a
					// 200-wide cover at 0.5 fills 184*0.5 = 92 px from left+8.
					RectF filledRect2 = new RectF(dstRect.left + 8 , dstRect.bottom - 16, dstRect.left + 8 +(dstRect.right-dstRect.left-16) * infoLength , dstRect.bottom - 8); 
					canvas.drawRoundRect( filledRect2 , 4 , 4 , infoPaint );

					infoPaint.setColor( GenericConsts.DOWNLOAD_SECOND_COLOR );
					// Thinner 2 px highlight strip inside the filled part.
					RectF filledRect3 = new RectF(dstRect.left + 10 , dstRect.bottom - 14, dstRect.left + 4 + (dstRect.right-dstRect.left-20) * infoLength , dstRect.bottom - 12); 
					canvas.drawRoundRect( filledRect3 , 4 , 4 , infoPaint );
				}
				
				infoPaint.setColor( GenericConsts.DOWNLOAD_BORDER_COLOR );
				infoPaint.setStyle(Paint.Style.STROKE);
				RectF filledRect4 = new RectF(dstRect.left + 8 , dstRect.bottom - 16, dstRect.right - 8, dstRect.bottom - 8); 
				canvas.drawRoundRect( filledRect4 , 4 , 4 , infoPaint );
			}
		}
	}
	
	private void drawContents(Canvas canvas)
	{
		nCurrentRipple += rippleSens;
		if (nCurrentRipple==17)
		{
			rippleSens = 1;
		}else if (nCurrentRipple==69){
			rippleSens = -1;
		}
		// Holds the store's library lock for the whole pass over storeIssues.
		synchronized (contentStore.LOCK_LIBRARY)
		{
			Iterator<MozzoIssue> iterator = contentStore.storeIssues.iterator();
			int pageCount = 0;
			// currentY is the bottom edge (shelf base) of the current row in view coordinates;
			// covers hang pageMaxHeight above it.
			int currentY = shelfBase-(int)offsetInDrawing;
			MozzoBitmap bitmap;
			int height = getHeight() ; 
			
			while(iterator.hasNext())
			{
				bitmap = null;
				MozzoIssue currentIssue = iterator.next();
				
				// Draw only covers that overlap the view vertically: bottom below the top edge and
				// top above the bottom edge.
				if( currentY > 0 && currentY - pageMaxHeight < height )
				{
					Rect dstRect = new Rect(xPositions[pageCount<<1], currentY-pageMaxHeight, xPositions[(pageCount<<1)+1], currentY);
					try 
					{
						// Covers are read from disk as contentId + ".png"; a missing file leaves
						// bitmap null, so the grey placeholder is drawn.
						bitmap = MozzoBitmapManager.instance.getFromHD(currentIssue.contentId+ ".png");
					}
					catch (FileNotFoundException e)	{}
					if(bitmap == null)
					{
						drawGreyCover(dstRect, canvas, currentIssue);
					}
					else
					{
						drawRectKeepRatio(canvas, bitmap, dstRect, currentIssue);
					}
					drawDownloadBar( currentIssue , dstRect , canvas ) ;
				}
				else if( currentY - pageMaxHeight >= height )
				{
					// Rows only move downward, so once a cover starts below the view every later
					// one does too.
					return ;
				}
				
				// After pagePerShelf covers, move to the next shelf row and back to column 0.
				pageCount++;
				if(pageCount==pagePerShelf)
				{
					currentY += shelfHeight;
					pageCount = 0;
				}
			}
		}
	}
	
	/**
	 * Fits the bitmap into a_oDst keeping its ratio, centered horizontally and resting on the
	 * rect's bottom edge (the shelf).
	 */
	public void drawRectKeepRatio(Canvas a_oCanvas, MozzoBitmap a_oBitmap, Rect a_oDst, MozzoIssue a_oIssue)
	{
		Paint oPaint = new Paint();
		Matrix oM = new Matrix();
		float fResizeRatio = (float) a_oBitmap.width / a_oDst.width();
		
		// Bitmap filtering is turned on only while neither scrolling nor animating.
		if (!scrolling && !animating)
			oPaint.setFilterBitmap(true);
		
		// If fitting by width overflows the height, fit by height instead: a 600x400 bitmap in
		// 100x150 uses ratio 6 and becomes 100x66, while 400x800 in 100x150 switches to ratio 5.33
		// and becomes 75x150.
		if (a_oBitmap.height/fResizeRatio>a_oDst.height())
		{
			fResizeRatio = (float)a_oBitmap.height / a_oDst.height();
		}
		
		int nNewWidth = (int)(a_oBitmap.width / fResizeRatio);
		int nNewHeight = (int)(a_oBitmap.height / fResizeRatio);
		Rect oDst = new Rect(a_oDst.width()-nNewWidth >>1, a_oDst.height()-nNewHeight >>1, a_oDst.width()+nNewWidth >>1, a_oDst.height()+nNewHeight >>1);
		
		oM.setScale((float)oDst.width()/a_oBitmap.width, (float)oDst.height()/a_oBitmap.height);
		// Translation puts the scaled image at the rect's bottom, horizontally centered.
		oM.postTranslate(a_oDst.left + oDst.left, a_oDst.bottom - oDst.height());
		
		oDst.left += a_oDst.left;
		oDst.right += a_oDst.left;
		oDst.top = a_oDst.bottom - oDst.height();
		oDst.bottom = a_oDst.bottom;
		
		if (hardwareAcc)
		{
			/*
			 * NEW RENDERING METHOD FOR HARDWARE ACCELERATION
			 */
			BitmapShader oShader = new BitmapShader(a_oBitmap.bmp,Shader.TileMode.CLAMP,Shader.TileMode.CLAMP);
			oShader.setLocalMatrix(oM);
			oPaint.setShader(oShader);		
			
			a_oCanvas.drawRect(oDst, oPaint);
		}
		else
			a_oCanvas.drawBitmap(a_oBitmap.bmp,oM,oPaint);

		// drawHeaderTitle moves the passed rect's top upward; here only the local oDst changes.
		drawHeaderTitle( a_oCanvas , oDst , a_oDst.height()>>3 , a_oIssue ) ;
		a_oBitmap.lock = false;
	}
	
	/**
	 * Draws a grey band with centered white text just above rectIn, taking the issue description
	 * or, if it is empty, a date built from publicationDate.
	 */
	private void drawHeaderTitle(Canvas a_oCanvas, Rect rectIn, int nHeaderHeightIn, MozzoIssue a_oIssue)
	{
		String sDescription = null;
		if (a_oIssue.description==null || a_oIssue.description.length()==0)
		{
			// publicationDate is read as year, month and day at fixed positions 0-4, 5-7 and 8-10;
			// a shorter string or non-digits there throws.
			int nYear = Integer.parseInt(a_oIssue.publicationDate.substring(0, 4));
			int nMonth = Integer.parseInt(a_oIssue.publicationDate.substring(5, 7));
			int nDay = Integer.parseInt(a_oIssue.publicationDate.substring(8, 10));
			
			// GregorianCalendar months are 0-based, hence nMonth-1.
			GregorianCalendar oCal = new GregorianCalendar(nYear, nMonth-1, nDay);
			
			oCal.add(Calendar.DAY_OF_YEAR,GenericConsts.DAY_DELAY); //DAY DELAY
			oCal.add(Calendar.MONTH,GenericConsts.MONTH_DELAY); //MONTH DELAY
			
			if (a_oIssue.periodicity.equals("Monthly"))
			{
				sDescription = DateFormat.format("MMMM yyyy", oCal).toString();
				//Uppercase first letter
				sDescription = String.format("%s%s",
						Character.toUpperCase(sDescription.charAt(0)),
						sDescription.substring(1));
			}else if (a_oIssue.periodicity.equals("Weekly") || a_oIssue.periodicity.startsWith("Daily")){
				// Weekly and daily issues show the day; index 3 is the month's first letter after
				// the two-digit day and a space.
				sDescription = DateFormat.format("dd MMMM yyyy", oCal).toString();
				//Uppercase first letter of month
				sDescription = String.format("%s%s%s",
						sDescription.substring(0, 3),
						Character.toUpperCase(sDescription.charAt(3)),
						sDescription.substring(4));
			}else{
				sDescription = DateFormat.format("MMMM yyyy", oCal).toString();
				//Uppercase first letter
				sDescription = String.format("%s%s",
						Character.toUpperCase(sDescription.charAt(0)),
						sDescription.substring(1));
			}
		}else{
			sDescription = a_oIssue.description;
		}
		
		// Reached only with a non-empty string, since an empty description takes the date path.
		sDescription = String.format("%s%s",
				Character.toUpperCase(sDescription.charAt(0)),
				sDescription.substring(1));		

		Paint oPaint = new Paint();
		oPaint.setColor(android.graphics.Color.DKGRAY);
		oPaint.setStyle(Paint.Style.FILL);
		// The band occupies the nHeaderHeightIn pixels just above the rect, and rectIn.top is
		// moved up to its top.
		rectIn.top -= nHeaderHeightIn;
		a_oCanvas.drawRect(new Rect(rectIn.left,rectIn.top,rectIn.right,rectIn.top+nHeaderHeightIn), oPaint);
		oPaint = new Paint();
		
		oPaint.setColor(Color.WHITE);
		oPaint.setTextSize(nHeaderHeightIn>>1);
		oPaint.setAntiAlias(true);
		float textWidth = oPaint.measureText(sDescription);
		// Text is centered horizontally at half the band height, with its baseline three quarters
		// of the way down the band.
		a_oCanvas.drawText(sDescription,rectIn.left +(rectIn.width()>>1) -0.5f*textWidth, rectIn.top+(nHeaderHeightIn>>2)+(nHeaderHeightIn>>1), oPaint);
	}
	
	/**
	 * Metrics are computed only when the bounds change and scale with width against a 768 px
	 * reference: width 768 gives shelfHeight 345 and pageMaxHeight 241.
	 */
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
		if (changed)
		{
			
			pageMaxHeight = (int) (241.5f * (r-l) / 768.0f);
			shelfHeight = (int) (345.0f * (r-l) / 768.0f);
			shelfBase = (int) (298.0f * (r-l) / 768.0f);
			shelfButtonBase = (int) (326.0f * (r-l) / 768.0f);
			shelfThickness = (int)(42.0f * (r-l) / 768.0f);
			pageMaxWidth = r-l >>2;
			
			pagePerShelf = 0;
			// Three columns when a quarter of the width is at least 100 px (width 400 or more);
			// otherwise two columns each 35% wide.
			if (pageMaxWidth>=100)
				pagePerShelf = 3;
			else
			{
				pageMaxWidth = (r-l)*35/100;
				pagePerShelf = 2;
			}
			
			if (pagePerShelf==2) 
			{
				// Two columns spanning 7.5-42.5% and 57.5-92.5% of the width.
				xPositions = new int[4];
				
				xPositions[0] = (r-l)*75/1000;
				xPositions[1] = (r-l)*425/1000;
				xPositions[2] = (r-l)*575/1000;
				xPositions[3] = (r-l)*925/1000;
			}else{
				// Three columns spanning 5-30%, 37.5-62.5% and 70-95% of the width.
				xPositions = new int[6];
				
				xPositions[0] = (r-l)*5/100;
				xPositions[1] = (r-l)*30/100;
				xPositions[2] = (r-l)*375/1000;
				xPositions[3] = (r-l)*625/1000;
				xPositions[4] = (r-l)*700/1000;
				xPositions[5] = (r-l)*95/100;
				
			}
		}
	}
	
	/**
	 * Runs on the UI thread through post. It copies offset so the buttons and the next draw use
	 * the same value, then relabels each button by priority: downloading, on disk,
	 * owned/free/subscribed, else buy.
	 */
	public void layoutButtons()
	{
		post(new Runnable() {
			
			@Override
			public void run() {
				synchronized (buttons) {
					offsetForDrawing = offset;
					Iterator<KiosqueIssueButton> iterator = buttons.iterator();
					int nCurrentY =(int)(shelfButtonBase-offsetForDrawing);
					KiosqueIssueButton current = null;
					int nPageCount = 0;
					while(iterator.hasNext())
					{
						current = iterator.next();
						if( current.issue.downloading )
						{
							current.setText(GenericConsts.DOWNLOADING_TEXT);
						}
						else if (current.issue.isOnHD(getContext()))
							current.setText(GenericConsts.READ_TEXT);
						else if (current.issue.owned || current.issue.price==0 || current.issue.subscribed)
							current.setText(GenericConsts.DOWNLOAD_TEXT);
						else
							current.setText(GenericConsts.BUY_TEXT);
						// Width is left free; height is fixed to the shelf thickness.
						current.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(shelfThickness, View.MeasureSpec.EXACTLY));
						// Centered on the column midpoint and on nCurrentY: column 38..230 with a
						// button 80 wide gives left (38+230-80)>>1 = 94 and right (268+80)>>1 =
						// 174.
						current.layout(xPositions[nPageCount<<1]+xPositions[(nPageCount<<1)+1]-current.getMeasuredWidth()>>1,nCurrentY-(current.getMeasuredHeight()>>1),(xPositions[nPageCount<<1]+xPositions[(nPageCount<<1)+1])+current.getMeasuredWidth()>>1,(current.getMeasuredHeight()>>1)+nCurrentY);
						nPageCount++;
						if(nPageCount==pagePerShelf)
						{
							nCurrentY += shelfHeight;
							nPageCount = 0;
						}
					}
				}
			}
		});
	}
	
	/**
	 * Hit test in screen coordinates, edges included.
	 */
	public boolean isOver(float x, float y)
	{
		int[] location = new int[2];
		getLocationOnScreen(location);
		return (x>=location[0] && x<=(location[0]+getWidth()) && y>=location[1] && y<=(location[1]+getHeight()));
	}
	
	/**
	 * Replaces any running animation with an interpolation from -velocityY down to 0 lasting 0.75
	 * times the vertical speed; each step reaches valueInterpolated.
	 */
	public void onSwipe(int a_nDirection, float a_fVelocityX, float a_fVelocityY)
	{
		if (!kiosqueLoaded)
			return;
		clearAnimation();
		animating = false;
		SimpleInterpolator interpolator = new SimpleInterpolator(this, -a_fVelocityY, 0);
		interpolator.setDuration((int)Math.abs(0.75f*a_fVelocityY));
		interpolator.setAnimationListener(this);
		startAnimation(interpolator);
	}

	private boolean clipOffset()
	{
		if (!kiosqueLoaded)
			return false;
		int nCount = 0;
		synchronized (contentStore.LOCK_LIBRARY)
		{
			nCount = contentStore.storeIssues.size();	
		}
		// Row count rounds up: 7 issues at 3 per shelf give 3 rows; with shelfHeight 345 and view
		// height 800 the maximum offset is 235.
		int nMaxHeight = nCount/pagePerShelf;
		
		if ((nCount%pagePerShelf)!=0)
			nMaxHeight++;
		
		if (offset>shelfHeight*nMaxHeight-getHeight())
			offset = shelfHeight*nMaxHeight-getHeight();
		// Applied after the upper clamp, so content shorter than the view pins the offset to 0.
		if (offset<0)
			offset = 0;
		return false;
	}
	
	public void stopScrolling()
	{
		scrolling = false;
	}
	
	@Override
	public void valueInterpolated(float value)	{
		// Each step adds 4% of the interpolated value, truncated: -1000 adds -40.
		offset += (int)(value*0.04f);
		if (clipOffset())
			stopScrolling();
	}

	public void onScroll(float distX, float distY)
	{
		if (!kiosqueLoaded)
			return;
		
		// Marks manual scrolling; it is cleared by stopScrolling when an animation that had
		// started ends.
		scrolling = true;
		offset += distY;
		clipOffset();
	}
		
	/**
	 * Converts the tap to view coordinates, finds the column whose x range strictly contains it,
	 * then the shelf row from (offset + y) / shelfHeight.
	 */
	public void onSingleTap(float x, float y)
	{
		int[] location = new int[2];
		getLocationOnScreen(location);
		x -= location[0];
		y -= location[1];
		
		int col = 0;
		while (col < pagePerShelf
				&& !(x > xPositions[col<<1] && x < xPositions[(col<<1)+1]))
			col++;
		if (col < pagePerShelf)
		{
			int tempY = (int)(offset + y);
			int shelfOffset = tempY % shelfHeight;
			// Accept only taps inside the cover band of a row: with shelfBase 298 and
			// pageMaxHeight 241, offset 0 and y 400 give 55, below 57 so rejected; y 500 gives 155
			// on row 1, so button 1*pagePerShelf+col.
			if (shelfOffset < shelfBase && shelfOffset > shelfBase - pageMaxHeight)
			{
				final int shelf = tempY / shelfHeight;
				if (shelf*pagePerShelf + col < buttons.size())
					onClick(buttons.get(shelf*pagePerShelf + col));
			}
		}
	}

	
	@Override
	public void onAnimationEnd(Animation animation)
	{
		// Scrolling is cleared only if onAnimationStart ran for this animation.
		if (animating)
		{
			stopScrolling();
		}
		animating = false;	
	}
	
	@Override
	public void onAnimationRepeat(Animation animation)
	{

	}

	@Override
	public void onAnimationStart(Animation animation)
	{
		animating = true;
	}

	/**
	 * On the UI thread, removes every existing button and creates one per store issue in store
	 * order. It locks buttons first and then the library.
	 */
	public void setButtons()
	{
		post(new Runnable() {	
			@Override
			public void run()
			{
				synchronized (buttons) {
					Iterator<KiosqueIssueButton> iterator = buttons.iterator();
					while(iterator.hasNext())
					{
						KiosqueIssueButton current = iterator.next();
						KiosqueLibrary.this.removeView(current);
					}
					buttons.clear();
					synchronized (contentStore.LOCK_LIBRARY) {
						Iterator<MozzoIssue> storeIterator = contentStore.storeIssues.iterator();
						while(storeIterator.hasNext())
						{
							MozzoIssue storeIssue = storeIterator.next();
							KiosqueIssueButton btn = new KiosqueIssueButton(getContext(), storeIssue);
							if (storeIssue.isOnHD(getContext()))
								btn.setText(GenericConsts.READ_TEXT);
							else
								btn.setText(GenericConsts.DOWNLOAD_TEXT);
							btn.setOnClickListener(KiosqueLibrary.this);
							buttons.add(btn);
							addView(btn);
						}
					}
				}
			}
		});
	}
	
	private void interactWithIssue( MozzoIssue currentIssue )
	{
		// Does nothing while the controller shows a download popup.
		if( controller.downloadPopup == null )
		{
			boolean onHD = currentIssue.isOnHD( getContext().getApplicationContext() ) ;
			
			if( currentIssue.downloading )
			{
				controller.downloadIssue( currentIssue ) ;
			}
			else if( onHD )
			{
				controller.readIssue( currentIssue ) ;					
			}
			else if( !controller.buyIssue( currentIssue ) )
			{
				// A subscribed issue not yet owned is marked owned, and a paid one is also
				// requested through the subscription; its payment flag is cleared.
				if( currentIssue.subscribed && !currentIssue.owned )
				{
					if( currentIssue.subscribed && !currentIssue.owned && currentIssue.price != 0.0f )
					{
						contentStore.getBySubscription( currentIssue ) ;
					}
					
					currentIssue.owned = true ;
					currentIssue.paymentInProgress = false ;
				}
				
				if( currentIssue.owned )
				{
					// The wait dialog appears only for an issue that was already owned with a
					// payment in progress, since the subscription branch clears that flag.
					if( currentIssue.paymentInProgress )
					{
						if( controller.waitDialog != null )
						{
							controller.waitDialog.dismiss() ;
						}
						
						controller.waitDialog = ProgressDialog.show( controller.getContext() , "" , GenericConsts.WAIT_CONF , true ) ;
					}
					
					
					// The download is started on a separate thread.
					Thread oDownloadIssueThread = new Thread()
					{
						@Override
						public void run() 
						{	
							controller.downloadIssue( currentIssue ) ;
						}
					} ;
					
					oDownloadIssueThread.start() ;
				}
			}
		}
	}
	
	@Override
	public void onClick(View v)
	{
		// Exact class match, so only KiosqueIssueButton clicks reach interactWithIssue.
		if (v.getClass()==KiosqueIssueButton.class)
		{
			final KiosqueIssueButton button = (KiosqueIssueButton)v;
			interactWithIssue(button.issue);
		}			
	}
}
