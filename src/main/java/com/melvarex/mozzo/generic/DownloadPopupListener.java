package com.melvarex.mozzo.generic;

import com.melvarex.mozzo.service.IRemoteService;

/**
 * Owner of a DownloadPopup: gives it the download service and removes it when it closes.
 */
public interface DownloadPopupListener
{
	public void closeDownloadPopup();

	public IRemoteService getRemoteService();
}
