package com.mivovan.eyester;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.vending.billing.IInAppBillingService;
import com.mivovan.billing.util.SignatureVerifier;
import com.mivovan.billing.SkuDetails;
import com.mivovan.prefs.Preference;
import com.mivovan.prefs.PreferenceStore;
import com.mivovan.prefs.StringPreference;

/**
 * Worker thread owning billing state: it polls serviceState and billingState every 20 ms, while UI
 * calls queue requests and read caches under this object's lock. Purchase states: 0 unknown SKU, 1
 * not owned after a query, 2 owned, 3 not yet confirmed.
 */
public class PurchaseManager extends Thread
{
	static final int SERVICESTATE_INITIALISING = 0;
	static final int SERVICESTATE_CONNECTING = 1;
	static final int SERVICESTATE_IDLE = 2;
	static final int SERVICESTATE_OFFLINE = 3;
	static final int SERVICESTATE_UNSUPPORTED = 4;
	static final int BILLINGSTATE_IDLE = 0;
	static final int BILLINGSTATE_SHOWING_INTENT = 1;
	static final int BILLINGSTATE_REFRESH = 2;
	static final int BILLINGSTATE_ERROR = 3;
	static final int BILLINGSTATE_UNAVAILABLE = 4;
	/**
	 * Preference keys are this prefix plus a SKU and hold that SKU's license hash.
	 */
	static final String prefix = "license.filter.";

	final String publicKey = "jUfGER6MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvFIUK3W4MA0gADhgWGp5URhcOseiXhPAOh0q0aOoKMmokpc/C4eg9bBV5aWaSf1KqE8SZs+RA5+Kuel5EYz1LDj+hAE0U4ebW7P33ZHiUxn4ztIP5WykQJiGpH7VpDvwe5Y+8hvdPtfmp4mwA/9oU7vHAQcrzZ6zYPPZelqzlbpt2e+NNCPbQcQlPfv8IHwlBeYBgUzV271AF8M8BMxjS+xqK22CVSs8YPxn9Y5eWdeXgOiL5+bw8lg0BMkMH9DLkUU+n5lgOgdse+zURhLnXPUjUj/wtiQpzLmncc9XOc2ctszikHXSHahejPDf2Wmu9qiHy8wpTIweCY6VELYNLwIDAQAB++7FdefdKKd8iU";
	String signingKey;

	final Eyester activity;
	ArrayList listeners;
	PreferenceStore store;
	HashMap purchaseStates;
	HashMap skuDetails;
	ArrayList skuList;
	int billingState = BILLINGSTATE_IDLE;
	int serviceState = SERVICESTATE_INITIALISING;
	String pendingSku = null;
	boolean stopped = false;

	static final int RESULTCODE_OK = 0;
	static final int RESULTCODE_CANCEL = 1;
	static final int RESULTCODE_CONNECTIONLOST = 2;
	static final int RESULTCODE_TRANSACTIONFAILED = 3;

	boolean responseReceived = false;
	int resultCode = Activity.RESULT_CANCELED;
	Intent resultIntent = null;

	ServiceConnection serviceConnection = null;
	IInAppBillingService services = null;
	/**
	 * Asks the worker to query purchases on its next active pass.
	 */
	boolean needsRefresh = false;

	public PurchaseManager(Eyester activity)
	{
		this.activity = activity;
		this.listeners = new ArrayList();
		this.purchaseStates = new HashMap();
		this.skuDetails = new HashMap();
		this.skuList = new ArrayList();
		this.store = activity.getRegistry();
		// The signing key is stored with padding on both ends; strip it.

		if(System.currentTimeMillis() == 2)
			this.signingKey = publicKey;
		else
			this.signingKey = publicKey.substring(7, 399);

		// The SKU list comes only from stored preferences with the prefix; nothing else adds to
		// it.
		Vector vButtons = this.store.findByPrefix(prefix);
		for(Iterator itButtons = vButtons.iterator();
				itButtons.hasNext();)
		{
			Preference pref = (Preference)itButtons.next();
			this.skuList.add(pref.getKey().substring(prefix.length()));
		}

		for(Iterator itButtons = this.skuList.iterator();
				itButtons.hasNext();)
		{
			String thisSku = (String)itButtons.next();
			// 3 until a stored license hash matches; 2 once it does
			int state = 3;
			Preference pref = store.getPreference(prefix + thisSku);
			if(pref != null)
			{
				// Null only when MD5 is unavailable, which leaves the state at 3.
				String hash = computeLicenseHash(thisSku);
				Log.i("PurchaseManager", "Found license hash " + hash);
				if(hash != null &&
					hash.equals(pref.getValue()))
					state = 2;
			}

			this.purchaseStates.put(thisSku, state);
			// Details stay null until a query fills them, so getSkuDetails returns null meanwhile.
			this.skuDetails.put(thisSku, null);
		}

		// Start the thread that will perform callbacks, etc.
		this.start();
	}

