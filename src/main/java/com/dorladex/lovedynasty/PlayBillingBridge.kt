/*
 * Exposes Google Play Billing for in-app products to JavaScript in a WebView, so page script can
 * query products, start a purchase, list owned purchases, and acknowledge or consume them. Apart
 * from isAvailable, results come back asynchronously: billing callbacks build a JSON string and
 * hand it to emit, which delivers it to the page as a "products", "purchases", "status" or "error"
 * event. Product details found by queryProducts are cached by ID, and purchase refuses any ID not
 * in that cache. connect builds a new client whenever the current one isn't ready, and close
 * releases it.
 */
package com.dorladex.lovedynasty

import android.app.Activity
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Registered as the client's PurchasesUpdatedListener, so the outcome of a billing flow arrives in
 * onPurchasesUpdated, not in purchase().
 */
class PlayBillingBridge(
  private val activity: Activity,
  private val webView: WebView
) : PurchasesUpdatedListener {
  /**
   * Nullable so close can drop the client; connect replaces it whenever it isn't ready.
   */
  private var billingClient: BillingClient? = null
  /**
   * Filled in the queryProducts callback and read by purchase, which may run on a different
   * thread, hence a concurrent map. Entries are never removed, and a later query for the same ID
   * overwrites its entry.
   */
  private val productDetails = ConcurrentHashMap<String, ProductDetails>()

  init {
    // Connecting at construction lets isAvailable turn true once setup succeeds, without the page
    // calling anything first.
    connect()
  }

  private fun connect() {
    // Returns early only when the current client is ready. Otherwise the current client's
    // connection is ended, a new client is built, and its connection outcome is sent as a status
    // event.
    if (billingClient?.isReady == true) return
    billingClient?.endConnection()
    billingClient = BillingClient.newBuilder(activity)
      .setListener(this)
      .enablePendingPurchases(
        PendingPurchasesParams.newBuilder()
          .enableOneTimeProducts()
          .build()
      )
      .enableAutoServiceReconnection()
      .build()
    billingClient?.startConnection(object : BillingClientStateListener {
      override fun onBillingSetupFinished(result: BillingResult) {
        // Sent with kind "connected" even when setup failed, so the page must check responseCode
        // and not only kind.
        emitStatus("connected", result.responseCode, result.debugMessage)
      }

      override fun onBillingServiceDisconnected() {
        // The callback supplies no BillingResult, so a fixed -1 code is sent.
        emitStatus("disconnected", -1, "Play Billing disconnected")
      }
    })
  }

  @JavascriptInterface
  fun isAvailable(): Boolean = billingClient?.isReady == true

  @JavascriptInterface
  fun queryProducts(productIdsCsv: String) {
    // Keep only well-formed, unique product IDs from the comma-separated list
    val productIds = productIdsCsv.split(",")
      .map { it.trim() }
      .filter { it.matches(Regex("[a-zA-Z0-9._-]+")) }
      .distinct()

    // For "gold_100, gems pack ,gold_100", trimming gives three entries, "gems pack" fails the
    // pattern because of its space, and distinct leaves only "gold_100".
    if (productIds.isEmpty()) {
      emitError("query_products", BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "No valid product IDs")
      return
    }

    // connect only starts setup, which finishes asynchronously; the query is issued right away on
    // whichever client is current.
    connect()
    val client = billingClient ?: return
    val products = productIds.map {
      QueryProductDetailsParams.Product.newBuilder()
        .setProductId(it)
        .setProductType(BillingClient.ProductType.INAPP)
        .build()
    }

    client.queryProductDetailsAsync(
      QueryProductDetailsParams.newBuilder().setProductList(products).build()
    ) { result, detailsResult ->
      if (result.responseCode != BillingClient.BillingResponseCode.OK) {
        emitError("query_products", result.responseCode, result.debugMessage)
        return@queryProductDetailsAsync
      }

      val payload = JSONArray()
      // Requested IDs that have no returned details get no entry in the payload and no error.
      detailsResult.productDetailsList.forEach { details ->
        productDetails[details.productId] = details
        // Only the first one-time offer is used; with none, both price fields become empty
        // strings.
        val offer = details.oneTimePurchaseOfferDetailsList?.firstOrNull()
        payload.put(
          JSONObject()
          .put("productId", details.productId)
          .put("title", details.title)
          .put("description", details.description)
          .put("formattedPrice", offer?.formattedPrice ?: "")
          .put("priceCurrencyCode", offer?.priceCurrencyCode ?: "")
        )
      }
      emit("products", JSONObject().put("products", payload).toString())
    }
  }

  @JavascriptInterface
  fun purchase(productId: String, obfuscatedAccountId: String?) {
    val details = productDetails[productId]
    if (details == null) {
      emitError("purchase", BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "Query product details before purchase")
      return
    }

    // The billing flow is launched from the UI thread because bridge calls arrive on another
    // thread.
    activity.runOnUiThread {
      val params = BillingFlowParams.ProductDetailsParams.newBuilder()
        .setProductDetails(details)
        .build()
      val builder = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(params))
      if (!obfuscatedAccountId.isNullOrBlank()) {
        builder.setObfuscatedAccountId(obfuscatedAccountId)
      }
      // After close the client is null, the result is null and nothing is emitted; an OK result
      // emits nothing here either, since the purchase outcome comes later through
      // onPurchasesUpdated.
      val result = billingClient?.launchBillingFlow(activity, builder.build())
      if (result != null && result.responseCode != BillingClient.BillingResponseCode.OK) {
        emitError("purchase", result.responseCode, result.debugMessage)
      }
    }
  }

  @JavascriptInterface
  fun restorePurchases() {
    connect()
    billingClient?.queryPurchasesAsync(
      QueryPurchasesParams.newBuilder()
        .setProductType(BillingClient.ProductType.INAPP)
        .build()
    ) { result, purchases ->
      if (result.responseCode != BillingClient.BillingResponseCode.OK) {
        emitError("restore", result.responseCode, result.debugMessage)
        return@queryPurchasesAsync
      }
      // An empty list still emits {"kind":"restored","purchases":[]}.
      emitPurchases("restored", purchases)
    }
  }

  @JavascriptInterface
  fun acknowledgePurchase(purchaseToken: String) {
    // Success and failure alike become an "acknowledged" status carrying the response code; the
    // event doesn't include the token, so overlapping calls can't be told apart.
    billingClient?.acknowledgePurchase(
      AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build()
    ) { result ->
      emitStatus("acknowledged", result.responseCode, result.debugMessage)
    }
  }

  @JavascriptInterface
  fun consumePurchase(purchaseToken: String) {
    // Consumption lets a one-time product be bought again; as with acknowledge, the reply is a
    // status event without the token.
    billingClient?.consumeAsync(
      ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()
    ) { result, _ ->
      emitStatus("consumed", result.responseCode, result.debugMessage)
    }
  }

  /**
   * OK with purchases emits "updated"; OK with a null list and USER_CANCELED both emit nothing;
   * any other code becomes a "purchase" error.
   */
  override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
    if (result.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
      emitPurchases("updated", purchases)
    } else if (result.responseCode != BillingClient.BillingResponseCode.USER_CANCELED &&
      result.responseCode != BillingClient.BillingResponseCode.OK
    ) {
      emitError("purchase", result.responseCode, result.debugMessage)
    }
  }

  /**
   * JSONObject.NULL keeps "orderId" in the output as JSON null when the purchase has no order ID,
   * instead of dropping the key.
   */
  private fun emitPurchases(kind: String, purchases: List<Purchase>) {
    val payload = JSONArray()
    purchases.forEach { purchase ->
      payload.put(
        JSONObject()
        .put("products", JSONArray(purchase.products))
        .put("purchaseToken", purchase.purchaseToken)
        .put("orderId", purchase.orderId ?: JSONObject.NULL)
        .put("purchaseState", purchase.purchaseState)
        .put("isAcknowledged", purchase.isAcknowledged)
      )
    }
    emit("purchases", JSONObject().put("kind", kind).put("purchases", payload).toString())
  }

  private fun emitStatus(kind: String, responseCode: Int, message: String) {
    emit(
      "status",
      JSONObject()
      .put("kind", kind)
      .put("responseCode", responseCode)
      .put("message", message)
      .toString()
    )
  }

  /**
   * Same shape as emitStatus; only the event type differs, so the page can route failures
   * separately.
   */
  private fun emitError(kind: String, responseCode: Int, message: String) {
    emit(
      "error",
      JSONObject()
      .put("kind", kind)
      .put("responseCode", responseCode)
      .put("message", message)
      .toString()
    )
  }

  /**
   * Bridge methods run off the main thread, so evaluation is posted to the WebView. The JSON is
   * passed as a quoted JS string literal, so the page handler receives a string to parse, and the
   * event type as a second string. If the handler isn't defined, the event is dropped.
   */
  private fun emit(kind: String, json: String) {
    // For example, the JSON {"a":1} becomes the literal "{\"a\":1}", so quotes inside product
    // titles can't end the script string.
    val quoted = JSONObject.quote(json)
    webView.post {
      webView.evaluateJavascript(
        "window.__playBillingEvent && window.__playBillingEvent($quoted, ${JSONObject.quote(kind)})",
        null
      )
    }
  }

  /**
   * Later queryProducts or restorePurchases calls build a new client through connect, whereas
   * purchase, acknowledgePurchase and consumePurchase do nothing until then.
   */
  fun close() {
    billingClient?.endConnection()
    billingClient = null
  }
}
