package com.melvarex.mozzo.generic;

import android.content.Context;
import android.view.ViewGroup;
import android.view.animation.Animation;

/**
 * A part of the library screen that scrolls along one axis: the finger moves it, a fling goes on
 * at a speed that falls to zero (SimpleInterpolator).
 */
public abstract class ScrollPanel extends ViewGroup implements SimpleInterpolatorListener, Animation.AnimationListener
{
	public boolean scrolling = false;
	public boolean animating = false;

	public ScrollPanel(Context context)
	{
		super(context);
	}

	/** Moves the content by d pixels, kept within its bounds. */
	abstract void scroll(int d);

	void fling(float velocity)
	{
		clearAnimation();
		SimpleInterpolator interpolator = new SimpleInterpolator(this, velocity, 0);
		interpolator.setDuration((long) Math.abs(0.75f * velocity));
		interpolator.setAnimationListener(this);
		startAnimation(interpolator);
	}

	public void stopScrolling()
	{
		scrolling = false;
	}

	@Override
	public void valueInterpolated(float value)
	{
		scroll((int) (value * 0.04f));
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
		animating = true;
	}

	@Override
	public void onAnimationEnd(Animation animation)
	{
		animating = false;
		stopScrolling();
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}
}