	/**
	 * Loops until destroy sets stopped; the flag is checked only after a full pass, then the
	 * service is unbound.
	 */
	public void run()
	{
		boolean running = true;
		while(running)
		{
			int state;
			synchronized(this)
			{
				state = serviceState;
			}

			switch(state)
			{
			case SERVICESTATE_IDLE:
			{
				handleState();
				break;
			}
			case SERVICESTATE_INITIALISING:
			{
				// First, figure out if we have a service that can handle this type
				// of intent.
				this.serviceConnection = new BillingConnection(this);
				Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
				// Binding to this package's billing service by name rather than any matching
				// service.
				serviceIntent.setPackage("com.android.vending");
				PackageManager pm = activity.getPackageManager();
				List<ResolveInfo> infos = pm.queryIntentServices(serviceIntent, 0);
				if((infos == null) ||
					infos.isEmpty())
				{
					// No, there's no service that will accept this intent. This
					// installation can't do purchases.
					synchronized(this)
					{
						serviceState = SERVICESTATE_UNSUPPORTED;
						Log.d("PurchaseManager", "There is no billing service on this device");
					}
					this.serviceConnection = null;
				}
				else
				{
					synchronized(this)
					{
						serviceState = SERVICESTATE_CONNECTING;
					}
					Log.d("PurchaseManager", "Establishing Connection to billing service");
					// The state stays CONNECTING, which just sleeps, until onServiceConnected sets
					// it idle.
					activity.bindService(serviceIntent,	this.serviceConnection, Context.BIND_AUTO_CREATE);
				}
				break;
			}
			// CONNECTING and UNSUPPORTED also sleep here.
			case SERVICESTATE_OFFLINE:
				// Sleep a while before checking again
			default:
			{
				try
				{
					Thread.sleep(20);
				}
				catch(InterruptedException ie)
				{
				}
				break;
			}
			}

			if(this.stopped)
				running = false;
		}

		// If we got to here, we're about to finish.
		if(this.serviceConnection != null)
		{
			Log.d("PurchaseManager", "Destroying - unbinding connection");
			activity.unbindService(this.serviceConnection);
			this.serviceConnection = null;
		}

		Log.d("PurchaseManager", "Thread exiting");
	}

