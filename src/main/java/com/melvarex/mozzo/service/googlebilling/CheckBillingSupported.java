/*
 * Asks the billing service whether billing is supported, for either "subs" or "inapp" item types.
 * The result is delivered as a boolean to the matching ResponseHandler callback.
 */
package com.melvarex.mozzo.service.googlebilling;

import android.os.Bundle;
import android.os.RemoteException;

public class CheckBillingSupported extends BillingRequest {
	
	private boolean checkForSub;

	public CheckBillingSupported(BillingService service,boolean checkForSub) {
		super(-1, service);
		this.checkForSub = checkForSub;
	}
    @Override
    protected long run() throws RemoteException {
		Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED",checkForSub);
		if(checkForSub){
			request.putString("ITEM_TYPE", "subs");
		}else {
			request.putString("ITEM_TYPE", "inapp");
		}
        Bundle response = BillingService.service.sendBillingRequest(request);
        // Only a RESPONSE_CODE equal to RESULT_OK's ordinal, 0, counts as supported.
        boolean billingSupported = response.getInt("RESPONSE_CODE")
                == ResponseCode.RESULT_OK.ordinal();
        if(checkForSub){
    		ResponseHandler.checkSubBillingSupportedResponse(billingSupported);
    	}else {
    		ResponseHandler.checkBillingSupportedResponse(billingSupported);
    	}
        // Returning -1 keeps this request out of sentRequests, because its answer is already
        // delivered synchronously above.
        return -1L;
    }
}
