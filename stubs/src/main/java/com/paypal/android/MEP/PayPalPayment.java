/*
 * Compile-only stand-in for PayPal's Mobile Payments Library payment description (see PayPal.java).
 */
package com.paypal.android.MEP;

import java.math.BigDecimal;

public class PayPalPayment
{
	public BigDecimal subtotal;
	public String currencyType, recipient, customId;
	public int paymentType;

	public void setSubtotal(BigDecimal subtotal) { this.subtotal = subtotal; }

	public void setCurrencyType(String currencyType) { this.currencyType = currencyType; }

	public void setRecipient(String recipient) { this.recipient = recipient; }

	public void setPaymentType(int paymentType) { this.paymentType = paymentType; }

	public void setCustomID(String customId) { this.customId = customId; }
}