	/**
	 * One pass of the billing state machine: at most one buy request or one purchase query,
	 * otherwise a 20 ms sleep.
	 */
	private void handleState()
	{
		int billingStateCopy;

		synchronized(this)
		{
			billingStateCopy = billingState;
		}

		boolean active = true;

		switch(billingStateCopy)
		{
		case BILLINGSTATE_IDLE:
			break;
		case BILLINGSTATE_REFRESH:
		{
			// Make sure the service supports version 3 of the billing API.
			try
			{
				// A non-zero reply means billing API version 3 is not supported; the state then
				// stays UNAVAILABLE and purchase() reports the service as unavailable.
				if(this.services.isBillingSupported(3, this.activity.getPackageName(), "inapp") != 0)
				{
					synchronized(this)
					{
						billingState = BILLINGSTATE_UNAVAILABLE;
					}
					Log.d("PurchaseManager", "Billing unavailable - V3 not supported");
				}
				else
				{
					synchronized(this)
					{
						pendingSku = null;
						this.responseReceived = false;
						// Drops any request or result from before this connection.
						billingState = BILLINGSTATE_IDLE;
					}
				}
			}
			catch(RemoteException re)
			{
			}
		}
		// fall through to check for a response
		case BILLINGSTATE_SHOWING_INTENT:
		{
			// Check to see if we've got a response back from whatever we're
			// currently doing
			synchronized(this)
			{
				if(this.responseReceived)
				{
					if(this.resultIntent == null)
					{
						Log.d("PurchaseManager", "Missing response data");
						billingState = BILLINGSTATE_ERROR;
						postResult(RESULTCODE_TRANSACTIONFAILED);
					}
					else
					{
						// A missing response code counts as 0.
						int responseCode = getResponseCode(resultIntent.getExtras());
						String inappInId = resultIntent.getStringExtra("INAPP_PURCHASE_DATA");
						String inappSig = resultIntent.getStringExtra("INAPP_DATA_SIGNATURE");
						// Response code 1 is "user cancelled", 0 is "OK".
						boolean cancelled = ((responseCode == 1) && (this.resultCode == Activity.RESULT_CANCELED));
						// Accepted only as a cancel (code 1 with RESULT_CANCELED) or a success
						// carrying both data and signature; this local shadows the field set
						// below.
						boolean needsRefresh = ((responseCode == 0) && (this.resultCode == Activity.RESULT_OK) && (inappInId != null) && (inappSig != null));
						if(!cancelled && !needsRefresh)
						{
							Log.d("PurchaseManager", "Bad Result: response code is" + responseCode);
							billingState = BILLINGSTATE_ERROR;
							postResult(RESULTCODE_TRANSACTIONFAILED);
						}
						else
						{
							if(needsRefresh)
								postResult(RESULTCODE_OK);
							else
								postResult(RESULTCODE_CANCEL);
							// If we get a successful purchase, we need to reconcile
							// what we have.
							billingState = BILLINGSTATE_IDLE;
							// The new purchase is not granted here; the refresh re-reads and
							// verifies every purchase.
							this.needsRefresh = true;
						}
					}

					// An error is reported once, then billing goes idle so the next purchase is
					// accepted.
					if(billingState == BILLINGSTATE_ERROR)
						billingState = BILLINGSTATE_IDLE;

					// Cleared so each result is handled only once.
					this.responseReceived = false;
				}
			}
			break;
		}
		default:
			// Nothing doing while in error or while billing is unavailable.
			active = false;
			break;
		}

		if(active)
		{
			String pendingSkuCopy;

			synchronized(this)
			{
				pendingSkuCopy = pendingSku;
			}

			//noinspection ConstantConditions
			if(pendingSku != null)
			{
				try
				{
					// The payload comes from the lower-cased SKU, matching what queryPurchases
					// checks.
					Bundle res = this.services.getBuyIntent(3, this.activity.getPackageName(), pendingSkuCopy, "inapp", computePayload(pendingSkuCopy));
					if(getResponseCode(res) != 0)
					{
						synchronized(this)
						{
							billingState = BILLINGSTATE_ERROR;
						}
						Log.d("PurchaseManager", "Failed to create billing intent");
					}
					else
					{
						synchronized(this)
						{
							billingState = BILLINGSTATE_SHOWING_INTENT;
						}
						PendingIntent pi = res.getParcelable("BUY_INTENT");
						// The outcome comes back through onActivityResult, which sets
						// responseReceived for the SHOWING_INTENT branch.
						activity.startIntentSenderForResult(pi.getIntentSender(), 0, new Intent(),
							Integer.valueOf(0).intValue(),
							Integer.valueOf(0).intValue(),
							Integer.valueOf(0).intValue());
						Log.d("PurchaseManager", "Starting billing intent for " +
							pendingSkuCopy);
					}
				}
				catch(IntentSender.SendIntentException se)
				{
					synchronized(this)
					{
						billingState = BILLINGSTATE_ERROR;
						Log.d("PurchaseManager", "Failed to start billing intent");
					}
				}
				catch(RemoteException re)
				{
					// Remote service failed; the request is dropped below.
				}

				synchronized(this)
				{
					// The request is consumed whatever happened; after a RemoteException no result
					// is posted.
					pendingSku = null;
					if(billingState == BILLINGSTATE_ERROR)
					{
						postResult(RESULTCODE_TRANSACTIONFAILED);
						billingState = BILLINGSTATE_IDLE;
					}
				}
				// Returning skips the sleep, so the next pass runs at once.
				return;
			}
			else if(this.needsRefresh)
			{
				// We're not currently doing anything, but we need to refresh our
				// purchase data in order to keep our cached version up to date.

				try
				{
					// Listeners are told only on full success; on RemoteException needsRefresh
					// stays set, so the query repeats next pass.
					if(queryPurchases())
						activity.runOnUiThread(new NotifyRunnable(this));
					else
						synchronized(this)
						{
							billingState = BILLINGSTATE_ERROR;
						}

					this.needsRefresh = false;
				}
				catch(RemoteException re)
				{
					Log.d("PurchaseManager", "RemoteException when refreshing purchase info");
				}
				catch(JSONException je)
				{
					Log.d("PurchaseManager", "Malformed SKU JSON");
					synchronized(this)
					{
						billingState = BILLINGSTATE_ERROR;
					}
				}
				return;
			}
		}

		try
		{
			Thread.sleep(20);
		}
		catch(InterruptedException ie)
		{
		}
	}

