/*
 * Hosts the kiosk screen as one ViewGroup: a header, a store pane and a library pane, with
 * download, delete, supplement and info overlays laid over them, and it routes each gesture to the
 * topmost of these. The constructor moves old files, starts and binds the download service, builds
 * the panes and the ContentStore, and sets up Google or Amazon billing. A polling thread from
 * startUpdateThread asks the service, under LOCK_SERVICE, whether each issue is still downloading,
 * moves finished ones into the library and redraws. Reading opens the local copy unless server
 * file info marks it stale; buying runs billing on worker threads and posts dialogs back to the UI
 * thread.
 */
package com.melvarex.mozzo.generic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.at.ATParams;
import com.flurry.android.FlurryAgent;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.utils.FCGestureFilter;
import com.melvarex.utils.FCGestureListener;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.service.IRemoteService;
import com.melvarex.mozzo.service.RemoteService;
import com.melvarex.mozzo.service.amazonbilling.AmazonBillingService;
import com.melvarex.mozzo.service.googlebilling.BillingRequest;
import com.melvarex.mozzo.service.googlebilling.BillingService;
import com.melvarex.mozzo.service.googlebilling.MozzoDatabase;
import com.melvarex.mozzo.service.googlebilling.ResponseHandler;
import com.melvarex.mozzo.utils.MozzoUID;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalPayment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Acts as its own content-store listener, gesture listener, content-store controller and
 * download-popup listener, so the child panes, the gesture filter and ContentStore all call back
 * into this one object.
 */
public class LibraryController extends ViewGroup implements ContentStoreListener, FCGestureListener, ContentStoreController, DownloadPopupListener
{
	/**
	 * Payment channel codes; googlePayment reports PAYMENT_GOOGLE to
	 * contentStore.purchasedIssueGGL.
	 */
	public static final int PAYMENT_PAYPAL = 0;
	public static final int PAYMENT_GOOGLE = 1;
	public static final int PAYMENT_CANCEL = 2;
	private Context context;
	
  /**
   * Parameter types of startIntentSender(IntentSender, Intent, int, int, int), which both billing
   * threads look up by reflection on the context's class.
   */
  private static final Class<?>[] START_INTENT_SENDER_SIG =new Class[] { IntentSender.class, Intent.class,int.class, int.class, int.class } ;

	
	// Layout
	public  LibraryHeader 	   header			 = null;
	public  LibraryStore 	   store			 = null;
	public  Library 		   library			 = null;
	public  ContentStore 	   contentStore		 = null;
	public  DownloadPopup 	   downloadPopup	 = null;
	public  DeletePopup 	   deletePopup		 = null;
	public  IRemoteService     remoteService	 = null;
	public  RemoteServiceConnection conn		 = null;
	/**
	 * Guards remoteService: the connection callbacks, checkDL, downloadIssue and close all hold it
	 * while they set, clear or call the binder.
	 */
	public  Object 			   LOCK_SERVICE		 = new Object();
	/**
	 * Cleared by startUpdateThread to stop the previous polling thread and set again by the new
	 * thread when it starts. It is volatile so the loop sees a change made on another thread.
	 */
	public  volatile boolean   running			 = false;		
	/**
	 * While set, the polling thread skips both the download checks and the redraw but keeps
	 * sleeping.
	 */
	public  volatile boolean   reading			 = false;
	private Thread 			   updateThread;
	public  FCGestureFilter gestureFilter;
	/**
	 * PayPal library setup runs only once per controller.
	 */
	private boolean 		   m_bPayPalInit 	 = false;
	/**
	 * Set by buyIssue before choosePaymentType reads it. The Google download thread clears it once
	 * downloadIssue returns.
	 */
	public 	MozzoIssue 		   purchasedIssue 	 = null;
	/**
	 * The single progress dialog shared by read, download and payment flows. closeWaitDialog
	 * dismisses it and nulls the field.
	 */
	public  ProgressDialog 	   waitDialog 		 = null;
	/**
	 * Set only after checkBillingSupported passes in googlePayment, so later purchases skip that
	 * check.
	 */
	private boolean 		   m_bGooglePaymentInit = false;
	public BillingService 	   billingService 	 = null;
	private AmazonBillingService amazonBillingService;

	public SupplementView 	   supplementView  	 = null;
	public InfoPopup 	   	   infoPopup		 = null;
	/**
	 * When true, every gesture handler here except onTouchDown's popupTouched update ignores
	 * input.
	 */
	public volatile boolean    inhibateEvents	 = false;
	/**
	 * Measured and laid out at full size in onMeasure and onLayout. It is not added as a child
	 * here.
	 */
	public View 			   onTopView		 = null;
	/**
	 * Computed in onMeasure as width > height. onLayout uses it to place the library on the right
	 * or at the bottom.
	 */
	public boolean			   landscape;
	// a popup was open when the finger went down: its tap is the popup's, even once it is closed
	protected boolean		   popupTouched		 = false;
	
