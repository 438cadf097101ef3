/*
 * Connects the InAppLayer base class to IabHelper for purchases and price loading.
 * initInAppPurchasing must come first: it builds the helper from a manifest meta-data key and
 * starts its asynchronous setup, whose result either notifies the base class listener or discards
 * the helper. startPurchaseProcessForItem launches a purchase, and its outcome returns through
 * onIabPurchaseFinished, which maps it onto the base class callbacks. loadPricesForItemsWithSKUs
 * runs AsyncItemStatusChecker off the main thread to rebuild mItemList and mSubscriptionsList;
 * afterwards the loaded flag is set and the listener is told. Only one check runs at a time.
 */
package com.garlano.commerce;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InAppLayerGoogleImpl extends InAppLayer implements IabHelper.OnIabSetupFinishedListener, IabHelper.OnIabPurchaseFinishedListener
{	
	private static final String TAG = "InAppLayerGoogleImpl";
	private IabHelper iabHelper = null;
	/**
	 * Non-null only while a price check runs, and it blocks a second check from starting.
	 */
	private AsyncItemStatusChecker currentItemStatusChecker = null;
	/**
	 * Held weakly so this layer does not keep the activity alive; purchase flows are launched from
	 * it.
	 */
	private WeakReference<Activity> mSourceActivity = null;	
	
	public InAppLayerGoogleImpl()
	{
		super();
	}
	
	@Override	
	public boolean initInAppPurchasing(Activity sourceActivity) throws InAppLayerException
	{	
		// The helper is made only once, and later calls only replace the stored activity. A
		// missing key is just logged, and the helper is still built with it.
		if( iabHelper == null )
		{			
			String key = getStringMetaDataWithKey(sourceActivity, "in_app_google_public_key");		
			if( key == null || key.equals("") )
			{
				Log.e("KBR: InAPP", "ERROR: The key 'in_app_google_public_key' was not found on the manifest's metadata. Please make sure you set it the the value that is displayed on Google Play Developers Console");
			}
			else
			{
				Log.d("KBR: InAPP", "Key : " + key);
			}
			
			iabHelper = new IabHelper(sourceActivity, key);
			// Setup finishes asynchronously and reports to onIabSetupFinished.
			iabHelper.startSetup(this);
		}
		
		mSourceActivity = new WeakReference<Activity>(sourceActivity);
		
		// Returns true even when setup later fails.
		return true;
	}

	
	/**
	 * Returns null when the package lookup throws or the key is absent from the meta-data.
	 */
	private static String getStringMetaDataWithKey( Context context, String key )
	{
		String res = null;
		try 
		{
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			res = bundle.getString(key);
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}

		return res;
	}
	

	@Override
	public boolean startPurchaseProcessForItem(String itemId) throws InAppLayerException 
	{		
		// iabHelper is null before initInAppPurchasing and after a failed setup. A non-null helper
		// also means mSourceActivity has been set.
		if( iabHelper == null )
		{			
			return false;
		}
		else
		{
			// When the inherited debugFakePurchases flag is on, the requested SKU is replaced by
			// the fixed test SKU.
			if ( debugFakePurchases )
			{
				Log.i("InAppLayerGoogleImpl","debugFakePurchases");
				itemId = "android.test.purchased";				
			}
			else
			{
				Log.i("InAppLayerGoogleImpl","not debugFakePurchases");
			}
			
			// This object is passed as the purchase listener, so onIabPurchaseFinished receives
			// the outcome.
			iabHelper.launchPurchaseFlow(mSourceActivity.get(), itemId, 1001, this);					
			return true;
		}				
	}

	
	@Override
	public boolean handleActivityResult(int _requestCode, int _resultCode, Intent _intent) 
	{
		if( iabHelper == null )
		{			
			return false;
		}
		else
		{
			// Forwards the result unchanged and returns whatever the helper reports.
			return iabHelper.handleActivityResult(_requestCode, _resultCode, _intent);			
		}	
	}

	
	@Override
	public void dispose() 	{}	
	
	
	@Override
	public void onIabSetupFinished(IabResult result) 
	{
		// Routes to the success or failure path; only the failure path discards the helper.
		if( result.isSuccess() == false )
		{
			onIabHelperFailedToSetup(result);
		}
		else
		{
			onIabHelperSucessfullySetup();
		}
		
	}
	
	
	private void onIabHelperSucessfullySetup()
	{
		if( this.getmInAppLayerListener() != null)
		{
			this.getmInAppLayerListener().onInAppLayerSucessfullyStarted();	
		}		
	}
	
	
	private void onIabHelperFailedToSetup(IabResult result) 
	{
		// Nulling the helper makes purchase and result calls return false, and it lets the next
		// initInAppPurchasing build a fresh one.
		iabHelper = null;
		if( this.getmInAppLayerListener() != null)
		{
			this.getmInAppLayerListener().onInAppLayerFailedToStart();	
		}		
	}


	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) 
	{
		Log.i("InAppLayerGoogleImpl","onIabPurchaseFinished");
		if( result.isFailure() )
		{
			// As the logs name them, response 1 is the user cancelling and 7 is an item already
			// owned. Response 6 and every other failure code both end in itemPurchaseWentWrong.
			if( result.getResponse() == 1 )
			{
				Log.e("InAppLayerGoogleImpl", "BILLING_RESPONSE_RESULT_USER_CANCELED");
				itemPurchaseWasCancelled();
			}
			else if ( result.getResponse() == 6 ) 
			{
				Log.e("InAppLayerGoogleImpl", "Failure ononIabPurchaseFinished");
				itemPurchaseWentWrong();
			}			
			else if ( result.getResponse() == 7 ) //BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED
			{
				Log.e("InAppLayerGoogleImpl", "BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");
				// The status-changed notice is sent before the already-bought notice.
				warnListenerThatItemStatusChanged();
				itemCurrentlyBeingPurchasedWasAlreadyBought();
			}
			else
			{				
				itemPurchaseWentWrong();				
			}
			
		}
		else 
		{
			// The SKU is taken from the returned purchase, not from the one requested.
			itemWasSucessfullyPurchased( info.getSku() );
			warnListenerThatItemStatusChanged();
		}		
	}

	
	@Override
	public void loadPricesForItemsWithSKUs(List<String> itemsSKUs) 
	{
		// A request is dropped, not queued, when no listener is set or a check is already running.
		if( getmInAppLayerListener() != null )
		{				
			if( currentItemStatusChecker == null )
			{
				this.currentItemStatusChecker = new AsyncItemStatusChecker(itemsSKUs,iabHelper);
				this.currentItemStatusChecker.execute();
			}				
		}
		else
		{
			Log.i("InAppLayerGoogleImpl","getmInAppLayerListener is null");
		}	
	}
	
	
	
	
	
	
	
	
	/**********************************************************************************************
	 **********************************************************************************************
	 **********************************************************************************************
	 ****************************************      **************************************************
	 ****************************************  ASYNC CHECKER  **************************************
	 ****************************************      **************************************************
	 **********************************************************************************************
	 **********************************************************************************************
	 **********************************************************************************************/
	
	
	
	private class AsyncItemStatusChecker extends AsyncTask<Void, Integer, Boolean>
	{		
		private final static String TAG = "AsyncIssueItemStatusChecker";
		/**
		 * Held weakly; if the helper has been collected, the check ends with false.
		 */
		private WeakReference<IabHelper> iabHelper = null;
		private List<String> itemsSKUsToBeChecked = new ArrayList<String>();		
		

		
		public AsyncItemStatusChecker(List<String> completeSetOfSKUs, IabHelper iabHelper)
		{
			super();
			this.iabHelper = new WeakReference<IabHelper>(iabHelper);
			// The caller's list is kept by reference, replacing the empty initial list.
			this.itemsSKUsToBeChecked = completeSetOfSKUs;					
		}
		
		
		@Override
		protected Boolean doInBackground(Void... nothing) 
		{
			Log.e(TAG, "Check inventory");
	
			Boolean performedWithoutErrors;
			if(iabHelper.get() != null)
			{							
				IabHelper iabHelperTmpHelper = iabHelper.get();

				try 
				{	
					Inventory i = null;
					boolean querySkuDetails = true;
					
					try
					{
						// If either exception is thrown, false is returned before either list is
						// touched, and onPostExecute still runs.
						i = iabHelperTmpHelper.queryInventory(querySkuDetails, itemsSKUsToBeChecked);
					}
					catch(IllegalStateException e)
					{
						Log.e(TAG, "IAB wasn't properly setup");
						return false;
					}
					catch(NullPointerException e)
					{
						Log.e(TAG, "Internal IAB error");
						return false;
					}
					
					// Both lists are cleared and rebuilt on each successful query, so SKUs that
					// are no longer requested disappear.
					if( i != null )
					{						
						if( mItemList == null )
						{
							mItemList = new ArrayList<InAppLayerItem>();
						}
						
						mItemList.clear();
						
						if( mSubscriptionsList == null )
						{
							mSubscriptionsList = new ArrayList<InAppLayerSubscription>();							
						}
						mSubscriptionsList.clear();
										
						for (String currentSku : itemsSKUsToBeChecked) 
						{ 							
							SkuDetails currentSkuDetails = i.getSkuDetails(currentSku);
							InAppLayerItem tmpCurrentItem = null;
														
							// An SKU without details still gets an entry, with null fields and
							// UNAVAILABE status.
							if( currentSkuDetails == null )
							{								
								tmpCurrentItem = new InAppLayerItem(currentSku, null, null, null, null);						
								tmpCurrentItem.setItemStatus(InAppLayerItemStatus.UNAVAILABE);
							}
							else
							{
								//Check if it's a subscription or not
								if(currentSkuDetails.getType().equals("inapp"))
								{
									tmpCurrentItem = new InAppLayerItem(currentSkuDetails.getSku(), currentSkuDetails.getPrice(), currentSkuDetails.getDescription(), currentSkuDetails.getTitle());
								}
								else if (currentSkuDetails.getType().equals("subs"))
								{
									// A subscription goes into both lists as the same
									// InAppLayerSubscription object.
									tmpCurrentItem = new InAppLayerSubscription(currentSkuDetails.getSku(), currentSkuDetails.getPrice(), currentSkuDetails.getDescription(), currentSkuDetails.getTitle());
									
									//Setup the purchase date
									Purchase mSubscription = i.getPurchase(currentSku);
									// The purchase date is set only when a purchase record exists;
									// the status is then set again below from hasPurchase.
									if (mSubscription != null)
									{
										long purchaseMilliseconds = mSubscription.getPurchaseTime();								
										Date purchaseDate = new Date(purchaseMilliseconds);								
										tmpCurrentItem.setPurchaseDate(purchaseDate);
										tmpCurrentItem.setItemStatus(InAppLayerItemStatus.BOUGHT);
									}	
																		
									mSubscriptionsList.add((InAppLayerSubscription)tmpCurrentItem);
								}										
								
								if(i.hasPurchase(currentSku) == true)
								{
									tmpCurrentItem.setItemStatus(InAppLayerItemStatus.BOUGHT);
								}
								else 
								{
									tmpCurrentItem.setItemStatus(InAppLayerItemStatus.AVAILABLE_TO_BUY);
								}
							}
							
							// mItemList gets one entry per requested SKU, in request order.
							mItemList.add(tmpCurrentItem);
						}						
						
						performedWithoutErrors = true;						
					}
					else
					{
						Log.e(TAG, "Inventory is null even though no exception was thrown");
						performedWithoutErrors = false;						
					}
				} 
				catch (IabException e) 
				{
					Log.e(TAG, "Problem quering inventory");
					e.printStackTrace();
					
					performedWithoutErrors = false;
				}				
			}						
			else
			{
				performedWithoutErrors = false;
			}
			
			return performedWithoutErrors;
		}
		
		
		@SuppressLint("NewApi")
		@Override
		protected void onCancelled(Boolean result)
		{
			Log.i("", "onCancelled" );
			// Clearing the field lets a later load start. Cancellation sets no loaded flag and
			// sends no notice.
			currentItemStatusChecker = null;		
			
			super.onCancelled(result);
		}
		
		@Override
		protected void onPostExecute(Boolean performedWithoutErrors)			
		{
			Log.i("", "onPostExecute" );
			// Runs for success and failure alike: the items count as loaded and the listener is
			// told either way.
			currentItemStatusChecker = null;		
			
			InAppLayerGoogleImpl.this.mWereItemsLoaded = true;
			
			if( performedWithoutErrors == true )
			{
				Log.i(TAG, "Sucess getting items billing status");
			}
			else
			{
				Log.e(TAG, "Error getting items billing status");
			}
			
			warnListenerThatItemStatusChanged();			
		}		
	}	
}