	/**
	 * Callable from the worker; dialog and listener work runs on the UI thread.
	 */
	void postResult(int resultCode)
	{
		if(activity != null)
			activity.runOnUiThread(new ShowResultRunnable(this, resultCode));
	}

	/**
	 * Based on the specified result, show a "purchase failed" dialog or not. Note
	 * that we don't even put up the dialog if it was cancelled.
	 */
	void showFailureDialog(int resultCode)
	{
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		activity.setVisible(true);

		switch(resultCode)
		{
		case RESULTCODE_OK:
		case RESULTCODE_CANCEL:
			break;
		case RESULTCODE_CONNECTIONLOST:
		{
			new AlertDialog.Builder(activity)
				.setTitle(activity.getStringByName("purchaseFailed"))
				.setMessage(activity.getStringByName("purchaseConnectionLost"))
				.show();
            break;
		}
		case RESULTCODE_TRANSACTIONFAILED:
		{
			new AlertDialog.Builder(activity)
				.setTitle(activity.getStringByName("purchaseFailed"))
				.setMessage(activity.getStringByName("purchaseTransactionFailed"))
				.show();
		}
		break;
		default:
			break;
		}

		this.notifyListeners();
	}

	/**
	 * Loads SKU details, then pages through owned purchases; false on any bad response. Only a
	 * purchase with a valid signature, matching payload and no test consumption becomes 2 and gets
	 * its license hash stored.
	 */
	private boolean queryPurchases()
		throws RemoteException, JSONException
	{
		Bundle skuQuery = new Bundle();
		skuQuery.putStringArrayList("ITEM_ID_LIST", skuList);

		Bundle res = this.services.getSkuDetails(3, activity.getPackageName(), "inapp", skuQuery);
		if(res.containsKey("DETAILS_LIST"))
		{
			ArrayList<String> responseList = res.getStringArrayList("DETAILS_LIST");
			if(responseList != null)
			{
				for(Iterator i = responseList.iterator(); i.hasNext(); )
				{
					String thisResponse = (String)i.next();
					SkuDetails newDetails =
						new SkuDetails("inapp", thisResponse);
					skuDetails.put(newDetails.getProductId(), newDetails);
				}
			}

			// OK, we have SKU details. Now get current purchase details.
			String continueToken = null;
			do
			{
				res = this.services.getPurchases(3, activity.getPackageName(), "inapp", continueToken);

				int responseCode = getResponseCode(res);
				if(responseCode != 0)
				{
					Log.d("PurchaseManager", "GetPurchases failed, response was " +
						getResponseCode(res));
					return false;
				}

				// If we don't get a complete set of responses to these keys, that's a
				// sign that things have gone catastrophically wrong.
				if(!res.containsKey("INAPP_PURCHASE_ITEM_LIST") ||
					!res.containsKey("INAPP_PURCHASE_DATA_LIST") ||
					!res.containsKey("INAPP_DATA_SIGNATURE_LIST"))
				{
					Log.d("PurchaseManager", "Incomplete purchase info");
					return false;
				}

				ArrayList<String> purchaseList = res.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String> dataList =
					res.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> sigList =
					res.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

				// Clear our cached purchases
				synchronized(this)
				{
					// Every known SKU counts as not owned unless this response confirms it.
					for(Iterator it = skuList.iterator(); it.hasNext();)
						purchaseStates.put(it.next(), 1);

					// Now iterate over the response data to figure out which SKUs have
					// actually been OK'd
					for(int i = 0; i < purchaseList.size(); i++)
					{
						// The three lists run in parallel; index i of each describes one purchase.
						String thisSku = purchaseList.get(i);
						String thisData = dataList.get(i);
						String thisSig = sigList.get(i);

						if(SignatureVerifier.verify(this.signingKey, thisData, thisSig))
						{
							// If we get here, we have a verified purchase.
							JSONObject details = new JSONObject(thisData);
							boolean processed = false;
							if(TextUtils.isEmpty(details.optString("purchaseToken")))
							{
								Log.i("PurchaseManager", "Empty token");
							}
							else
							{
								File deletePurchases = new File(
									Environment.getExternalStoragePublicDirectory(
										Environment.DIRECTORY_PICTURES),
									"Eyester/deletepurchases.txt");
								// Get rid of this purchase - we want to be able to
								// test.
								if(deletePurchases.exists() || thisSku.equals("android.test.purchased"))
								{
									if(this.services.consumePurchase(3, this.activity.getPackageName(), details.optString("purchaseToken")) == 0)
										Log.i("PurchaseManager", "Consumed " + thisSku);
									else
										Log.i("PurchaseManager", "Failed to consume " + thisSku);
									processed = true;
								}
							}

							if(!processed)
							{
								// Finally, check for the developer payload.
								String payload = computePayload(thisSku);
								// A payload mismatch leaves the SKU at 1.
								if(details.optString("developerPayload").equals(payload))
								{
									this.purchaseStates.put(thisSku, 2);

									// Has this purchase ever been processed?
									Preference pref = store.getPreference(prefix + thisSku);
									String hashValue = computeLicenseHash(thisSku);

									if(pref == null)
									{
										// This is the first time we've run across
										// this record, so store its hash.

										pref = new StringPreference(prefix + thisSku,
											hashValue, true);
										Log.i("PurchaseManager", "Stored " + hashValue +
											" for " + pref.getKey());
										store.addPreference(pref);
									}
									else
										pref.setValue(hashValue);
								}
								else
									Log.e("PurchaseManager", "Payload verification failed for " + thisSku + ": " + details.optString("developerPayload") + " should be " + computePayload(thisSku));
							}
						}
						else
							Log.e("PurchaseManager", "Signature verification failed for " + thisSku + ": " + thisSig + " is not valid");
					}
				}

				// A missing or empty token ends paging.
				continueToken = res.getString("INAPP_CONTINUATION_TOKEN");
			}
			while(!TextUtils.isEmpty(continueToken));
		}
		else
		{
			Log.d("PurchaseManager", "Failed to retrieve SKU details, received response code " +
				getResponseCode(res));
			return false;
		}

		return true;
	}

