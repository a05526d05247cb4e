/*
 * Draws a ring of entries as a 3D carousel seen in perspective, turns it in response to drag,
 * fling, tap and touch gestures, and settles the nearest entry at the front. Each entry's angle is
 * kept in 0..359. Every rotation recomputes each entry's projected screen rectangle and the
 * carousel's overall hit rectangle, then re-sorts the entries far to near. onDraw paints them in
 * that list order, so nearer entries cover farther ones. Angle changes from animations arrive
 * through updateAnimation. While the loader animates, it is drawn instead of the entries and
 * gestures are ignored.
 */
package com.melvarex.carroussel;

import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;

import com.melvarex.bitmap.FCBitmap;
import com.melvarex.bitmap.FCBitmapDrawing;
import com.melvarex.bitmap.FCBitmapLoadListener;
import com.melvarex.bitmap.FCBitmapManager;
import com.melvarex.uikit.FCLoader;
import com.melvarex.utils.FCException;
import com.melvarex.utils.FCGestureFilter;
import com.melvarex.utils.FCHardwareAcc;
import com.melvarex.utils.FCIntAnimation;
import com.melvarex.utils.FCIntAnimationListener;
import com.melvarex.utils.FCTrigo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ListIterator;

public class FCCarroussel extends View implements FCIntAnimationListener, Animation.AnimationListener, FCBitmapLoadListener
{
    //Computations variables
    private ArrayList<FCCarrousselEntry> m_oEntries = new ArrayList<FCCarrousselEntry>();
    /**
     * Distance from the eye to the projection plane, in pixels once onMeasure has run; screen
     * offsets are scaled by this divided by depth.
     */
    public float m_fNearPlane = 1.0f;
    /**
     * Radius of the ring in pixels, set to half the view width.
     */
    public float m_fCircleRay = 1.0f;
    public float m_fXForCircle = 0.0f;
    public float m_fYForCircle = -1.0f;
    public float m_fZForCircle = 2.0f;
    public float m_fFOV = 30.0f;
    /**
     * Unscaled icon edge length, a quarter of the view height; each entry's drawn size is this
     * times its perspective ratio.
     */
    public float m_fIconSize = 1.0f;
    
    /**
     * Once a drag has started, scroll skips the hit test, so the drag keeps turning the ring after
     * the finger leaves the carousel area.
     */
    public boolean m_bScrolling = false;
    
    /**
     * 360 acts as a marker meaning no degree animation value has been seen yet; touchUp sets it
     * before starting that animation.
     */
    public int m_nLastDegree;
    
    /**
     * Bounds of every place an icon can occupy, used for hit tests and to place the shadow; null
     * before the first computePositions.
     */
    private RectF m_oCarrousselRect = null;
    
    public boolean m_bReflect = true;
    
    /**
     * -1 means no shadow bitmap is drawn.
     */
    public int m_nShadowResId = -1;
    
    /**
     * While m_bAnimate is set, the loader replaces the carousel drawing and every gesture handler
     * returns early.
     */
    private FCLoader m_oLoader = new FCLoader();
    
    private final static int DEGREE_ANIMATION_MODE = 1;
    private final static int VELOCITY_ANIMATION_MODE = 2;
    
    public FCCarroussel(Context a_oContext)
    {
        super(a_oContext);
    }
    
    public synchronized void addEntry(FCCarrousselEntry a_oEntry)
    {
        // A new entry has no m_oDstRect until computePositions runs, through
        // initPositionForEntries, a rotation or onMeasure.
        m_oEntries.add(a_oEntry);
        a_oEntry.m_oCarroussel = this;
    }
    
    /**
     * Turns every entry by the same signed number of degrees and wraps the result into 0..359,
     * which the per-degree FCTrigo tables need as an index. For example, 350 turned by 25 becomes
     * 15.
     */
    private synchronized void rotate(int a_nDegree)
    {
        Iterator<FCCarrousselEntry> i = m_oEntries.iterator();
        while(i.hasNext())
        {
            FCCarrousselEntry oCurrent = i.next();
            
            oCurrent.m_nDegree += a_nDegree;
            
            while (oCurrent.m_nDegree >= 360)
                oCurrent.m_nDegree -= 360;
            
            while (oCurrent.m_nDegree < 0)
                oCurrent.m_nDegree += 360;
        }
        computePositions();
    }
    
