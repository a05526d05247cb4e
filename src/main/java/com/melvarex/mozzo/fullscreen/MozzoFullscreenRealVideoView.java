/*
 * Plays a video component full screen on a SurfaceView through a MediaPlayer that is created
 * lazily. The constructor registers the view as its own surface callback, and the first
 * surfaceCreated runs loadVideo, which picks a source and prepares the player asynchronously. When
 * preparation finishes, onPrepared attaches a MediaController and starts playback from the UI
 * queue. The controller then calls back into the MediaPlayerControl methods, which wrap each
 * player call in a try block. onVideoSizeChanged re-measures the view so the picture fits its
 * parent, a touch-up toggles the controller, and unload stops and releases the player.
 */
package com.melvarex.mozzo.fullscreen;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.MediaController;

import com.melvarex.mozzo.IAC.MozzoIAC_Video;
import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.utils.FCGestureFilter;
import com.melvarex.utils.FCGestureListener;
import com.melvarex.mozzo.data.MozzoMzFile;

import java.io.File;

public class MozzoFullscreenRealVideoView extends SurfaceView implements FCGestureListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaController.MediaPlayerControl, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener
{
    /**
     * Of the gesture listener callbacks below, only onTouchUp does anything; all the others are
     * empty.
     */
    public FCGestureFilter gestureFilter;
    private MozzoIAC_Video component;
    private MediaPlayer player;
    private MediaController controller;
    /**
     * Holds the last percentage reported by onBufferingUpdate and is 0 until the first report; the
     * controller reads it through getBufferPercentage.
     */
    private int bufferPercent;
    private MozzoMzFile mzFile;
    /**
     * Set by the first surfaceCreated, so a surface that is created again later does not build a
     * second player.
     */
    private boolean loaded;
    /**
     * Set only when the local file branch of loadVideo runs; it stays null for stream and http
     * sources.
     */
    private File tmpFile;

