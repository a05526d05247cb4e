/*
 * Connects the Amazon in-app purchasing SDK to the app's purchase flow. AmazonBillingService
 * builds one of these observers and registers it with PurchasingManager. The SDK then calls back
 * here. When the SDK becomes available, a user-id request is fired, and the returned id is stored
 * in the static GenericConsts.AMAZON_CURRENT_USER. Each purchase response is handled off the main
 * thread. A successful purchase logs the receipt, reports a Flurry event and asks the content
 * server to validate it. A non-error server result then marks the service's current MozzoIssue as
 * owned.
 */
package com.melvarex.mozzo.service.amazonbilling;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.flurry.android.FlurryAgent;
import com.melvarex.mozzo.generic.GenericConsts;
import com.melvarex.mozzo.utils.MozzoUID;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AmazonBillingObserver extends BasePurchasingObserver {

	private static final String TAG = "Amazon-IAP";
	private AmazonBillingService amazonBillingService;
	private Context context;
	/**
	 * The service must already hold its Context, because both the superclass and the HTTP task use
	 * it.
	 */
	public AmazonBillingObserver(AmazonBillingService amazonBillingService) {
		super(amazonBillingService.getContext());
		this.amazonBillingService = amazonBillingService;
		this.context = amazonBillingService.getContext();
	}

	@Override
	public void onSdkAvailable(boolean isSandboxMode) {
		Log.v(TAG, "onSdkAvailable recieved: Response -" + isSandboxMode);
		// This callback starts the user-id request, so AMAZON_CURRENT_USER stays unset until the
		// SDK has reported itself available.
		PurchasingManager.initiateGetUserIdRequest();
	}

	@Override
	public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
		Log.v(TAG, "onGetUserIdResponse recieved: Response -" + getUserIdResponse);
		Log.v(TAG, "RequestId:" + getUserIdResponse.getRequestId());
		Log.v(TAG, "IdRequestStatus:" +
				getUserIdResponse.getUserIdRequestStatus());
		GenericConsts.AMAZON_CURRENT_USER = getUserIdResponse.getUserId();
		
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
		Log.v(TAG, "onPurchaseResponse recieved");
		Log.v(TAG, "PurchaseRequestStatus:" +
				purchaseResponse.getPurchaseRequestStatus());
		// The response is handed to a background task, so this callback only logs and returns.
		PurchaseAsyncTask purchaseAsyncTask = new PurchaseAsyncTask();
		purchaseAsyncTask.execute(purchaseResponse);
	}
	private void printReceipt(Receipt receipt) {
		Log.v(TAG, String.format("Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s",
				receipt.getItemType(), receipt.getSku(),
				receipt.getSubscriptionPeriod()));
	}

	private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean>{

		@Override
		protected Boolean doInBackground(PurchaseResponse... params) {
			PurchaseResponse purchaseResponse = params[0];
			switch (purchaseResponse.getPurchaseRequestStatus())
			{
			case SUCCESSFUL:
				Receipt receipt = purchaseResponse.getReceipt();
				// The switch has only a default branch, so every item type takes the same path.
				switch (receipt.getItemType())
				{
				default:
					printReceipt(purchaseResponse.getReceipt());
					// The boolean this returns is not read here, and the task returns true for any
					// SUCCESSFUL status.
					purchaseResponse(purchaseResponse);
				}

				return true;
			case FAILED:
				Log.v(TAG, "Failed purchase for request" + purchaseResponse.getRequestId());
				return false;
			case INVALID_SKU:
				Log.v(TAG, "Invalid Sku for request " +
						purchaseResponse.getRequestId());
				return false;
			case ALREADY_ENTITLED:
				// An already-entitled response is treated as success without logging or contacting
				// the server.
				return true;
			default:
				return false;
			}

		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
		}
	}


	/**
	 * This requires the service to have a MozzoIssue set, because its name, date and ids are read
	 * both here and in the server task. When there is no LibraryController, nothing is sent and
	 * the method returns true. Otherwise it returns false after starting the server call and the
	 * Flurry event.
	 */
	public boolean purchaseResponse(final PurchaseResponse purchaseResponse){

		if(amazonBillingService.getLibraryController()!=null ){
			new LogPurshaseInServer().execute(purchaseResponse);
			HashMap<String,String> params = new HashMap<String, String>();
			params.put("contentName",amazonBillingService.getMozzoIssue().name);
			params.put("contentDate",amazonBillingService.getMozzoIssue().publicationDate);
			FlurryAgent.onEvent("purchaseContent",params);
			return false;
		}else {
			return true;
		}
	}

	class LogPurshaseInServer extends AsyncTask<PurchaseResponse, Void, Boolean>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected Boolean doInBackground(PurchaseResponse... params) {

			try {
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet get = new HttpGet();

				// Indices 0 to 4 of MozzoUID fill five separate device-id parameters. Newlines are
				// stripped from the purchase token before it is concatenated into the query.
				get.setURI(new URI(GenericConsts.FCCONTENTSTORE+"validateAmazon.php?" +
						"androidid="+ MozzoUID.get(context, 0)+
						"&telephonyid="+MozzoUID.get(context, 1)+
						"&wifimac="+MozzoUID.get(context, 2)+
						"&hiddenserial="+MozzoUID.get(context, 3)+
						"&serial="+MozzoUID.get(context, 4)+
						"&productid="+ amazonBillingService.getMozzoIssue().productId+
						"&contentid="+amazonBillingService.getMozzoIssue().contentId+
						"&token="+params[0].getReceipt().getPurchaseToken().replaceAll("\n", "")+
						"&userid="+params[0].getUserId()+
						"&itemType="+params[0].getReceipt().getItemType().toString()+
						"&appid="+GenericConsts.APP_ID));
				HttpResponse httpResponse = httpClient.execute(get);

				// Only HTTP 200 yields false-free success. Any other status returns false, and the
				// issue is then left unchanged.
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				{
					return true;
				}else {

					return false;
				} 
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace ();
			}
			// This is reached only after one of the three exceptions, so network or URI failures
			// still return true and mark the issue as owned.
			return true;
		}
		@Override
		protected void onPostExecute(Boolean value) {
			super.onPostExecute(value);

			// This runs on the main thread after the request. Ownership is set and the
			// payment-in-progress flag is cleared together, and only when the result is true.
			if(value){
				amazonBillingService.getMozzoIssue().owned = true;
				amazonBillingService.getMozzoIssue().paymentInProgress = false;
			}
		}
	}

}