	/**
	 * With useXML false, no header, panes or ContentStore are built. Methods such as
	 * updateUIOnDownload, onSwipe and onMeasure's store sizing dereference them, so they expect
	 * useXML to be true.
	 */
	public LibraryController(Context context, String appID, boolean useXML, boolean isKiosqueMode)
	{
		super(context);
		
		this.context = context;
		
		try {
			// Any failure while moving files is logged and startup continues with the files as
			// they are.
			MozzoFileProxy.moveDirContents( MozzoConsts.MOZZO_OLD_DIR, MozzoConsts.MOZZO_DIR);
		} catch (Exception e) {
			Log.e("MOZZO", "JSONException caught while moving files", e);
		}
		
		// binding service
		Intent i = new Intent(getContext(), RemoteService.class);
		// Starting the service as well as binding it lets it keep downloading after unbinding.
		// onServiceConnected fills remoteService later and asynchronously, so remoteService is
		// null right after construction.
		getContext().startService(i);
		if (conn == null)
		{
			conn = new RemoteServiceConnection();
			getContext().startService(i);
			getContext().bindService(i, conn, Context.BIND_AUTO_CREATE);
		}
		
		// setting up listener
		gestureFilter = new FCGestureFilter((Activity) getContext(), this);
		
		// building screen
		if (useXML)
		{
			header 		  = new LibraryHeader (context, this, GenericConsts.KIOSQUE_MASTER);
			store  		  = new LibraryStore(context, this);
			library 	  = new Library(context, this);
			
			// Children are drawn in the order they are added, so the header, added last, draws
			// over the store and library.
			addView(store);
			addView(library);
			addView(header);
		}
		
		// Google billing wins when both flags are on; Amazon is set up only when Google is off.
		// ResponseHandler.controller is a static hook that lets billing responses reach this
		// controller.
		if(GenericConsts.ACTIVATE_GGL){
			// Google Play Payment Support
			billingService = new BillingService();
			billingService.setContext(getContext());
			billingService.bindToMarketBillingService();
			ResponseHandler.controller = this;
		}
		else if(GenericConsts.ACTIVATE_AMAZON){
			// Amazon Payment Support
			amazonBillingService = new AmazonBillingService(this, context);
		}
		// The ContentStore is built after billing setup and receives this controller as its
		// listener and controller.
		if (useXML)
		{

			// building store
			contentStore  = new ContentStore(this, appID, isKiosqueMode);
			contentStore.initialize(this, context);

			// Store and library share one ContentStore instance, so issue lists and library
			// membership stay consistent between the two panes.
			store.contentStore = contentStore;
			library.contentStore = contentStore;
			
		}
		// ViewGroups skip their own drawing by default; clearing this flag lets this view draw.
		setWillNotDraw(false);
	}
	