    /**
     * Spreads entries evenly from 270, which touchUp treats as the front. With four entries the
     * step is 90, giving 270, 0, 90 and 180. With seven entries, integer division gives a step of
     * 51, leaving a 3 degree gap after the last entry.
     */
    public synchronized void initPositionForEntries()
    {
        if (m_oEntries.size() == 0)
            return;
        Iterator<FCCarrousselEntry> i = m_oEntries.iterator();
        int nCurrentDegree = 270;
        int nStep = 360/m_oEntries.size();
        while(i.hasNext())
        {
            FCCarrousselEntry oCurrent = i.next();
            
            oCurrent.m_nDegree = nCurrentDegree;
            
            nCurrentDegree += nStep;
            
            while (oCurrent.m_nDegree >= 360)
                oCurrent.m_nDegree -= 360;
            
            while (oCurrent.m_nDegree < 0)
                oCurrent.m_nDegree += 360;
        }
        computePositions();
    }
    
    @Override
    protected void onMeasure(int a_nMeasureSpecWidth, int a_nMeasureSpecHeight)
    {
        super.onMeasure(a_nMeasureSpecWidth, a_nMeasureSpecHeight);
        
        int nWidth = MeasureSpec.getSize(a_nMeasureSpecWidth);
        int nHeight = MeasureSpec.getSize(a_nMeasureSpecHeight);
        
        //We compute the view position to create a nice P.o.V
        m_fNearPlane = (float)((nHeight >> 1) / Math.tan(m_fFOV*Math.PI/180.0));
        m_fCircleRay = nWidth >> 1;
        m_fXForCircle = 0;
        // The ring sits below the eye at the full view height; its projection is flipped to screen
        // coordinates in computePositions.
        m_fYForCircle = -nHeight;
        // Placing the centre one radius beyond the near plane keeps the ring's nearest point at
        // the near plane's depth.
        m_fZForCircle = m_fNearPlane + m_fCircleRay;
        m_fIconSize = nHeight >> 2;
        
        // computePositions requires the lock, because it rewrites and re-sorts m_oEntries.
        synchronized (FCCarroussel.this)
        {
            computePositions();
        }
    }
    
    /**
     * Callers must hold this object's lock, because this method rewrites and re-sorts m_oEntries.
     * The centre is half the measured width, which onMeasure sets before it calls this, on the
     * first pass too.
     */
    private void computePositions()
    {            
        Iterator<FCCarrousselEntry> i = m_oEntries.iterator();
        // Every side of this rectangle is overwritten below, so these starting values never
        // remain.
        m_oCarrousselRect = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, Float.MIN_VALUE, Float.MIN_VALUE);
        while(i.hasNext())
        {
            FCCarrousselEntry oCurrent = i.next();
            
            // compute origin of the icon in the circle
            oCurrent.m_fOrgX = FCTrigo.g_oCOS[oCurrent.m_nDegree] * m_fCircleRay + m_fXForCircle;
            oCurrent.m_fOrgY = m_fYForCircle;
            oCurrent.m_fOrgZ = FCTrigo.g_oSIN[oCurrent.m_nDegree] * m_fCircleRay + m_fZForCircle;
            
            // we compute the ratio because we know icon width/height, so we can draw it with good size
            oCurrent.m_fSizeRatio = m_fNearPlane/oCurrent.m_fOrgZ;
            
            //We generate the position of the image on the screen
            oCurrent.m_fScreenX = oCurrent.m_fOrgX*oCurrent.m_fSizeRatio;
            // World Y grows upward, so it is negated for screen Y. The whole row is then lifted by
            // a third of the icon size.
            oCurrent.m_fScreenY = oCurrent.m_fOrgY*oCurrent.m_fSizeRatio*-1.0f - m_fIconSize/3.0f;
            
            oCurrent.m_fOriginalSize = m_fIconSize;
            
            //compute the rect of current icon
            float fSize = oCurrent.m_fSizeRatio*m_fIconSize*0.5f;
            
            // The rectangle's bottom edge is the projected point, and it extends upward twice the
            // half-size, so its width and height are both fSize*2.
            oCurrent.m_oDstRect = new RectF((getMeasuredWidth() >> 1) + oCurrent.m_fScreenX - fSize, oCurrent.m_fScreenY - fSize*2, (getMeasuredWidth() >> 1) + oCurrent.m_fScreenX + fSize, oCurrent.m_fScreenY);
        }
        
