/*
 * Holds one store product's SKU, price text, title, description, purchase date and status. Only
 * the date and the status can change after construction.
 */
package com.garlano.commerce;

import java.util.Date;

public class InAppLayerItem
{
	private String sku;
	/**
	 * The price is display text such as "$0.99", not a number.
	 */
	private String price;
	private String description;
	private String title;
	private Date purchaseDate;
	/**
	 * The status is null until set. The purchase handler of the layer sets BOUGHT.
	 */
	private InAppLayerItemStatus itemStatus;

	public InAppLayerItem(String sku, String price, String description, String title)
	{
		this(sku, price, description, title, null);
	}

	public InAppLayerItem(String sku, String price, String description, String title, Date purchaseDate)
	{
		this.sku = sku;
		this.price = price;
		this.description = description;
		this.title = title;
		this.purchaseDate = purchaseDate;
	}

	public String getSku()
	{
		return sku;
	}

	public String getPrice()
	{
		return price;
	}

	public String getDescription()
	{
		return description;
	}

	public String getTitle()
	{
		return title;
	}

	public Date getPurchaseDate()
	{
		return purchaseDate;
	}

	public void setPurchaseDate(Date purchaseDate)
	{
		this.purchaseDate = purchaseDate;
	}

	public InAppLayerItemStatus getItemStatus()
	{
		return itemStatus;
	}

	public void setItemStatus(InAppLayerItemStatus itemStatus)
	{
		this.itemStatus = itemStatus;
	}
}
