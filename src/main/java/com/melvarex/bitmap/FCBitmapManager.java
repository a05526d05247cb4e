/*
 * Caches decoded bitmaps from app resources and URLs within a byte budget, estimating each image
 * at four bytes per pixel and tracking m_nAvailable against m_nMaxSize. Every lookup increments
 * all cached counters and then decrements the one it returns, so m_nCount measures how many
 * lookups have passed an entry by. Returned bitmaps are locked; drawing code clears the lock, and
 * freeSomeMemoryIntern evicts only unlocked ones, preferring resource images, then the highest
 * count, then the largest size. Resource loading needs initFromActivity to have set m_oContext
 * first. URL loads either block on a helper thread or run asynchronously, and m_oCurrentDownloads
 * groups the listeners of one in-flight URL.
 */
package com.melvarex.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.melvarex.utils.FCException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class FCBitmapManager
{
	/**
	 * Shared instance; initFromActivity stores the context on this object whichever instance it is
	 * called on.
	 */
	public static FCBitmapManager 	g_oInstance = new FCBitmapManager();
	
	public ArrayList<FCBitmap>					m_oBitmaps;
	public int									m_nMaxSize;
	public int									m_nAvailable;
	public Context								m_oContext;
	public HashMap<String, ArrayList<FCBitmapLoadListener> >	m_oCurrentDownloads;
	
	public FCBitmapManager()
	{
		m_oCurrentDownloads = new HashMap<String, ArrayList<FCBitmapLoadListener> >();
		// Default 4 MiB budget, replaced in initFromActivity.
		m_nMaxSize = 4096 * 1024;
		m_nAvailable = m_nMaxSize;
		m_oBitmaps = new ArrayList<FCBitmap>();
	}
	
	public void initFromActivity(Context a_oContext)
	{
		// Budget is the maximum heap minus about 6 MB; e.g. a 67108864-byte heap gives 61108864.
		m_nMaxSize = (int)(Runtime.getRuntime().maxMemory() - 6000000);
		m_nAvailable = m_nMaxSize;
		g_oInstance.m_oContext = a_oContext;
	}
	
	public synchronized FCBitmap getFromResources(int a_nResId) throws FCException
	{
		int					nSize;
		Iterator<FCBitmap>	i;
		FCBitmap			oBitmap, oCurrentBitmap;
		
		// Aging step: after every entry is incremented, a hit is decremented back, so it keeps its
		// previous count while all others grow.
		for(i = m_oBitmaps.iterator(); i.hasNext();) i.next().m_nCount++;
		
		for(i = m_oBitmaps.iterator(); i.hasNext();)
		{
			oCurrentBitmap = i.next();
			if(oCurrentBitmap.m_nSource != FCBitmap.FC_RESOURCES) continue;
			if(oCurrentBitmap.m_nResId != a_nResId) continue;
			
			oCurrentBitmap.m_nCount--;
			oCurrentBitmap.m_bLocked = true;
			return oCurrentBitmap;
		}
			
		// Bounds are read without decoding, so the budget check and any eviction happen before the
		// pixels are allocated.
		nSize = getBitmapSizeFromResources(a_nResId);
		if(nSize >= m_nMaxSize) throw new FCException("Requested bitmap does not fit into memory");
		if(m_nAvailable < nSize) freeSomeMemoryIntern(nSize);
		
		oBitmap = new FCBitmap();
		oBitmap.m_nSource = FCBitmap.FC_RESOURCES;
		oBitmap.m_nResId = a_nResId;
		oBitmap.m_nUncompressedSize = nSize;
		// Throws FCException on OutOfMemoryError; nothing is added then and m_nAvailable is
		// unchanged, though any eviction already done stands.
		oBitmap.m_oBmp = getBitmapFromResources(a_nResId);
		oBitmap.m_nWidth = oBitmap.m_oBmp.getWidth();
		oBitmap.m_nHeight = oBitmap.m_oBmp.getHeight();
		oBitmap.m_nCount = 0;
		oBitmap.m_bRecycled = false;
		
		m_nAvailable -= nSize;
		m_oBitmaps.add(oBitmap);
		
		oBitmap.m_bLocked = true;
		return oBitmap;
	}
	
	public synchronized void freeSomeMemory(int a_nSize) throws FCException
	{
		freeSomeMemoryIntern(a_nSize);
	}
	
	// Unloads unlocked bitmaps (resources first, least recently used and largest first)
	// until a_nSize bytes are available; -1 unloads every unlocked bitmap.
	private void freeSomeMemoryIntern(int a_nSize) throws FCException
	{
		Iterator<FCBitmap>	i;
		FCBitmap			oHighestScore, oHighestScoreRes, oCurrent;
		
		// Runs until m_nAvailable reaches a_nSize. With -1 it runs until no unlocked bitmap
		// remains, then sets a_nSize to 0 so the condition ends the loop.
		while((a_nSize - m_nAvailable) > 0 || a_nSize == -1)
		{
			oHighestScoreRes = null;
			oHighestScore = null;
			for(i = m_oBitmaps.iterator(); i.hasNext();)
			{
				oCurrent = i.next();
				if(oCurrent.m_bLocked) continue;
				
				// Candidates are tracked separately by source; a resource candidate is always
				// unloaded before any URL one.
				if(oCurrent.m_nSource == FCBitmap.FC_RESOURCES)
				{
					if(oHighestScoreRes == null) 
						oHighestScoreRes = oCurrent;
					else
					{
						// Highest count wins, and a tie goes to the larger size; counts 5 and 5
						// with sizes 1000 and 4000 pick the 4000-byte one.
						if(oHighestScoreRes.m_nCount < oCurrent.m_nCount)
							oHighestScoreRes = oCurrent;
						else if(oHighestScoreRes.m_nCount == oCurrent.m_nCount && oHighestScoreRes.m_nUncompressedSize < oCurrent.m_nUncompressedSize)
							oHighestScoreRes = oCurrent;
					}
				}
				else
				{
					if(oHighestScore == null)
						oHighestScore = oCurrent;
					else
					{
						if(oHighestScore.m_nCount < oCurrent.m_nCount)
							oHighestScore = oCurrent;
						else if(oHighestScore.m_nCount == oCurrent.m_nCount && oHighestScore.m_nUncompressedSize < oCurrent.m_nUncompressedSize)
							oHighestScore = oCurrent;
					}
				}
			}
			
			if(oHighestScoreRes != null)
				unloadIntern(oHighestScoreRes);
			else
			{
				if(oHighestScore != null)
					unloadIntern(oHighestScore);
				else
				{
					// No unlocked bitmap is left, so a specific size cannot be met.
					if(a_nSize != -1) throw new FCException("Cannot free the requested quantity of memory");
					a_nSize = 0;
				}
			}
			
			// Pauses 10 ms per eviction while the caller still holds the manager's monitor.
			try { Thread.sleep(10); } catch(InterruptedException ie){}
		}
	}
	
	public synchronized void unload(FCBitmap a_oBitmap)
	{
		unloadIntern(a_oBitmap);
	}
	
	private void unloadIntern(FCBitmap a_oBitmap)
	{
		// m_bRecycled lets lockBitmap refuse this object afterwards. Callers must not draw its
		// m_oBmp once recycled.
		a_oBitmap.m_oBmp.recycle();
		a_oBitmap.m_bRecycled = true;
		m_oBitmaps.remove(a_oBitmap);
		m_nAvailable += a_oBitmap.m_nUncompressedSize;
	}
	
	private int getBitmapSizeFromResources(int a_nResId) throws FCException
	{
		InputStream			oInput;
		BitmapFactory.Options	oOptions;
		
		// Fails with FCException when no context is set, e.g. before initFromActivity.
		if(m_oContext != null && m_oContext.getResources() != null)
		{
			oInput = m_oContext.getResources().openRawResource(a_nResId);
			
			oOptions = new BitmapFactory.Options();
			oOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(oInput, null, oOptions);
			try { oInput.close(); } catch(IOException e) { }
			
			// Four bytes per pixel; e.g. 100x50 gives 20000 bytes.
			return (oOptions.outWidth * oOptions.outHeight) << 2;
		}
		
		throw new FCException("Exception caught while getting resources");
	}
	
	private Bitmap getBitmapFromResources(int a_nResId) throws FCException
	{
		Bitmap 			oBmp;	
		InputStream		oInput;
		
		oInput = m_oContext.getResources().openRawResource(a_nResId);
		try
		{
			oBmp= BitmapFactory.decodeStream(oInput);
		}
		catch(OutOfMemoryError e)
		{
			throw new FCException("Out of memory exception caught while loading bitmap from resources");
		}
		finally
		{
			// The stream is closed whether decoding succeeds or throws.
			try { oInput.close(); } catch(IOException e) { }
		}
		
		return oBmp;
	}
	
	public synchronized FCBitmap lockBitmap(FCBitmap a_oBitmap)
	{
		// A recycled bitmap returns null, so the caller must fetch it again through a get method.
		if(a_oBitmap.m_bRecycled) return null;
		
		a_oBitmap.m_bLocked = true;
		return a_oBitmap;
	}
	
	public synchronized FCBitmap getBitmapFromURLAsync(final String a_sURL, FCBitmapLoadListener a_oListener)
	{
		Iterator<FCBitmap>	i;
		FCBitmap			oCurrentBitmap;
		Thread				oLoadThread;
		ArrayList<FCBitmapLoadListener>	oListeners;
		
		for(i = m_oBitmaps.iterator(); i.hasNext();)
		{
			oCurrentBitmap = i.next();
			oCurrentBitmap.m_nCount++;
		}
		
		for(i = m_oBitmaps.iterator(); i.hasNext();)
		{
			oCurrentBitmap = i.next();
			if(oCurrentBitmap.m_nSource != FCBitmap.FC_URL) continue;
			// Only URL entries are compared here; they always have m_sURL set, so equals is not
			// called on null.
			if(!oCurrentBitmap.m_sURL.equals(a_sURL)) continue;
			
			oCurrentBitmap.m_nCount--;
			oCurrentBitmap.m_bLocked = true;
			return oCurrentBitmap;
		}
		
		oLoadThread = new Thread()
		{
			public void run()
			{
				FCBitmap			oBitmap;
				URL					oURL;
				URLConnection		oConnection;
				Iterator<FCBitmapLoadListener>	i;
				ArrayList<FCBitmapLoadListener>	oListeners;
				Bitmap				oBmp;
				int					nSize;
				
				oBmp = null;
				try
				{
					oURL = new URL(a_sURL);
					oConnection = oURL.openConnection();
					oConnection.setUseCaches(true);
					oBmp = BitmapFactory.decodeStream(oConnection.getInputStream());
					oConnection.getInputStream().close();
				} 
				catch (MalformedURLException e) { } 
				catch (IOException e) { } 
				
				// Synchronizes on the singleton, the same monitor the synchronized methods use
				// when this manager is g_oInstance, so cache and budget updates do not interleave.
				synchronized(FCBitmapManager.g_oInstance)
				{
					// A download that failed, or an image that cannot be decoded or kept, leaves
					// m_oCurrentDownloads too, so that a later request for the URL starts again.
					if(oBmp == null)
					{
						synchronized(m_oCurrentDownloads) { m_oCurrentDownloads.remove(a_sURL); } return;
					}
					// Same four-bytes-per-pixel estimate as resource loading, applied to the
					// decoded size.
					nSize = (oBmp.getWidth() * oBmp.getHeight()) << 2;
					if(nSize >= m_nMaxSize) 
					{ 
						oBmp.recycle(); synchronized(m_oCurrentDownloads) { m_oCurrentDownloads.remove(a_sURL); } return; 
					}
					if(m_nAvailable < nSize)
					{
						try { freeSomeMemoryIntern(nSize); }
						catch(FCException fce) { oBmp.recycle(); synchronized(m_oCurrentDownloads) { m_oCurrentDownloads.remove(a_sURL); } return; }
					}
					
					oBitmap = new FCBitmap();
					oBitmap.m_nSource = FCBitmap.FC_URL;
					oBitmap.m_nUncompressedSize = nSize;
					oBitmap.m_oBmp = oBmp;
					oBitmap.m_nWidth = oBitmap.m_oBmp.getWidth();
					oBitmap.m_nHeight = oBitmap.m_oBmp.getHeight();
					oBitmap.m_nCount = 0;
					oBitmap.m_bRecycled = false;
					oBitmap.m_sURL = a_sURL;
					
					m_nAvailable -= nSize;
					m_oBitmaps.add(oBitmap);
					
					// Locked before the listeners run, so the new bitmap cannot be evicted before
					// they use it.
					oBitmap.m_bLocked = true;
					
					synchronized(m_oCurrentDownloads)
					{
						oListeners = m_oCurrentDownloads.get(a_sURL);
						// Listeners run on this download thread while both monitors are held.
						for(i = oListeners.iterator(); i.hasNext();)
						{
							i.next().bitmapLoaded(oBitmap);
						}
						
						m_oCurrentDownloads.remove(a_sURL);
					}
				}
			}
		};
		
		// The thread is built above but started only if no download of this URL is in flight; a
		// later request just joins the listener list, skipping a listener already registered.
		synchronized(m_oCurrentDownloads)
		{
			if(m_oCurrentDownloads.containsKey(a_sURL))
			{
				oListeners = m_oCurrentDownloads.get(a_sURL);
				if(!oListeners.contains(a_oListener)) oListeners.add(a_oListener);
				return null;
			}
			
			oListeners = new ArrayList<FCBitmapLoadListener>();
			oListeners.add(a_oListener);
			m_oCurrentDownloads.put(a_sURL, oListeners);
			
		}
		
		oLoadThread.setPriority(Thread.MIN_PRIORITY);
		oLoadThread.start();
		
		// An uncached URL always yields null here; the bitmap arrives through the listener.
		return null;
	}
	
	public synchronized FCBitmap getBitmapFromURL(final String a_sURL)
	{
		Iterator<FCBitmap>	i;
		FCBitmap			oBitmap, oCurrentBitmap;
		
		class DLBmpThread extends Thread
		{
			/**
			 * Written by run() and read after the thread ends; null means the download or the
			 * decoding failed.
			 */
			Bitmap	oBmp = null;
			
			public void run()
			{
				URL				oURL;
				URLConnection	oConnection;
				
				try
				{
					oURL = new URL(a_sURL);
					oConnection = oURL.openConnection();
					oConnection.setUseCaches(true);
					oBmp = BitmapFactory.decodeStream(oConnection.getInputStream());
					oConnection.getInputStream().close();
				} 
				catch (MalformedURLException e) { oBmp = null; } 
				catch (IOException e) { Log.e("MelvarexLog", e.toString()); oBmp = null; } 
			}
		};
		
		for(i = m_oBitmaps.iterator(); i.hasNext();)
		{
			oCurrentBitmap = i.next();
			oCurrentBitmap.m_nCount++;
		}
		
		for(i = m_oBitmaps.iterator(); i.hasNext();)
		{
			oCurrentBitmap = i.next();
			if(oCurrentBitmap.m_nSource != FCBitmap.FC_URL) continue;
			if(!oCurrentBitmap.m_sURL.equals(a_sURL)) continue;
			
			oCurrentBitmap.m_nCount--;
			oCurrentBitmap.m_bLocked = true;
			return oCurrentBitmap;
		}
		
		DLBmpThread	oDLThread = new DLBmpThread();
		oDLThread.start();
		
		// Polls every 10 ms until the download ends, blocking the caller while it holds the
		// manager's monitor.
		while(oDLThread.isAlive()) 
		{
			try{ Thread.sleep(10); } catch(Exception e) {}
		}
		
		if(oDLThread.oBmp == null) return null;
		int nSize = (oDLThread.oBmp.getWidth() * oDLThread.oBmp.getHeight()) << 2;
		// Images that can never fit the budget are recycled and null is returned; a failed
		// eviction also returns null.
		if(nSize >= m_nMaxSize) { oDLThread.oBmp.recycle(); return null; }
		if(m_nAvailable < nSize)
		{
			try { freeSomeMemoryIntern(nSize); }
			catch(FCException fce) { oDLThread.oBmp.recycle(); return null; }
		}
		
		oBitmap = new FCBitmap();
		oBitmap.m_nSource = FCBitmap.FC_URL;
		oBitmap.m_nUncompressedSize = nSize;
		oBitmap.m_oBmp = oDLThread.oBmp;
		oBitmap.m_nWidth = oBitmap.m_oBmp.getWidth();
		oBitmap.m_nHeight = oBitmap.m_oBmp.getHeight();
		oBitmap.m_nCount = 0;
		oBitmap.m_bRecycled = false;
		oBitmap.m_sURL = a_sURL;
		
		m_nAvailable -= nSize;
		m_oBitmaps.add(oBitmap);
		
		oBitmap.m_bLocked = true;
		return oBitmap;
	}
}
