/*
 * Holds the state shared with AmazonBillingObserver: the LibraryController, the Context and the
 * MozzoIssue currently being bought. It also forwards SKU purchase requests to Amazon's
 * PurchasingManager. The issue must be set before a purchase response arrives, because the
 * observer reads it.
 */
package com.melvarex.mozzo.service.amazonbilling;

import android.content.Context;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.generic.LibraryController;

public class AmazonBillingService {

	private LibraryController libraryController;
	private Context context;
	private MozzoIssue mozzoIssue;
	public AmazonBillingService(LibraryController libraryController,Context context) {
		this.context = context;
		this.libraryController = libraryController;
		// The observer is created with this service and registered at once. Because the observer's
		// constructor calls getContext(), the context must be assigned before this line.
		AmazonBillingObserver purchasingObserver = new AmazonBillingObserver(this);
		PurchasingManager.registerObserver(purchasingObserver);
	}
	public Context getContext() {
		return context;
	}


	public void purchaseRequest(String sku) {
		PurchasingManager.initiatePurchaseRequest(sku);
	}

	public LibraryController getLibraryController() {
		return libraryController;
	}



	public MozzoIssue getMozzoIssue() {
		return mozzoIssue;
	}
	public void setMozzoIssue(MozzoIssue mozzoIssue) {
		this.mozzoIssue = mozzoIssue;
	}    
}
