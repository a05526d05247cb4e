/*
 * instanciate picks one of four component classes by the exact, case-sensitive Type string. Only
 * Button also receives the page and the magazine view. A missing Type throws JSONException. An
 * unrecognised Type is logged and returns null, so callers must handle null.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;
import android.util.Log;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;

import org.json.JSONException;
import org.json.JSONObject;

/** Builds the component that the Type of a component JSON names; null for an unknown type. */
public class MozzoIAComponentFactory {

	public static MozzoIAComponent instanciate(Context context, JSONObject jsonContentObject, MozzoMzFile mzFile,
			MozzoPage page, MozzoMagView magView, int pageNum) throws JSONException
	{
		String type = jsonContentObject.getString("Type");
		if (type.equals("Button"))
			return new MozzoIAC_Button(context, jsonContentObject, mzFile, page, magView, pageNum);
		if (type.equals("Web"))
			return new MozzoIAC_Web(context, jsonContentObject, mzFile, pageNum);
		if (type.equals("Video"))
			return new MozzoIAC_Video(context, jsonContentObject, mzFile, pageNum);
		if (type.equals("Audio"))
			return new MozzoIAC_Audio(context, jsonContentObject, mzFile, pageNum);
		Log.w("MOZZO", "Unknown component type " + type);
		return null;
	}
}
