/*
 * Runnable that calls PurchaseManager.notifyListeners, so the billing thread can post listener
 * updates onto the UI thread.
 */
package com.mivovan.eyester;

class NotifyRunnable implements Runnable
{
	final PurchaseManager owner;

	NotifyRunnable(PurchaseManager owner)
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
		owner.notifyListeners();
	}
}
