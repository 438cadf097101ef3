/*
 * Checks the purchasing layer against the IabHelper it runs on here. Without the Play Store's
 * billing service, start fails and purchases are refused. With the service, prices load, purchases
 * complete and each failure reaches its own callback. Purchase results travel back through
 * Robolectric's receiveResult and Estate1Activity.onActivityResult, as they would on a device.
 */
package com.valleto.Estate1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.garlano.commerce.InAppLayerItem;
import com.garlano.commerce.InAppLayerItemStatus;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class InAppLayerTest extends AppTestBase
{
	static final String COINS = "estate1.coins.small", VIP = "estate1.vip.monthly";

	static void installPlayStore()
	{
		// Registers the billing service together with its bind intent filter, so that setup's
		// service query finds a match.
		ComponentName billing = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(billing);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addIntentFilterForService(billing, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
	}

	List<InAppLayerItem> loadPrices(String... skus)
	{
		// Makes AsyncTask work run on the calling thread, and idling the main looper then delivers
		// anything posted back.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		activity.inAppLayer.loadPricesForItemsWithSKUs(Arrays.asList(skus));
		shadowOf(Looper.getMainLooper()).idle();
		return activity.inAppLayer.getmItemList();
	}

	/** Starts the store's purchase flow and hands its result back as Android does. */
	String buy(String sku, int resultCode, Intent result) throws Exception
	{
		assertTrue(activity.inAppLayer.startPurchaseProcessForItem(sku));
		// The purchase flow is started for a result, and the shadow hands back that intent to
		// answer.
		Intent flow = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(flow, resultCode, result);
		// Returns the last line logged, which is the final callback of this purchase.
		return heard().get(heard().size() - 1);
	}

	@Test
	public void startsOnceTheDeviceHasBilling() throws Exception
	{
		start();
		// Robolectric's device has no billing service, so start fails and purchases return false.
		assertTrue(heard().contains("onInAppLayerFailedToStart"));
		assertFalse(activity.inAppLayer.startPurchaseProcessForItem(COINS));

		installPlayStore();
		// After the service is installed, a second init on the same layer succeeds.
		activity.inAppLayer.initInAppPurchasing(activity);
		assertTrue(heard().contains("onInAppLayerSucessfullyStarted"));
	}

	@Test
	public void loadsPricesInTheOrderAsked() throws Exception
	{
		installPlayStore();
		start();
		// Buying first gives the VIP SKU a held purchase before the prices load.
		buy(VIP, Activity.RESULT_OK, null);
		// Items come back in the order asked. The unknown SKU becomes an UNAVAILABE item with a
		// null price.
		List<InAppLayerItem> items = loadPrices(VIP, "unknown.sku", COINS);

		assertTrue(activity.inAppLayer.ismWereItemsLoaded());
		assertEquals("onInAppLayerItemStatusChanged", heard().get(heard().size() - 1));
		assertEquals(3, items.size());
		assertEquals(InAppLayerItemStatus.BOUGHT, items.get(0).getItemStatus());
		// The purchase date comes from the held purchase's time, so it is set and positive.
		assertTrue(items.get(0).getPurchaseDate().getTime() > 0);
		// Only the subscription SKU lands in this list, as the same object that is in the item
		// list.
		assertEquals(Arrays.asList(items.get(0)), activity.inAppLayer.getmSubscriptionsList());
		assertEquals(InAppLayerItemStatus.UNAVAILABE, items.get(1).getItemStatus());
		assertNull(items.get(1).getPrice());
		assertEquals(COINS, items.get(2).getSku());
		assertEquals("$0.99", items.get(2).getPrice());
		assertEquals("Small coin pack", items.get(2).getTitle());
		assertEquals("100 coins", items.get(2).getDescription());
		assertEquals(InAppLayerItemStatus.AVAILABLE_TO_BUY, items.get(2).getItemStatus());
	}

	@Test
	public void loadsNothingWithoutAListener()
	{
		installPlayStore();
		start();
		activity.inAppLayer.setmInAppLayerListener(null);

		// With no listener, the item list stays null and the loaded flag stays false.
		assertNull(loadPrices(COINS));
		assertFalse(activity.inAppLayer.ismWereItemsLoaded());
	}

	@Test
	public void buysAnItem() throws Exception
	{
		installPlayStore();
		start();
		List<InAppLayerItem> items = loadPrices(COINS);

		// The status change is the last callback, after the purchase callback, and the item loaded
		// earlier is marked BOUGHT in place.
		assertEquals("onInAppLayerItemStatusChanged", buy(COINS, Activity.RESULT_OK, new Intent()));
		assertTrue(heard().contains("onInAppLayerItemWasSucessfullyPurchased " + COINS));
		assertEquals(InAppLayerItemStatus.BOUGHT, items.get(0).getItemStatus());
	}

	@Test
	public void eachFailedPurchaseReachesItsOwnCallback() throws Exception
	{
		installPlayStore();
		start();

		assertEquals("onInAppLayerItemPurchaseWasCancelled", buy(COINS, Activity.RESULT_CANCELED, null));
		// A paid result that carries a nonzero RESPONSE_CODE counts as gone wrong.
		assertEquals("onInAppLayerItemPurchaseWentWrong", buy(COINS, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6)));
		// A paid result with no data succeeds. The next start for the same SKU still returns true
		// but reports the item as already bought, without starting a flow.
		buy(COINS, Activity.RESULT_OK, null);
		assertTrue(activity.inAppLayer.startPurchaseProcessForItem(COINS));
		List<String> heard = heard();
		// The last two lines are the successful buy's status change and then the already-bought
		// report.
		assertEquals(Arrays.asList("onInAppLayerItemStatusChanged", "onInAppLayerItemCurrentlyBeingPurchasedWasAlreadyBought"),
				heard.subList(heard.size() - 2, heard.size()));
	}

	@Test
	public void debugFakePurchasesBuyTheTestItem() throws Exception
	{
		installPlayStore();
		start();
		// Set after start so that it overrides whatever onCreate chose from the build type.
		activity.inAppLayer.setDebugFakePurchases(true);

		buy(COINS, Activity.RESULT_OK, null);
		assertTrue(heard().contains("onInAppLayerItemWasSucessfullyPurchased android.test.purchased"));
	}
}
