package com.melvarex.mozzo.data;

import android.content.Context;

import com.melvarex.mozzo.MozzoFileProxy;

import java.io.File;

/**
 * One issue of the catalogue, as fetchContents.php describes it, with its purchase and download state.
 */
public class MozzoIssue
{
	public String contentId;
	public String name;
	public String publicationDate;	// yyyy-MM-dd
	public String description;
	public String periodicity;
	public String domain;			// base URL of the issue files
	public String cover;			// URL of the cover
	public String productId;
	public float price;
	public String ccy;
	public int slideMode;
	public boolean scrollMode;
	public volatile boolean owned;
	public volatile boolean paymentInProgress;
	public volatile boolean downloading;
	public volatile boolean subscribed;
	public long totalFileLength;
	public long currentTotalLength;

	/** True when the issue's .mz is on disk (RemoteService writes it only once complete). */
	public boolean isOnHD(Context context)
	{
		File f = MozzoFileProxy.getFile(contentId + ".mz");
		return (f != null) && f.isFile();
	}

	/** Downloaded part, from 0 to 1. */
	public float getDownloadedPercent()
	{
		if (totalFileLength <= 0)
			return 0;
		return (float) currentTotalLength / totalFileLength;
	}
}
