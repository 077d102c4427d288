/*
 * Carries a result code from the billing thread to the UI thread, where showFailureDialog restores
 * the activity and may show an alert.
 */
package com.mivovan.eyester;

class ShowResultRunnable
	implements Runnable
{
	final PurchaseManager owner;
	private final int resultCode;

	ShowResultRunnable(PurchaseManager owner, int resultCode)
	{
		this.owner = owner;
		this.resultCode = resultCode;
	}

	@Override
	public void run()
	{
		owner.showFailureDialog(this.resultCode);
	}
}
