/*
 * initRes copies this application's drawable, layout, view and string resource ids into static
 * fields of GenericConsts, MozzoConsts and FCAdView, and reads server strings and the ad URL.
 * getAppClass tells the SplashScreen base which activity class to open.
 */
package com.melvarex.mozzo;

import com.melvarex.fcad.FCAdView;
import com.melvarex.mozzo.generic.GenericConsts;
import com.melvarex.mozzo.generic.LibraryActivity;
import com.melvarex.mozzo.generic.SplashScreen;

/**
 * The launcher: gives the generic code this application's resources and server addresses
 * (res/values/config.xml), then opens the library.
 */
public class AppSplashScreen extends SplashScreen
{
	@Override
	public void initRes()
	{
		GenericConsts.RES_DRAW_POUBELLE = R.drawable.poubelle;
		GenericConsts.RES_DRAW_ADD_FAV_STAR = R.drawable.add_fav_star;
		GenericConsts.RES_DRAW_BACK_FROM_KIOSQUE = R.drawable.back_from_kiosque;
		GenericConsts.RES_DRAW_KIOSQUES_ICON = R.drawable.kiosques_icon;
		GenericConsts.RES_DRAW_LOGIN_ICON = R.drawable.login_icon;
		GenericConsts.RES_DRAW_HEADER_BACK = R.drawable.header_back;
		GenericConsts.RES_DRAW_LOGO_NAVBAR = R.drawable.logo_navbar;
		GenericConsts.RES_DRAW_BACK_KIOSQUE = R.drawable.back_kiosque;
		GenericConsts.RES_DRAW_SHELF = R.drawable.shelf;
		GenericConsts.RES_DRAW_RIPPLE_1 = R.drawable.ripple_01;
		GenericConsts.RES_DRAW_BACKGROUND_SPLASH = R.drawable.splash_background;
		GenericConsts.RES_DRAW_LOGO = R.drawable.logo;
		GenericConsts.RES_DRAW_MOZZO_SIG = R.drawable.mozzo_signature;
		GenericConsts.RES_STRING_WAIT_PAYMENT = R.string.RES_STRING_WAIT_PAYMENT;

		// The login layout and the ids of its connect, cancel, login and password views.
		GenericConsts.KIOSQUE_SUB_LAYOUT_ID = R.layout.kiosque_login;
		GenericConsts.SUB_CONNECT_BUTTON = R.id.kiosque_connect;
		GenericConsts.SUB_CANCEL_BUTTON = R.id.kiosque_cancel;
		GenericConsts.SUB_LOGIN_FIELD = R.id.kiosque_login;
		GenericConsts.SUB_PWD_FIELD = R.id.kiosque_pwd;

		MozzoConsts.RES_DRAW_CLOSE = R.drawable.close;
		// FCAdView hands CLOSE_RES_ID to FCButtonBitmap for its close button, and the field stays
		// -1 until it is set here.
		FCAdView.CLOSE_RES_ID = R.drawable.ad_close;

		// getString is a Context instance method, so these values can only be read once the
		// activity exists.
		GenericConsts.APP_ID = getString(R.string.app_id);
		GenericConsts.FCCONTENTSTORE = getString(R.string.content_store);
		GenericConsts.KIOSQUELOGINSERVICE = getString(R.string.kiosque_login_service);
		// m_sAdURL is inherited from SplashScreen, because it is not declared here.
		m_sAdURL = getString(R.string.ad_url);
	}

	@Override
	protected Class<?> getAppClass()
	{
		return LibraryActivity.class;
	}
}