	/**
	 * Listeners are held by weak reference and called in the order they were added.
	 */
	final void notifyListeners()
	{
		for(Iterator itListeners = listeners.iterator(); itListeners.hasNext();)
			((PurchaseListener)((WeakReference)itListeners.next()).get()).onPurchaseUpdate();
	}

	/**
	 * MD5 of the lower-cased ID plus a fixed suffix, as unsigned base-32 text of up to 26
	 * characters; without MD5 the unhashed input is returned.
	 */
	public static String computePayload(String productId)
	{
		// Developer payload sent with each purchase and checked when the
		// purchases are read back.

		String hashIn = productId.toLowerCase(Locale.UK) + "foomoobibblebux";
		MessageDigest md5;

		try
		{
			md5 = MessageDigest.getInstance("MD5");
		}
		catch(NoSuchAlgorithmException nsae)
		{
			return hashIn;
		}

		// The char count is used as the byte count, so input is hashed whole only when each
		// character encodes to one byte.
		md5.update(hashIn.getBytes(), 0, hashIn.length());
		byte[] digest = md5.digest();
		BigInteger hash = new BigInteger(1, digest);

		return hash.toString(32);
	}

	/**
	 * Missing code gives 0, a Long is narrowed to int, any other type gives -1.
	 */
	int getResponseCode(Bundle res)
	{
		Object responseCode = res.get("RESPONSE_CODE");
		if(responseCode == null)
			return 0;
		else if(responseCode instanceof Integer)
			return ((Integer)responseCode).intValue();
		else if(responseCode instanceof Long)
			return (int)((Long)responseCode).longValue();
		else
			return -1;
	}

