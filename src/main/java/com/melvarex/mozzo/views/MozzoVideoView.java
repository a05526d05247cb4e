/*
 * Shows a video component's online player inside a WebView placed over its page zone. The player
 * HTML is loaded only after an optional entry effect has run. layout starts a
 * MozzoEffectAnimation; setEffectInterpolation stores its factor for onDraw, which paints a fading
 * or sliding cover. onAnimationEnd then marks the view ready and requests another layout, and that
 * pass loads the player once. For non-rectangular masks, the hardware-accelerated path paints the
 * mask and foreground image in onDraw. The software path adds a top-ordered SurfaceView in
 * onLayout that redraws the page around the zone. Taps hand the component over to fullscreen
 * playback.
 */
package com.melvarex.mozzo.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvarex.mozzo.IAC.MozzoIAC_Video;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTile;
import com.melvarex.utils.FCHardwareAcc;

import java.io.IOException;

@SuppressLint("SetJavaScriptEnabled")
public class MozzoVideoView extends WebView implements MozzoIACView, Animation.AnimationListener {
	/**
	 * Owning view, page and component, all set once by the constructor and read by every drawing,
	 * layout and gesture method.
	 */
	public MozzoMagView magView;
	public MozzoPage page;
	public MozzoIAC_Video component;
	/**
	 * Set when the player content is first loaded, so later layout passes never load it again.
	 */
	private boolean loaded;
	/**
	 * Volatile so that a write from onAnimationEnd or layout is seen by onDraw and later layout
	 * passes on any thread.
	 */
	private volatile boolean ready = false;
	/**
	 * Holds -1 until the first interpolation value arrives. onDraw paints the cover only when the
	 * value is not -1, and layout starts the effect only while it is still -1.
	 */
	private float effectFactor = -1;
	/**
	 * Mask bitmap for the accelerated path, set through setMasking. While it is null, onDraw asks
	 * for it to be generated.
	 */
	public MozzoBitmap masking = null;
	
	/**
	 * Child surface found by class name in onLayout, pushed below drawOver.
	 */
	private SurfaceView flashSurface = null;
	/**
	 * Overlay created at most once in onLayout, and only on the software path for non-rectangular
	 * masks.
	 */
	public SurfaceView drawOver;
	/**
	 * Paint, rectangles and matrix are reused across onDraw calls, so the accelerated draw path
	 * allocates no new objects per frame.
	 */
	private Paint filtering = new Paint();
	private RectF dstRect = new RectF();
	private Rect srcRectMask = new Rect();
	private Rect dstRectMask = new Rect();
	private Matrix matrix = new Matrix();
	private RectF srcForegroundRect = new RectF();
	private RectF dstForegroundRect = new RectF();
	
	/**
	 * Filled in the constructor from the default display; its densityDpi converts pixel sizes to
	 * dp in layout.
	 */
	DisplayMetrics screenDisplayMetrics;
	
