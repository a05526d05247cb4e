/*
 * Shows a full-screen splash view and then decides, from app parameters fetched over HTTP, whether
 * to open an FCAd interstitial, an SAS interstitial, or go straight to the subclass's target
 * activity. Subclasses supply resources through initRes and the target activity through
 * getAppClass. The HTTP callback sets the m_bHasFCAd/m_bHasSAS flags and the SAS ids, and the
 * delayed thread in launchApp reads them. On the SAS path, launchSAS must build the interstitial
 * view and response handler before launchApp's delayed loadAd uses them; every error path falls
 * back to launchApp with both flags false.
 */
package com.melvarex.mozzo.generic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.at.ATParams;
import com.at.ATTag;
import com.melvarex.fcad.FCAdGetter;
import com.melvarex.fcad.FCAdGetterListener;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.utils.FCHardwareAcc;
import com.melvarex.utils.FCHttpClient;
import com.melvarex.utils.FCHttpResponseListener;
import com.smartadserver.android.library.SASInterstitialView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;
import com.smartadserver.android.library.ui.SASRotatingImageLoader;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

public abstract class SplashScreen extends Activity implements FCAdGetterListener
{
	/**
	 * Refreshed on every onDraw call, so the drawing path follows the view's current acceleration
	 * state.
	 */
	private boolean hardwareAcc = false;
	
	/**
	 * Created in launchSAS and only used later by the delayed loadAd call in launchApp.
	 */
	private SASAdView.AdResponseHandler interstitialSASResponseHandler = null;
	private SASInterstitialView interstitialSASView = null;
	
	private FCAdGetter m_oAdGetter;
	
	public boolean m_bHasFCAd;
	/**
	 * Read from the FCAd parameters; if the JSON has no FCAdID_Android key it keeps its previous
	 * value (null at first) and is passed to FCAdGetter as is.
	 */
	public String m_sAdID;
	public String m_sAdURL;
	
	public boolean m_bHasSAS;
	/**
	 * These three SAS ids are filled from the JSON only when the ad system is "SAS", before
	 * launchSAS is posted.
	 */
	private int m_nSASSiteID;
	private int m_nSASFormatID;
	private String m_sSASPageID;
	
	private LinearLayout splashScreen = null;
	
	/**
	 * Paint, Rect and Matrix are reused by every draw to avoid allocating per frame, so each image
	 * resets the matrix and overwrites dst before use.
	 */
	private Paint paint = new Paint();
	private Rect dst = new Rect();
	private Matrix matrix = new Matrix();


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Subclass hook, run before the parameter loader and before super.onCreate.
		initRes();

