package com.melvarex.mozzo.generic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The reader of a downloaded issue, started by LibraryController (request code 2) with the
 * extras CONTENT_ID, DOMAIN, NAME, PUBDATE, SLIDEMODE and SCROLLMODE. Opens MOZZO_DIR/CONTENT_ID.mz
 * and, when present, MOZZO_DIR/CONTENT_ID/published.json. The menu key opens the favourites.
 */
public class ReadIssueActivity extends Activity
{
	public MozzoReaderController controller = null;
	public Favoris favoris = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		String contentId = getIntent().getStringExtra("CONTENT_ID");
		MozzoMzFile mzFile;
		try
		{
			mzFile = new MozzoMzFile(contentId);
		}
		catch (IOException e)
		{
			// An unreadable issue sends the reader back to the library.
			Log.e("MOZZO", "Issue " + contentId + " cannot be opened", e);
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		
		MozzoBitmapManager.instance.context = getApplicationContext();
		MozzoBitmapManager.instance.contentId = contentId;
		JSONObject published = null;
		File f = new File(MozzoConsts.MOZZO_DIR, contentId + "/published.json");
		if (f.length() > 0)
		{
			try
			{
				published = new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
			}
			catch (Exception e) { Log.e("MOZZO", "published.json of " + contentId + " unreadable", e); }
		}
		
		controller = new MozzoReaderController(this, mzFile, published);
		// Turning the device builds the reader again: it goes back to the page being read.
		if (savedInstanceState != null)
			controller.magView.goToPage(savedInstanceState.getInt("PAGE"), false);
		setContentView(controller);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		if (controller != null)
			controller.gestureFilter.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(Menu.NONE, 1, Menu.NONE, GenericConsts.FAVORIS);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// One panel at a time: a closed one has left the controller.
		if (item.getItemId() == 1 && (favoris == null || favoris.getParent() == null))
		{
			favoris = new Favoris(this, controller);
			controller.addExtraComponent(favoris);
			favoris.slide(true);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/** 1017: an inline video cannot be loaded (MozzoFullscreenRealVideoView). */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id != 1017)
			return super.onCreateDialog(id);
		return new AlertDialog.Builder(this).setMessage(GenericConsts.DIALOG_VIDEO_ERROR).setNeutralButton(GenericConsts.RES_STRING_OK, null).create();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("PAGE", controller.magView.currentPage);
	}
	
	@Override
	public void onBackPressed()
	{
		setResult(RESULT_OK);
		finish();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if (controller != null)
			controller.doNotDestroy = false;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Leaving for anything but a component's fullscreen form closes the open components.
		if (controller != null && !controller.doNotDestroy)
			controller.magView.closeAllActivated(true, false);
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
		super.onDestroy();
		if (controller != null)
			controller.destroy();
	}
}
