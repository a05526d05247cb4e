package com.melvarex.fcad;

public class FCAdEntry 
{
    // -------------------------------------------------
    public  boolean     m_bEnabled;
    public  boolean     m_bOrientationHandled;
    public  String      m_sOrientationLocked;
    public  String      m_sContentIsAnURL;
    public  String      m_sFileURL_Portrait;
    public  String      m_sFileURL_Landscape;
    public  boolean     m_bOpenURL;
    public  String      m_sStartDate;
    public  String      m_sEndDate;
    public  int         m_nDuration;
    public  String      m_sClickURL;
    public  String      m_sContentType;
    public  String      m_sCloseUrl;
    public  boolean     m_bAutoClose;
    // -------------------------------------------------
    public  volatile boolean m_bAvailable = false;
}