        //we compute the ratio and the origin for the view (it simulates a rectangle border)
        float fSize = m_fNearPlane/m_fZForCircle*m_fIconSize*0.5f;
        float fPerspectiveRatio = m_fNearPlane/m_fZForCircle;
        
        //compute the left
        m_oCarrousselRect.left = (getMeasuredWidth() >> 1) + (FCTrigo.g_oCOS[179] * m_fCircleRay + m_fXForCircle)*fPerspectiveRatio - fSize;
        //compute the right
        m_oCarrousselRect.right = (getMeasuredWidth() >> 1) + (FCTrigo.g_oCOS[0] * m_fCircleRay + m_fXForCircle)*fPerspectiveRatio + fSize;
        
        
        /// BEWARE => If icons are displayed with different sizes, we need to know the bigger radius (and so the bigger size)
        // compute top
        fPerspectiveRatio = m_fNearPlane/(FCTrigo.g_oSIN[89] * m_fCircleRay + m_fZForCircle);
        fSize = fPerspectiveRatio*m_fIconSize*0.5f;
        m_oCarrousselRect.top = (m_fYForCircle*fPerspectiveRatio)*-1.0f - m_fIconSize/3.0f - fSize*2;
        
        // compute bottom
        fPerspectiveRatio = m_fNearPlane/(FCTrigo.g_oSIN[269] * m_fCircleRay + m_fZForCircle);
        fSize = fPerspectiveRatio*m_fIconSize*0.5f;
        m_oCarrousselRect.bottom = (m_fYForCircle*fPerspectiveRatio)*-1.0f - m_fIconSize/3.0f + fSize;
        
