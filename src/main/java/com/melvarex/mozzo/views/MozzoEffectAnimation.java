package com.melvarex.mozzo.views;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/** Entry effect of a component view: reports 1 (cover over the view) down to 0 (cover gone). */
public class MozzoEffectAnimation extends Animation {

	private MozzoIACView view;
	
	public MozzoEffectAnimation(MozzoIACView view)
	{
		this.view = view;
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		view.setEffectInterpolation(1f - interpolatedTime);
	}
}
