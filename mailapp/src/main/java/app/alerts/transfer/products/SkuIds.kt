/*
 * Maps each purchasable feature to its store product: the product id, the billing product type,
 * the feature number used for lock checks, and the string resources of the offer shown when that
 * feature is refused. Every entry is a one-time in-app product. Feature numbers are not
 * contiguous, so a lookup must match the feature field, never the ordinal.
 */
package app.alerts.transfer.products

import app.alerts.transfer.StringIds
import com.android.billingclient.api.BillingClient

/**
 * The in-app products, one for each feature that is bought (the number BillingManager's
 * isFeatureLockedFor takes), with the title and text of the offer shown where the feature is
 * refused. The store lists a product under the app's string named as its id.
 */
enum class SkuIds(
    val productId: String?,
    val productType: String,
    val feature: Int,
    val offerTitle: Int,
    val offerBody: Int,
) {
    MULTIPLE_ACCOUNTS("iap_multiple_accounts", BillingClient.ProductType.INAPP, 1,
        StringIds.iap_title_multiple_accounts, StringIds.iap_body_multiple_accounts),
    WEAR_ONLY("iap_wear_app", BillingClient.ProductType.INAPP, 2,
        StringIds.iap_title_wear_app, StringIds.iap_body_wear_app),
    /**
     * From here on the offers share one generic body text and differ only in their titles.
     */
    VIBRATE("iap_vibrate", BillingClient.ProductType.INAPP, 3, StringIds.iap_vibrate, StringIds.iap_body_generic),
    CONTACTS("iap_contacts", BillingClient.ProductType.INAPP, 4, StringIds.iap_contacts, StringIds.iap_body_generic),
    BLOCKER("iap_blocker", BillingClient.ProductType.INAPP, 5, StringIds.iap_blocker, StringIds.iap_body_generic),
    LONG_SMS("iap_unlimited_messages", BillingClient.ProductType.INAPP, 7,
        StringIds.iap_unlimited_messages, StringIds.iap_body_generic),
    REPOSITION("iap_reposition", BillingClient.ProductType.INAPP, 10,
        StringIds.iap_reposition, StringIds.iap_body_generic),
}
