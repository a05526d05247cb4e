/*
 * Stand-in for Amazon's in-app purchasing (v1) receipt of a successful purchase.
 */
package com.amazon.inapp.purchasing;

public class Receipt
{
	public enum ItemType { CONSUMABLE, ENTITLED, SUBSCRIPTION }

	private final String sku;
	private final ItemType itemType;
	private final String purchaseToken;

	Receipt(String sku, ItemType itemType, String purchaseToken)
	{
		this.sku = sku;
		this.itemType = itemType;
		this.purchaseToken = purchaseToken;
	}

	public String getSku() { return sku; }

	public ItemType getItemType() { return itemType; }

	/** No subscription period: the stand-in sells entitlements only. */
	public String getSubscriptionPeriod() { return null; }

	public String getPurchaseToken() { return purchaseToken; }
}