	@Override
	public void onDraw(Canvas canvas) {
		// The cover is drawn only while the effect runs: not yet ready, and at least one factor
		// has been received.
		if(!ready && effectFactor != -1)
		{
			// Reset every frame so the push offsets below start from the full view and never
			// accumulate.
			dstRect.set(0, 0, getWidth(), getHeight());
			// The colour comes first: setColor also sets the alpha, which the fading effects then
			// replace.
			filtering.setColor(component.backColor);
			if(component.effect.equals("Alpha") || component.effect.equals("Dissolve") || component.effect.equals("Divide"))
			{					
				// A factor of 0.5 gives alpha (int)127.5 = 127, so the cover is about half opaque.
				filtering.setAlpha((int)(effectFactor*255));
			}
			else if(component.effect.equals("PushLeft")) 
			{					
				// At factor 0 the cover is pushed a full width left, at 1 it covers the view. With width
				// 400 and factor 0.25 the shift is -(0.75*400) = -300.
				int nShiftX = -(int)((1.0-effectFactor)*getWidth());
				dstRect.left += nShiftX;
				dstRect.right += nShiftX;
			}
			else if(component.effect.equals("PushRight")) 
			{					
				// Mirror of PushLeft: with width 400 and factor 0.25 the cover starts 300 px to
				// the right, reaching 0 at factor 1.
				int nShiftX = (int)((1.0-effectFactor)*getWidth());
				dstRect.left += nShiftX;
				dstRect.right += nShiftX;
			}
			else if(component.effect.equals("PushTop")) 
			{
				// Vertical version: the cover slides down from above as the factor grows; PushDown
				// below slides it up from underneath.
				int nShiftY = -(int)((1.0-effectFactor)*getHeight());
				dstRect.top += nShiftY;
				dstRect.bottom += nShiftY;
			}
			else if(component.effect.equals("PushDown")) 
			{
				int nShiftY = (int)((1.0-effectFactor)*getHeight());
				dstRect.top += nShiftY;
				dstRect.bottom += nShiftY;
			}
			filtering.setStyle(Paint.Style.FILL);
			
			// On the software path the canvas is clipped to the zone shape first, so both the web
			// content and the cover keep the mask outline.
			if(!FCHardwareAcc.isHardwareAccelerated(this))
			{
				component.zone.setClipping(canvas, magView.m_wRatioForPicto, magView.m_hRatioForPicto, false, component.backColor, false, 0, 0);
			}
			// Web content is drawn first so the cover lies on top of it.
			super.onDraw(canvas);
			canvas.drawRect(dstRect, filtering);
		}
		else
		{
			super.onDraw(canvas);
		}
		
		// onLayout returns early when hardware-accelerated, so this path draws the mask and
		// foreground itself instead of using drawOver.
		if(FCHardwareAcc.isHardwareAccelerated(this))
		{
			if(!component.zone.maskType.equals("rectangle"))
			{
				// The first draw generates the mask; later draws re-lock the existing bitmap and
				// keep whatever lockBitmap returns. The null check covers both cases.
				if(masking == null)
				{
					try 
					{
						MozzoIAC_LayoutHelper.generateMask(page, magView, component, this, true);
					} 
					catch (IOException e) { Log.e("MOZZO", "IOException caught while generating mask for video view"); }		
				}
				else
				{
					masking = MozzoBitmapManager.instance.lockBitmap(masking);
				}
				if(masking != null)
				{
					srcRectMask.set(0, 0, masking.width, masking.height);
					dstRectMask.set(0, 0, getWidth(), getHeight());				
					canvas.drawBitmap(masking.bmp, srcRectMask, dstRectMask, null);
					// The lock flag is cleared once the bitmap has been drawn, as is done for
					// every managed bitmap in this class.
					masking.lock = false;
				}
			}
			
			if(component.foregroundImage != null && !component.foregroundImage.equals(""))
			{						
				try
				{
					MozzoBitmap foregroundImage = MozzoBitmapManager.instance.getFromZip(component.foregroundImage);
					// The ratios scale bitmap size to view size. The destination is centred, with
					// half the stored size times the ratio on each side. With a view width of 400
					// and a bitmap 200 wide, the ratio is 2 and the image spans 0 to 400.
					float wRatio = (float)getWidth() / (float)foregroundImage.bmp.getWidth();
					float hRatio = (float)getHeight() / (float)foregroundImage.bmp.getHeight();
					
					srcForegroundRect.set(0, 0, foregroundImage.width, foregroundImage.height);
					dstForegroundRect.set((getWidth() >> 1) - (foregroundImage.width >> 1) * wRatio, 
										  (getHeight() >> 1) - (foregroundImage.height >> 1) * hRatio,
										  (getWidth() >> 1) + (foregroundImage.width >> 1) * wRatio,
										  (getHeight() >> 1) + (foregroundImage.height >> 1) * hRatio);
		
					matrix.reset();
					// The shared paint still carries the colour and alpha set for the cover above,
					// because only filtering is changed here.
					filtering.setFilterBitmap(MozzoConsts.FILTER_BITMAP);
					matrix.setRectToRect(srcForegroundRect, dstForegroundRect, Matrix.ScaleToFit.FILL);
					
					canvas.drawBitmap(foregroundImage.bmp, matrix, filtering);
					foregroundImage.lock = false;					
				}
				catch (IOException e) { Log.e("MOZZO", "IOException caught while drawing diaporama", e); }
			}
		}
	}
	
