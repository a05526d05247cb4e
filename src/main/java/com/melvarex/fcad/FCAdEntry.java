/*
 * One campaign entry parsed from the ad JSON. m_bAvailable is volatile because the ad thread polls
 * it while UI-side callbacks set and clear it.
 */
package com.melvarex.fcad;

public class FCAdEntry {
	public String m_sStartDate, m_sEndDate;
	public boolean m_bEnabled, m_bOrientationHandled, m_bAutoClose, m_bOpenURL;
	public int m_nDuration;
	public String m_sOrientationLocked, m_sContentIsAnURL, m_sCloseUrl, m_sClickURL, m_sFileURL_Portrait, m_sFileURL_Landscape, m_sContentType;
	public volatile boolean m_bAvailable=false;
}
