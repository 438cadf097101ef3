/*
 * Defines the base of a purchasing layer. Subclasses start billing, run purchase flows and load
 * prices, then report back through the protected helpers, each of which forwards the outcome to
 * the one registered listener. The item list, the subscription list and the loaded flag are filled
 * by subclasses; this class only reads them. A successful purchase first marks each matching item
 * as BOUGHT and then tells the listener, so the listener already sees the new status.
 */
package com.garlano.commerce;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

public abstract class InAppLayer
{
	protected boolean debugFakePurchases = false;
	/**
	 * Both lists stay null until a subclass loads items, so callers of the getters must handle
	 * null.
	 */
	protected List<InAppLayerItem> mItemList = null;
	protected List<InAppLayerSubscription> mSubscriptionsList = null;
	protected boolean mWereItemsLoaded = false;
	private InAppLayerListener mInAppLayerListener = null;

	public abstract boolean initInAppPurchasing(Activity sourceActivity) throws InAppLayerException;

	public abstract boolean startPurchaseProcessForItem(String itemId) throws InAppLayerException;

	public abstract boolean handleActivityResult(int _requestCode, int _resultCode, Intent _intent);

	public abstract void dispose();

	public abstract void loadPricesForItemsWithSKUs(List<String> itemsSKUs);

	public InAppLayerListener getmInAppLayerListener()
	{
		return mInAppLayerListener;
	}

	public void setmInAppLayerListener(InAppLayerListener inAppLayerListener)
	{
		mInAppLayerListener = inAppLayerListener;
	}

	public List<InAppLayerItem> getmItemList()
	{
		return mItemList;
	}

	public List<InAppLayerSubscription> getmSubscriptionsList()
	{
		return mSubscriptionsList;
	}

	public boolean ismWereItemsLoaded()
	{
		return mWereItemsLoaded;
	}

	public void setDebugFakePurchases(boolean debugFakePurchases)
	{
		this.debugFakePurchases = debugFakePurchases;
	}

	/**
	 * Items are matched with equals on the SKU, so every item that shares the SKU is marked, and
	 * an item with a null SKU would throw. With no list loaded, only the listener hears of the
	 * purchase.
	 */
	protected void itemWasSucessfullyPurchased(String sku)
	{
		if( mItemList != null )
		{
			for (InAppLayerItem item : mItemList)
			{
				if( item.getSku().equals(sku) )
				{
					item.setItemStatus(InAppLayerItemStatus.BOUGHT);
				}
			}
		}
		// Without a listener the outcome is dropped silently, and each helper below does the same.
		if( mInAppLayerListener != null )
		{
			mInAppLayerListener.onInAppLayerItemWasSucessfullyPurchased(sku);
		}
	}

	protected void itemPurchaseWasCancelled()
	{
		if( mInAppLayerListener != null )
		{
			mInAppLayerListener.onInAppLayerItemPurchaseWasCancelled();
		}
	}

	protected void itemPurchaseWentWrong()
	{
		if( mInAppLayerListener != null )
		{
			mInAppLayerListener.onInAppLayerItemPurchaseWentWrong();
		}
	}

	protected void itemCurrentlyBeingPurchasedWasAlreadyBought()
	{
		if( mInAppLayerListener != null )
		{
			mInAppLayerListener.onInAppLayerItemCurrentlyBeingPurchasedWasAlreadyBought();
		}
	}

	protected void warnListenerThatItemStatusChanged()
	{
		if( mInAppLayerListener != null )
		{
			mInAppLayerListener.onInAppLayerItemStatusChanged();
		}
	}
}
