/*
 * Static configuration shared by the generic library. Server addresses and resource ids start
 * empty or zero and are written at startup, so anything that reads them earlier gets those
 * defaults. Texts, colours, sizes and ratios are final values read by the views, popups and
 * players. The flags are plain mutable statics with no synchronisation.
 */
package com.melvarex.mozzo.generic;

import android.graphics.Color;

import com.paypal.android.MEP.PayPal;

/**
 * Constants of the generic library. Resource ids and server addresses are set at start by the
 * application's SplashScreen.initRes(); the fields under "server parameters" by AppParametersLoader.
 */
public class GenericConsts
{
	// Application and servers (set by initRes from res/values/config.xml)
	public static String APP_ID = "";
	/**
	 * ContentStore builds each request as this value followed directly by a page name, so it must
	 * end with the path separator.
	 */
	public static String FCCONTENTSTORE = "";
	/**
	 * Empty until initRes sets it.
	 */
	public static String KIOSQUELOGINSERVICE = "";
	public static final String PAYPAL_APP_ID = "APP-80W284485P519543T";
	public static final String PAYPAL_BIZ_ACCOUNT = "paiement@example.com";
	public static final int PAYPAL_ENV = PayPal.ENV_SANDBOX;

	// Server parameters (set by AppParametersLoader / the Amazon observer)
	public static String DOMAIN = "";
	public static String DOMAINIA = "";
	public static String PUSH_ID = "";
	public static String urlMediametrie_Android = "";
	public static String OJD_URL_Android = "";
	public static String OJD_URL_Amazon = "";
	public static String AMAZON_CURRENT_USER = "";

	// Drawables (set by initRes)
	public static int RES_DRAW_POUBELLE;
	public static int RES_DRAW_ADD_FAV_STAR;
	public static int RES_DRAW_BACK_FROM_KIOSQUE;
	public static int RES_DRAW_KIOSQUES_ICON;
	public static int RES_DRAW_LOGIN_ICON;
	public static int RES_DRAW_HEADER_BACK;
	public static int RES_DRAW_LOGO_NAVBAR;
	public static int RES_DRAW_BACK_KIOSQUE;
	public static int RES_DRAW_SHELF;
	public static int RES_DRAW_RIPPLE_1; // first of 70 consecutive ids
	public static int RES_DRAW_BACKGROUND_SPLASH;
	public static int RES_DRAW_LOGO;
	public static int RES_DRAW_MOZZO_SIG;
	public static int RES_STRING_WAIT_PAYMENT;

	// Kiosque login dialog (set by initRes)
	public static int KIOSQUE_SUB_LAYOUT_ID;
	/**
	 * Ids of the views inside the KIOSQUE_SUB_LAYOUT_ID layout; zero until initRes runs.
	 */
	public static int SUB_CONNECT_BUTTON;
	public static int SUB_CANCEL_BUTTON;
	public static int SUB_LOGIN_FIELD;
	public static int SUB_PWD_FIELD;

	// Texts
	public static final String RES_STRING_GO_TO_PAGE = "Aller à la page";
	public static final String RES_STRING_FAV_DESC = "Description du favori";
	public static final String RES_STRING_KIOSQUES = "Kiosques";
	public static final String RES_STRING_LOGIN_ERROR = "Identifiant ou mot de passe incorrect.";
	public static final String RES_STRING_OK = "OK";
	public static final String OK_TEXT = "OK";
	public static final String ADD_TO_FAVORITES = "Ajouter aux favoris";
	public static final String FAVORIS = "Favoris";
	public static final String ASSOCIATED_APPS_TITLE = "Applications associées";
	/**
	 * Heading of DownloadPopup while the download runs; a failure replaces it.
	 */
	public static final String DOWNLOADING_TEXT = "Téléchargement...";
	public static final String READ_TEXT = "Lire";
	public static final String DOWNLOAD_TEXT = "Télécharger";
	public static final String BUY_TEXT = "Acheter";
	public static final String WAIT_CONF = "Confirmation du paiement en cours...";
	public static final String LAUNCHING_ISSUE = "Ouverture du numéro...";
	public static final String INIT_PAY = "Initialisation du paiement...";
	public static final String SPLASH_TEXT = "Chargement en cours...";

