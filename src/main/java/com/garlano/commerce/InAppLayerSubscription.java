/*
 * Marks an item as a subscription by its type alone and adds no state.
 */
package com.garlano.commerce;

public class InAppLayerSubscription extends InAppLayerItem
{
	public InAppLayerSubscription(String sku, String price, String description, String title)
	{
		super(sku, price, description, title);
	}
}
