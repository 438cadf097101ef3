/* Stand-in for a purchase of Google's in-app billing helper. */
package com.garlano.commerce;

public class Purchase
{
	private final String mSku;
	private final long mPurchaseTime;

	public Purchase(String sku, long purchaseTime)
	{
		mSku = sku;
		mPurchaseTime = purchaseTime;
	}

	public String getSku()
	{
		return mSku;
	}

	public long getPurchaseTime()
	{
		return mPurchaseTime;
	}
}
