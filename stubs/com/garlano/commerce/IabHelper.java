/*
 * Stand-in for Google's in-app billing helper and the Play Store's billing service behind it, which
 * can't be had here. Setup succeeds only when the device has the store's billing service. The store
 * answers unpaid: it holds a purchase only after a purchase flow's result came back paid. Its
 * catalogue is store-catalogue.txt beside this file: one line a SKU, as sku|type|price|title|description.
 */
package com.garlano.commerce;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class IabHelper
{
	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	private final Context mContext;
	private boolean mSetupDone = false;
	private String mPurchasingSku;
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	/** The key is passed on and not checked. */
	public IabHelper(Context ctx, String base64PublicKey)
	{
		mContext = ctx.getApplicationContext();
	}

	public void startSetup(OnIabSetupFinishedListener listener)
	{
		Intent billingService = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		mSetupDone = !mContext.getPackageManager().queryIntentServices(billingService, 0).isEmpty();
		listener.onIabSetupFinished(new IabResult(mSetupDone ? 0 : 3));
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
	{
		if (purchases().contains(sku))
		{
			listener.onIabPurchaseFinished(new IabResult(7), null);
			return;
		}
		mPurchasingSku = sku;
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		act.startActivityForResult(new Intent().setPackage("com.android.vending").putExtra("ITEM_ID", sku), requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (mPurchaseListener == null || requestCode != mRequestCode)
		{
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		// With RESULT_OK and null data, this stub records a paid purchase, whereas Google's helper
		// reports null data as a bad response.
		int response = resultCode == Activity.RESULT_CANCELED ? 1 : resultCode != Activity.RESULT_OK ? 6
				: data == null ? 0 : data.getIntExtra("RESPONSE_CODE", 0);
		Purchase purchase = null;
		if (response == 0)
		{
			purchase = new Purchase(mPurchasingSku, System.currentTimeMillis());
			// This stub keeps purchases in the app's SharedPreferences, whereas Google's helper
			// keeps none itself and asks the store.
			purchases().edit().putLong(purchase.getSku(), purchase.getPurchaseTime()).apply();
		}
		listener.onIabPurchaseFinished(new IabResult(response), purchase);
		return true;
	}

	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException
	{
		if (!mSetupDone)
		{
			throw new IllegalStateException("IAB helper is not set up.");
		}
		Inventory inventory = new Inventory();
		for (Map.Entry<String, ?> held : purchases().getAll().entrySet())
		{
			inventory.mPurchaseMap.put(held.getKey(), new Purchase(held.getKey(), (Long) held.getValue()));
		}
		if (querySkuDetails)
		{
			try (BufferedReader catalogue = new BufferedReader(new InputStreamReader(
					IabHelper.class.getResourceAsStream("store-catalogue.txt"), StandardCharsets.UTF_8)))
			{
				for (String line; (line = catalogue.readLine()) != null; )
				{
					String[] f = line.split("\\|");
					if (moreSkus.contains(f[0]))
					{
						inventory.mSkuMap.put(f[0], new SkuDetails(f[0], f[1], f[2], f[3], f[4]));
					}
				}
			}
			catch (IOException e)
			{
				throw new IabException("Error reading the store's catalogue.", e);
			}
		}
		return inventory;
	}

	private SharedPreferences purchases()
	{
		return mContext.getSharedPreferences("billing_stand_in_purchases", Context.MODE_PRIVATE);
	}
}