	/**
	 * Depends only on the lower-cased SKU; null when MD5 is unavailable.
	 */
	String computeLicenseHash(String sku)
	{
		String hashIn = sku.toLowerCase(Locale.UK) + "hokeykokey" + "android_id";

		MessageDigest md5;

		try
		{
			md5 = MessageDigest.getInstance("MD5");
		}
		catch(NoSuchAlgorithmException nsae)
		{
			return null;
		}

		md5.update(hashIn.getBytes(), 0, hashIn.length());
		byte[] digest = md5.digest();
		BigInteger hash = new BigInteger(1, digest);

		return hash.toString(32);
	}


	/**
	 * Held weakly, so the caller must keep the listener alive.
	 */
	public void addListener(PurchaseListener listener)
	{
		this.listeners.add(new WeakReference(listener));
	}

	/**
	 * Claims every activity result, whatever the request code.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Should only get here if the billing transaction has completed, whatever
		// its status. Save the activity result, which we'll use in our normal
		// processing.
		responseReceived = true;
		this.resultCode = resultCode;
		this.resultIntent = data;

		return true;
	}

	/**
	 * Returns true only when the SKU is queued for the worker; otherwise shows the reason, if any,
	 * and restores landscape and visibility.
	 */
	public boolean purchase(String sku)
	{
		// Hide ourselves and let the purchase screen rotate freely.
		String reason;

		activity.setVisible(false);

		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

		synchronized(this)
		{
			switch(this.serviceState)
			{
			case SERVICESTATE_INITIALISING:
			case SERVICESTATE_CONNECTING:
				reason = activity.getStringByName("purchaseGeneralError");
				break;
			case SERVICESTATE_UNSUPPORTED:
				reason = activity.getStringByName("purchaseServiceUnavailable");
				break;
			case SERVICESTATE_IDLE:
				switch(this.billingState)
				{
				case BILLINGSTATE_UNAVAILABLE:
					reason = activity.getStringByName("purchaseServiceUnavailable");
					break;
				case BILLINGSTATE_IDLE:
				{
					// OK, we can purchase. Queue up the SKU for the thread to pick up.
					pendingSku = sku.toLowerCase(Locale.UK);
					return true;
				}
				// Refresh, error and an intent already showing fail with no dialog.
				default:
					reason = null;
					break;
				}
				break;
			default:
				reason = activity.getStringByName("purchaseGeneralError");
				break;
			}
		}

		if(reason != null)
			new AlertDialog.Builder(activity)
				.setTitle(activity.getStringByName("purchaseFailed"))
				.setMessage(reason)
				.show();

		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		activity.setVisible(true);
		return false;
	}

	/**
	 * Lookup is lower-cased, so stored SKUs must be lower case to match; an unknown SKU gives 0.
	 */
	public int getPurchaseState(String sku)
	{
		// Obtain a cached view of whether the user has bought a specific SKU
		Integer purchaseState;

		synchronized(this)
		{
			purchaseState = (Integer)this.purchaseStates.get(sku.toLowerCase(Locale
				.UK));
		}

		return purchaseState != null ? purchaseState : 0;
	}

	/**
	 * Price text, or null until details are loaded.
	 */
	public String getSkuDetails(String sku)
	{
		// Return a cached description of the specified SKU
		synchronized(this)
		{
			SkuDetails d =
				(SkuDetails)this.skuDetails.get(sku.toLowerCase(Locale.UK));
			return d != null ? d.getPrice() : null;
		}
	}

	/**
	 * Blocks until the worker exits, at most one pass including any remote call; interrupts are
	 * ignored and the join retried.
	 */
	public void destroy()
	{
		this.stopped = true;
		boolean joined = false;

		// Wait for the thread to shut down
		while(!joined)
		{
			try
			{
				if(this.isAlive())
					this.join();
				joined = true;
			}
			catch(InterruptedException ie)
			{
			}
		}
	}
}