	public MozzoFullscreenRealVideoView (Context context, MozzoIAC_Video component, MozzoMzFile mzFile)
	{
		super (context);
		bufferPercent = 0;
		tmpFile = null;
		gestureFilter = new FCGestureFilter ((Activity)context, this);
		this.mzFile = mzFile;
		this.component = component;
		loaded = false;
        getHolder().setType (SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Nothing loads until this callback fires surfaceCreated, because the player needs the
        // holder as its display.
        getHolder().addCallback (this);
	}

    public void onSwipe (final int direction, final float X, final float Y, final float vX, final float vY)
    {

    }

    public void onDoubleTap (final float X, final float Y)
    {

    }

    public void onScroll (final float distanceX, final float distanceY, final float X, final float Y)
    {

    }

    public void onSingleTap (final float X, final float Y)
    {
    }

    public void onScale (final float X, final float Y, final float scale)
    {

    }

	/**
	 * The player field stays set after release, so later control calls throw inside their try
	 * blocks and are ignored. A player that cannot be stopped (never prepared, in error or
	 * already released) is still released.
	 */
	public void unload ()
	{
		if (player != null)
		{
			try
			{
				player.stop ();
			}
			catch (IllegalStateException e)
			{
				
			}
            player.release ();
		}
	}

    public void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
    {
    	Log.i("MOZZO", "onMeasure");
        if (player != null)
        {
            // Example: a 1280x720 parent and a 640x480 video give height 720 and width 720*640/480
            // = 960, which fits. A 800x1280 parent gives width 1706, which is too wide, so the
            // width becomes 800 and the height 800*480/640 = 600.
            final int nParentWidth = MeasureSpec.getSize (widthMeasureSpec);
            final int nParentHeight = MeasureSpec.getSize (heightMeasureSpec);
            final int nWidth = player.getVideoWidth ();
            final int nHeight = player.getVideoHeight ();
            int nAdaptedWidth;
            int nAdaptedHeight;
            // fit the video inside the parent while keeping its aspect ratio
            nAdaptedHeight = nParentHeight;
            nAdaptedWidth = (int)(((float)nAdaptedHeight * (float)nWidth) / (float)nHeight);
            if (nAdaptedWidth > nParentWidth)
            {
                nAdaptedWidth = nParentWidth;
                nAdaptedHeight = (int)(((float)nAdaptedWidth * (float)nHeight) / (float)nWidth);
            }
            // The surface buffer is sized to the fitted picture, and the EXACTLY specs force the
            // view to that size whatever mode the parent passed.
            getHolder ().setFixedSize (nAdaptedWidth, nAdaptedHeight);
            super.onMeasure (MeasureSpec.makeMeasureSpec (nAdaptedWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec (nAdaptedHeight, MeasureSpec.EXACTLY));
        }
        else
        {
            // Until loadVideo has created the player, the view measures normally.
            super.onMeasure (widthMeasureSpec, heightMeasureSpec);
        }
    }

	public void onTouchUp ()
	{
        // The controller stays null until onPrepared, so taps made before preparation, or after a
        // failed load, do nothing.
        if (controller != null)
        {
            if (controller.isShowing ())
            {
                controller.hide ();
            }
            else
            {
                // A timeout of 0 keeps the controller on screen until the next tap hides it.
                controller.show (0);
            }
        }
	}

	public void onTouchDown (float x, float y)
	{
		
	}

	public void onVideoSizeChanged (MediaPlayer mp, int width, int height) 
	{
		Log.i("MOZZO", "onVideoSizeChanged");
        // The parent's current size is passed as exact specs so that onMeasure refits using the
        // new video dimensions; the parent must be a View.
        final int newWidth = ((View) this.getParent ()).getWidth ();
        final int newHeight = ((View) this.getParent ()).getHeight ();
        measure(MeasureSpec.makeMeasureSpec (newWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec (newHeight, MeasureSpec.EXACTLY));
	}

	public void surfaceChanged (SurfaceHolder holder, int format, int width, int height) 
	{
		Log.i("MOZZO", "surfaceChanged");
    }

	public void surfaceDestroyed (SurfaceHolder holder) 
	{
   	}
	
	/**
	 * Source order: a Kewego stream URL first, then an http or https link used directly, otherwise a
	 * local copy from MozzoFileProxy. On any failure a dialog is shown and the listeners below are
	 * not set.
	 */
	private void loadVideo ()
	{
        player = new MediaPlayer ();
        player.setDisplay (getHolder ());
        player.setOnErrorListener (this);
        try
        {
        	// The platform string is compared by equals on the component field, so that field must
        	// be non-null.
        	if (component.plateforme.equals ("Kewego"))
        	{
        		player.setDataSource (getContext (), Uri.parse (component.getKewegoStreamURL ()));
        	}
        	else
        	{
        		if (component.link.startsWith ("http://") || component.link.startsWith ("https://"))
        		{
        			player.setDataSource (getContext (), Uri.parse (component.link));
        		}
        		else
        		{
        			tmpFile = MozzoFileProxy.getFile (component.link, mzFile.contentId);
        			player.setDataSource (getContext (), Uri.fromFile (tmpFile));
        		}
        	}
        }
        catch (Exception e)
        {
        	Log.e ("MOZZO", "Caught exception while setting video datasource", e);
			((Activity)getContext ()).showDialog (1017);
			return;
        }
        try
        {
        	// prepareAsync returns at once; playback begins only when onPrepared is called later.
        	player.prepareAsync ();
        }
        catch (Exception e)
        {
        	Log.e ("MOZZO", "Caught exception while setting the video player to prepared state", e);
			((Activity)getContext ()).showDialog (1017);
			return;
        }
        player.setOnBufferingUpdateListener (this);
        player.setOnVideoSizeChangedListener (this);
        player.setOnPreparedListener (this);		
	}
	
	public void surfaceCreated (SurfaceHolder holder)
	{
		Log.i("MOZZO", "surface created");
        if (loaded == false)
        {
            loaded = true;
            loadVideo ();
        }
    }

	public void onPrepared (MediaPlayer mp)
	{
		Log.i("MOZZO", "onPrepared");
        controller = new MediaController (getContext ());
        controller.setMediaPlayer (this);
        controller.setAnchorView (this);
        // show and start run from the view's message queue after onPrepared returns, not inside
        // the player callback.
        post (new Runnable ()
        {
            public void run ()
            {
               	controller.setEnabled (true);
           	   	controller.show ();
           	   	player.start ();
            }
        });
	}

	public boolean canPause ()
	{
		return true;
	}

	public boolean canSeekBackward ()
	{
		return true;
	}

	public boolean canSeekForward ()
	{
		return true;
	}

	public int getBufferPercentage ()
	{
		return bufferPercent;
	}

	public int getCurrentPosition ()
	{
		// Returns -1 when the player is null or in a state where the call throws.
		int nRet = -1;
	    try
	    {
	    	Log.i("MOZZO", "getcurrentposition");
	    	nRet = player.getCurrentPosition ();
	    }
	    catch (Exception e)
	    {
	    	
	    }
	    return (nRet);
	}

	public int getDuration ()
	{
		int nRet = -1;
	    try
	    {
	    	nRet = player.getDuration ();
	    }
	    catch (Exception e)
	    {
	    	
	    }
	    return (nRet);
	}

	public boolean isPlaying ()
	{
		boolean bRet = false;
        try
        {
            bRet = player.isPlaying ();
        }
        catch (Exception e)
        {
            
        }
        return (bRet);
	}
	
	public void pause ()
	{
        try
        {
            player.pause ();
        }
        catch (Exception e)
        {
            
        }
	}

	public void seekTo (int pos)
	{
        try
        {
            player.seekTo (pos);
        }
        catch (Exception e)
        {
            
        }		
	}

	public void start ()
	{
        try
        {
            player.start ();
        }
        catch (Exception e)
        {
            
        }
	}

	public void onBufferingUpdate (MediaPlayer mp, int percent)
	{
        bufferPercent = percent;
	}

	public int getAudioSessionId ()
	{
		// Returns 0 before loadVideo has created a player.
		return (player == null ? 0 : player.getAudioSessionId ());
	}

	public boolean onError (MediaPlayer mp, int what, int extra)
	{
		boolean bRet = false;
		// media server died: recreate the player
		if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED)
		{
			Log.e ("MOZZO", "Got MediaPlayer Error 100");
			// The dead player is released, and loadVideo builds a new one on the same holder,
			// taking the same source order. Returning true marks the error as handled, so
			// MediaPlayer does not go on to report completion.
			mp.release ();
			loadVideo ();
			bRet = true;
		}
		// Any other error returns false and is left to MediaPlayer's default handling.
		return (bRet);
	}
}
