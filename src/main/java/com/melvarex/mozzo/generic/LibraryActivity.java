/*
 * A full-screen activity that gets its controller from createController, which subclasses
 * override, sets it as the content view and starts its update thread. Every touch is fed to the
 * controller's gesture filter before normal dispatch. Numbered dialogs map to fixed messages, and
 * onDestroy stops and closes the controller before unbinding its service connection.
 */
package com.melvarex.mozzo.generic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;
import com.melvarex.mozzo.MozzoConsts;

/**
 * Host of the library screen: a full screen LibraryController.
 */
public class LibraryActivity extends Activity
{
	public LibraryController controller;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so they are set before the
		// controller is created.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		controller = createController();
		setContentView(controller);
		// The update thread starts only after the controller is the content view.
		controller.startUpdateThread();
	}

	protected LibraryController createController()
	{
		return new LibraryController(this, GenericConsts.APP_ID, true, false);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// The filter sees each event first, but the return value comes from normal dispatch, so
		// child views still get the touch.
		controller.gestureFilter.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		String message;
		switch (id)
		{
			case 10: message = GenericConsts.DIALOG_PAYMENT_ERROR; break;
			case 11: message = GenericConsts.DIALOG_PAYMENT_NOT_VALIDATED; break;
			case 12: message = GenericConsts.DIALOG_DOWNLOAD_ERROR; break;
			case 13: message = GenericConsts.DIALOG_BILLING_UNAVAILABLE; break;
			case 17: message = GenericConsts.DIALOG_SMALL_SCREEN; break;
			// the header's login (KiosqueLogger) with an empty field
			case 18: message = GenericConsts.DIALOG_FILL_LOGIN; break;
			default: return super.onCreateDialog(id);
		}
		// Each dialog has one neutral button with no listener, which only dismisses it.
		return new AlertDialog.Builder(this).setMessage(message).setNeutralButton(GenericConsts.RES_STRING_OK, null).create();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// 1: back from PayPal, 2: the reader closed
		if (((requestCode == 1) || (requestCode == 2)) && (controller.waitDialog != null))
		{
			// The field is cleared after dismissing, so a later result does not dismiss the same
			// dialog again.
			controller.waitDialog.dismiss();
			controller.waitDialog = null;
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, MozzoConsts.FLURRY_APP_ID);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy()
	{
		controller.running = false;
		controller.close();
		// Unbinding uses the controller's connection and comes after close.
		unbindService(controller.conn);
		super.onDestroy();
	}
}
