package com.melvarex.mozzo.IAC;

import com.melvarex.mozzo.MozzoMagView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A rule run by a button or a web component: {"Action":"GoToPage","Page":n} (zero-based),
 ** {"Action":"Activate","Component":name} (a component of the rule's page) or {"Action":"CloseAll"}.
 */
public class MozzoIAC_Rule {

	public String action;
	public int page;
	public String component;
	public int pageNum;
	
	/** Rules of the array whose action is known; pageNum is the page of the component holding them. */
	public static ArrayList<MozzoIAC_Rule> getRuleFromJSON(JSONArray rules, int pageNum) throws JSONException
	{
		ArrayList<MozzoIAC_Rule> list = new ArrayList<MozzoIAC_Rule>();
		for (int i = 0; i < rules.length(); i++)
		{
			JSONObject obj = rules.getJSONObject(i);
			MozzoIAC_Rule r = new MozzoIAC_Rule();
			r.action = obj.getString("Action");
			r.pageNum = pageNum;
			if (r.action.equals("GoToPage"))
				r.page = obj.getInt("Page");
			else if (r.action.equals("Activate"))
				r.component = obj.getString("Component");
			else if (!r.action.equals("CloseAll"))
				continue;
			list.add(r);
		}
		return list;
	}
	
	public void apply(MozzoMagView magView)
	{
		if (action.equals("GoToPage"))
			magView.goToPage(page, false);
		else if (action.equals("Activate"))
			magView.activateComponent(magView.mzFile.pages.get(pageNum), component, false);
		else
			magView.closeAllActivated(true, false);
	}
}
