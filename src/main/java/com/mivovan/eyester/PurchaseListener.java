/*
 * PurchaseManager calls this after purchase data refreshes or a purchase result is shown.
 */
package com.mivovan.eyester;

public interface PurchaseListener
{
	public abstract void onPurchaseUpdate();
}