		// Load params
		AppParametersLoader oLoader = new AppParametersLoader();
		oLoader.execute();
		try
		{
			// Blocks onCreate until the loader finishes; failures are only printed, so setup
			// continues either way.
			oLoader.get();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		catch (ExecutionException e)
		{
			e.printStackTrace();
		}
		
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView below, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        
        //Init mozzo bitmap manager
		MozzoBitmapManager.instance.MAX_SIZE = (int) (Runtime.getRuntime().maxMemory() - 8000000);
		MozzoBitmapManager.instance.available = MozzoBitmapManager.instance.MAX_SIZE;
		MozzoBitmapManager.instance.context = this;

		// Init layout
        LinearLayout.LayoutParams oFrame = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Anonymous layout that paints the background, logo and optional signature itself instead
        // of using child views.
        splashScreen = new LinearLayout(this)
		{
        	@SuppressLint("DrawAllocation")
			@Override
        	public void onDraw(Canvas canvas)
        	{
        		float fMin = 0;
        		float fRatio = 0;
        		float fSignatureTop = 0;
        		hardwareAcc = FCHardwareAcc.isHardwareAccelerated(this);
        		MozzoBitmap background = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_BACKGROUND_SPLASH);
        		if(background != null){
        			// Scales the background to cover the view: the ratio first fits the width, and
        			// if the scaled height would be too short the height ratio is used instead.
        			// E.g. a 1000x500 image on a 400x800 view gives 2.5, height 200 < 800, so
        			// 0.625, a 1600x800 image overflowing the sides.
        			fRatio = (float) background.width / (float) this.getWidth();
        			if(((background.height * 1.0f) / fRatio) < this.getHeight()){
        				fRatio = (float) background.height / (float) this.getHeight();
        			}

        			int width = (int)(background.width / fRatio);
        			int height = (int)(background.height / fRatio);
        			// Right shift by one halves each sum, centring dst; with the example above dst
        			// runs from -600 to 1000 horizontally, cropping both sides equally.
        			dst.set((this.getWidth() - width) >> 1, (this.getHeight() - height) >> 1,
        					(this.getWidth() + width) >> 1, (this.getHeight() + height) >> 1);

        			matrix.reset();
        			// Maps the bitmap's own size onto dst, then moves it to dst's corner.
        			matrix.setScale((float)dst.width() / (float) background.width, (float) dst.height() / (float) background.height);
    				matrix.postTranslate(dst.left, dst.top);

    				paint.setFilterBitmap(true);

    				// With hardware acceleration the bitmap is drawn as a clamped shader filling
    				// dst; the shader is cleared afterwards so later draws with this paint are not
    				// textured.
    				if(hardwareAcc){
    					BitmapShader shader = new BitmapShader(background.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    					shader.setLocalMatrix(matrix);
    					paint.setShader(shader);
    					canvas.drawRect(dst, paint);
    					paint.setShader(null);
    				}else{
    					canvas.drawBitmap(background.bmp, matrix, paint);
    				}

    				background.lock = false;

        		}

    			// fMin is the view's shorter side, the base for the logo, signature and text
    			// sizes.
    			if(this.getWidth() < this.getHeight()){
   					fMin = this.getWidth();
   				}else{
   					fMin = this.getHeight();
   				}

   				// Draw logo
        		MozzoBitmap logo = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_LOGO);
   				if(logo != null){
   					// Logo width is 80% of the shorter side and height keeps the bitmap's aspect,
   					// e.g. 720 wide gives 576, and a 400x200 logo becomes 576x288.
   					int width = (int)(fMin * 0.8f);
   					int height = (int)(width * ((float)logo.height/(float)logo.width));
   					dst.set((this.getWidth() - width) >> 1, (this.getHeight() - height) >> 1,
   							(this.getWidth() + width) >> 1, (this.getHeight() + height) >> 1);

   					matrix.reset();
   					matrix.setScale((float)dst.width() / (float) logo.width, (float) dst.height() / (float) logo.height);
   					matrix.postTranslate(dst.left, dst.top);

   					paint.setFilterBitmap(true);

   					if(hardwareAcc){
   						BitmapShader shader = new BitmapShader(logo.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
   						shader.setLocalMatrix(matrix);
   						paint.setShader(shader);
   						canvas.drawRect(dst, paint);
   						paint.setShader(null);
   					}else{
   						canvas.drawBitmap(logo.bmp, matrix, paint);
   					}

   					logo.lock = false;
        		}
   				
   				// Draw signature
   				if(GenericConsts.SHOW_MOZZO_SIGNATURE){
   					MozzoBitmap mozzo = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_MOZZO_SIG);
   					// Default text position when no signature bitmap is available: 5% of the
   					// shorter side above the bottom.
   					fSignatureTop = this.getHeight() - fMin * 0.05f;
   					if(mozzo != null){
   						int width = 0;
   						int height = 0;
   						// Signature width is a quarter of the shorter side, never below 180 px,
   						// e.g. 720 gives 180 and 480 gives 120, raised to 180.
   						width = (int)(fMin * 0.25f);
   						if(width < 180){
   							width = 180;
   						}
   						height = (int)(width * ((float)mozzo.height/(float)mozzo.width));
   						// Bottom edge sits half the signature's height above the view's bottom,
   						// e.g. height 60 on a 1280-high view gives top 1190 and bottom 1250.
   						dst.set((this.getWidth() - width) >> 1, (this.getHeight() - height - (height >> 1)) ,
  								(this.getWidth() + width) >> 1, (this.getHeight() - (height >> 1)));
   						fSignatureTop = this.getHeight() - height - (height >> 1);

   						matrix.reset();
   						matrix.setScale((float)dst.width() / (float) mozzo.width, (float) dst.height() / (float) mozzo.height);
   						matrix.postTranslate(dst.left, dst.top);

   						paint.setFilterBitmap(true);

   						if(hardwareAcc){
   							BitmapShader shader = new BitmapShader(mozzo.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
   							shader.setLocalMatrix(matrix);
   							paint.setShader(shader);
   							canvas.drawRect(dst, paint);
   							paint.setShader(null);
   						}else{
   							canvas.drawBitmap(mozzo.bmp, matrix, paint);
   						}

   						mozzo.lock = false;
   					}
   					
   					// Text size is 2.5% of the shorter side with a floor of 14, e.g. 720 gives 18.
   					float fTextHeight = fMin * 0.025f;
   					if(fTextHeight < 14){
   						fTextHeight = 14;
   					}
   					
   					paint.setColor(0xff878787);
   					paint.setTextSize(fTextHeight);
   					paint.setAntiAlias(true);
   					float fTextWidth = paint.measureText(GenericConsts.SPLASH_TEXT);
   					
   					// Centred horizontally, with the baseline half a text height above the
   					// signature's top.
   					canvas.drawText(GenericConsts.SPLASH_TEXT,  (this.getWidth() - fTextWidth) * 0.5f, fSignatureTop - 0.5f * fTextHeight, paint);
   				}
        	}
        };
       
        splashScreen.setLayoutParams(oFrame);
        // A LinearLayout skips onDraw by default; this makes the custom drawing run.
        splashScreen.setWillNotDraw(false);
        setContentView(splashScreen);
        
        
        String url = GenericConsts.FCCONTENTSTORE + "fetchAppParams.php?AppID=" + GenericConsts.APP_ID;
        
		HttpGet request = new HttpGet(url);
		// Every path through this callback ends in launchFCAd, launchSAS or launchApp, except when
		// the entity is null.
		FCHttpClient.sendRequest(request, new FCHttpResponseListener() {

			@Override
			public void onResponseReceived(HttpResponse response, boolean bError) {
				
				// Tracking is initialised and the home page tag sent on every response, including
				// failed ones.
				if (MozzoConsts.XITI_IS_ACTIVATED)
				{
					ATTag.init (getApplicationContext (),
				        		MozzoConsts.XiTiSubDomain_Android,
				        		MozzoConsts.XiTiSiteID_Android,
				        		"");

					ATParams atp = new ATParams ();
					atp.setPage("Homepage");
					atp.xt_sendTag();
				}
				
				// Any network error, non-200 status, parse error or missing key clears both ad
				// flags and opens the app after the usual delay.
				if(bError == false){
					if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
						
						//Extract data from the API's response
						HttpEntity entity = response.getEntity();

						try {
							if (entity != null) {
								InputStream instream = entity.getContent();
								
								BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
								StringBuilder sb = new StringBuilder();
							  
								String line = null;
								// Lines are joined without separators, which leaves the JSON text
								// parseable.
								while ((line = reader.readLine()) != null) {
									sb.append(line);
								}
								
								// Close the stream
								instream.close();
								
								// Parse the returned string
								JSONObject jsonData = new JSONObject(sb.toString());
								// getString throws if the key is absent, which lands in the catch
								// below and skips ads.
								String sAdSystem = jsonData.getString("AdInterstitialSystem_Android");
								if(sAdSystem.equals("FCAd")){
									
									m_bHasFCAd = true;
									m_bHasSAS = false;

    	                            try{
    	                            	m_sAdID = jsonData.getString("FCAdID_Android");
    	                            }catch(Exception e){
    	                            	// No ad ID given
    	                            }
    	                            
    	                            // Launch interstitial
    	    						launchFCAd();

								}else{
									if(sAdSystem.equals("SAS")){
										m_bHasFCAd = false;
										m_bHasSAS = true;
										
										// A missing SAS key throws here; the catch then resets
										// m_bHasSAS, set just above, to false.
										m_nSASSiteID = jsonData.getInt("SASSiteID_Android");
										m_nSASFormatID = jsonData.getInt("SASFormatID_Android");
										m_sSASPageID = jsonData.getString("SASPageID_Android");
										
										// Init SAS
										splashScreen.post(new Runnable() {
											@Override
											public void run() {
												launchSAS();
											}
											
										});
									
									}else{
										
										// No interstitial
										m_bHasFCAd = false;
										m_bHasSAS = false;
										
										launchApp();
									}
								}
							}
		               } catch (Exception e) {
		            	   
		            	   // No interstitial
		            	   m_bHasFCAd = false;
		            	   m_bHasSAS = false;
		                   
		            	   launchApp();
		               }		
		               
					}else{
						
						// No interstitial
						m_bHasFCAd = false;
						m_bHasSAS = false;
						
						launchApp();
					}
				}else{
					
					// No interstitial
					m_bHasFCAd = false;
					m_bHasSAS = false;
					
					launchApp();
				}
						
			}

		}, false);
		
	}
	
	/**
	 * Builds the interstitial, its listener and handler, then relies on launchApp, which sees
	 * m_bHasSAS and loads the ad after the 2 s delay.
	 */
	private void launchSAS(){
	
		// Create SAS interstitial
		interstitialSASView = new SASInterstitialView(this);
		
		// Send Xiti Tag
		if (MozzoConsts.XITI_IS_ACTIVATED)
		{
			ATParams atp = new ATParams ();
			atp.setPage("Interstitiel");
			atp.xt_sendTag();
		}
		
		// Set interstitial loader
		SASRotatingImageLoader loaderView = new SASRotatingImageLoader(this);
		loaderView.setBackgroundColor(Color.WHITE);
		interstitialSASView.setLoaderView(loaderView);
		
		// Set state listener
		interstitialSASView.addStateChangeListener(new SASAdView.OnStateChangeListener() {

			public void onStateChanged(SASAdView.StateChangeEvent stateChangeEvent) {
				// Only the hidden (closed) interstitial leads on to the app.
				switch (stateChangeEvent.getType()) {
					// Only closing the interstitial moves on to the target activity; other state
					// changes are ignored.
					case SASAdView.StateChangeEvent.VIEW_HIDDEN:
						{
							// Launch app
							Intent intent = new Intent(SplashScreen.this, getAppClass());
    						startActivity(intent);
    						finish();
						}
	                    break;
					
					default:
							break;
				}
			}
        });
			
		// Set response handler for interstitial ad.
		interstitialSASResponseHandler = new SASAdView.AdResponseHandler() {
            public void adLoadingCompleted(SASAdElement adElement) {
            	    // The ad was successfully loaded.
            }

            // When no ad comes back, the app opens directly so the user is not left on the splash.
            public void adLoadingFailed(Exception e) {
            	    // No ad returned by the server. 
            	Intent intent = new Intent(SplashScreen.this, getAppClass());
				startActivity(intent);
				finish();
            }
        };
	
        launchApp();
	}
	
	/**
	 * Sleeps 2000 ms on a background thread; an interrupt is logged and the launch continues at
	 * once.
	 */
	private void launchApp(){
		// Launch app after 2s
		Thread thread = new Thread(){
			@Override
			public void run(){
				try { 
					Thread.sleep(2000); 
				} 
				catch (InterruptedException e){ 
					Log.e("MOZZO", "InterruptedException caught on splash screen", e);
				}
				
				// SAS loading is posted back to the view's thread; otherwise the target activity
				// starts straight from this background thread.
				if(m_bHasSAS){
					splashScreen.post(new Runnable(){
						@Override
						public void run(){
							interstitialSASView.loadAd(m_nSASSiteID, m_sSASPageID, m_nSASFormatID, true, "", interstitialSASResponseHandler);
						}
					});
				}else{
					Intent intent = new Intent(SplashScreen.this, getAppClass());
					startActivity(intent);
					finish();
				}
			}
		};
		thread.start(); 
	}
	
	private void launchFCAd(){
		// The getter reports back to this activity through onJSONReceived or onError.
		m_oAdGetter = new FCAdGetter(m_sAdID, m_sAdURL, this);
		m_oAdGetter.start();
	}
	
	/**
	 * Activity opened after the splash or ad; every exit path uses it.
	 */
	protected abstract Class<?> getAppClass();
	
	public abstract void initRes();

	@Override
	public void onJSONReceived(String json) {
		// Only proceeds when the getter reports no error.
		if (m_oAdGetter.m_bError == false) {
			
				// Send Xiti Tag
				if (MozzoConsts.XITI_IS_ACTIVATED)
				{
					ATParams atp = new ATParams ();
					atp.setPage("Interstitiel");
					atp.xt_sendTag();
				}
				
            	// The target class goes through GenericAd's static field, and the ad JSON through
            	// the ADJSON extra.
            	GenericAd.theClass = getAppClass();
				Intent oIntent = new Intent(this, GenericAd.class);
				oIntent.putExtra("ADJSON", json);
				this.startActivity(oIntent);
				finish();
		}
	}

	@Override
	public void onError() {
		// Ad failure goes straight to the target activity and closes the splash.
		Intent intent = new Intent(this, getAppClass());
		this.startActivity(intent);
		finish();
	}
}
