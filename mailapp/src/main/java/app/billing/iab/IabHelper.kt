/*
 * Wraps a Play Billing client so callers can connect, load product details and owned purchases
 * into one shared Inventory, and start purchases. startSetup must run first: it builds the client,
 * connects, checks which subscription features are supported, and sets setupDone only after an OK
 * connection. queryInventoryAsync and launchPurchaseFlow then use `require`, so calling them
 * before setup finishes throws IllegalArgumentException. Loading the inventory chains two async
 * calls: product details are stored first, then in-app purchases are queried and merged, and only
 * then does the callback get the Inventory held in the state flow.
 */
package app.billing.iab

import android.app.Activity
import android.content.Context
import android.util.Log
import app.alerts.transfer.products.SkuIds
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class IabHelper(private val context: Context) {

    companion object {
        private val TAG = javaClass.name
    }

    /**
     * Set to true only after an OK setup result; it gates queryPurchases and launchPurchaseFlow,
     * and it makes a second startSetup call fail.
     */
    private var setupDone = false
    /**
     * When true, setup results are ignored, and purchase queries and purchase flows are refused by
     * their `require` checks.
     */
    private var disposed = false
    /**
     * Recorded from the SUBSCRIPTIONS feature check during setup; the next flag comes from the
     * SUBSCRIPTIONS_UPDATE check.
     */
    private var subscriptionsSupported = false
    private var subscriptionUpdateSupported = false

    private var billingClientListener: BillingClientStateListener? = null
    private var billingClient: BillingClient? = null

    /**
     * Receives every purchase update from the billing client, before the per-flow listener is
     * called.
     */
    var purchasesUpdatedListener: PurchasesUpdatedListener? = null

    /**
     * Replaced on each launchPurchaseFlow call, so only the most recent flow's listener hears
     * later updates.
     */
    private var purchaseFinishedListener: ((BillingResult, InventoryItem?) -> Unit)? = null

    /**
     * One Inventory instance that gathers results across queries: details and purchases are merged
     * into it, not replaced, so earlier entries stay until the same key is written again.
     */
    private val inventory: MutableStateFlow<Inventory> = MutableStateFlow(Inventory())

    init {
        logDebug("IAB helper created.")

        CoroutineScope(Dispatchers.IO)
        inventory.asStateFlow()
    }

    private fun logDebug(message: String) = Log.d(TAG, message)
    private fun logError(message: String) = Log.e(TAG, message)

    /**
     * Builds one product entry per SkuIds value from its productId and productType and sends them
     * all in a single async request; the listener runs when the client answers. It throws if the
     * client is missing or not ready, or if any productId is null.
     */
    private fun queryProductDetails(products: Array<SkuIds>, listener: ProductDetailsResponseListener) {
        require(billingClient?.isReady ?: false)

        val inAppProductList = ArrayList<QueryProductDetailsParams.Product>()

        for (inAppProduct in products.iterator()) {
            val productId = requireNotNull(inAppProduct.productId)

            val product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(inAppProduct.productType)
                .build()

            inAppProductList.add(product)
        }

        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(inAppProductList)
            .build()

        billingClient?.queryProductDetailsAsync(queryProductDetailsParams, listener)
    }

    /**
     * A non-OK response throws inside the billing callback, and the caller's callback is not
     * called. On OK, details are merged first and purchases second, so the callback sees both; for
     * example, two details and one purchased item give an Inventory with two details and one
     * purchase.
     */
    private fun onProductDetailsResponse(
        callback: (Inventory) -> Unit,
        billingResult: BillingResult,
        productList: List<ProductDetails>,
    ) {
        if (billingResult.responseCode != BillingResponseCode.OK)
            throw RuntimeException("Error getting inventory ${billingResult.debugMessage}")

        inventory.value.addProductDetails(*productList.toTypedArray())

        // The BillingResult can be ignored here because onPurchasesResponse calls this lambda only
        // when the result is OK.
        queryPurchases { _, purchasesList ->
            inventory.value.addPurchases(*purchasesList.toTypedArray())

            callback(inventory.value)
        }
    }

    /**
     * Only INAPP purchases are queried, so subscription purchases never reach the inventory.
     */
    private fun queryPurchases(onResult: (BillingResult, List<Purchase>) -> Unit) {
        require(!disposed)
        require(setupDone)

        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()

        billingClient?.queryPurchasesAsync(params) { billingResult, purchaseList ->
            onPurchasesResponse(onResult, billingResult, purchaseList)
        }
    }

    /**
     * On a non-OK result the error is only logged, and the callback is not called.
     */
    private fun onPurchasesResponse(
        callback: (BillingResult, List<Purchase>) -> Unit,
        billingResult: BillingResult,
        purchaseList: List<Purchase>
    ) {
        if (billingResult.responseCode == BillingResponseCode.OK) {
            callback(billingResult, purchaseList)
        } else {
            logError("Unable to query purchases")
        }
    }

    /**
     * Only the first purchase in the list becomes an InventoryItem for the flow listener; a null
     * or empty list passes null. The converted item is not stored in the inventory.
     */
    private fun onPurchasesUpdated(billingResult: BillingResult, list: List<Purchase>?) {
        purchasesUpdatedListener?.onPurchasesUpdated(billingResult, list)
        purchaseFinishedListener?.invoke(billingResult, list?.firstOrNull()?.let { inventory.value.toInventoryItem(it) })
    }

    fun launchPurchaseFlow(
        activity: Activity,
        product: ProductDetails,
        itemType: String,
        purchaseFinishedListener: ((BillingResult, InventoryItem?) -> Unit)?,
    ) {
        // This is stored before the `require` checks run, so the previous listener is replaced
        // even when a check then throws.
        this.purchaseFinishedListener = purchaseFinishedListener

        require(setupDone)
        require(!disposed)

        val productDetailsParamsList = when (itemType) {
            BillingClient.ProductType.SUBS -> TODO()
            else -> {
                // For one-time products, the offer token is attached when the product has a
                // one-time offer; otherwise only the details are set.
                if (product.oneTimePurchaseOfferDetails != null) {
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(product)
                        .setOfferToken(product.oneTimePurchaseOfferDetails!!.offerToken)
                        .build()
                } else {
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(product)
                        .build()
                }
            }
        }

        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productDetailsParamsList))
            .build()

        val responseCode = billingClient?.launchBillingFlow(activity, params)

        // A code of 0 (OK) means only that the billing screen opened; the purchase result comes
        // later through onPurchasesUpdated.
        if (responseCode?.responseCode == 0) {
            logDebug("Purchase flow launched: the listener hears its result")
        } else {
            logError("Unable to but item, Error response: ${responseCode?.debugMessage}")
            // If the launch fails, the flow listener gets the launch result at once, with no item.
            purchaseFinishedListener?.invoke(responseCode!!, null)
        }
    }

    /**
     * Entry point for loading the inventory: queryProductDetails, then onProductDetailsResponse,
     * then queryPurchases, then the callback. The client must already be connected and ready.
     */
    fun queryInventoryAsync(products: List<SkuIds>, callback: (Inventory) -> Unit) {
        require(billingClient?.isReady ?: false)
        queryProductDetails(products.toTypedArray()) { billingResult, productList ->
            onProductDetailsResponse(callback, billingResult, productList)
        }
    }

    /**
     * Builds the client with pending purchases enabled and this helper's update listener, stores
     * it, and starts connecting; the outcome reaches onIabSetupFinished from the state listener.
     */
    fun startSetup(onIabSetupFinished: ((BillingResult) -> Unit)) {
        check(!setupDone) {
            throw IllegalStateException("IAB helper is already set up.")
        }

        logDebug("Starting in-app billing setup.")

        billingClientListener = object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // A result that arrives after disposal is dropped, and onIabSetupFinished is not
                // called.
                if (disposed)
                    return

                val packageName = context.packageName

                logDebug("Billing service connected")
                // A failed connection passes its result to the caller but leaves setupDone false,
                // so later queries and purchase flows keep failing their checks.
                if (billingResult.responseCode != BillingResponseCode.OK) {
                    logDebug(billingResult.debugMessage)
                    onIabSetupFinished(billingResult)
                    return
                }

                logDebug("In-app billing supported for $packageName")

                // check if subscription is supported
                val subscriptionResult = billingClient?.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
                if (subscriptionResult != null &&
                    subscriptionResult.responseCode == BillingResponseCode.OK
                ) {
                    subscriptionsSupported = true
                    logDebug("Subscriptions AVAILABLE.")
                } else {
                    subscriptionsSupported = false
                    logDebug("Subscriptions NOT AVAILABLE. Response: ${subscriptionResult?.debugMessage}")
                }

                // check if subscription updates are supported
                val subscriptionUpdateResult =
                    billingClient?.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE)
                if (subscriptionUpdateResult != null &&
                    subscriptionUpdateResult.responseCode == BillingResponseCode.OK
                ) {
                    subscriptionUpdateSupported = true
                    logDebug("Subscription re-signup AVAILABLE.")
                } else {
                    logDebug("Subscription re-signup not available.")
                    subscriptionUpdateSupported = false
                }

                // setupDone is set before the callback runs, so the callback can start queries
                // right away.
                setupDone = true
                onIabSetupFinished(billingResult)
            }

            // The disconnect is only logged: no reconnection is attempted, and setupDone stays
            // true.
            override fun onBillingServiceDisconnected() {
                logDebug("Billing service disconnected.")
            }
        }

        // Sends client updates through onPurchasesUpdated so both listeners are served; this local
        // value is a different object from the public purchasesUpdatedListener property.
        val purchasesUpdatedListener =
            PurchasesUpdatedListener { billingResult, purchases -> onPurchasesUpdated(billingResult, purchases) }

        val builder = BillingClient
            .newBuilder(context)
            .enablePendingPurchases()
            .setListener(purchasesUpdatedListener)

        val billingClient = builder.build()
        // The client is stored before startConnection so the setup callback can reach it for the
        // feature checks.
        this.billingClient = billingClient
        billingClient.startConnection(billingClientListener!!)
    }
}
