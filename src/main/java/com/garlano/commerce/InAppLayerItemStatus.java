/*
 * Status that a purchasing layer gives each store item.
 */
package com.garlano.commerce;

public enum InAppLayerItemStatus
{
	UNAVAILABE,
	AVAILABLE_TO_BUY,
	BOUGHT
}