        // sort le vecteur pour faire de l'ordering
        Comparator<FCCarrousselEntry> oComparator = new Comparator<FCCarrousselEntry>() 
        {
            // Orders by descending depth, so the list runs far to near; onDraw relies on this for
            // overlap, and singleTap walks it backward.
            public int compare(FCCarrousselEntry a_oRef1, FCCarrousselEntry a_oRef2)
            {
                if (a_oRef1.m_fOrgZ > a_oRef2.m_fOrgZ)
                    return -1;
                else if (a_oRef1.m_fOrgZ < a_oRef2.m_fOrgZ)
                    return 1;
                else 
                    return 0;
            }
        };
        Collections.sort(m_oEntries, oComparator);
    }
    
    /**
     * Takes screen coordinates, converts them to view-local ones with the view's on-screen
     * position, and tests them against the carousel rectangle.
     */
    private boolean contains(float x, float y)
    {
        if (m_oCarrousselRect == null)
            return false;
        
        //We compute the real x/y coords in view
        int[] oLocation = new int[2];
        getLocationOnScreen(oLocation);
        int nLocalX = (int)x - oLocation[0];
        int nLocalY = (int)y - oLocation[1];
        
        // if we hit the view (all entries + boders size) we continue the process, if not we do nothing             
        if (nLocalX < m_oCarrousselRect.left || nLocalX > m_oCarrousselRect.right
            || nLocalY < m_oCarrousselRect.top || nLocalY > m_oCarrousselRect.bottom)
            return false;
        else
            return true;
    }
    
    /**
     * The start point is hit-tested only when a drag begins. After that, each call turns the ring
     * by minus a quarter of the horizontal distance. An arithmetic shift rounds toward negative
     * infinity, so dx 40 gives -10, dx 3 gives -1 and dx -3 gives 0.
     */
    public void scroll(float a_fDistanceX, float a_fDistanceY, float a_fStartX, float a_fStartY)
    {        
        if (m_oLoader.m_bAnimate)
            return;
        
        if (m_bScrolling == false)
        {
            if (contains(a_fStartX, a_fStartY) == false)
                return;
        }

        //Cancel any scroll animation
        if (getAnimation() != null)
        {
            // Stops a running fling or snap, so the finger takes over the rotation.
            getAnimation().cancel();
            setAnimation(null);
        }
                
        m_bScrolling = true;
        rotate(((int)a_fDistanceX)*-1 >> 2);
        postInvalidate();
    }
    
    /**
     * Chooses the entry whose angle is closest to 270 by plain difference, then animates its angle
     * to 270. The duration is 30 ms per degree, so an entry at 250 takes 600 ms.
     */
    public void touchUp()
    {
        if (m_oLoader != null && m_oLoader.m_bAnimate)
            return;
        
        if (m_oEntries == null || m_oEntries.size() == 0)
            return;
        
        // we find the diff between all icons and the front degree and start a rotation animation to set that icon in the middle
        Iterator<FCCarrousselEntry> i = m_oEntries.iterator();
        // 720 only seeds the minimum; the null check ensures the first entry is taken anyway.
        int nMinDegree = 720;
        FCCarrousselEntry oMinDegree = null;
        while(i.hasNext())
        {
            FCCarrousselEntry oCurrent = i.next();
            
            int nDegree = Math.abs(oCurrent.m_nDegree - 270);
            if (oMinDegree == null || nDegree < nMinDegree)
            {
                nMinDegree = nDegree;
                oMinDegree = oCurrent;
            }
        }
        
        // Resetting to the 360 marker makes updateAnimation record the first animated value
        // without rotating, then apply only the differences.
        m_nLastDegree = 360;
        m_bScrolling = false;
        
        //We build the animation for touch up event
        if (oMinDegree != null)
        {
            FCIntAnimation oAnimation = new FCIntAnimation(this, DEGREE_ANIMATION_MODE, oMinDegree.m_nDegree, 270);
            oAnimation.setDuration(30*Math.abs(oMinDegree.m_nDegree - 270));
            startAnimation(oAnimation);
        }
    }
        
    @Override
    public void onDraw(Canvas a_oCanvas)
    {        
        boolean hardwareAcc = FCHardwareAcc.isHardwareAccelerated(this);
        
        // One paint, with filtering, is shared by every entry bitmap in this pass.
        Paint oPaint = new Paint();
        oPaint.setAntiAlias(true);
        oPaint.setFilterBitmap(true);

        if (m_oLoader.m_bAnimate)
        {
            m_oLoader.drawCenteredNoTransformation(a_oCanvas, getWidth(), getHeight(), hardwareAcc);
        }
        else
        {
            if (m_oEntries.size() > 0)
            {
                try {
                    if (m_nShadowResId != -1) {
                        // The shadow is stretched over the whole carousel rectangle before any
                        // entry, so it lies underneath them.
                        FCBitmap oShadow = FCBitmapManager.g_oInstance.getFromResources(m_nShadowResId);
                        if (oShadow != null)
                            FCBitmapDrawing.drawBitmapFillRect(a_oCanvas, oShadow, new RectF(0f,0f, oShadow.m_nWidth, oShadow.m_nHeight), m_oCarrousselRect, hardwareAcc, null);
                    }
                } catch (FCException e) {
                    Log.e("Melvarex", e.toString());
                    e.printStackTrace();
                }

                // Iterate entries to paint them
                Iterator<FCCarrousselEntry> i = m_oEntries.iterator();
                while(i.hasNext()) {
                    FCCarrousselEntry oCurrent = i.next();
                    oCurrent.preAdditionnalDraw(a_oCanvas, hardwareAcc);
                    // The view passes itself as the load listener, so a bitmap that arrives later
                    // triggers bitmapLoaded and a redraw.
                    FCBitmap oBmp = oCurrent.provideBitmap(FCCarroussel.this);
                    if (oBmp != null) {
                        // we draw the reflected image below the icon, fading out
                        if (m_bReflect) {
                            // Maps the bitmap mirrored below the icon: the bitmap's bottom row
                            // lands on the icon's bottom edge, and its top row lands one icon
                            // height lower.
                            Matrix oReflect = new Matrix();
                            oReflect.preTranslate(0, -oBmp.m_nHeight);
                            oReflect.postScale(oCurrent.m_oDstRect.width()/oBmp.m_nWidth, -oCurrent.m_oDstRect.height()/oBmp.m_nHeight);
                            oReflect.postTranslate(oCurrent.m_oDstRect.left, oCurrent.m_oDstRect.bottom);

                            // draw a gradient vertically
                            Shader oAlphaGradient = new LinearGradient(0, oCurrent.m_oDstRect.bottom, 
                                    0, oCurrent.m_oDstRect.bottom + oCurrent.m_oDstRect.height()/3.0f,
                                    0x80ffffff, 0x00000000, Shader.TileMode.CLAMP);


                            BitmapShader oBmpShader = new BitmapShader(oBmp.m_oBmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

                            Paint oAlphaPaint = new Paint();
                            oBmpShader.setLocalMatrix(oReflect);
                            // DST_IN keeps the mirrored bitmap only where the gradient has alpha,
                            // fading it from half opacity to nothing over a third of the icon
                            // height.
                            ComposeShader oCmpShader = new ComposeShader(oBmpShader, oAlphaGradient, PorterDuff.Mode.DST_IN);
                            oAlphaPaint.setShader(oCmpShader);
                            oAlphaPaint.setFilterBitmap(true);
                            oAlphaPaint.setAntiAlias(true);

                            a_oCanvas.drawRect(oCurrent.m_oDstRect.left, oCurrent.m_oDstRect.bottom, oCurrent.m_oDstRect.right, oCurrent.m_oDstRect.bottom + oCurrent.m_oDstRect.height()/3.0f, oAlphaPaint);
                        }

                        Matrix oM = new Matrix();
                        oM.setRectToRect(new RectF(0.0f, 0.0f, oBmp.m_nWidth, oBmp.m_nHeight), oCurrent.m_oDstRect, Matrix.ScaleToFit.FILL);
                        a_oCanvas.drawBitmap(oBmp.m_oBmp, oM, oPaint);
                        oBmp.m_bLocked = false;
                    } else {
                        // With no bitmap yet, a grey rounded rectangle holds the entry's place.
                        Paint oSolid = new Paint();
                        oSolid.setColor(0xff888888);
                        oSolid.setStyle(Paint.Style.FILL);
                        oSolid.setAntiAlias(true);
                        a_oCanvas.drawRoundRect(oCurrent.m_oDstRect, 16f, 16f, oSolid);
                    }
                    oCurrent.postAdditionnalDraw(a_oCanvas, hardwareAcc);
                }
            }
        }
    }

    /**
     * In degree mode, each value is an absolute angle and only the change since the last value is
     * applied. In velocity mode, each value is applied as that frame's rotation step.
     */
    public void updateAnimation(int a_nMode, int a_nValue)
    {
        if (a_nMode == DEGREE_ANIMATION_MODE)
        {
            if (m_nLastDegree == 360)
                m_nLastDegree = a_nValue;
            else if (a_nValue != m_nLastDegree)
            {
                rotate(a_nValue - m_nLastDegree);
                m_nLastDegree = a_nValue;
            }
        }
        else if (a_nMode == VELOCITY_ANIMATION_MODE)
        {
            rotate(a_nValue);
        }
        
        postInvalidate();
    }
    
    /**
     * A left swipe negates the velocity, reversing the turn. The velocity animation starts at
     * 0.003 times the velocity, so 2000 gives 6, and ends at 0, over 1500 ms.
     */
    public void swipe(int a_nDirection, float a_fVelocityX, float x, float y)
    {
        if (m_oLoader.m_bAnimate)
            return;
        
        // on swipe, it only work if we hit the view
        if (contains(x, y) == false)
            return;
        
        m_bScrolling = false;
        
        // a swipe to the left reverses the rotation
        if (a_nDirection == FCGestureFilter.SWIPE_LEFT)
            a_fVelocityX *= -1.0f;

        FCIntAnimation oAnimation = new FCIntAnimation(this, VELOCITY_ANIMATION_MODE, (int)(0.003f*a_fVelocityX), 0);
        // Only this velocity animation gets the listener, so onAnimationEnd can snap the ring once
        // the fling stops.
        oAnimation.setAnimationListener(this);
        oAnimation.setDuration(1500);
        startAnimation(oAnimation);
    }
    
    public void singleTap(float x, float y)
    {
        // on singletap, the entries are only checked if we hit the view
        if (contains(x, y))
        {
            //We compute the real x/y coords in view
            int[] oLocation = new int[2];
            getLocationOnScreen(oLocation);
            int nLocalX = (int)x - oLocation[0];
            int nLocalY = (int)y - oLocation[1];
            
            synchronized (FCCarroussel.this) {
                // The entries are sorted far to near, so they are tried from the last: the
                // nearest one under the tap, drawn over the others, gets it.
                ListIterator<FCCarrousselEntry> i = m_oEntries.listIterator(m_oEntries.size());
                while(i.hasPrevious())
                {
                    FCCarrousselEntry oCurrent = i.previous();
                    if (oCurrent.contains(nLocalX, nLocalY))
                    {
                        oCurrent.onTap();
                        break;
                    }
                }
            }
        }
        // After any tap, inside the carousel or not, the nearest entry is snapped to the front.
        touchUp();
    }

    @Override
    public void onAnimationStart(Animation a_oAnimation) 
    {
    }

    @Override
    public void onAnimationEnd(Animation a_oAnimation) 
    {
        // The exact class is compared, so a subclass of FCIntAnimation is not handled here.
        if (a_oAnimation.getClass() == FCIntAnimation.class)
        {
            if (((FCIntAnimation)a_oAnimation).getMode() == VELOCITY_ANIMATION_MODE)
            {
                m_bScrolling = true;
                // touchUp clears m_bScrolling again and starts the snap to the front.
                touchUp();
            }
        }
    }

    @Override
    public void onAnimationRepeat(Animation a_oAnimation) 
    {
    }

    @Override
    public void bitmapLoaded(FCBitmap oBitmap) 
    {
        postInvalidate();
    }
    
    /* Delete all entries */
    public synchronized void deleteAllEntries()
    {
        m_oEntries.clear();
    }
    
    /**
     * Cancels any running animation when the touch lands inside the carousel, stopping a fling in
     * place.
     */
    public void touchDown(float x, float y)
    {
        if (m_oLoader.m_bAnimate)
            return;
        
        // on touch down, it only work if we hit the view
        if (contains(x, y) == false)
            return;
        
        //Cancel any scroll animation
        if (getAnimation() != null)
        {
            getAnimation().cancel();
            setAnimation(null);
        }
    }
    
    /* Management of loading animation */
    public void setLoadingAnimation(boolean a_bAnimate, int a_nNumberOfFrames, int a_nStartId)
    {
        // do nothing if we don't change animation state
        if ((m_oLoader.m_bAnimate && a_bAnimate) || (!m_oLoader.m_bAnimate && !a_bAnimate))
            return;

        if (!a_bAnimate) // stop animation
        {
            // stop the animation                
            setAnimation(null);
            m_oLoader.m_bAnimate = false;
        }
        else // Avoid multiple animation run at the same time
        {
            if (!m_oLoader.m_bAnimate)
                m_oLoader.startAnimation(this, a_nStartId, a_nNumberOfFrames);
        }
    }
}
