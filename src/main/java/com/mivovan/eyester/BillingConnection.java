package com.mivovan.eyester;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

/**
 * Lets the billing service drive PurchaseManager's state; these callbacks run on the main thread
 * while the manager's worker thread polls the fields they set.
 */
class BillingConnection implements ServiceConnection
{
	final PurchaseManager owner;

	BillingConnection(PurchaseManager owner)
	{
		this.owner = owner;
	}

	@Override
	public void onServiceConnected(ComponentName className,
		IBinder binder)
	{
		// Set before the state turns idle, because the worker only calls the service once it sees
		// SERVICESTATE_IDLE.
		owner.services = IInAppBillingService.Stub.asInterface(binder);

		synchronized(this)
		{
			// Always do a query to get an initial idea of the current world.
			owner.needsRefresh = true;
			owner.serviceState = PurchaseManager.SERVICESTATE_IDLE;
			owner.billingState = PurchaseManager.BILLINGSTATE_REFRESH;
		}
		Log.d("PurchaseManager", "Connection to billing service succeeded");
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0)
	{
		synchronized(this)
		{
			// Were we in the middle of a billing operation? If so, we can't
			// complete it, so we just fail.
			if(owner.pendingSku != null ||
				owner.billingState == PurchaseManager.BILLINGSTATE_SHOWING_INTENT)
			{
				owner.pendingSku = null;
				owner.billingState = PurchaseManager.BILLINGSTATE_IDLE;
				owner.postResult(PurchaseManager.RESULTCODE_CONNECTIONLOST);
			}
			// While offline the worker only sleeps, until a reconnect sets the state back to idle.
			owner.serviceState = PurchaseManager.SERVICESTATE_OFFLINE;
		}
		Log.d("PurchaseManager", "Connection to billing service failed.");
	}
};
