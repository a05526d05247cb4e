package com.melvarex.fcad;

/**
 * Receives the campaign's events from FCAdView.
 */
public interface FCAdListener
{
	public void onSetAd(FCAdEntry a_oEntry);
	public void onClick(FCAdEntry a_oEntry);
	public void onEnd();
}
