// Stand-in for Google Play Billing Library, whose real client needs Google Play's billing service
// on a device. It has only the members that PlayBillingBridge calls and answers from a small
// catalogue of one-time products. The account is shared by every client in the process, as a
// device's Play account is. It answers unpaid unless a test sets PlayAccount.paid.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import java.util.UUID

object PlayAccount {
  var paid = false
  internal val owned = mutableListOf<Purchase>()
  internal val catalogue = listOf(
    ProductDetails("gems_10", "10 gems", "A pouch of ten gems", "$0.99", "USD"),
    ProductDetails("gems_50", "50 gems", "A chest of fifty gems", "$3.99", "USD")
  )
}

class BillingResult(val responseCode: Int, val debugMessage: String = "")

interface BillingClientStateListener {
  fun onBillingSetupFinished(result: BillingResult)

  fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
  fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface ProductDetailsResponseListener {
  fun onProductDetailsResponse(result: BillingResult, detailsResult: QueryProductDetailsResult)
}

fun interface PurchasesResponseListener {
  fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>)
}

fun interface AcknowledgePurchaseResponseListener {
  fun onAcknowledgePurchaseResponse(result: BillingResult)
}

fun interface ConsumeResponseListener {
  fun onConsumeResponse(result: BillingResult, purchaseToken: String)
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
  var isReady = false
    private set

  object BillingResponseCode {
    const val OK = 0
    const val USER_CANCELED = 1
    const val ITEM_UNAVAILABLE = 4
    const val ERROR = 6
    const val ITEM_NOT_OWNED = 8
  }

  object ProductType {
    const val INAPP = "inapp"
  }

  class Builder {
    private lateinit var listener: PurchasesUpdatedListener

    fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

    fun enablePendingPurchases(params: PendingPurchasesParams) = this

    fun enableAutoServiceReconnection() = this

    fun build() = BillingClient(listener)
  }

  companion object {
    fun newBuilder(context: Context) = Builder()
  }

  /**
   * Connects at once and reports OK before returning. The library binds to Play's billing service
   * and reports setup asynchronously, possibly with an error.
   */
  fun startConnection(listener: BillingClientStateListener) {
    isReady = true
    listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
  }

  fun endConnection() {
    isReady = false
  }

  /**
   * Answers before returning, always with OK, and drops ids that are not in PlayAccount's
   * catalogue. The library answers asynchronously.
   */
  fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
    val details = params.productList
      .filter { it.productType == ProductType.INAPP }
      .mapNotNull { product -> PlayAccount.catalogue.find { it.productId == product.productId } }
    listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), QueryProductDetailsResult(details))
  }

  /**
   * Shows no purchase screen. With paid set, it records an owned purchase and calls the updates
   * listener before returning; otherwise it reports ERROR. Either way it returns OK, while the
   * library delivers the outcome later from Play's purchase screen.
   */
  fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
    if (PlayAccount.paid) {
      val purchase = Purchase(
        params.productDetailsParamsList.map { it.productDetails.productId },
        UUID.randomUUID().toString(),
        UUID.randomUUID().toString()
      )
      PlayAccount.owned += purchase
      listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(purchase))
    } else {
      listener.onPurchasesUpdated(BillingResult(BillingResponseCode.ERROR, "No payment was made"), null)
    }
    return BillingResult(BillingResponseCode.OK)
  }

  fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
    val owned = if (params.productType == ProductType.INAPP) PlayAccount.owned.toList() else emptyList()
    listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), owned)
  }

  fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
    val purchase = PlayAccount.owned.find { it.purchaseToken == params.purchaseToken }
    purchase?.isAcknowledged = true
    listener.onAcknowledgePurchaseResponse(resultFor(purchase != null))
  }

  fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
    val owned = PlayAccount.owned.removeAll { it.purchaseToken == params.purchaseToken }
    listener.onConsumeResponse(resultFor(owned), params.purchaseToken)
  }

  private fun resultFor(owned: Boolean) =
    if (owned) BillingResult(BillingResponseCode.OK)
    else BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "The account does not own this purchase")
}

class PendingPurchasesParams {
  class Builder {
    fun enableOneTimeProducts() = this

    fun build() = PendingPurchasesParams()
  }

  companion object {
    fun newBuilder() = Builder()
  }
}

class ProductDetails(
  val productId: String,
  val title: String,
  val description: String,
  formattedPrice: String,
  priceCurrencyCode: String
) {
  class OneTimePurchaseOfferDetails(val formattedPrice: String, val priceCurrencyCode: String)

  val oneTimePurchaseOfferDetailsList: List<OneTimePurchaseOfferDetails>? =
    listOf(OneTimePurchaseOfferDetails(formattedPrice, priceCurrencyCode))
}

class QueryProductDetailsResult(val productDetailsList: List<ProductDetails>)

class QueryProductDetailsParams(val productList: List<Product>) {
  class Product(val productId: String, val productType: String) {
    class Builder {
      private var productId = ""
      private var productType = ""

      fun setProductId(productId: String) = apply { this.productId = productId }

      fun setProductType(productType: String) = apply { this.productType = productType }

      fun build() = Product(productId, productType)
    }

    companion object {
      fun newBuilder() = Builder()
    }
  }

  class Builder {
    private var productList = listOf<Product>()

    fun setProductList(productList: List<Product>) = apply { this.productList = productList }

    fun build() = QueryProductDetailsParams(productList)
  }

  companion object {
    fun newBuilder() = Builder()
  }
}

class BillingFlowParams(val productDetailsParamsList: List<ProductDetailsParams>) {
  class ProductDetailsParams(val productDetails: ProductDetails) {
    class Builder {
      private lateinit var productDetails: ProductDetails

      fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }

      fun build() = ProductDetailsParams(productDetails)
    }

    companion object {
      fun newBuilder() = Builder()
    }
  }

  class Builder {
    private var productDetailsParamsList = listOf<ProductDetailsParams>()

    fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { productDetailsParamsList = list }

    // The stand-in has no account identifiers to keep it in.
    fun setObfuscatedAccountId(obfuscatedAccountId: String) = this

    fun build() = BillingFlowParams(productDetailsParamsList)
  }

  companion object {
    fun newBuilder() = Builder()
  }
}

class QueryPurchasesParams(val productType: String) {
  class Builder {
    private var productType = ""

    fun setProductType(productType: String) = apply { this.productType = productType }

    fun build() = QueryPurchasesParams(productType)
  }

  companion object {
    fun newBuilder() = Builder()
  }
}

class AcknowledgePurchaseParams(val purchaseToken: String) {
  class Builder {
    private var purchaseToken = ""

    fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }

    fun build() = AcknowledgePurchaseParams(purchaseToken)
  }

  companion object {
    fun newBuilder() = Builder()
  }
}

class ConsumeParams(val purchaseToken: String) {
  class Builder {
    private var purchaseToken = ""

    fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }

    fun build() = ConsumeParams(purchaseToken)
  }

  companion object {
    fun newBuilder() = Builder()
  }
}

/**
 * Built from fields rather than from Play's purchase JSON and signature, and always purchased, so
 * no purchase here is ever pending as it can be in the library.
 */
class Purchase(val products: List<String>, val purchaseToken: String, val orderId: String?) {
  // 1 is Play's PURCHASED.
  val purchaseState = 1
  var isAcknowledged = false
    internal set
}
