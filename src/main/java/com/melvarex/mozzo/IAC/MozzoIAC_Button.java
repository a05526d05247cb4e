/*
 * Parses a tappable button component and, when it is activated, runs its rules and then either
 * opens one linked component fullscreen or activates a list of linked components by name.
 * initSpecific fills the fields from the "Properties" object and picks between the two modes from
 * the "Fullscreen" and "Fullpage" strings. initializeForView later adds a mask view drawn with the
 * off/on images, when the button has a visible effect or image and a zone. activate then reads the
 * fields set by both. The fullscreen target is built once at parse time through the component
 * factory, with no page or view, and takes the button's permanent flag.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.views.MozzoMaskView;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Component Button.
 ** Specificities 	: Can have a button which is displayed as a mask
 *					: When tapped can open a fullscreen component
 */
public class MozzoIAC_Button extends MozzoIAComponent {
	
	/**
	 * Null unless initializeForView decided the button needs a visible mask.
	 */
	public MozzoMaskView maskView;
	
	public boolean fullscreen;
	/**
	 * Set only in fullscreen mode, and null there if the factory returns null; in that case
	 * activate only runs the rules, because the linked list is empty.
	 */
	public MozzoIAComponent linkedComponentObj;
	/**
	 * Never null after initSpecific, and empty in fullscreen mode; filled from "LinkedComponent"
	 * first, then from "LinkedComponents" in array order.
	 */
	public ArrayList<String> linkedComponents;
	
	public String buttonImageOff;
	public String buttonImageOn;	
	
	/**
	 * Null when the JSON has no "Rules" array.
	 */
	public ArrayList<MozzoIAC_Rule> rules;
	
	public MozzoIAC_Button(Context context, JSONObject jsonContentObject,
			MozzoMzFile mzFile, MozzoPage page, MozzoMagView magView, int pageNum) throws JSONException {
		
		super(context, jsonContentObject, mzFile, pageNum);
		
	}

	/* Creates and add the mask view to the view
	 * @see com.melvarex.mozzo.IAC.MozzoIAComponent#initializeForView(com.melvarex.mozzo.data.MozzoPage, com.melvarex.mozzo.MozzoMagView, int)
	 */
	@Override
	public void initializeForView(MozzoPage page, MozzoMagView magView, int layer)
	{
		super.initializeForView(page, magView, layer);
	
		// A mask is added when an effect other than "None" is set or the off image is non-empty,
		// and in either case only if a zone exists; e.g. effect "None" with image "" gives no
		// mask.
		if ((effect != null && !effect.equals("None") || buttonImageOff != null && !buttonImageOff.equals("")) & zone != null)
		{
			maskView = new MozzoMaskView(context, page, this, magView, buttonImageOff, buttonImageOn);
			magView.addMaskView(maskView, page);
		}
	}
	
	@Override
	public void activate(MozzoMagView magView, MozzoPage page, boolean closeOtherActivated)
	{
		super.activate(magView, page, closeOtherActivated);
				
		// Apply rules
		if (rules != null && rules.size()>0)
		{
			// Rules run on every activation, before any linked component is opened.
			for (MozzoIAC_Rule r: rules)
			{
				r.apply(magView);
			}
		}
		
		// An audio target is opened after calling closeAllActivated with false as the first
		// argument, and every other type with true; the second argument is false in both cases.
		if (fullscreen && linkedComponentObj != null)
		{
			// open the linked component in fullscreen
			if (MozzoIAC_Audio.class.isInstance(linkedComponentObj))
				magView.closeAllActivated(false, false);
			else 
				magView.closeAllActivated(true, false);
			
			linkedComponentObj.toFullscreen(page, context, magView.controller, this);
		}
		else if (linkedComponents != null)
		{
			// Only the first activateComponent call passes true, whatever closeOtherActivated was;
			// for ["a","b"], "a" is activated with true and "b" with false.
			boolean bCloseFirstIteration = true;
			
			// clicking a button activates each linked component in turn
			for(String currentComponent : linkedComponents)
			{
				magView.activateComponent(page, currentComponent, bCloseFirstIteration);
				bCloseFirstIteration = false;
			}
		}
	}
	
	@Override
	protected void initSpecific(JSONObject jsonContent) throws JSONException
	{
		linkedComponents = new ArrayList<String>();
		
		// "Properties" is required; if it is missing, parsing throws.
		JSONObject obj_temp = jsonContent.getJSONObject("Properties");
		
		// determine if the button opens a linked component in fullscreen
		String sFullscreen = obj_temp.getString("Fullscreen");
		// Both flags are required strings. Only the exact pair "false"/"false" selects list mode,
		// so "true", "1" or "False" in either one selects fullscreen.
		String sFullpage = obj_temp.getString("Fullpage");
		
		if (sFullscreen.equals("false") && sFullpage.equals("false"))
		{		
			fullscreen = false;
			// In list mode "LinkedComponent" is read as a plain name; a missing key is ignored and
			// an empty name is skipped.
			try {
				String linkedComponent = obj_temp.getString("LinkedComponent");
				if (linkedComponent != null && linkedComponent.length() > 0)
					linkedComponents.add(linkedComponent);
			} catch (JSONException e1) {
			}
			
			try {
				// A missing array, or an element that fails to read, ends this step silently and
				// keeps the names added so far.
				JSONArray componentArray = obj_temp.getJSONArray("LinkedComponents");
				if (componentArray != null)
				{
					for(int i = 0; i < componentArray.length(); i++)
					{
						String linkedComponent = componentArray.getString(i);
						if (linkedComponent != null && linkedComponent.length() > 0)
							linkedComponents.add(linkedComponent);
					}
				}
			} catch (JSONException e1) {
			}
		}
		else
		{
			fullscreen = true;
			// In fullscreen mode "LinkedComponent" must be a JSON object describing the target; it
			// is required, and parsing throws without it.
			JSONObject linkedJSON = obj_temp.getJSONObject("LinkedComponent");
			linkedComponentObj = MozzoIAComponentFactory.instanciate(context, linkedJSON, mzFile, null, null, pageNum);	
			if (linkedComponentObj != null)
				linkedComponentObj.permanent = this.permanent;
		}
	
		// Both images are optional and default to null.
		try {
			buttonImageOff = obj_temp.getString("ButtonImage");
		} catch (JSONException e) { buttonImageOff = null;	}
		
		try {
			buttonImageOn = obj_temp.getString("ButtonImageOn");
		} catch (JSONException e) { buttonImageOn = null;	}
		
		try {
			rules = MozzoIAC_Rule.getRuleFromJSON(obj_temp.getJSONArray("Rules"), pageNum);
		} catch (JSONException e) { rules = null;	}
	}
	
	@Override
	public void toFullscreen(MozzoPage page, Context context,
			MozzoReaderController controller, MozzoIAC_Button sender) {
		
	}

}
