/*
 * Holds product details and purchased items keyed by SkuIds values; IabHelper fills it from
 * billing responses, and callers read it through the lookup methods. Entries are added or
 * overwritten by key and never removed. A product id with no matching SkuIds value throws.
 */
package app.billing.iab

import app.alerts.transfer.products.SkuIds
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import org.json.JSONObject

class Inventory {
    private val productDetails = HashMap<SkuIds, ProductDetails>()
    private val purchases = HashMap<SkuIds, InventoryItem>()

    /**
     * Always labels the item INAPP and keeps the purchase's raw JSON and token; the item is not
     * added to the map.
     */
    fun toInventoryItem(purchase: Purchase): InventoryItem {
        return InventoryItem(
            type = BillingClient.ProductType.INAPP,
            data = purchase.originalJson,
            token = purchase.purchaseToken
        )
    }

    fun addProductDetails(vararg productDetail: ProductDetails) {
        for (detail in productDetail) {
            // Every SkuIds value is scanned for each detail; a repeated product id overwrites the
            // earlier detail.
            val product = SkuIds.values().find { detail.productId == it.productId }
                ?: throw RuntimeException("ProductDetail not registered in InAppPurchase enum class")

            productDetails[product] = detail
        }
    }

    fun addPurchases(vararg purchase: Purchase) {
        for (item in purchase) {
            // The product id is read from the purchase's raw JSON, not from the Purchase object.
            val skuProductId = JSONObject(item.originalJson).optString("productId")
            val product = SkuIds.values().find { it.productId == skuProductId }
                ?: throw RuntimeException("Purchase not registered in InAppPurchase enum class")

            // The id is matched before the state is checked, so a pending purchase with an unknown
            // id still throws. Purchases that are not PURCHASED are skipped, and an earlier stored
            // entry for the same product is kept.
            if (item.purchaseState != Purchase.PurchaseState.PURCHASED)
                continue

            purchases[product] = toInventoryItem(item)
        }
    }

    fun getProductDetails(product: SkuIds): ProductDetails? {
        return productDetails[product]
    }

    fun hasProductDetails(product: SkuIds): Boolean {
        return productDetails.containsKey(product)
    }

    fun hasPurchase(product: SkuIds): Boolean {
        return purchases.containsKey(product)
    }
}
