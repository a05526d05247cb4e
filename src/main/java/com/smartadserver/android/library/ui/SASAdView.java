package com.smartadserver.android.library.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.smartadserver.android.library.controller.SASAdViewController;
import com.smartadserver.android.library.controller.SASWebChromeClient;
import com.smartadserver.android.library.controller.SASWebViewClient;
import com.smartadserver.android.library.exception.SASPendingRequestException;
import com.smartadserver.android.library.http.SASHttpRequestManager;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.provider.http.SASHttpAdElementProvider;
import com.smartadserver.android.library.util.SASUtil;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SASAdView is the base view of the SASAdView Library. Concrete subclasses can be used either in XML layout files
 * or directly in application code.
 * 
 * <br/><br/> 
 * Once it's correctly inflated and initialised, it can be used like a normal Android View and is responsible of linking the entire Application with
 * Internet by :<ul>
 * <li>Loading new ads around from the SmartAdServer server API through the {@link #loadAd(int, String, int, boolean, String) loadAd} method. 
 * The AdView will then contact the server API and will display the returned ad in itself.</li>
 * <li>Forwarding clicks occurring in the ads to the internet browser of the device. If the clicked ad
 * gives the possibility to be displayed within the app, {@link #expand(String, int, int) expand} and {@link #collapse() collapse} methods are 
 * available to open an overlay allowing user to continue browsing the ad as if progressing in the app itself, and 
 * to get back to the app's main activity once the browsing is finished.</li>
 * <li>It can expand itself in a script/internal way to perform as complex JS activities as possible.</li>
 * </ul>
 */
public abstract class SASAdView extends RelativeLayout {

	/**
     * Class tag for debug 
     */
    private final static String TAG = SASAdView.class.getSimpleName();

    /**
     * Keep track of whether or not the SDK Version has already been logged.
     */
    private static boolean HAS_LOGGED_SDK_VERSION = false;
    
    /**
     * True if Android id has to be hashed, false otherwise (default is false). 
     */
    private static boolean useHashedAndroidId = false;
    
    /**
     * Get value of 'use hashed Android Id' flag (default is false). 
     * 
     * @return true if Android id has to be hashed, false otherwise
     */
    public static boolean isUseHashedAndroidId() 
    {
    	return useHashedAndroidId;
    }

    /**
     * Set value of 'use hashed Android Id' flag (default is false). 
     * 
     *  @param hashAndroidId true if Android id has to be hashed, false otherwise
     */
    public static void setUseHashedAndroidId(boolean hashAndroidId) 
    {
    	useHashedAndroidId = hashAndroidId;
    }

    /** Enables logging. */
	public static void enableLogging() {
		SASUtil.enableLogging();
	}
	
	/**
     * Value for the orientation of the current Activity if no orientation has been set
     */
    private final static int ORIENTATION_NOT_SET = -10;
    
    /** Constants that control what SDK will use for default ad loading timeout (in milliseconds) */
    public static int DEFAULT_AD_LOADING_TIMEOUT = 5000;
    /**
     * The default is copied once when the class loads. Assigning DEFAULT_AD_LOADING_TIMEOUT later
     * does not change it; only setDefaultAdLoadingTimeout does.
     */
    private static int sDefaultAdLoadingTimeout = DEFAULT_AD_LOADING_TIMEOUT;

    /**
     * @return the default ad loading timeout (in milliseconds)
     */
    public static int getDefaultAdLoadingTimeout()
    {
        return sDefaultAdLoadingTimeout;
    }

    /**
     * Sets the default ad loading timeout (in milliseconds).
     * 
     * @param sAdTimeout the new default timeout
     */
    public static void setDefaultAdLoadingTimeout(int sAdTimeout)
    {
        // Applies to later loadAd calls that give no explicit timeout.
        sDefaultAdLoadingTimeout = sAdTimeout;
    }

    /**
     * The requested orientation of the activity saved before locking rotation on expand
     */
    private int mOrientation = ORIENTATION_NOT_SET;
    
    /**
     * Whether the ad view is currently expanded
     */
    private boolean mExpanded = false;

    /**
     * These are bit flags to be OR-ed. Vertically, only FROM_BOTTOM is checked and anything else
     * expands from the top.
     */
    public static final int EXPAND_FROM_TOP = 0x0001;
    public static final int EXPAND_FROM_BOTTOM = 0x0002;
    public static final int EXPAND_ALIGN_LEFT = 0x0004;
    public static final int EXPAND_ALIGN_CENTER = 0x0008;
    public static final int EXPAND_ALIGN_RIGHT = 0x0010;
    /**
     * The default expands downward from the top edge, aligned left.
     */
    private int mExpandPolicy = EXPAND_ALIGN_LEFT | EXPAND_FROM_TOP;
    
    /**
     * Whether the current ad was opened (clicked)
     */
    protected boolean mAdWasOpened = false;
    
    /**
     * The view which will be displayed as the loading view when loading is happening. 
     */
    private View mloaderView;
    
    /**
     * The view which will be displayed as the loading view for the current ad request. 
     */
    private View mCurrentLoaderView;
    
    
    /**
     * <i>true</i> if a loadAd request is currently pending, <i>false</i> otherwise.
     */
    public boolean mAdRequestPending;
    
    
    /**
     * A list of state change listeners for this view
     */
    private Vector<OnStateChangeListener> mStateListeners;
    
    /**
     * A flag to enable/disable firing of state changed events. 
     * Set through the {@link #setEnableStateChangeEvent(boolean)} setter.
     */
    private boolean mEnableStateChangeEvent = true;
    
    
    /********************************/
    /********* Main Classes and their instances  *********/
    /********************************/
    /** HTTP request manager for AdView */
    public SASHttpRequestManager mHttpRequestManager;
    
    /**	HTTP Ad Element provider for AdView  */
    public SASHttpAdElementProvider mAdElementProvider;
	
	/** Ad View Controller for AdView. */
	public SASAdViewController mAdViewController;
	
	/** WebViewclient for AdView. Use a delegate */
	public SASWebViewClient mWebViewClient;
	
	/** WebChromeClient for AdView. Use a delegate */
	public SASWebChromeClient mWebChromeClient;

	/** The main webview for the ad view. */
	public SASWebView mWebView;
	
	
	/** The secondary webview for the ad view. */
	public SASWebView mSecondaryWebView;
	
	/** The current ad element. Null if there is no current ad. */
	public SASAdElement mAdElement;
    
	/** handler on the UI Thread. */
	private Handler handler;
    
	/********************************/
	/********* Android boilerplate  *********/
	/********************************/
    public SASAdView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Runs after the super constructor, so the web views and controller exist before any other
		// method is used.
		initialize(context);
		SASUtil.logDebug(TAG, "SASAdview created");
	}

    /**
     * Instantiate adView with a context
     * 
     * @param context The parent context
     */
	public SASAdView(Context context)
	{
		super(context);
		initialize(context);
		SASUtil.logDebug(TAG, "SASAdview created");
	}
    
    
	/********************************/
	/********* Internal management *********/
	/********************************/
	/**
	 * The view used when something has to be displayed before webview display its content after calling loadAd. 
	 * It's added to the ad when loadAd is called.
	 * 
	 * @return The current loader view used for current ad request
	 */
    public View getCurrentLoaderView()
    {
        return mCurrentLoaderView;
    }
    
    /**
     * Retrieve the expand policy (default is align left and expand from top).
     *  
     * @return the expand policy int code (see ExpandPolicy constants)
     */
    public int getExpandPolicy()
    {
    	return mExpandPolicy;
    }
    

    /**
     * See getExpandPolicy()
     * 
     * @param expandPolicy the new expand policy int code (see ExpandPolicy constants)
     */
    public void setExpandPolicy(int expandPolicy) 
    {
    	mExpandPolicy = expandPolicy;
	}
    
    /**
     * Load an ad with the specified parameters and an empty target.
     * 
     * @param siteId The site ID.
     * @param pageId The page ID.
     * @param formatId The ad format ID. 
     * @param master <i>true</i> if there is only one ad to load, <i>false</i> otherwise.
     */
    public void loadAd(int siteId, String pageId, int formatId, boolean master)
    {
        // Uses an empty target, no listener and the current default timeout.
        loadAd(siteId, pageId, formatId, master, "", null, sDefaultAdLoadingTimeout);
    }
    
    /**
     * Load an ad with the specified parameters.
     * 
     * @param siteId The site ID.
     * @param pageId The page ID.
     * @param formatId The ad format ID. 
     * @param master <i>true</i> if there is only one ad to load, <i>false</i> otherwise.
     * @param target The target.
     */
    public void loadAd(int siteId, String pageId, int formatId, boolean master, String target)
    {
        loadAd(siteId, pageId, formatId, master, target, null, sDefaultAdLoadingTimeout);
    }
    
    /**
     * Load an ad with the specified parameters.
     * 
     * @param siteId The site ID.
     * @param pageId The page ID.
     * @param formatId The ad format ID. 
     * @param master <i>true</i> if there is only one ad to load, <i>false</i> otherwise.
     * @param target The target.
     * @param listener A listener to be notified of a success or a failure when the operation is completed. Can be <i>null</i>.
     */
    public void loadAd(int siteId, String pageId, int formatId, boolean master, String target, AdResponseHandler listener)
    {
		loadAd(siteId, pageId, formatId, master, target, listener, sDefaultAdLoadingTimeout);        
    }
    
    /**
     * Load an ad with the specified parameters and ad loading timeout.
     * 
     * @param siteId The site ID.
     * @param pageId The page ID.
     * @param formatId The ad format ID. 
     * @param master <i>true</i> if there is only one ad to load, <i>false</i> otherwise.
     * @param target The target.
     * @param listener A listener to be notified of a success or a failure when the operation is completed. Can be <i>null</i>.
     * @param adLoadingTimeout The time in milliseconds to wait for an ad response before failing.
     */
    public void loadAd(int siteId, String pageId, int formatId, boolean master, String target, AdResponseHandler listener, int adLoadingTimeout)
    {
        SASUtil.logDebug(TAG, "loadAd(" + siteId + ", \"" + pageId + "\", " + formatId + ", " + target + ", " + master + ", " + listener + ")");

        // test if a request is currently pending on this instance, can't be done concurrently so we must forbid to multiple load requests on same view instance
        if (mAdRequestPending)
        {
            if (listener != null)
                listener.adLoadingFailed(new SASPendingRequestException("An ad request is currently pending on this " + TAG));
            return;
        }
        
        // declare the request pending state on the ad view instance
        mAdRequestPending = true;
        
        // reset current ad element
        reset();
        
        // Setup loader view
        mCurrentLoaderView = getLoaderView();
        if (mCurrentLoaderView != null)
        {
        	installLoaderView(mCurrentLoaderView);
        }
        
        // build targeting parameters JSON object
        JSONObject targetingObject = null;
        // Targeting is sent only when a location was set; otherwise the controller receives null.
        if (mGeoLocation != null){
        	try {
        		// JSONObject.put rejects NaN and infinite doubles. In that case the object passed
        		// on is non-null but lacks one or both keys.
        		targetingObject = new JSONObject();
        		targetingObject.put("longitude", mGeoLocation.getLongitude());
        		targetingObject.put("latitude", mGeoLocation.getLatitude());
        	} catch (JSONException e){
        		e.printStackTrace();
        	}
        }
        
        // call the ad view controller to load the ad
        mAdViewController.loadAd(siteId, pageId, formatId, target, master, listener, adLoadingTimeout, targetingObject);
    }
	
    /**
     * Add the loader view to the ad view while the current ad request is loading
     * (only if a loader view is defined, see setLoaderView(View)).
     */
    public abstract void installLoaderView(View loaderView);
    
    /**
     * Removes the loader view from the ad view.
     */
    public abstract void removeLoaderView(View loaderView);
    
	/**
	 * Opens the given url, in the application if the clicked ad has the right option enabled, otherwise in an external browser,
	 * after having declared the click pixel. 
	 * @param url The url of the position to open.
	 */
    public void open(final String url)
	{
		if (mAdElement != null)
		{
			// Declare the clickpixel
			String clickPixelUrl = mAdElement.getClickPixelUrl();
			if (null != clickPixelUrl && !clickPixelUrl.equals(""))
			{
				// A null or empty click pixel URL is skipped.
				mHttpRequestManager.callUrl(clickPixelUrl, true);
			}
			
			// Set before the URL is opened, whether or not the open succeeds.
			mAdWasOpened = true;
			
			if (!mAdElement.isOpenClickInApplication())
			{
				// normal mode : opening given clickurl in a new browser window
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

				try 
				{
					// If no activity can handle the URL, the failure is swallowed and the collapse
					// below still runs.
					getContext().startActivity(intent);

					// Sleep for one Second to let the activty come into Foreground
					Thread.sleep(1000);
				}
				catch (ActivityNotFoundException e) 
				{
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
				
				// Close the ad after an external opening 
				if (mCollapseAfterAdClicked) 
				{
					// Applies only after an external opening; in-app opening never collapses here.
					collapse();
				}
				
			}
			else
			{
				// in-app browser mode : notify controller of opening
				executeOnUIThread(new Runnable() {
					
					public void run() {
						// In-app opening expands through the MRAID controller on the UI thread.
						mAdViewController.mMRAIDController.expand(url);
					}
				});				
			}
			
			
		}
	}
	
    
    /**
     * Also decides what the close button of the secondary web view does: true collapses, false
     * returns to the intermediate expanded layout.
     */
    public boolean mCollapseAfterAdClicked = true;
	
	/*****************************************************************************/
	/************************** Activity lifecycle events ***************************/
	/*****************************************************************************/
	
    @Override
    protected void onAttachedToWindow()
    {
        SASUtil.logDebug(TAG, "onAttachedToWindow(");
        super.onAttachedToWindow();
        
        mAdViewController.enableListeners();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        SASUtil.logDebug(TAG, "onDetachedFromWindow");
        super.onDetachedFromWindow();
        
        mAdViewController.disableListeners();
    }
    
    @Override
    public void setVisibility(int visibility)
    {
        super.setVisibility(visibility);
        // Only VISIBLE counts as viewable; INVISIBLE and GONE both report not viewable, including
        // the GONE set by closeImpl.
        mAdViewController.mMRAIDController.setViewable(visibility == View.VISIBLE);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig)
    {
        SASUtil.logDebug(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        
        displayViewInfo();
    }
    
	/*****************************************************************************/
	/************************** Expand/Collapse  ***************************/
	/*****************************************************************************/
    
    
    /**
     * Private variable used internally in moveViewToForeground()/moveViewToBackground() and containing the layoutparams of the replaced view
     * */
    private ViewGroup.LayoutParams mDefaultLayoutParams;
    
    /**
     * Private variable used to keep reference of the view index in its parent when adview is moved around ("move to foreground" on "expand" ; "move to background" on "collapse")
     */
    private int mViewIndex = -1;
    
    /**
     * ID of the filler view used when ad view is moved part (FILLER_ID is 1515)
     * */
    private int FILLER_ID = 1515;
    
    /**
     * Store the layout parameters of the intermediate expanded state, restored when the full screen web view is closed
     * without collapsing the ad view.
     */
    private ViewGroup.LayoutParams mIntermediateExpandLayoutParams;
    
    /**
     * Get the content view (not the decor view) of the current activity, i.e. the top level view 
     * containing the entire app content as defined by its layout. In other words, this is the RootView
     * below the decor view, in which the app layout is inserted. 
     *  
     * @return the content view, or null if it can't be found
     */
    public View getRootContentView()
    {
        // try to get the content view directly attached to the view hierarchy of this ad view
        View rootView = getRootView();
        // When the view is detached, getRootView returns the view itself, so the lookup falls back
        // to the activity below.
        View contentView = rootView.findViewById(android.R.id.content); 
        
        // if can't get the content view in the ad view root view view hierarchy, try to get it from an activity context
        if (contentView == null)
        {
            Context currentContext = getContext();
            if (currentContext instanceof Activity)
            {
                // The fallback works only for an Activity context; otherwise null is returned.
                contentView = ((Activity)getContext()).getWindow().getDecorView().findViewById(android.R.id.content);
            }
        }
        
        return contentView;
    }
    
    /**
     * Expand the AdView.
     *  
     * @param url The url of the view to expand. 
     * @param width The width of the expanded ad (-1 means use available ad view layout width, i.e. values 'fill_parent' or 'match_parent'). Cannot be 0 or any negative value different from -1.
     * @param height The height of the expanded ad (-1 means use available ad view layout heigt, i.e. values 'fill_parent' or 'match_parent'). Cannot be 0 or any negative value different from -1.
     */
    public void expand(final String url, final int width, final int height)
    {
    	// call complete method with no lockorientation
    	expand(url, width, height, false);
    }
    
    /**
     * Force expand the AdView though a resizable webview, applying the specified rotation lock policy. 
     * This method is to be used when the resizable webview is already displaying the creative URL, so there is no need to pass an URL for this expanded state.
     * 
     * @param width The width of the expanded ad (-1 means use available ad view layout width, i.e. values 'fill_parent' or 'match_parent'). Cannot be 0 or any negative value different from -1.
     * @param height The height of the expanded ad (-1 means use available ad view layout heigt, i.e. values 'fill_parent' or 'match_parent'). Cannot be 0 or any negative value different from -1.
     * @param lockOrientation true to lock the rotation of the host activity when entering the expanded state, false otherwise
     */
    public void expand(final int width, final int height, final boolean lockOrientation)
    {
    	// call complete method with no url
    	expand(null, width, height, lockOrientation);
    }
    
    /**
     * Expand the AdView with or without a page URL to load in the resizable secondary web view. 
     * This method can be used to expand the ad view to display single HTML blocks as well as external pages.
     * 
     * @param url The url of the page to load in the expanded state; if null, the resizable web view is used to expanded the current ad without loading a new external page.
     * @param width The width of the expanded ad (-1 means use available ad view layout width, i.e. values 'fill_parent' or 'match_parent'). Cannot be 0 or any negative value different from -1.
     * @param height The height of the expanded ad (-1 means use available ad view layout heigt, i.e. values 'fill_parent' or 'match_parent'). Cannot be 0 or any negative value different from -1.
     * @param lockOrientation true to lock the rotation of the host activity when entering the expanded state, false otherwise
     */
    public void expand(final String url, final int width, final int height, boolean lockOrientation)
    {
    	SASUtil.logDebug(TAG, "view.expand(" + url + ", " + width + ", " + height + ")");
		
    	
    	// Apply orientation policy
    	if (getContext() instanceof Activity && lockOrientation)
    	{
    		final Activity activity = (Activity)getContext();
    		PackageManager pm = activity.getPackageManager();
    		
    		try 
    		{
				ActivityInfo info = pm.getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
				
				// only proceed if manifest conditions are filled
				if ((null != info) && ((info.configChanges & ActivityInfo.CONFIG_ORIENTATION) > 0))
				{
		    		// lock rotation with orientation in parameter
					mOrientation = activity.getRequestedOrientation();

		    		SASUtil.logDebug(TAG, "lock rotation, current orientation: " + mOrientation);
		    		// The activity is locked to the screen orientation in effect now.
		    		activity.setRequestedOrientation(SASUtil.getScreenOrientation(getContext()));
				}
			} 
    		catch (PackageManager.NameNotFoundException e) 
    		{
			}
    	}


        executeOnUIThread(new Runnable()
        {
            public void run()
            {
                // manage -1 width or height
            	final int dpWidth = width == -1 ? ViewGroup.LayoutParams.MATCH_PARENT : width;
            	final int dpHeight = height == -1 ? ViewGroup.LayoutParams.MATCH_PARENT : height;
                
            	// Set the size of the URL position according the width/height of parameters.
                FrameLayout.LayoutParams newParams = null;
                newParams = new FrameLayout.LayoutParams(dpWidth, dpHeight);
                
                // A secondary web view that is not GONE means an earlier expand with a URL already
                // revealed it, so this call counts as a second step on top of that intermediate
                // expanded state.
                boolean intermediateExpandStateAlreadyApplied = mSecondaryWebView.getVisibility() != View.GONE;
                
                // If expand parameters are not both -1, the view is adapting to reach the required size. 
            	// Position the ad with fixed positions if possible.
                if (!(width == -1 && height == -1))
                {
                	View rootView = getRootContentView();

                	Rect displayFrame = new Rect();
                	Rect contentFrame = new Rect();
                	getGlobalVisibleRect(displayFrame);
                	rootView.getGlobalVisibleRect(contentFrame);
                	
                	// take into accounts ancestor padding size
                	contentFrame.top += rootView.getPaddingTop();
                	contentFrame.bottom -= rootView.getPaddingBottom();
                	contentFrame.left += rootView.getPaddingLeft();
                	contentFrame.right -= rootView.getPaddingRight();
                	
                	int gravity;
                	if ((mExpandPolicy & EXPAND_FROM_BOTTOM) > 0)
                	{
                		// expand to bottom
                		gravity = Gravity.BOTTOM;
                		// The bottom edge stays in place. For example, a content bottom of 1800
                		// and an ad bottom of 1700 give a bottom margin of 100.
                		newParams.bottomMargin = contentFrame.bottom - displayFrame.bottom;
                	}
                	else
                	{
                		// default, expand to top
                		gravity = Gravity.TOP;
                		// Both rects are in screen coordinates, so their difference is the ad's
                		// offset inside the padded content area. For example, an ad top of 400 and
                		// a content top of 75 give a top margin of 325, which keeps the ad's top
                		// edge in place.
                		newParams.topMargin = displayFrame.top - contentFrame.top;
                	}
                	
                	// compute parameters
                	if ((mExpandPolicy & EXPAND_ALIGN_LEFT) > 0 || dpWidth < 0)
                	{
                		// Align left or fill width, don't add anything to policy gravity
                		gravity |= Gravity.LEFT;
                		newParams.leftMargin = displayFrame.left - contentFrame.left;
                	}
                	else if ((mExpandPolicy & EXPAND_ALIGN_RIGHT) > 0)
                	{
                		gravity |= Gravity.RIGHT;
                		newParams.rightMargin = contentFrame.right - displayFrame.right;
                	}
                	else
                	{
                		// Center alignment is not an option in layout arguments
                		gravity |= Gravity.LEFT;
                		// This centres the new width on the ad's current centre. For example, a
                		// centre x of 540, a width of 300 and a content left of 0 give a left
                		// margin of 390.
                		newParams.leftMargin = displayFrame.centerX() - dpWidth / 2 - contentFrame.left;
                	}
                	
                	newParams.gravity = gravity;
                	
                	// backup initial layout size if expand is done (already done when intermediate state already applied)
                	if (!intermediateExpandStateAlreadyApplied)
                	{
	                	// This is the same object that setLayoutParams applies below. The close
	                	// button of the secondary web view restores it.
	                	mIntermediateExpandLayoutParams = newParams;
                	}
                	else if (mIntermediateExpandLayoutParams != null)
                	{
                		// else update height and width in the stored layout (only specified sizes); a first
                		// expand with both sizes -1 stored none
                		mIntermediateExpandLayoutParams.height = newParams.height;
                		mIntermediateExpandLayoutParams.width = newParams.width;
                	}
                	
                }
                
                // The view is moved to the foreground only once per expanded period. Repeated
                // expand calls reuse the current placement.
                if (!mExpanded)
                {
                    mExpanded = moveViewToForeground();
                }
                
                // With no content view to move into, expand stops here, with no layout change and
                // no VIEW_EXPANDED event. An orientation lock applied above stays in place.
                if (!mExpanded) {
                    return;
                }
                
                // backup initial size (shrinkable view)
                ViewGroup.LayoutParams originalLayoutParams = getLayoutParams();
                // This is read before the new params are applied, so it still holds the pre-expand
                // width and height. The reparenting in moveViewToForeground keeps those sizes. The
                // main web view is pinned to this size.
                RelativeLayout.LayoutParams expandedLayoutParameters = new RelativeLayout.LayoutParams(originalLayoutParams.width, originalLayoutParams.height);


            	// Apply new layout params (only if no intermediate state has already been applied)
            	if (!intermediateExpandStateAlreadyApplied)
            	{            	
                	setLayoutParams(newParams);
            	}
                
            	// Prepare the display area for the new page
                if (url != null)
                {
                	// only reveal secondary web view when not applied before
                	if (!intermediateExpandStateAlreadyApplied)
                    {
                    	// current web view becomes a transparent display area for the ad, with fixed size
                    	mWebView.setLayoutParams(expandedLayoutParameters);
                    	
                    	// reveal the expanded bottom part with the freeform web view
                    	mSecondaryWebView.setVisibility(View.VISIBLE);
                    }
                }
                
                // Load the ad in the freeform web view when a page URL is specified
                if (url != null)
                {
            		// The URL is loaded on every expand that passes one, even when the secondary
            		// web view was already visible.
            		mSecondaryWebView.loadUrl(url);
                }

                // notify listeners the view has been expanded
                fireStateChangeEvent(new SASAdView.StateChangeEvent(SASAdView.StateChangeEvent.VIEW_EXPANDED));
            }
        });
        
    }

    
    /**
     * Move the AdView from its place in the layout to the top of the activity content view, leaving a filler view in its place.
     * @return true if the view could be moved, false otherwise
     */
    private boolean moveViewToForeground()
    {
        boolean success = false;
        
        // backup layout params (will be used to replace the view when moving it to background)
    	mDefaultLayoutParams = getLayoutParams();
        
        FrameLayout rootContentView = (FrameLayout) getRootContentView();
        if (rootContentView != null)
        {
            // Success depends only on finding a content view. With no index in a parent, no filler
            // is placed and the view is simply added to the content view.
            success = true;
            
            // Get the index of the current view in parent
            mViewIndex = SASUtil.getViewIndexInParent(this);
            
            if (mViewIndex > -1)
            {
                // Place the filling_view replacing the current AdView
                FrameLayout filler = new FrameLayout(getContext());
                filler.setId(FILLER_ID);
                // The filler takes the ad's current pixel size so the surrounding layout does not
                // shift while the ad is away.
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(getWidth(), getHeight());
                ViewGroup parent = (ViewGroup) getParent();
                // The filler is inserted at the ad's index before the ad is removed, so the
                // siblings keep their positions. moveViewToBackground finds the filler again by
                // FILLER_ID.
                parent.addView(filler, mViewIndex, params);
                parent.removeView(this);
            }

            // The view is added as the last child, so it draws above the app content. Removing and
            // re-adding it fires onDetachedFromWindow and onAttachedToWindow, which disable and
            // re-enable the controller listeners.
            rootContentView.addView(this);
        }
        
        if (success)
        {
            SASUtil.logDebug(TAG, "moveViewToForeground succeeded");
        }
        else
        {
            SASUtil.logDebug(TAG, "moveViewToForeground failed");
        }
        
       return success;
    }
    
    
    /**
     * Move the AdView back from the activity content view to its original place in the layout.
    */
    private void moveViewToBackground()
    {
        SASUtil.logDebug(TAG, "moveViewToBackground");
        FrameLayout rootContentView = (FrameLayout) getRootContentView();
        
        // remove ad view from the content view if it was added to it
        FrameLayout filler = (FrameLayout)getRootView().findViewById(FILLER_ID);
        // The view is removed only if it is currently a child of the content view.
        if (rootContentView.indexOfChild(this) > -1)
        {
            rootContentView.removeView(this);
        }
        
        // reinject ADView in view hierarchy if its previous index in parent was retrieved
        if (mViewIndex > -1)
        {
            ViewGroup parent = (ViewGroup)filler.getParent();
            // The ad goes back at its saved index, which pushes the filler one slot later; the
            // filler is then removed.
            parent.addView(this, mViewIndex, mDefaultLayoutParams);
            parent.removeView(filler);
            // Resetting the index means a repeated call does not reinsert the view.
            mViewIndex = -1;
        }
    }

    
    /**
     * Collapse method, used by JS API.
     */
    public void collapse()
    {
        SASUtil.logDebug(TAG, "collapse");
        
        // The close request is sent only in the MRAID "expanded" state; other states are ignored
        // here.
        if ("expanded".equals(mAdViewController.mMRAIDController.getState()))
        {
            mAdViewController.mMRAIDController.close();
        }


    }
    
    /**
     * The effective collapse implementation, performed in the UI Thread.
     */
    public void collapseImpl()
    {
        SASUtil.logDebug(TAG, "collapseImpl()");
        executeOnUIThread(new Runnable()
        {
            public void run()
            {
            	// When not expanded, collapse does nothing and fires no event.
            	if (mExpanded)
            	{
                    // clear display area before moving it to background
                    removeFullScreenWebView();
                    
            		moveViewToBackground();
                    mExpanded = false;
                    
                	// The orientation is restored only if expand saved one. Resetting to the
                	// sentinel stops a later collapse from applying it again.
                	if (getContext() instanceof Activity && mOrientation != ORIENTATION_NOT_SET)
                	{
                		SASUtil.logDebug(TAG, "restore rotation mode");
                		// Restore prior rotation mode
                		Activity activity = (Activity)getContext();
                		activity.setRequestedOrientation(mOrientation);
                		mOrientation = ORIENTATION_NOT_SET;
                	}
                    
                    fireStateChangeEvent(new StateChangeEvent(StateChangeEvent.VIEW_DEFAULT));
                }
                
            }
        });
    }
   

    
    /**
     * Close method, used by JS API.
     */    
	public void closeImpl()
    {
        SASUtil.logDebug(TAG, "closeImpl()");
        
        executeOnUIThread(new Runnable()
        {
            public void run()
            {
            	// The setVisibility override also reports the view as not viewable to the MRAID
            	// controller.
            	SASAdView.this.setVisibility(View.GONE);
            	fireStateChangeEvent(new StateChangeEvent(StateChangeEvent.VIEW_HIDDEN));
            }
        });
    }


	public void close()
    {
	        mAdViewController.mMRAIDController.close();
            if ("default".equals(mAdViewController.mMRAIDController.getState()))
            {
                mAdViewController.mMRAIDController.close();
            }
    }
	
	
	/*****************************************************************************/
	/************************** Init Functions ***************************/
	/*****************************************************************************/
	
	
	 /**
     * Initialize the view: request manager, ad element provider, web views and listeners.
     * @param context The context for the inflated view.
     */
    private void initialize(Context context)
    {
        SASUtil.logDebug(TAG, "initialize(context)");
        mHttpRequestManager = new SASHttpRequestManager(context);
        mAdElementProvider = new SASHttpAdElementProvider(context);
        initMainWebView(context);
        initFullScreenWebView(context);
        // The listener list is created after the web views. Events fired before this point would
        // find no list.
        mStateListeners = new Vector<OnStateChangeListener>();
        // With no argument, the Handler binds to the Looper of the thread that constructs the
        // view; executeOnUIThread posts there.
        handler = new Handler();
        mAdRequestPending = false;
        
        // The flag is static, so the version is logged once per process, not once per view.
        if (!HAS_LOGGED_SDK_VERSION)
        {
        	SASUtil.logInfo("Current SDK Version : 2.0.1");
        	HAS_LOGGED_SDK_VERSION = true;
        }
    }

	/**
	 * Get the loaderView to be displayed while waiting for the ad to be loaded. If null, no loader view is displayed.
	 * @return The loader view to display.
	 */
	public View getLoaderView() {
		return mloaderView;
	}

	/**
	 * Sets the loader view to be displayed while waiting for the ad to be loaded. If null, no loader view is displayed. 
	 */
	public void setLoaderView(View loaderView) {
		this.mloaderView = loaderView;
	}


	/**
     * Reset the state of the current ad, before loading the new one (don't call it when expanding)
     */
    public void reset()
    {
        // The MRAID state is reset synchronously. Clearing the web view may be posted.
        mAdViewController.mMRAIDController.reset();
        // clear the webview to release the current ad
    	executeOnUIThread(new Runnable()
    	{
    		public void run() 
    		{
		        mWebView.clearView();
		        // Loading a blank page releases the previous creative.
		        mWebView.loadUrl("about:blank");
    		}
    	});
        
        mAdWasOpened = false;
    }

    /**
     * Asynchronously calls a JS script into the main displayed ad creative.
     * 
     * @param jsScript the JS script to be called into the creative
     */
    public void injectJavaScript(final String jsScript)
    {
        // A null script, or no web view, is ignored.
        if (mWebView != null && jsScript != null)
        {
            executeOnUIThread(new Runnable()
            {
                public void run()
                {
                    // The script runs through a javascript: URL in the main web view.
                    mWebView.loadUrl("javascript:" + jsScript);
                }
            });
        }
    }
    
	 /**
     * Create the main/primary web view and the ad view controller.
     */
    private void initMainWebView(Context context)
    {
    	// Create WebView 
        mWebView = new SASWebView(context){

			/*
			 *  Override WebViewClient of SASWebview to register a delegate client 
			 */
			@Override
			public void setWebViewClient(WebViewClient client) {
				// The wrapping client is created on the first call only. Later calls just swap the
				// delegate, so the wrapper always stays installed.
				if (mWebViewClient == null){
					mWebViewClient = new SASWebViewClient();
					mWebViewClient.mAdView = SASAdView.this;
					super.setWebViewClient(mWebViewClient);
				}

				mWebViewClient.setDelegateWebViewClient(client);
			}

			/*
			 *  Override WebChromeClient of SASWebview to register a delegate client 
			 */
			@Override
			public void setWebChromeClient(WebChromeClient client) {
				// Same pattern as the web view client: one wrapping chrome client, with a
				// replaceable delegate.
				if (mWebChromeClient == null)
				{
					mWebChromeClient = new SASWebChromeClient(context);
					super.setWebChromeClient(mWebChromeClient);
				}
				mWebChromeClient.setDelegateWebChromeClient(client);
			}
		};
		 
        
        // Ad view controller 
        mAdViewController = new SASAdViewController(this, getContext());
		 
		// Register the delegating clients with no delegate
        mWebView.setWebChromeClient(null);
        mWebView.setWebViewClient(null);       
		
		 // Webviewsettings initialization
        mWebView.getSettings().setSupportZoom(false);
        // The transparent background lets the ad view show through areas the creative does not
        // paint.
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        
        // Add primary webview to view and build layout
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        // The main web view is added first; the secondary one, added later, draws above it.
        addView(mWebView, lParams);
    }

	 
    
    /**
     * Clean the full screen web view before setting it out to background (when collapsing from FULL SCREEN display)
     */
    private void removeFullScreenWebView()
    {
        // clear ad view
        mSecondaryWebView.clearView();
        // Loading a blank page stops the external page before the web view is hidden.
        mSecondaryWebView.loadUrl("about:blank");
                
        // apply layout changes: hide full screen web view
        mSecondaryWebView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The main web view returns to filling the ad view, undoing the fixed size set by expand.
        mWebView.setLayoutParams(lParams);
        
        FrameLayout rootContentView = (FrameLayout) getRootContentView();
        rootContentView.invalidate();
    }
    
	/**
	 * Create the secondary full screen web view, hidden until the ad view is expanded with a url.
	 */
	@SuppressWarnings("deprecation")
	private void initFullScreenWebView(Context context)
	{
		// Create Secondary WebView 
		mSecondaryWebView = new SASWebView(context);
		 
		// Webviewsettings initialization
		WebSettings adWebSettings = mSecondaryWebView.getSettings();		
		// The wide viewport with overview mode shows external pages zoomed out to fit the width.
		adWebSettings.setUseWideViewPort(true);
		adWebSettings.setLoadWithOverviewMode(true);
	    
		// Set the close cross
	    mSecondaryWebView.setCloseButtonVisibility(View.VISIBLE);
	    mSecondaryWebView.setCloseButtonOnClickListener(new OnClickListener()
	    {
	        public void onClick(View v)
	        {
                // The view collapses unless clicks keep it open and an intermediate layout is
                // known. In that case only the full-screen page is dropped and the view stays
                // expanded.
                if (mCollapseAfterAdClicked || mIntermediateExpandLayoutParams == null)
                {
                    collapse();
                }
                else
                {
                    // go back to the intermediate expanded layout instead of collapsing
                    removeFullScreenWebView();
                    // Restores the layout stored by the first expand with a size, so the view
                    // stays in its intermediate expanded state.
                    setLayoutParams(mIntermediateExpandLayoutParams);
                }
	        }
	    });
	    
		// Hide Secondary WebView
		mSecondaryWebView.setVisibility(View.GONE);
		
		// Add secondary webview to view and build layout
		RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        addView(mSecondaryWebView, lParams);
	    
	    // Show the progressbar on the secondary webview
	    mSecondaryWebView.setUseProgressBar(true);
	}

    
	/**
	 * Runs the given runnable on the UI Thread
	 * @param r The runnable to launch the action
	 */
    public void executeOnUIThread(Runnable r)
    { 
        // Runs inline on the UI thread and posts otherwise. Without a handler, it runs inline on
        // the calling thread.
        if (SASUtil.isUIThread())
        {
            r.run();
        }
        else if (handler != null)
        {
            handler.post(r);
        } 
        else 
        {
            r.run();
        }
    }

    
    /**
     * Logs the dimensions and state of the current view and its web views
     */
    private void displayViewInfo()
    {
        SASUtil.logDebug(TAG,
                new StringBuilder()
                .append("\n").append("id: ").append(getId()).append("\n")
                .append("mWebView size:").append(mWebView.getWidth()).append(" x ").append(mWebView.getHeight()).append("\n")
                .append("         visibility:").append(mWebView.getVisibility()).append("\n")
                .append("mSecondaryWebView size:").append(mSecondaryWebView.getWidth()).append(" x ").append(mSecondaryWebView.getHeight()).append("\n")
                .append("                  visibility:").append(mSecondaryWebView.getVisibility()).append("\n")
                .append("mExpanded: ").append(mExpanded).append("\n")
                .append("mViewIndex: ").append(mViewIndex).append("\n")
                .append("getParent: ").append(getParent()).append("\n")
                .append("getRootView().findViewById(R.id.content): ").append(getRootView().findViewById(android.R.id.content)).append(" \n")
                .append("index in parent: ").append(SASUtil.getViewIndexInParent(this)).toString());
    }
    
    public void removeCloseButton()
    {
        executeOnUIThread(new Runnable()
        {
            public void run()
            {
        		mWebView.setCloseButtonVisibility(View.GONE);
            }
        });
		// The listener is cleared at once on the calling thread, while the visibility change may
		// be posted and run later.
		mWebView.setCloseButtonOnClickListener(null);
    }

    public void addCloseButton(final View.OnClickListener onClickListener)
    {
        executeOnUIThread(new Runnable()
        {
            public void run()
            {
        	    mWebView.setCloseButtonVisibility(View.VISIBLE);
                // Both changes run together on the UI thread.
                mWebView.setCloseButtonOnClickListener(onClickListener);
            }
        });
    }
	
    /**
     * Called to release the resources held by this ad view
     */
    public void onDestroy() 
    {
    	// Attach to null context to detach the request manager from the Context
    	if (mHttpRequestManager != null) 
    	{
    		// Detaching from a null context releases the context from the request manager and the
    		// provider. The web views are destroyed next, so the view cannot load ads afterwards.
    		mHttpRequestManager.attachToContext(null);
    	}
    	
    	// Attach to null context to detach the Ad Element Provider from the Context
    	if (mAdElementProvider != null) 
    	{
    		mAdElementProvider.attachToContext(null);
    	}
    	
    	// Manually destroy web views to allow the cleanup of their native components
    	mWebView.destroy();
		mSecondaryWebView.destroy();
    }
    
    /*********** Listener ***********/
    public interface OnStateChangeListener 
    {
    	public void onStateChanged(StateChangeEvent event);
    }
    
    public class StateChangeEvent
    {
    	private int type;
    	
    	/**
    	 * The type values for expanded, default and hidden states, delivered to
    	 * OnStateChangeListener.
    	 */
    	public final static int VIEW_EXPANDED = 0;
    	public final static int VIEW_DEFAULT = 1;
    	public final static int VIEW_HIDDEN = 2;
    	
    	private StateChangeEvent(int type) 
    	{
    		this.type = type;
    	}
    	
    	public int getType() 
    	{
    		return type;
    	}
    	
    	public SASAdView getView() 
    	{
    		return SASAdView.this;
    	}
    	
    }

    
    /**
     * Add a listener that will be notified when ad view state changes among the following : expanded, default and hidden
     * @param stateListener the listener to add
     */
    public void addStateChangeListener(OnStateChangeListener stateListener) 
    {
    	// Null and duplicate listeners are ignored.
    	if(!mStateListeners.contains(stateListener) && stateListener != null) 
    	{
    		mStateListeners.add(stateListener);
    	}
    }
    
    /**
     * Remove a specific listener previously added thanks to addStateChangeListener method
     * @param stateListener the listener to remove
     * @return true if the listener was registered, false otherwise
     */
    public boolean removeStateChangeListener(OnStateChangeListener stateListener) 
    {
    	return mStateListeners.remove(stateListener);
    }
    


    /**
     * This method calls the onStateChanged method on every OnStateChangeListener registered to this view (if mEnableStateChangeEvent is set to true)
     * @param event the event to dispatch
     */
    private void fireStateChangeEvent(SASAdView.StateChangeEvent event)
    {
        if (mEnableStateChangeEvent)
        {
            // Listeners are called synchronously in registration order, on the thread that fires
            // the event.
            for (SASAdView.OnStateChangeListener listener : mStateListeners)
            {
                listener.onStateChanged(event);
            }
        }
    }

    
    /**
     * Allow to enable/disable firing of state changed events to registered listeners (default is <i>true</i>, ie listeners receive events).
     * 
     * @param enableStateChangeEvent the new state
     */
    public void setEnableStateChangeEvent(boolean enableStateChangeEvent)
    {
    	mEnableStateChangeEvent = enableStateChangeEvent;
    }
    
    /**
     * See setEnableStateChangeEvent(boolean).
     * 
     * @return true if firing of state changed events to registered listeners is enabled, false otherwise
     */
    public boolean isEnableStateChangeEvent()
    {
    	return mEnableStateChangeEvent;
    }
    
	
	/*****************************************************************************/
	/************************** Geolocation Support  ***************************/
	/*****************************************************************************/
    private Location mGeoLocation;
    
    /** 
     * Sets latitude and longitude coordinates of AdView. 
     * 
     * @param lat latitude coordinate
     * @param lng longitude coordinate
     */   
    public void setCoordinates(double lat, double lng) { 
        // The provider string is only a label for the Location.
        Location geoLoc = new Location("user");
        geoLoc.setLongitude(lng);
        geoLoc.setLatitude(lat);  
        setLocation(geoLoc);
    }

    
    /**
     * Sets the current geolocation of the smart ad view  
     * If the geolocation is set to null, any geoloc information that was associated to ad requests is removed.
     *
     * @param location location to set
     */
    public void setLocation(Location location){
    	if (location != null) {
    		// A copy is stored, so later changes to the caller's Location do not affect requests.
    		// The controller is told only about non-null locations.
    		mGeoLocation = new Location(location);
    		mAdViewController.mMRAIDController.onLocationChange();
    	} else {
    		// Clearing the location does not notify the controller.
    		mGeoLocation = null;
    	}
    }
    
    /**
     * Returns the current geolocation of the smart ad view  
     * 
     * @return previously set location 
     */
    public Location getLocation(){    	
        Location retValue =null;
        if (mGeoLocation != null) {
        	// A copy is returned, so callers cannot change the stored location.
        	retValue = new Location(mGeoLocation);
        }
        return retValue;
    }

    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        // The rotation is reported on every layout pass, not only on configuration changes.
        this.mAdViewController.mMRAIDController.onOrientationChange(SASUtil.getRotation(getContext()));
    }

    
    /**
     * @return true  if adView was opened, false if not
     */
    public boolean isAdWasOpened() {
		return mAdWasOpened;
	}

    
	/*****************************************************************************/
	/************************** Interface and types ***************************/
	/*****************************************************************************/
    
    /**
     * The listener interface for receiving AdView events.
     * The class that is interested in processing an AdView event
     * implements this interface, and the object created
     * with that class is registered with an AdView through the
     *  {@link #loadAd(int, String, int, boolean, String, AdResponseHandler) loadAd}  method. When
     * the AdView event occurs, that object's appropriate
     * method is invoked.
     * 
     */
    public interface AdResponseHandler
    {
        
        /**
         * Ad loading failed with the following exception. 
         * 
         * @param exception The exception thrown in case of a problem.
         */
        public void adLoadingFailed(Exception exception);

        /**
         * Ad loading succeeded and a new ad element is now being displayed by this AdView.
         * @param adElement The current AdElement for this AdView.
         */
        public void adLoadingCompleted(SASAdElement adElement);

    }
    
}