	/**
	 * Stops the previous poller by clearing running, then busy-waits in 15 ms steps until it
	 * exits. The caller therefore blocks for up to one of that thread's sleeps (150 ms once the
	 * store is ready) plus one pass.
	 */
	public void startUpdateThread()
	{
		running = false;
		while ((updateThread != null) && updateThread.isAlive())
		{
			try
			{
				Thread.sleep(15);
			}
			catch (InterruptedException e)
			{
			}
		}
		updateThread = new Thread()
		{
			// For each issue that is free, or owned with no payment pending, and that is either
			// not yet in the library or marked downloading, asks the service whether its download
			// continues. The whole pass holds LOCK_SERVICE so the binder cannot be cleared
			// mid-loop, and it does nothing while remoteService is null.
			private void checkDL(ArrayList<MozzoIssue> listIssues)
			{
				Iterator<MozzoIssue> i = listIssues.iterator();
				synchronized(LOCK_SERVICE)
				{
					while (i.hasNext())
					{
						MozzoIssue oIssue = i.next();
						if (remoteService != null)
						{
							if ((oIssue.price == 0) || 
									(oIssue.owned && !oIssue.paymentInProgress))
							{
								if (!contentStore.libraryIssues.contains(oIssue) || oIssue.downloading)
								{
									try
									{
										// The snapshot catches the finishing edge. If the last
										// pass saw downloading and the service now says no, the
										// issue is added to the library only if its file is on
										// disk. On later passes it is in the library and no longer
										// downloading, so it is skipped and added only once.
										boolean wasdownloading = oIssue.downloading;
										if (remoteService.isDownloading(oIssue.contentId))
										{
											oIssue.downloading = true;
										}
										else
										{
											oIssue.downloading = false;
											if (wasdownloading)
											{
												if (oIssue.isOnHD(getContext()))
												{
													contentStore.addToLibrary(oIssue);
												}
											}
										}
									}
									catch (RemoteException e)
									{
										Log.e("MOZZO", "Remote exception caught while checking downloads", e);
									}
								}
							}
						}
					}
				}

			}

			// Each pass checks the regular, special and every supplement issue list once the store
			// is ready, then redraws the panes. It repeats until running is cleared.
			public void run()
			{
				running = true;
				while (running)
				{
					if (!reading)
					{
						if ((contentStore != null) && (contentStore.ready))
						{
							checkDL(contentStore.storeIssues);
							checkDL(contentStore.storeIssuesSpecial);
							Iterator<ArrayList<MozzoIssue>> it = contentStore.supplements.values().iterator();
							while (it.hasNext())
								checkDL( it.next());
						}
						updateUIOnDownload();
					}

					try
					{
						// Polls every 150 ms once the store is ready, and every 15 ms before that,
						// so readiness is noticed quickly.
						if ((contentStore != null) && (contentStore.ready))
							Thread.sleep(150);
						else
							Thread.sleep(15);
					}
					catch (InterruptedException e)
					{
						Log.e("MOZZO", "Interrupted exception caught in the thread that updates the download status", e);
					}
				}
				updateThread = null;
			}
		};
		updateThread.start();
	}

	

	
	/**
	 * Receives the binder callbacks requested by bindService in the constructor.
	 */
	class RemoteServiceConnection implements ServiceConnection
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder boundService )
		{
			synchronized (LOCK_SERVICE)
			{
				// Wraps the raw IBinder in the AIDL proxy, then announces this client to the
				// service. close() later sends false.
				remoteService = IRemoteService.Stub.asInterface(boundService);

				try
				{
					remoteService.clientConnected(true);
				}
				catch (RemoteException e)
				{
					Log.e("MOZZO", "Remote exception caught on connecting to the download service", e);
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			synchronized (LOCK_SERVICE)
			{
				// After a disconnect, checkDL skips its checks and downloadIssue shows its error
				// dialog until the service reconnects.
				remoteService = null;
			}
		}
	}
	
	/**
	 * Called from the polling thread, so it uses postInvalidate, which may be called off the UI
	 * thread. Store, library and header must already exist.
	 */
	protected void updateUIOnDownload()
	{
		store.postInvalidate();
		library.postInvalidate();
		if (downloadPopup != null)
		{
			downloadPopup.panel.postInvalidate();
			downloadPopup.progressBarGeneral.postInvalidate();
			downloadPopup.progressBarUnit.postInvalidate();
		}
		if (supplementView != null)
			supplementView.postInvalidate();
		store.info.postInvalidate();
		header.postInvalidate();
	}

	public void initializeStore()
	{
		store.initialize();
	}

	/**
	 * On the first launch with a non-zero size, records FIRST_LAUNCH=false and shows dialog 17 if
	 * either side is under 480 px. For example, 320x480 shows it, but 480x800 does not. Because
	 * the flag is stored, this happens once per install.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		SharedPreferences pref = getContext().getSharedPreferences(GenericConsts.APP_ID, Context.MODE_PRIVATE);
		boolean first = pref.getBoolean("FIRST_LAUNCH", true);
		if ((getWidth() > 0) && (getHeight() > 0) && (first))
		{
			SharedPreferences.Editor edt = pref.edit();
			edt.putBoolean("FIRST_LAUNCH", false);
			edt.commit();
			if ((getWidth() < 480) || (getHeight() < 480))
				((Activity) getContext()).showDialog(17);
		}
		if (onTopView != null)
			onTopView.layout(0, 0, getWidth(), getHeight());
		// Panes are repositioned only when the bounds changed. The header spans the top and
		// overlaps the store's top edge, since the store also starts at y=0. In landscape the
		// library is a right-hand column at full height; in portrait it is a bottom strip, with
		// the store filling the rest.
		if (changed)
		{
			if ((header != null) && (library != null) && (store != null))
			{
				header.layout(0, 0, r, header.getMeasuredHeight());
				if (landscape)
				{
					library.layout(r - library.getMeasuredWidth(), 0, r, b);
					store.layout(0, 0, r - library.getMeasuredWidth(), b);
				}
				else
				{
					library.layout(0, b - library.getMeasuredHeight(), r, b);
					store.layout(0, 0, r, b - library.getMeasuredHeight());
				}
			}
		}
		// Overlays are laid out on every pass to cover the full bounds, so they always sit over
		// the panes.
		if (downloadPopup != null)
		{
			downloadPopup.layout(l, t, r, b);
		}
		if (deletePopup != null)
		{
			deletePopup.layout(l, t, r, b);
		}
		if (supplementView != null)
			supplementView.layout(l, t, r, b);
		if (infoPopup != null)
			infoPopup.layout(l, t, r, b);
		postInvalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Sets this view's own measured size from the specs; the children are measured below.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);

		if (onTopView != null)
			onTopView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
		
		landscape = w > h;

		if (header != null)
		{
			// A forced height other than -1 wins. Otherwise the height is a ratio of the total
			// height, clamped to the min and max. If the ratio were 0.1, h=800 would give 80
			// before clamping.
			int headerHeight = 0;
			
			if (GenericConsts.FORCE_HEADER_HEIGHT != -1) {
				headerHeight = GenericConsts.FORCE_HEADER_HEIGHT;
			} else {
				headerHeight = (int) (h * GenericConsts.RATIO_HEADER_HEIGHT);
				if (headerHeight > GenericConsts.MAX_HEADER_HEIGHT) {
					headerHeight = GenericConsts.MAX_HEADER_HEIGHT;
				} else if (headerHeight < GenericConsts.MIN_HEADER_HEIGHT) {
					headerHeight = GenericConsts.MIN_HEADER_HEIGHT;
				}
			}

			header.landscape = landscape;

			header.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(headerHeight, MeasureSpec.EXACTLY));
			
		}

		if ((library != null) && (store != null))
		{
			int w2 = w, h2 = h;
			
			/* 
			 * Calculating library width or height
			 */
			
			
			int libWidth = 0;
			int libHeight = 0;

			// The library gets a clamped fraction of the width in landscape, or of the height in
			// portrait. The store gets the remainder. For example, landscape w=1280 with a 300 px
			// library leaves the store 980 px wide at full height.
			if (landscape)
			{
				if (GenericConsts.LANDSCAPE_FORCE_LIBRARY_WIDTH != -1) {
					libWidth = GenericConsts.LANDSCAPE_FORCE_LIBRARY_WIDTH;
				} else {
					libWidth = (int) (w * GenericConsts.LANDSCAPE_RATIO_LIBRARY_WIDTH);
					if (libWidth > GenericConsts.LANDSCAPE_MAX_LIBRARY_WIDTH) {
						libWidth = GenericConsts.LANDSCAPE_MAX_LIBRARY_WIDTH;
					} else if (libWidth < GenericConsts.LANDSCAPE_MIN_LIBRARY_WIDTH) {
						libWidth = GenericConsts.LANDSCAPE_MIN_LIBRARY_WIDTH;
					}
				}
				libHeight = h;
			}
			else
			{	
				if (GenericConsts.PORTRAIT_FORCE_LIBRARY_HEIGHT != -1) {
					libHeight = GenericConsts.PORTRAIT_FORCE_LIBRARY_HEIGHT;
				} else {
					libHeight = (int) (h * GenericConsts.PORTRAIT_RATIO_LIBRARY_HEIGHT);
					if (libHeight > GenericConsts.PORTRAIT_MAX_LIBRARY_HEIGHT) {
						libHeight = GenericConsts.PORTRAIT_MAX_LIBRARY_HEIGHT;
					} else if (libHeight < GenericConsts.PORTRAIT_MIN_LIBRARY_HEIGHT) {
						libHeight = GenericConsts.PORTRAIT_MIN_LIBRARY_HEIGHT;
					}
				}
				libWidth = w;
			}

			if (landscape)
			{
				w2 = w - libWidth;
			}
			else
			{
				h2 = h - libHeight;
			}
			library.landscape = landscape;
			// This is the header's height from the last layout, not the value just measured, so it
			// is 0 before the first layout. The header must exist whenever library and store do.
			library.headerHeight = header.getHeight();
			library.measure(MeasureSpec.makeMeasureSpec(libWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(libHeight, MeasureSpec.EXACTLY));
			store.landscape = landscape;
			store.measure(MeasureSpec.makeMeasureSpec(w2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h2, MeasureSpec.EXACTLY));
		}

		if (downloadPopup != null)
		{
			downloadPopup.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		}
		if (deletePopup != null)
		{
			deletePopup.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		}
		if (supplementView != null)
			supplementView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		if (infoPopup != null)
			infoPopup.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
	}

	/**
	 * Callback from ContentStore once its data is loaded: fills the store pane and redraws it.
	 */
	@Override
	public void contentStoreInitialized()
	{
		store.initialize();
		store.postInvalidate();
	}

	/**
	 * Download and delete popups swallow swipes. Otherwise the info popup takes priority, then the
	 * supplement view, then whichever pane the gesture started over, testing the store first.
	 */
	@Override
	public void onSwipe(int direction, float startX, float startY, float velocityX, float velocityY)
	{
		if ((!inhibateEvents) && (downloadPopup == null) && (deletePopup == null))
		{
			if (infoPopup != null)
				infoPopup.onSwipe(direction, startX, startY, velocityX, velocityY);
			else if (supplementView != null)
			{
				supplementView.onSwipe(direction, startX, startY, velocityX, velocityY);
			}
			else if (store.isOver(startX, startY, true))
			{
				store.onSwipe(direction, velocityX, velocityY);
			}
			else if (library.isOver(startX, startY))
			{
				library.onSwipe(direction, velocityX, velocityY);
			}
		}
	}

	@Override
	public void onDoubleTap(float x, float y)
	{
		// Acts only with no overlay open, and only stops the scrolling of the pane under the
		// finger.
		if ((!inhibateEvents) && (downloadPopup == null) && (deletePopup == null) && (supplementView == null) && (infoPopup == null))
		{
			if (store.isOver(x, y, true))
			{
				if (store.scrolling)
				{
					store.stopScrolling();
				}
			}
			else if (library.isOver(x, y))
			{
				if (library.scrolling)
				{
					library.stopScrolling();
				}
			}
		}
	}

	/**
	 * Uses the same priority as onSwipe, with the hit test done at the scroll's start point.
	 */
	@Override
	public void onScroll(float distX, float distY, float startX, float startY)
	{
		if ((!inhibateEvents) && (downloadPopup == null) && (deletePopup == null))
		{
			if (infoPopup != null)
				infoPopup.onScroll(distX, distY, startX, startY);
			else if (supplementView != null)
				supplementView.onScroll(distX, distY, startX, startY);
			else if (store.isOver(startX, startY, true))
				store.onScroll(distX, distY);
			else if (library.isOver(startX, startY))
				library.onScroll(distX, distY);
		}
	}

	/**
	 * Taps still go through when an info or supplement view is open now. On a scrolling pane, the
	 * first tap only stops the scroll; the next tap selects.
	 */
	@Override
	public void onSingleTap(float x, float y)
	{
		if ((!inhibateEvents) && (downloadPopup == null) && (deletePopup == null) && (!popupTouched || (infoPopup != null) || (supplementView != null)))
		{
			if (infoPopup != null)
				infoPopup.onSingleTap(x, y);
			else if (supplementView != null)
				supplementView.onSingleTap(x, y);
			else if (store.isOver(x, y, true))
			{
				if (store.scrolling)
					store.stopScrolling();
				else
					store.onSingleTap(x, y);
			}
			else if (library.isOver(x, y))
			{
				if (library.scrolling)
					library.stopScrolling();
				else
					library.onSingleTap(x, y);
			}
		}
	}

	/**
	 * Pinch gestures are ignored.
	 */
	@Override
	public void onScale(float x, float y, float factor)
	{
	}

	/**
	 * Both info and supplement views get the touch-up (not either-or). Both panes then stop
	 * scrolling, wherever the finger lifts. Synchronized with onTouchDown and closeDownloadPopup.
	 */
	@Override
	public synchronized void onTouchUp()
	{
		if ((!inhibateEvents) && (downloadPopup == null) && (deletePopup == null))
		{
			if (infoPopup != null)
				infoPopup.onTouchUp();
			if (supplementView != null)
				supplementView.onTouchUp();
			
			/*
			 * Stop scrolling effect for store and library
			 */
			if (store.scrolling)
				store.stopScrolling();
			if (library.scrolling)
				library.stopScrolling();
		}
	}

	/**
	 * popupTouched is recorded before the inhibit check, so even an ignored touch-down updates it.
	 * Touching a pane cancels its running animation. A non-zero offset marks it scrolling, so the
	 * following tap stops the scroll instead of selecting.
	 */
	@Override
	public synchronized void onTouchDown(float x, float y)
	{
		popupTouched = (downloadPopup != null) || (deletePopup != null) || (supplementView != null) || (infoPopup != null);
		if ((!inhibateEvents) && (downloadPopup == null) && (deletePopup == null) && (supplementView == null) && (infoPopup == null))
		{
			if (store.isOver(x, y, true))
			{
				store.clearAnimation();
				store.setAnimation(null);
				store.animating = false;
				if (store.shiftX != 0)
					store.scrolling = true;
			}
			else if (library.isOver(x, y))
			{
				library.clearAnimation();
				library.setAnimation(null);
				library.animating = false;
				if (library.shift != 0)
					library.scrolling = true;
			}
		}
	}

	/**
	 * Calling it with no dialog open does nothing.
	 */
	private void closeWaitDialog()
	{
		if (waitDialog != null)
		{
			waitDialog.dismiss();
			waitDialog = null;
		}
	}

	/**
	 * Returns true, after posting dialog 11 to the UI thread, when the payment is still pending,
	 * so the caller abandons the download. Closes the wait dialog in both cases.
	 */
	private boolean paymentNotValidated(final MozzoIssue oIssue)
	{
		closeWaitDialog();
		if (oIssue.paymentInProgress)
		{
			post(new Runnable()
			{
				@Override
				public void run()
				{
					((Activity) getContext()).showDialog(11);
				}
			});
			return true;
		}
		return false;
	}


	/**
	 * Does nothing for paid issues that are not owned. For a paid issue still pending payment, it
	 * calls checkPayment up to 10 times, 2 s apart, so the calling thread can block for about 20
	 * s.
	 */
	public void downloadIssue(final MozzoIssue issue)
	{
		boolean notRegisteredError = false;
		if ((issue.owned) || (issue.price == 0))
		{
			/*
			 * If payment in progress
			 */
			if ((issue.paymentInProgress) && (issue.price != 0))
			{
				int i = 0;
				while ((issue.paymentInProgress) && (i < 10))
				{
					contentStore.checkPayment(issue);
					i++;
					try
					{
						Thread.sleep(2000);
					}
					catch (InterruptedException e)
					{
						// An interrupt aborts the wait and shows dialog 10 instead of downloading.
						Log.e("MOZZO", "Interrupted exception caught while waiting for payment validation before downloading issue", e);
						post(new Runnable()
						{
							@Override
							public void run()
							{
								((Activity) getContext()).showDialog(10);
							}
						});
						return;
					}
				}
				if (paymentNotValidated(issue))
				{
					return;
				}
			}

			/*
			 * Download issue
			 */
			closeWaitDialog();
			// Holding the lock keeps the disconnect callback from nulling remoteService between
			// the null check and the calls below.
			synchronized(LOCK_SERVICE)
			{
				if (remoteService != null)
				{
					if(MozzoConsts.ENABLE_FLURRY){
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("contentName", issue.name);
						map.put("contentDate", issue.publicationDate);
						FlurryAgent.onEvent("downloadContent", map);
					}
					
					if(MozzoConsts.XITI_IS_ACTIVATED){
						ATParams atp = new ATParams();
						atp.setPage(issue.name+"_download");
						atp.xt_sendTag();
					}
					
					/**
					 * Sending OJD 
					 * request url with IdContent and Date File (yyyyMMdd)
					 * on a thread of its own: downloadIssue also runs on the UI thread
					 */
					if(!TextUtils.equals(GenericConsts.OJD_URL_Android, "") || !TextUtils.equals(GenericConsts.OJD_URL_Amazon, "")){
					  // The audience ping goes to the Android URL when set, otherwise the Amazon
					  // one. It appends the content id and the publication date with its dashes
					  // removed. The response is ignored, errors are only printed, and the
					  // connection manager is shut down in every case.
					  new Thread() { public void run() {
						HttpClient httpClient = new DefaultHttpClient();
			      
				      try {		    		    	  
				    	  URI ojd_uri;
				    	  if(!TextUtils.equals(GenericConsts.OJD_URL_Android, "")){
				    		  ojd_uri = new URI(GenericConsts.OJD_URL_Android+"&cible="+issue.contentId+"&n="+issue.publicationDate.replaceAll("-",""));
				    	  }
				    	  else{
				    		  ojd_uri = new URI(GenericConsts.OJD_URL_Amazon+"&cible="+issue.contentId+"&n="+issue.publicationDate.replaceAll("-",""));
				    	  }
				          HttpGet httpget = new HttpGet();
				          httpget.setURI(ojd_uri);
				          httpClient.execute(httpget);
				      } catch (URISyntaxException e) {
				          e.printStackTrace();
				      } catch (ClientProtocolException e) {
				          e.printStackTrace();
				      } catch (IOException e) {
				          e.printStackTrace();
				      } finally {
				          httpClient.getConnectionManager().shutdown();
				      }
					  } }.start();
					}

					try
					{
						// Starts a download only when the service is not already fetching this
						// content, so repeated requests do not queue duplicates. issue.downloading
						// is set either way so the poller tracks it.
						if (!remoteService.isDownloading(issue.contentId))
						{
							remoteService.setDir(MozzoConsts.MOZZO_DIR);
							// Reader devices use a fixed CDN base; other devices download from the
							// issue's own domain.
							String source = contentStore.isMozzoReaderDevice ? "http://media.content-cdn.example/MagV2/Contents/Publics/" : issue.domain;
							// A non-null override directory sends the download there instead of
							// the default directory.
							if (MozzoFileProxy.overloadedDir != null)
							{
								remoteService.downloadWithDir(issue.contentId, MozzoFileProxy.overloadedDir, source, contentStore.isMozzoReaderDevice);
							}
							else
							{							
								remoteService.download(issue.contentId, source, contentStore.isMozzoReaderDevice);
							}
						}
						issue.downloading = true;
					}
					catch (RemoteException e)
					{
						Log.e("MOZZO", "Remote exception caught while telling service to download issue", e);
						notRegisteredError = true;
					}
				}
				else
				{
					notRegisteredError = true;
				}
			}
			// When the service is absent or the call failed, dialog 12 is shown. Otherwise the
			// download popup is added on the UI thread, which also blocks gestures to the panes.
			if (notRegisteredError)
			{
				post(new Runnable()
				{
					@Override
					public void run()
					{
						((Activity) getContext()).showDialog(12);
					}
				});
			}
			else
			{
				post(new Runnable()
				{
					@Override
					public void run()
					{

						downloadPopup = new DownloadPopup(getContext(), issue, LibraryController.this, true);
						addView(downloadPopup);
					}
				});
			}
		}
	}

	/**
	 * Stops the popup's own update thread as well as removing the view.
	 */
	@Override
	public synchronized void closeDownloadPopup()
	{
		if (downloadPopup != null)
		{
			removeView(downloadPopup);
			downloadPopup.stopUpdateThread();
			downloadPopup = null;
		}
	}

	/**
	 * A null remoteService or a remote failure is caught by the broad catch and only logged.
	 */
	public void close()
	{
		synchronized(LOCK_SERVICE)
		{
			try
			{
				remoteService.clientConnected(false);
			}
			catch (Exception e)
			{
				Log.e("MOZZO", "Remote exception caught while disconnecting from the download service (while closing controller)", e);
			}
		}
	}

	/**
	 * Runs the lookup on its own thread but polls every 100 ms until it ends, so the caller still
	 * blocks for the whole lookup. Returns the thread's result, which may be null.
	 */
	private HashMap<String, String> getFileInfo(String contentID)
	{	
		GetFileInfoThread fileInfoThread = new GetFileInfoThread();
		fileInfoThread.adhoc = contentStore.isMozzoReaderDevice;
		fileInfoThread.contentId = contentID;
		fileInfoThread.start();
		while (fileInfoThread.isAlive())
		{
			try
			{
				Thread.sleep(100);
			}
			catch (Exception e)
			{
			}
		}
		return fileInfoThread.result;
	}

	public void readIssue(final MozzoIssue oIssue)
	{
		if (oIssue != null)
		{
			HashMap<String, String> hmInfoFile = getFileInfo(oIssue.contentId);

			boolean toDownload = false;
			if ((hmInfoFile != null) && (!hmInfoFile.isEmpty()))
			{
				Cursor cInfos = null;
				String MZDate = "";
				String IADate = "";

				MozzoDatabase.init(getContext().getApplicationContext());
				// The content id is SQL-escaped before being put into the where clause.
				cInfos = MozzoDatabase.selectIfExists("FCCS_FileInfos", new String[]
				{ "MZDate", "IADate" }, "ContentID = " + DatabaseUtils.sqlEscapeString(oIssue.contentId), null, null, null, null, true);
				if (cInfos != null)
				{
					if (cInfos.moveToFirst())
					{
						MZDate = cInfos.getString(cInfos.getColumnIndex("MZDate"));
						IADate = cInfos.getString(cInfos.getColumnIndex("IADate"));
					}
					cInfos.close();
				}

				final String SDate = hmInfoFile.get("IADATE");

				// Check file servers
				if ((MZDate == null) || (!MZDate.equals(hmInfoFile.get("MZDATE"))))
				{
					toDownload = true;
				}
				File f = MozzoFileProxy.getFile(oIssue.contentId + ".mz");
				// MZLENGTH must be present and numeric, or parseLong throws. For example, a server
				// length of 1000 against a 998-byte local file forces a redownload.
				if (f == null || f.length() != Long.parseLong(hmInfoFile.get("MZLENGTH")))
				{
					toDownload = true;
				}
				if (SDate != null && SDate.length() > 0)
				{
					if ((IADate == null) || (!IADate.equals(SDate)))
					{
						toDownload = true;
					}
					File published = MozzoFileProxy.getFile(oIssue.contentId + "/published.json");
					if (published.length() == 0)
						toDownload = true;
				}

			}

			if (toDownload)
			{
				downloadIssue(oIssue);
			}
			else
			{
				// The wait dialog is shown before the reader is launched from a separate thread
				// with request code 2.
				waitDialog = ProgressDialog.show(getContext(), "", GenericConsts.LAUNCHING_ISSUE, true);
				if(MozzoConsts.XITI_IS_ACTIVATED){
					ATParams atp = new ATParams();
					atp.setPage(oIssue.name+"_lecture");
					atp.xt_sendTag();
				}
				
				Thread launchThread = new Thread()
				{
					public void run()
					{
						if(MozzoConsts.ENABLE_FLURRY){
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("contentName", oIssue.name);
							map.put("contentDate", oIssue.publicationDate);
							FlurryAgent.onEvent("readContent", map);
						}
						Intent i = new Intent(getContext(), ReadIssueActivity.class);
						Bundle extras = new Bundle();
						extras.putString("CONTENT_ID", oIssue.contentId);
						extras.putString("DOMAIN", oIssue.domain);
						extras.putString("NAME", oIssue.name);
						extras.putString("PUBDATE", oIssue.publicationDate);
						// SLIDEMODE is passed as the string form of its value, and SCROLLMODE as
						// "1" or "0".
						extras.putString("SLIDEMODE", oIssue.slideMode+"");
						extras.putString("SCROLLMODE", oIssue.scrollMode?"1":"0");
						i.putExtras(extras);	
						((Activity) getContext()).startActivityForResult(i, 2);
					}
				};
				launchThread.start();
			}
		}
	}

	/**
	 * While the delete popup is present, every gesture handler ignores input to the panes.
	 */
	public void deleteIssue(MozzoIssue issue)
	{
		deletePopup = new DeletePopup(getContext(), issue, this);
		addView(deletePopup);
		library.postInvalidate();
	}

	public void closeDeletePopup()
	{
		if (deletePopup != null)
		{
			removeView(deletePopup);
			deletePopup = null;
		}
	}

	/**
	 * Amazon is tried first when enabled, then Google; with neither flag on, nothing happens.
	 * Works on purchasedIssue, which buyIssue sets just before.
	 */
	private void choosePaymentType()
	{
	  if(GenericConsts.ACTIVATE_AMAZON){  
		  amazonPayment(purchasedIssue);
	  }else if(GenericConsts.ACTIVATE_GGL){
		googlePayment(purchasedIssue);
	  }
		
	}

	/**
	 * Shows the wait dialog through post, then on a worker thread checks subscription support and
	 * sends a subscription purchase request. It launches the returned pending intent and waits for
	 * the response code. Any failure before the launch shows dialog 13, and the wait dialog is
	 * closed at the end.
	 */
	public void googleSubscription(){
	  post(new Runnable(){
      public void run(){
        waitDialog = ProgressDialog.show(getContext(), "", GenericConsts.INIT_PAY, true);
      } 
    });
	  
	  
	  Thread payThread = new Thread(){
      public void run(){
        if (!m_bGooglePaymentInit){
        if (billingService == null){
          billingService = new BillingService();
          billingService.setContext(getContext());
        }
        }
          try{
            if (!ResponseHandler.checkSubBillingSupported(billingService,LibraryController.this)){
              post(new Runnable(){
                public void run(){
                  ((Activity)getContext()).showDialog(13);
                }
              });
              closeWaitDialog();
              return;
            }
          }catch (Exception e){
            post(new Runnable(){
              public void run(){
                ((Activity)getContext()).showDialog(13);
              }
            });
            closeWaitDialog();
            return;
          }
          
	      
        try{
          ResponseHandler.purchaseRequest(billingService, "com.melvarex.subtest_4",true);
        }catch(Exception e){
          post(new Runnable(){
            public void run(){
              ((Activity)getContext()).showDialog(13);
            }
          });
          closeWaitDialog();
          return;
        }
        
        if (ResponseHandler.purchaseQueryPendingIntent != null){
          try {
            // startIntentSender is resolved by reflection at run time. A context class without it
            // ends in NoSuchMethodException, which is only logged.
            Method startIntentSender = getContext().getClass().getMethod("startIntentSender", START_INTENT_SENDER_SIG);
            Object[] startIntentSenderArgs = new Object[5];
            startIntentSenderArgs[0] = ResponseHandler.purchaseQueryPendingIntent.getIntentSender();
            startIntentSenderArgs[1] = ResponseHandler.purchaseQueryIntent;
            startIntentSenderArgs[2] = 0;
            startIntentSenderArgs[3] = 0;
            startIntentSenderArgs[4] = 0;
            startIntentSender.invoke(getContext(), startIntentSenderArgs);
            
            
            try{
              ResponseHandler.purchaseResponseCodeWait();
            }catch (Exception e){
              e.printStackTrace();
              Log.e("MOZZO", "Exception caught while validating subscription payment");
            }
            
          }catch (SecurityException e){
            Log.e("MOZZO", "SecurityException caught while purchasing issue");
          }catch (NoSuchMethodException e){
            Log.e("MOZZO", "NoSuchMethodException caught while purchasing issue");
          }catch (IllegalArgumentException e){
            Log.e("MOZZO", "IllegalArgumentException caught while purchasing issue");
          }catch (IllegalAccessException e){
            Log.e("MOZZO", "IllegalAccessException caught while purchasing issue");
          }catch (InvocationTargetException e){
            Log.e("MOZZO", "InvocationTargetException caught while purchasing issue");
          }
        }else{
          post(new Runnable(){
            public void run(){
              ((Activity)getContext()).showDialog(13);
            }
          });
        }
        closeWaitDialog();
      }
    };
    payThread.start();
	}
	
	/**
	 * Hands the issue to the Amazon service first so its purchase result can be tied back to this
	 * issue.
	 */
	private void amazonPayment(MozzoIssue mIssue){
    amazonBillingService.setMozzoIssue(mIssue);        
    amazonBillingService.purchaseRequest(mIssue.productId);  
	}
	
	/**
	 * Calls ProgressDialog.show directly, so it must be called on the UI thread. The billing
	 * check, purchase request and wait for the result run on the worker thread.
	 */
	private void googlePayment(final MozzoIssue issue){
		waitDialog = ProgressDialog.show(getContext(), "", GenericConsts.INIT_PAY, true);

		Thread oPayThread = new Thread(){
			public void run(){
				if (!m_bGooglePaymentInit){
				if (billingService == null){
					billingService = new BillingService();
					billingService.setContext(getContext());
				}

					try{
						if (!ResponseHandler.checkBillingSupported(billingService,LibraryController.this)){
							post(new Runnable(){
								public void run(){
									((Activity)getContext()).showDialog(13);
								}
							});
							closeWaitDialog();
							
							return;
						}
					}catch (Exception e){
						post(new Runnable(){
							public void run(){
								((Activity)getContext()).showDialog(13);
							}
						});
						closeWaitDialog();
						return;
					}
					m_bGooglePaymentInit = true;
				}
					
			  
				try{
					ResponseHandler.purchaseRequest(billingService, issue.productId, false);
				}catch(Exception e){
					post(new Runnable(){
						public void run(){
							((Activity)getContext()).showDialog(13);
						}
					});
					closeWaitDialog();
					return;
				}
				
				if (ResponseHandler.purchaseQueryPendingIntent != null){
					try {
						// Set before the purchase screen opens. downloadIssue, started after
						// success, keeps polling checkPayment while this stays set.
						issue.paymentInProgress = true;

						Method startIntentSender = getContext().getClass().getMethod("startIntentSender", START_INTENT_SENDER_SIG);
						Object[] startIntentSenderArgs = new Object[5];
						startIntentSenderArgs[0] = ResponseHandler.purchaseQueryPendingIntent.getIntentSender();
						startIntentSenderArgs[1] = ResponseHandler.purchaseQueryIntent;
						startIntentSenderArgs[2] = 0;
						startIntentSenderArgs[3] = 0;
						startIntentSenderArgs[4] = 0;
						startIntentSender.invoke(getContext(), startIntentSenderArgs);
						
						
						try{
							ResponseHandler.purchaseResponseCodeWait();
							// On RESULT_OK the issue becomes owned. A MozzoGGLContent row with
							// State '0' is inserted only when the lookup returned no cursor and
							// the payment is still marked in progress. ContentStore is then told
							// of the Google purchase.
							if (ResponseHandler.purchaseResponseCode == BillingRequest.ResponseCode.RESULT_OK){
								issue.owned = true;
								
		            MozzoDatabase.init(getContext().getApplicationContext());
		            Cursor oCursor = null;
		            oCursor = MozzoDatabase.selectIfExists("MozzoGGLContent", new String[]{"ContentID"}, "ContentID = "+DatabaseUtils.sqlEscapeString(issue.contentId), null, null, null, null, true);
		            if ((oCursor == null) && (issue.paymentInProgress))
		              MozzoDatabase.insert("INSERT INTO MozzoGGLContent (ContentID, State) VALUES ("
		                  +DatabaseUtils.sqlEscapeString(issue.contentId)+", '0')");
		            if (oCursor != null)
		              oCursor.close();
									
									
								contentStore.purchasedIssueGGL(issue,"",PAYMENT_GOOGLE,LibraryController.this);
							
								
								// Swaps the wait dialog on the UI thread. The download runs on a
								// fresh thread because its payment wait sleeps.
								post(new Runnable(){
									public void run(){
										closeWaitDialog();
										waitDialog = ProgressDialog.show(getContext(), "", 
														getContext().getString(GenericConsts.RES_STRING_WAIT_PAYMENT), true);
									
										Thread oDownloadIssueThread = new Thread(){
											public void run(){
												downloadIssue(issue);
												purchasedIssue = null;
											}
										};
										oDownloadIssueThread.start();
										
                    
									}
								});
							}
						}catch (Exception e){
							e.printStackTrace();
							Log.e("MOZZO", "Exception caught while validating payment and lauching issue download");
						}
						
					}catch (SecurityException e){
						Log.e("MOZZO", "SecurityException caught while purchasing issue");
					}catch (NoSuchMethodException e){
						Log.e("MOZZO", "NoSuchMethodException caught while purchasing issue");
					}catch (IllegalArgumentException e){
						Log.e("MOZZO", "IllegalArgumentException caught while purchasing issue");
					}catch (IllegalAccessException e){
						Log.e("MOZZO", "IllegalAccessException caught while purchasing issue");
					}catch (InvocationTargetException e){
						Log.e("MOZZO", "InvocationTargetException caught while purchasing issue");
					}
				}else{
					post(new Runnable(){
						public void run(){
							((Activity)getContext()).showDialog(13);
						}
					});

				}
				closeWaitDialog();
			}
		};
		oPayThread.start();
			
	}
	
	/**
	 * Initializes the PayPal library only if it is not already initialized, once per controller,
	 * and turns off shipping. The checkout activity is started with request code 1.
	 */
	private void paypalPayment(final MozzoIssue issue)
	{
		waitDialog = ProgressDialog.show(getContext(), "", GenericConsts.INIT_PAY, true);

		Thread oPayThread = new Thread() {
			  public void run() {
				if (!m_bPayPalInit)
				{
					if ((PayPal.getInstance() == null) || (!PayPal.getInstance().isLibraryInitialized()))
					{
					PayPal.initWithAppID(getContext(), GenericConsts.PAYPAL_APP_ID, GenericConsts.PAYPAL_ENV);
					}
					PayPal.getInstance().setShippingEnabled(false);
					m_bPayPalInit = true;
					
				
				}
				PayPalPayment payment = new PayPalPayment();
				// Float.toString gives BigDecimal the short decimal text, so 2.99f becomes 2.99
				// rather than its binary expansion.
				payment.setSubtotal(new BigDecimal(Float.toString(issue.price)));
				payment.setCurrencyType(issue.ccy);
				payment.setRecipient(GenericConsts.PAYPAL_BIZ_ACCOUNT);
				payment.setPaymentType(0);
				// The custom id joins five MozzoUID values, the content id and the app id, each
				// prefixed with "p" and separated by commas.
				payment.setCustomID("p"+MozzoUID.get(getContext(), 0)+",p"+MozzoUID.get(getContext(), 1)+",p"+MozzoUID.get(getContext(), 2)+",p"+MozzoUID.get(getContext(), 3)+",p"+MozzoUID.get(getContext(), 4)+",p"+issue.contentId+",p"+GenericConsts.APP_ID);
				
				Intent checkoutIntent = PayPal.getInstance().checkout(payment, getContext());
				((Activity) getContext()).startActivityForResult(checkoutIntent, 1);
			  }
			};
			oPayThread.start();   
	}

	/**
	 * A free issue is marked owned with no payment pending, and false is returned. A paid issue
	 * that is neither owned nor subscribed starts the payment flow and returns true. Owned or
	 * subscribed paid issues return false. purchasedIssue is set in every case.
	 */
	public boolean buyIssue(MozzoIssue issue)
	{
		boolean paymentDlgShown = false;
		purchasedIssue = issue;
		if (issue.price == 0)
		{
			issue.owned = true;
			issue.paymentInProgress = false;
		}
		else
		{
			if ((!issue.owned) && (!issue.subscribed))
			{
				purchasedIssue = issue;
				choosePaymentType();	
				paymentDlgShown = true;
			}
		}
		return paymentDlgShown;
	}

	/**
	 * While the supplement view is open, swipes, scrolls and taps go to it instead of the panes.
	 */
	public void showSupplement(MozzoIssue oIssue)
	{
		supplementView = new SupplementView(getContext(), this, oIssue);
		addView(supplementView);
	}

	public void closeSupplement()
	{
		if (supplementView != null)
		{
			removeView(supplementView);
			supplementView = null;
		}
	}

	/**
	 * Keeps at most one info popup; a second call while one is shown does nothing.
	 */
	public void showInfo()
	{
		if (infoPopup == null)
		{
			infoPopup = new InfoPopup(getContext(), this);
			addView(infoPopup);
		}
	}

	public void closeInfoPopup()
	{
		if (infoPopup != null)
		{
			removeView(infoPopup);
			infoPopup = null;
		}
	}

	/**
	 * Updates the store pane and ContentStore, then posts the relayout so the method can be called
	 * off the UI thread.
	 */
	public void unlockSubscription(String startDate, String endDate, String issuesForm, ArrayList<String> listpids, ArrayList<ArrayList<String>> defaultPeriods)
	{
		store.setSubscription(true);
		contentStore.unlockSubscription(startDate, endDate, issuesForm, listpids, defaultPeriods);
		post(new Runnable(){
			@Override
			public void run()
			{
				requestLayout();
				postInvalidate();
			}
		});
	}

	public void lockSubscription()
	{
		store.setSubscription(false);
		contentStore.lockSubscription();
		post(new Runnable(){
			@Override
			public void run()
			{
				requestLayout();
				postInvalidate();
			}
		});
	}

	@Override
	public View getView()
	{
		return this;
	}

	/**
	 * Returns the current binder proxy without taking LOCK_SERVICE. It is null before the service
	 * connects and after it disconnects.
	 */
	@Override
	public IRemoteService getRemoteService()
	{
		return this.remoteService;
	}
}