	// Dialog texts (ids 10, 11, 12, 13, 17 of the library's onCreateDialog, 18 of the kiosque login, shown over the library; 1017 of the video players)
	public static final String DIALOG_PAYMENT_ERROR = "Le paiement n'a pas abouti.";
	public static final String DIALOG_PAYMENT_NOT_VALIDATED = "Le paiement n'a pas pu être validé. Réessayez plus tard.";
	public static final String DIALOG_DOWNLOAD_ERROR = "Le téléchargement a échoué. Vérifiez votre connexion.";
	public static final String DIALOG_BILLING_UNAVAILABLE = "Le paiement intégré n'est pas disponible sur cet appareil.";
	public static final String DIALOG_SMALL_SCREEN = "Cet écran est petit : la lecture risque d'être peu confortable.";
	public static final String DIALOG_FILL_LOGIN = "Veuillez saisir votre identifiant et votre mot de passe.";
	/**
	 * Shown by MozzoFullscreenRealVideo's dialog 1017, whose OK button closes the player.
	 */
	public static final String DIALOG_VIDEO_ERROR = "Impossible de charger la vidéo.";

	// Colours
	public static final int DOWNLOAD_PANEL_COLOR_1 = 0xFF3A4A5C;
	public static final int DOWNLOAD_PANEL_COLOR_2 = 0xFF1C2630;
	/**
	 * Translucent track of DownloadPopup's bars; DOWNLOAD_MAIN_COLOR fills the progress and
	 * DOWNLOAD_BORDER_COLOR outlines it.
	 */
	public static final int DOWNLOAD_BACK_COLOR = 0xB0000000;
	public static final int DOWNLOAD_MAIN_COLOR = 0xFF2E8BD8;
	public static final int DOWNLOAD_SECOND_COLOR = 0xFF8CC4F0;
	public static final int DOWNLOAD_BORDER_COLOR = Color.WHITE;
	/**
	 * Button colours come in pairs, each with a first and a second value: normal, then pressed,
	 * then shadow.
	 */
	public static final int DOWNLOAD_BUTTON_COLOR1 = 0xFF4A90D0;
	public static final int DOWNLOAD_BUTTON_COLOR2 = 0xFF1F5A94;
	public static final int DOWNLOAD_BUTTON_PRESS_COLOR1 = 0xFF1F5A94;
	public static final int DOWNLOAD_BUTTON_PRESS_COLOR2 = 0xFF0E3560;
	public static final int DOWNLOAD_BUTTON_SHADOW_COLOR1 = 0x80000000;
	public static final int DOWNLOAD_BUTTON_SHADOW_COLOR2 = 0x20000000;
	public static final int DOWNLOAD_BUTTON_TEXT_COLOR = Color.WHITE;

	// Flags
	public static boolean ACTIVATE_AMAZON = false;
	/**
	 * Unlike the other groups, these flags are not final, so the values shown are only their
	 * initial state.
	 */
	public static boolean ACTIVATE_GGL = true;
	public static boolean KIOSQUE_MASTER = true;
	public static boolean DRAW_DOWNLOAD_ON_COVER = true;
	public static boolean FILTER_BITMAP_STORE = true;
	public static boolean SHOW_MOZZO_SIGNATURE = true;
	public static boolean DOWNLOAD_BUTTON_SHADOW = true;

	// Sizes (px, -1 = not forced)
	public static final int FORCE_HEADER_HEIGHT = -1;
	public static final int MAX_HEADER_HEIGHT = 80;
	public static final int MIN_HEADER_HEIGHT = 40;
	public static final int LANDSCAPE_FORCE_LIBRARY_WIDTH = -1;
	public static final int LANDSCAPE_MAX_LIBRARY_WIDTH = 700;
	public static final int LANDSCAPE_MIN_LIBRARY_WIDTH = 300;
	public static final int PORTRAIT_FORCE_LIBRARY_HEIGHT = -1;
	public static final int PORTRAIT_MAX_LIBRARY_HEIGHT = 700;
	public static final int PORTRAIT_MIN_LIBRARY_HEIGHT = 300;
	public static final int DAY_DELAY = 0;
	public static final int MONTH_DELAY = 0;

	// Ratios
	public static final float RATIO_HEADER_HEIGHT = 0.08f;
	public static final float LANDSCAPE_RATIO_LIBRARY_WIDTH = 0.5f;
	public static final float PORTRAIT_RATIO_LIBRARY_HEIGHT = 0.5f;
}
