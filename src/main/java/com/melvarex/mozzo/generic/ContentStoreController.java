package com.melvarex.mozzo.generic;

import android.view.View;

import com.melvarex.mozzo.service.IRemoteService;

import java.util.ArrayList;

/** What a ContentStore needs from the screen that shows it. */
public interface ContentStoreController
{
	View getView();

	IRemoteService getRemoteService();

	void unlockSubscription(String startDate, String endDate, String issuesForm, ArrayList<String> listpids, ArrayList<ArrayList<String>> defaultPeriods);
}
