package com.melvarex.mozzo;

import android.os.Environment;

/**
 * Constants of the reader. The storage folders are set from the external storage directory; the
 * XiTi, Flurry and Kewego keys by AppParametersLoader.
 */
public class MozzoConsts {

	public static String MOZZO_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Mozzo/";
	public static String MOZZO_OLD_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.mozzo_old/";

	public static int RES_DRAW_CLOSE;

	public static String kewegoKey = "";
	public static String FLURRY_APP_ID = "";
	public static String XiTiSubDomain_Android = "";
	public static String XiTiSiteID_Android = "";
	public static boolean XITI_IS_ACTIVATED = false;
	public static boolean ENABLE_FLURRY = true;
	public static boolean FILTER_BITMAP = true;
}