	@Override public MozzoIAComponent getComponent() { return component; }
	
	@Override public MozzoPage getPage() { return page; }
	
	/**
	 * The context is cast to Activity to read display metrics, so it must be an Activity.
	 */
	public MozzoVideoView(Context context, MozzoPage __page,  MozzoIAC_Video __component, MozzoMagView __magView)  {
		super(context);
		
		page = __page;
                component = __component;
		magView = __magView;

                // Plugins, JavaScript and DOM storage are enabled for the embedded players, and
                // the zoom controls are hidden.
                getSettings().setPluginState(WebSettings.PluginState.ON);
                getSettings().setJavaScriptEnabled(true);
                getSettings().setBuiltInZoomControls(false);
                getSettings().setAppCacheEnabled(true);
                getSettings().setDomStorageEnabled(true);
                    
                loaded = false;
                setHorizontalScrollBarEnabled(false);
                setVerticalScrollBarEnabled(false);
                
                // Default clients are installed, so pages that the player navigates to load inside
                // this WebView rather than being handed to another app.
                this.setWebChromeClient(new WebChromeClient(){
                    
                });

                
                this.setWebViewClient(new WebViewClient() {
                	
                });	

                // Move events are consumed; every other action returns false, so the WebView still
                // receives taps.
                setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {

                        if(event.getAction() == MotionEvent.ACTION_MOVE)
                            return true; // Consume moves to disable WebView default scrolling

                        return false;

                    }
                });
                
                screenDisplayMetrics = new DisplayMetrics();
                ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(screenDisplayMetrics);
	}
	
	@Override
	public void onLayout (boolean changed, int left, int top, int right, int bottom)
	{
		// When hardware-accelerated, masking and the foreground image are drawn in onDraw, so no
		// overlay is created or laid out.
		if(FCHardwareAcc.isHardwareAccelerated(this))
			return;
		
		// The overlay is created only once, and only for non-rectangular masks.
		if(drawOver == null && !component.zone.maskType.equals("rectangle"))
		{
			drawOver = new SurfaceView(getContext())
								{
									@Override
									public void draw(Canvas canvas)
									{
										// The save count is restored after the page redraw, so the
										// zone clipping does not apply to the foreground image
										// drawn afterwards.
										int nSaveCount = canvas.save();
										component.zone.setClipping(canvas, magView.m_wRatioForPicto, magView.m_hRatioForPicto, false, component.backColor, true, 0, 0);
										
										try
										{
											// The requested width is half of magWidth in landscape
											// and the full width otherwise; the last argument is
											// the negation of the zooming flag.
											MozzoBitmap pageBmp = page.getBitmapForSize(magView.landscape ? magView.magWidth >> 1 : magView.magWidth, magView.magHeight, !magView.zooming);
											
											// Without a whole-page bitmap, the region is rebuilt
											// from the HD tiles of the page.
											if(pageBmp == null)
											{
												int column = 0;
												int row = 0;
												int tileWidth = MozzoTile.TILE_SIZE;
												int tileHeight = MozzoTile.TILE_SIZE;
												
												RectF srcPageRect = new RectF(0f, 0f, 255f, 255f);
												// Tiles are walked column by column: row wraps at
												// hd_rows and then column advances. With hd_rows = 3,
												// the fifth tile (index 4) is at column 1, row 1.
												for(MozzoTile currentTile : page.hd_tiles)
												{
													Matrix matrix;
													
													matrix = new Matrix();
													float fLeft = column * tileWidth;
													float fTop = row * tileHeight;
													// Tests whether a tile overlaps the zone rectangle,
													// counting touching edges as overlap. With a tile
													// size of 100 and a zone at x 150 that is 30 wide,
													// only column 1 (100 to 200) passes horizontally.
													if(component.zone.xInPage <= fLeft + tileWidth &&
													   component.zone.xInPage + component.zone.maskWidth >= fLeft &&
													   component.zone.yInPage <= fTop + tileHeight &&
													   component.zone.yInPage + component.zone.maskHeight >= fTop)
													{
														// Tile corners are taken relative to the zone origin
														// and scaled by the picto ratios. In the example
														// above, column 1 starts at (100 - 150) times the
														// ratio, which is -50 times the ratio.
														RectF dstPageRect = new RectF(	(-component.zone.xInPage+column*tileWidth) * magView.m_wRatioForPicto,
																						(-component.zone.yInPage+row*tileHeight) * magView.m_hRatioForPicto,
																					 	(-component.zone.xInPage+(column+1)*tileWidth) * magView.m_wRatioForPicto,
																					 	(-component.zone.yInPage+(row+1)*tileHeight) * magView.m_hRatioForPicto);
														matrix = new Matrix();
														matrix.setRectToRect(srcPageRect, dstPageRect, Matrix.ScaleToFit.FILL);
														
														try 
														{
															// A tile bitmap is read on demand from the page
															// data, at hd_offset plus the tile's own offset.
															if(currentTile.bmp == null)
																MozzoBitmapManager.instance.getFromMz(page.hd_offset+currentTile.offset, currentTile.size, currentTile, null, false); 
															Paint paint = new Paint();
															paint.setFilterBitmap(MozzoConsts.FILTER_BITMAP);			
														    canvas.drawBitmap(currentTile.bmp.bmp, matrix, paint);
														    currentTile.bmp.lock = false;
														} 
														catch (IOException e) { Log.e("MOZZO", "IOException caught while creating video view mask", e); }
													}
													// Row and column advance for every tile, drawn or
													// skipped, so the grid position stays in step with
													// the list order.
													row++;
													if(row >= page.hd_rows)
													{
														row = 0;
														column++;
													}
												}
											}
											else
											{
												// The ratios map file coordinates to page bitmap
												// pixels. A bitmap 512 wide for a file 1024 wide
												// gives 0.5, so a zone at x 200 is read from pixel
												// 100.
												float wPageRatio = (float)pageBmp.width / (float)magView.mzFile.width;
												float hPageRatio = (float)pageBmp.height / (float)magView.mzFile.height;
												
												RectF srcPageRect = new RectF(component.zone.xInPage * wPageRatio, component.zone.yInPage * hPageRatio,
																			  (component.zone.xInPage+component.zone.maskWidth) * wPageRatio,
																			  (component.zone.yInPage+component.zone.maskHeight) * hPageRatio);
												// The zone's part of the page is stretched to fill
												// the whole overlay.
												RectF dstPageRect = new RectF(0, 0, getWidth(), getHeight());
												Matrix matrix = new Matrix();
												Paint paint = new Paint();
												paint.setFilterBitmap(MozzoConsts.FILTER_BITMAP);
												matrix.setRectToRect(srcPageRect, dstPageRect, Matrix.ScaleToFit.FILL);
											    canvas.drawBitmap(pageBmp.bmp, matrix, paint);
											    pageBmp.lock = false;
											}
										}
										catch (IOException e) { Log.e("MOZZO", "IOException caught while creating video view mask", e); }
										
										canvas.restoreToCount(nSaveCount);
										
										if(component.foregroundImage != null && !component.foregroundImage.equals(""))
										{					
											try
											{
												MozzoBitmap foregroundImage = MozzoBitmapManager.instance.getFromZip(component.foregroundImage);
												// Unlike onDraw, scaling here uses the zone mask
												// size. With a view 200 wide and maskWidth 100 the
												// ratio is 2, so a 40 px image spans 80 px around
												// the centre.
												float wRatio = (float)getWidth() / (float)component.zone.maskWidth;
												float hRatio = (float)getHeight() / (float)component.zone.maskHeight;
												
												RectF srcForegroundRect = new RectF(0, 0, foregroundImage.width, foregroundImage.height);
												RectF dstForegroundRect = new RectF((getWidth() >> 1) - (foregroundImage.width >> 1) * wRatio, 
																					(getHeight() >> 1) - (foregroundImage.height >> 1) * hRatio,
																					(getWidth() >> 1) + (foregroundImage.width >> 1) * wRatio,
																					(getHeight() >> 1) + (foregroundImage.height >> 1) * hRatio);
									
												Matrix m = new Matrix();
												Paint paint = new Paint();
												paint.setFilterBitmap(MozzoConsts.FILTER_BITMAP);
												m.setRectToRect(srcForegroundRect, dstForegroundRect, Matrix.ScaleToFit.FILL);
												
												canvas.drawBitmap(foregroundImage.bmp, m, paint);
												foregroundImage.lock = false;
											}
											catch (IOException e) { Log.e("MOZZO", "IOException caught while drawing diaporama", e); }
										}
									}
								};
			// SurfaceView skips draw by default; clearing the flag lets the overridden draw run.
			drawOver.setWillNotDraw(false);
			// Ordered on top so the overlay appears above the player's own surfaces.
			drawOver.setZOrderOnTop(true);
			addView(drawOver);
		}
		
		for(int i = 0, i_end = getChildCount(); i < i_end; i++)
		{
			View v = getChildAt(i);
			// Only a child whose runtime class name equals this exact string is matched, and only
			// the first match is used.
			if(v.getClass().toString().equals("class com.adobe.flashplayer.FlashPaintSurface"))
			{
				// Laid out at the scroll offset, so the surface covers the visible area of the
				// scrolled content.
				v.layout(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight());
				flashSurface = (SurfaceView)v;
				flashSurface.setZOrderOnTop(false);	
				if(drawOver != null)
				{
					// Removing and re-adding drawOver after lowering the other surface keeps the
					// overlay above it.
					removeView(drawOver);
					drawOver.setZOrderOnTop(true);
					addView(drawOver);
				}
				break;
			}
		}
		// The overlay is repositioned on every layout so it follows the current scroll offset and
		// size.
		if(drawOver != null)
			drawOver.layout(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight());
	}
	
        @Override
	public void layout() {
		MozzoIAC_LayoutHelper.layout(magView, this, this, -1);
		if(FCHardwareAcc.isHardwareAccelerated(this))
		{
			// On the accelerated path the mask is regenerated on every layout call, whereas onDraw
			// generates it only while masking is null.
			if(!component.zone.maskType.equals("rectangle"))
			{
				try 
				{
					MozzoIAC_LayoutHelper.generateMask(page, magView, component, this, true);
				} 
				catch (IOException e) { Log.e("MOZZO", "IOException caught while generating mask for video view"); }
			}
		}
		
		// Two-step start-up: the first layout while not ready starts the effect animation, whose
		// end sets ready and requests layout again, and only a later layout loads the player once
		// (guarded by loaded). With no effect, ready is set here and the player loads at once.
		if(!ready)
		{
			if(effectFactor == -1 && component.effect != null && !component.effect.equals("None"))
			{
				MozzoEffectAnimation oEffect = new MozzoEffectAnimation(this);
				oEffect.setDuration(1000);
				oEffect.setAnimationListener(this);
				this.startAnimation(oEffect);
			}
			else if(component.effect == null || component.effect.equals("None"))
			{
				ready = true;
			}
		}
		if(ready && !loaded)
		{
			loaded = true;
			
			// Pixels become dp as px * 160 / densityDpi, rounded up. For example, 480 px at 320
			// dpi gives 240.
			int dipWidth = (int)Math.ceil((getWidth()*(160.0/screenDisplayMetrics.densityDpi)));
			String sW = Integer.toString(dipWidth);
			int dipHeight = (int)Math.ceil(getHeight()*(160.0/screenDisplayMetrics.densityDpi));
			String sH = Integer.toString(dipHeight);
			
			if (component.plateforme.equals("YouTube")) 
			{
				String loopStr;
				if (component.loop)
					loopStr="loop=\"1\"";
				else
					loopStr="loop=\"0\"";
				
				// The YouTube player is embedded by the tag taken from the link. Every inserted
				// value passes through attr.
				String data = "<html>" +
						"<head><style>* {margin:0;padding:0;}</style></head>"+
						"<body>" +
						"<iframe title=\"YouTube video player\" class=\"youtube-player\" type=\"text/html\""
						+"width="
						+sW
						+" height="
						+sH
						+" src=\"http://www.youtube.com/embed/"
						+attr(component.getYouTubeTagFromLink())
						+"\""
						+" frameborder=\"0\" autoplay=\"1\" "
						+loopStr
						+" allowFullScreen></iframe> "
						+"</body>" +
						"</html>";
				
				loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
				// Posted so that it runs after this call returns. It uses the four-argument
				// View.layout at the current bounds, not this class's layout(), so the loading
				// code is not re-entered.
				if(FCHardwareAcc.isHardwareAccelerated(this))
				{
					post(new Runnable() {
						@Override
						public void run() {
							try
							{
								layout(getLeft(), getTop(), getRight(), getBottom());
								onLayout(true, getLeft(), getTop(), getRight(), getBottom());
							}
							catch(Exception e) { Log.e("MOZZO", "Exception caught on layout of mozzo video view", e); }
						}
					});
				}
			}
			else if (component.plateforme.equals("DailyMotion"))
			{	
				String loopStr;
				if (component.loop)
					loopStr="loop=\"1\"";
				else
					loopStr="loop=\"0\"";
				
				// For DailyMotion the component link itself is used as the iframe source.
				String data = "<!DOCTYPE HTML> " 
						+ "<html>" 
						+ "<head>" 
						+ "<style>" 
						+ "body{" 
						+ "margin:0;padding:0;" 
						+ "background-color: #000;" 
						+ "color: #fff;" 
						+ "font-family: sans-serif;" 
						+ "overflow: hidden;" 
						+ "-webkit-tap-highlight-color: rgba(0, 0, 0, 0);" 
						+ "}"
						+ "</style>"
						+ "</head>"
						+ "<body>" 
						+ "<iframe src=\""
						+attr(component.link)
						+"\" width=\""
						+ sW 
						+"\" height=\"" 
						+ sH 
						+ "\" frameborder=\"0\" "
						+ loopStr
						+ " >"
						+ "</iframe>"
						+"</body>"
						+"</html>";
					loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
					if(FCHardwareAcc.isHardwareAccelerated(this))
					{
						post(new Runnable() {
							@Override
							public void run() {
								try
								{
									layout(getLeft(), getTop(), getRight(), getBottom());
									onLayout(true, getLeft(), getTop(), getRight(), getBottom());
								}
								catch(Exception e) { Log.e("MOZZO", "Exception caught on layout of mozzo video view", e); }
							}
						});
					}
			}
			else if (component.plateforme.equals("Vimeo")){
				
				String data = null;
				String loopStr;
				if (component.loop)
					loopStr="loop=\"1\"";
				else
					loopStr="loop=\"0\"";
				
				// For Vimeo the link is appended to the player video path.
				data="<html><head><style>* {margin:0;padding:0;}</style></head>"
				+"<body><iframe src=\"http://player.vimeo.com/video/"
				+attr(component.link)
				+ "\" width=\""
				+ sW 
				+ "\" height=\"" 
				+ sH 
				+ "\" frameborder=\"0\" "
				+ loopStr
				+ "autoplay=\"1\" "
				+"webkitAllowFullScreen mozallowfullscreen allowFullScreen></iframe></body></html>";
					
				loadDataWithBaseURL(null, data, "text/html", "utf-8", null);		 
				if(FCHardwareAcc.isHardwareAccelerated(this))
				{
					post(new Runnable() {
						@Override
						public void run() {
							try
							{
								layout(getLeft(), getTop(), getRight(), getBottom());
								onLayout(true, getLeft(), getTop(), getRight(), getBottom());
							}
							catch(Exception e) { Log.e("MOZZO", "Exception caught on layout of mozzo video view", e); }
						}
					});
				}
			}
			else if (component.plateforme.equals("BrightCove")){
				
				String data = null;
				// The BrightCove object is configured through params from the component's id, key
				// and link. The loaded script then builds the player; no re-layout is posted for
				// this platform.
				data = "<html><head/><body style=\"margin:0;\">" 
						+ "<div style=\"display:none\"></div><script language=\"JavaScript\" type=\"text/javascript\" src=\"http://admin.brightcove.com/js/BrightcoveExperiences.js\"></script>"
						+"<object id=\"myVideo\" class=\"BrightcoveExperience\">"
						+ "<param name=\"bgcolor\" value=\"#FFFFFF\" />"
						+"<param name=\"width\" value=\""
						+ sW
						+ "\" />" 
						+ "<param name=\"height\" value=\""
						+ sH 
						+ "\" />"
						+ "<param name=\"playerID\" value=\""
						+ attr(component.brightCoveId) 
						+"\" />"
						+ "<param name=\"playerKey\" value=\"" 
						+ attr(component.brightCoveKey) 
						+"\" />"
						+ "<param name=\"isVid\" value=\"true\" />" 
						+ "<param name=\"isUI\" value=\"true\" />" 
						+ "<param name=\"dynamicStreaming\" value=\"true\" /> " 
						+ "<param name=\"@videoPlayer\" value=\""
						+ attr(component.link) 
						+"\" /> " 
						+ "</object>" 
						+"<script type=\"text/javascript\">brightcove.createExperiences();</script>" 
						+"</body></html>";
					
							
				loadDataWithBaseURL(null, data, "text/html", "utf-8", null);		 
			}

			else if (component.plateforme.equals("Explicit")){
				// For Explicit, the link is loaded directly as a URL, without going through attr.
				loadUrl(component.link);
			}
		}
	}

	/**
	 * Values are HTML-escaped with TextUtils.htmlEncode, so "a&b" becomes "a&amp;b"; a null value
	 * becomes the literal text "null".
	 */
	private static String attr(Object value)
	{
		return value == null ? "null" : TextUtils.htmlEncode(String.valueOf(value));
	}

	/**
	 * Destroys the WebView, so the view must not be used afterwards. It then releases the
	 * foreground bitmap if the manager still holds it.
	 */
	public void unload()
	{
		this.destroy();
		this.destroyDrawingCache();
		MozzoBitmap foreground = MozzoBitmapManager.instance.findFromZip(component.foregroundImage);
		if(foreground != null)
			MozzoBitmapManager.instance.unload(foreground);
	}

	/**
	 * postInvalidate allows the call from any thread; onDraw reads the new factor on the next
	 * frame.
	 */
	@Override
	public void setEffectInterpolation(float factor) {
		effectFactor = factor;
		postInvalidate();
	}

	public boolean acceptScroll() {
		return false;
	}

	/**
	 * Double tap, swipe and scale are accepted only while the component's events are enabled.
	 */
	public boolean acceptDoubleTap() { return !component.eventsDisabled; }
	
	public boolean acceptSwipe() {
		return !component.eventsDisabled;
	}

	@Override
	public boolean acceptScale() {
		return !component.eventsDisabled;
	}

	@Override
	public boolean onSwipe(int direction, float startX, float startY,
			float velocityX, float velocityY) {
		return !component.eventsDisabled;
	}

	/**
	 * Both taps close the activated view, then open the component in fullscreen with the view's
	 * controller.
	 */
	@Override
	public boolean onDoubleTap(float x, float y) {
		magView.closeActivated(this, false);
		component.toFullscreen(page, this.getContext(), magView.controller, null);
		return true;
	}

        @Override
	public boolean onScroll(float distanceX, float distanceY, float startX, float startY) {
		return false;
	}

        @Override
	public boolean onSingleTap(float x, float y) {
		magView.closeActivated(this, false);
		component.toFullscreen(page, this.getContext(), magView.controller, null);
		return true;
	}

        @Override
	public boolean onScale(float x, float y, float factor) {
		return !component.eventsDisabled;
	}

	public boolean acceptTouchUp() {
		return false;
	}

	public boolean acceptTouchDown() {
		return false;
	}

	public boolean onTouchUp() {
		return false;
	}

	public boolean onTouchDown(float x, float y) {
		return false;
	}

	/**
	 * The guard makes the re-layout happen once: the second layout pass loads the player.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		if(!ready) { ready = true; requestLayout(); }		
	}

        @Override public void onAnimationRepeat(Animation animation){}
        @Override public void onAnimationStart(Animation animation){}

	@Override
	public MozzoBitmap getMasking() {
		return masking;
	}

	@Override
	public void setMasking(MozzoBitmap mBmp) {
		masking = mBmp;
	}

	/**
	 * Undoes the view: it unloads the player, shows the picto again, removes this view from its
	 * parent and stops event routing before the parent lays itself out again.
	 */
	@Override
	public void reverseEffect() {
		unload();
		component.hidePicto = false;
		magView.removeView(this);
		magView.routeEventsToActivated = false;
		magView.requestLayout();
	}
}
