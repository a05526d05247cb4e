package com.melvarex.mozzo.IAC;

import android.content.Context;
import android.graphics.Color;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;

import org.json.JSONException;
import org.json.JSONObject;

/** Base of the interactive components of a page, built from one component of published.json:
 ** Name, Type (read by MozzoIAComponentFactory), Zone, and the optional Effect, BackColor ("#RRGGBB" or "#AARRGGBB"), ForegroundImage,
 ** EventsDisabled and Permanent. Each subclass reads its own Properties in initSpecific.
 */
public abstract class MozzoIAComponent {

	public String name;
	/** Area of the component on its page, in page units; null when the component has no zone. */
	public MozzoIAC_Zone zone;
	public String effect;
	public int backColor;
	public String foregroundImage;
	public boolean eventsDisabled;
	/** The view of a permanent component stays open when the reader closes the others but on leaving its page. */
	public boolean permanent;
	/** True while the component is activated: the reader then hides its picto. */
	public boolean hidePicto;
	
	public Context context;
	public MozzoMzFile mzFile;
	public int pageNum;
	
	public MozzoIAComponent(Context context, JSONObject jsonContentObject, MozzoMzFile mzFile, int pageNum) throws JSONException
	{
		this.context = context;
		this.mzFile = mzFile;
		this.pageNum = pageNum;
		
		name = jsonContentObject.optString("Name", "");
		JSONObject jsonZone = jsonContentObject.optJSONObject("Zone");
		if (jsonZone != null)
			zone = new MozzoIAC_Zone(jsonZone);
		effect = jsonContentObject.has("Effect") ? jsonContentObject.getString("Effect") : null;
		try
		{
			backColor = jsonContentObject.has("BackColor") ? Color.parseColor(jsonContentObject.getString("BackColor")) : Color.BLACK;
		}
		catch (IllegalArgumentException e) { throw new JSONException("Bad BackColor in component " + name); }
		foregroundImage = jsonContentObject.optString("ForegroundImage", "");
		eventsDisabled = jsonContentObject.optBoolean("EventsDisabled", false);
		permanent = jsonContentObject.optBoolean("Permanent", false);
		
		initSpecific(jsonContentObject);
	}
	
	/** Reads the type's own Properties; called by the constructor once the common fields are set. */
	protected abstract void initSpecific(JSONObject jsonContent) throws JSONException;
	
	/** Called by the reader when the view of the page holding this component is set up. */
	public void initializeForView(MozzoPage page, MozzoMagView magView, int layer)
	{
		hidePicto = false;
	}
	
	/** Called by the reader when the component's zone is tapped (or by a button or a rule). */
	public void activate(MozzoMagView magView, MozzoPage page, boolean closeOtherActivated)
	{
		hidePicto = true;
	}
	
	/** Opens the component in its fullscreen activity; sender is the button that asked for it, or null. */
	public abstract void toFullscreen(MozzoPage page, Context context, MozzoReaderController controller, MozzoIAC_Button sender);
}
