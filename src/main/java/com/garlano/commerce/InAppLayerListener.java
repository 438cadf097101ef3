/*
 * Callbacks through which a purchasing layer reports its start, purchase outcomes and item status
 * changes.
 */
package com.garlano.commerce;

public interface InAppLayerListener
{
	void onInAppLayerSucessfullyStarted();

	void onInAppLayerFailedToStart();

	void onInAppLayerItemWasSucessfullyPurchased(String sku);

	void onInAppLayerItemPurchaseWasCancelled();

	void onInAppLayerItemPurchaseWentWrong();

	void onInAppLayerItemCurrentlyBeingPurchasedWasAlreadyBought();

	void onInAppLayerItemStatusChanged();
}
