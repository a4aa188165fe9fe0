/*
 * Drives PlayBillingBridge directly on a fully set-up MainActivity and checks each event it sends
 * to the page. Ownership and payment live in PlayAccount, a process-wide object, so they outlive a
 * single test. The billing client answers every call before returning, so the last evaluated
 * script reflects the call once the looper idles. Tests that buy must consume what they bought.
 */
package com.dorladex.lovedynasty

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PlayAccount
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayBillingBridgeTest {
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
  private val webView = webViewOf(activity.get())
  private val bridge = shadowOf(webView).getJavascriptInterface("PlayBilling") as PlayBillingBridge

  private fun assertEvent(kind: String, responseCode: Int) {
    val event = lastEvent(webView)
    assertEquals(kind, event.getString("kind"))
    assertEquals(responseCode, event.getInt("responseCode"))
  }

  /**
   * This overwrites the last event with a restore result, so call it only after the previous event
   * has been checked.
   */
  private fun ownedCount(): Int {
    bridge.restorePurchases()
    return lastEvent(webView).getJSONArray("purchases").length()
  }

  /**
   * The product is queried first because purchase rejects products not yet queried. paid is reset
   * in finally so that a failed call cannot leave later purchases succeeding.
   */
  private fun buyGems(): String {
    bridge.queryProducts("gems_10")
    PlayAccount.paid = true
    try {
      bridge.purchase("gems_10", "player-1")
    } finally {
      PlayAccount.paid = false
    }
    val purchases = lastEvent(webView)
    assertEquals("updated", purchases.getString("kind"))
    val purchase = purchases.getJSONArray("purchases").getJSONObject(0)
    assertEquals("[\"gems_10\"]", purchase.getJSONArray("products").toString())
    assertFalse(purchase.getBoolean("isAcknowledged"))
    return purchase.getString("purchaseToken")
  }

  @Test
  fun queryProductsSendsKnownWellFormedIds() {
    // Spaces are trimmed, the duplicate gems_10 counts once, "bad id" is dropped as malformed and
    // unknown_id has no catalogue entry, which leaves one product.
    bridge.queryProducts(" gems_10,gems_10 ,bad id,unknown_id")
    assertEquals(
      "[{\"productId\":\"gems_10\",\"title\":\"10 gems\",\"description\":\"A pouch of ten gems\"," +
        "\"formattedPrice\":\"\$0.99\",\"priceCurrencyCode\":\"USD\"}]",
      lastEvent(webView).getJSONArray("products").toString()
    )
    bridge.queryProducts("bad id")
    assertEvent("query_products", BillingResponseCode.ITEM_UNAVAILABLE)
  }

  @Test
  fun purchaseNeedsQueriedProductAndPayment() {
    // An unqueried product gives ITEM_UNAVAILABLE. Once it is queried, an unpaid flow gives ERROR
    // and adds no purchase.
    bridge.purchase("gems_10", null)
    assertEvent("purchase", BillingResponseCode.ITEM_UNAVAILABLE)
    bridge.queryProducts("gems_10")
    bridge.purchase("gems_10", null)
    assertEvent("purchase", BillingResponseCode.ERROR)
    assertEquals(0, ownedCount())

    val token = buyGems()
    assertEquals(1, ownedCount())
    // Empties the shared account for later tests.
    bridge.consumePurchase(token)
  }

  @Test
  fun restoredPurchaseIsAcknowledgedThenConsumed() {
    val token = buyGems()
    bridge.restorePurchases()
    val restored = lastEvent(webView)
    assertEquals("restored", restored.getString("kind"))
    assertEquals(token, restored.getJSONArray("purchases").getJSONObject(0).getString("purchaseToken"))

    bridge.acknowledgePurchase(token)
    assertEvent("acknowledged", BillingResponseCode.OK)
    bridge.acknowledgePurchase("unknown")
    assertEvent("acknowledged", BillingResponseCode.ITEM_NOT_OWNED)
    bridge.consumePurchase(token)
    assertEvent("consumed", BillingResponseCode.OK)
    assertEquals(0, ownedCount())
  }

  @Test
  fun closeOnDestroyAndReconnectOnQuery() {
    assertTrue(bridge.isAvailable())
    // Destroying the activity closes the bridge, and the next query reconnects it.
    activity.pause().stop().destroy()
    assertFalse(bridge.isAvailable())
    bridge.queryProducts("gems_10")
    assertTrue(bridge.isAvailable())
  }

  @Test
  fun cancelOrEmptySuccessReachesNoPage() {
    val before = lastEvent(webView).toString()
    // Neither a cancel nor an OK without a purchase list may produce a script for the page.
    bridge.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "Canceled"), null)
    bridge.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), null)
    assertEquals(before, lastEvent(webView).toString())
  }
}
