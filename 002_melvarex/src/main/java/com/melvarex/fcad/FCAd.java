package com.melvarex.fcad;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;

import com.melvarex.uikit.FCFullscreenWebAct;

public abstract class FCAd extends Activity implements FCAdListener
{
    private FCAdView m_oAdView;

    // ----------------------------------------
    public void onCreate (Bundle a_oSavedInstanceState)
    {
        super.onCreate(a_oSavedInstanceState);

        requestWindowFeature (Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN, 
            WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().setFormat (PixelFormat.RGBA_8888);

        Bundle oExtras = getIntent().getExtras();

        m_oAdView = new FCAdView (this, oExtras.getString ("ADJSON"), this);

        m_oAdView.startCampaign();

        LayoutParams oLayoutParams = new LayoutParams (LayoutParams.FILL_PARENT, 
            LayoutParams.FILL_PARENT);
        m_oAdView.setLayoutParams (oLayoutParams);
        setContentView(m_oAdView); 
    }

    // ----------------------------------------
    public abstract Class<?> getNextActivityClass();

    // ----------------------------------------
    public void onClick (FCAdEntry a_oEntry)
    {
        if ((a_oEntry.m_bOpenURL == true) && (a_oEntry.m_sClickURL.length() > 0))
        {
            Intent oIntent = new Intent (this, FCFullscreenWebAct.class);
            Bundle oBundle = new Bundle();
            oBundle.putString ("URL", a_oEntry.m_sClickURL);
            oIntent.putExtras (oBundle);
            startActivity (oIntent);
        }
    }

    // ----------------------------------------
    public void onEnd()
    {
        launchNextActivity();
    }

    // ----------------------------------------
    private void launchNextActivity()
    {
        Intent oIntent = new Intent (this, getNextActivityClass());
        startActivity (oIntent);

        finish();
    }

    // ----------------------------------------
    public void onSetAd (FCAdEntry a_oEntry)
    {
        if (a_oEntry.m_bOrientationHandled == false)
        {
            if (a_oEntry.m_sOrientationLocked.equals ("P") == true)
                setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else
                setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }
}
