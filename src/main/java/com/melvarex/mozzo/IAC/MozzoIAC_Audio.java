package com.melvarex.mozzo.IAC;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;

import org.json.JSONException;
import org.json.JSONObject;

/** Component Audio: plays the sound file named by Properties.Sound, from the folder.
 ** Activating it again while it plays stops it.
 */
public class MozzoIAC_Audio extends MozzoIAComponent {

	public String sound;
	public boolean loop;
	public MediaPlayer player;
	
	public MozzoIAC_Audio(Context context, JSONObject jsonContentObject, MozzoMzFile mzFile, int pageNum) throws JSONException {
		super(context, jsonContentObject, mzFile, pageNum);
	}
	
	@Override
	protected void initSpecific(JSONObject jsonContent) throws JSONException
	{
		JSONObject obj_temp = jsonContent.getJSONObject("Properties");
		sound = obj_temp.getString("Sound");
		loop = obj_temp.optBoolean("AutoReplay", false);
	}
	
	@Override
	public void activate(MozzoMagView magView, MozzoPage page, boolean closeOtherActivated)
	{
		super.activate(magView, page, closeOtherActivated);
		if (player != null && player.isPlaying())
			stop();
		else
			play();
	}
	
	@Override
	public void toFullscreen(MozzoPage page, Context context, MozzoReaderController controller, MozzoIAC_Button sender)
	{
		play();
	}
	
	public void play()
	{
		if (player != null)
			player.release();
		try
		{
			player = new MediaPlayer();
			player.setDataSource(MozzoFileProxy.getFile(sound, mzFile.contentId).getAbsolutePath());
			player.setLooping(loop);
			player.prepare();
			player.start();
		}
		catch (Exception e)
		{
			Log.e("MOZZO", "Exception caught while playing sound " + sound, e);
			stop();
		}
	}
	
	public void stop()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
		hidePicto = false;
	}
}
