package com.melvarex.utils;

import org.apache.http.HttpResponse;

public interface FCHttpResponseListener
{
	/** a_oResponse is null when a_bError is true (connexion error). */
	public void onResponseReceived(HttpResponse a_oResponse, boolean a_bError);
}
