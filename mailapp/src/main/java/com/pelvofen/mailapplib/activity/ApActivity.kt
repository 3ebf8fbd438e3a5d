/*
 * Shows in-app products in one sectioned list, with an available section and a purchased section
 * each under its own header, and starts a purchase when a row is tapped. onCreate creates the
 * billing manager and registers a purchase-result handler. It then builds both adapters empty,
 * installs a ready callback and queries the inventory. When that callback reports ready, a
 * main-thread coroutine clears both adapters, refills them from the manager's lists and copies
 * those lists into the activity's fields. A purchase result with response code 0 queries the
 * inventory again, and onDestroy releases the manager.
 */
package com.pelvofen.mailapplib.activity

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import app.alerts.transfer.BillingManager
import app.alerts.transfer.IdIds
import app.alerts.transfer.LayoutIds
import app.alerts.transfer.StringIds
import app.ui.base.BaseActivity
import app.alerts.transfer.AppUtils.FooterViewBuilder
import app.widget.list.section.SectionAdapter as CollectionAdapter
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ApActivity : BaseActivity() {
    private var iapManager: BillingManager? = null
    /**
     * Lookup source for row clicks. It starts empty and is replaced only when the ready callback
     * runs while availableAdapter is set, so a tap before the first refresh starts nothing.
     */
    private var availableProducts: List<ProductDetails> = listOf()
    private var purchasedProducts: List<ProductDetails> = listOf()
    private var availableAdapter: ProductAdapter? = null
    private var purchasedAdapter: ProductAdapter? = null

    /**
     * Both constructor arguments must be non-null because of the !! casts. onCreate passes empty
     * lists, and rows appear only after onReadyChanged clears and refills the adapter.
     */
    inner class ProductAdapter(context: Context?, data: ArrayList<ProductDetails>?) :
        ArrayAdapter<ProductDetails>(context!!, 0, data!!) {

        override fun getView(pos: Int, convertView: View?, container: ViewGroup): View {
            val view = LayoutInflater.from(context).inflate(LayoutIds.row_ap, container, false)
            val prodDetails = getItem(pos)
            if (prodDetails != null) {
                val name = view.findViewById<TextView>(IdIds.txt)!!
                val descr = view.findViewById<TextView>(IdIds.txt_hint)!!
                val price = view.findViewById<TextView>(IdIds.txt_preview)!!
                var n = prodDetails.title
                // drop the trailing parenthesised part of the title
                if (n.contains("(")) {
                    // One character before the parenthesis is cut as well, so the space goes too:
                    // "Premium (My App)" has "(" at index 8 and becomes "Premium".
                    n = n.substring(0, n.indexOf("(") - 1)
                }
                name.text = n
                descr.text = prodDetails.description
                val offerDetails = prodDetails.oneTimePurchaseOfferDetails
                // The price is read only from the one-time purchase offer, so it stays blank when
                // the product has none.
                price.text = offerDetails?.formattedPrice
            }
            if (prodDetails != null) {
                // The row's tag holds productId so the click handler can match the row against
                // availableProducts.
                view.tag = prodDetails.productId
            }
            return view
        }
    }

    private fun closeScreen() {
        finish()
    }

    private fun onProductClicked(
        activity: ApActivity,
        parent: AdapterView<*>,
        v: View,
        pos: Int,
        id: Long
    ) {
        val sku = v.tag as String
        // Rows whose productId is not in availableProducts match nothing here, so the tap does
        // nothing.
        val prodDetails = activity.availableProducts.find { it.productId == sku }
        if (prodDetails != null) {
            activity.iapManager?.purchase(activity, prodDetails)
        }
    }

    private fun setReadyListener() {
        iapManager?.purchaseListener = { ready: Boolean -> onReadyChanged(this, ready) }
        iapManager?.queryInventory()
    }

    private fun onReadyChanged(activity: ApActivity, ready: Boolean) {
        if (ready) {
            // refresh both lists on the main thread
            CoroutineScope(Dispatchers.Main).launch {
                // Each section is refilled only if its adapter exists. The matching activity field
                // is updated inside the same block, so a null adapter also leaves that field
                // unchanged.
                activity.availableAdapter?.let { availAdapter ->
                    availAdapter.clear()
                    activity.iapManager?.availableList?.let { availableItems ->
                        availAdapter.addAll(availableItems)
                    }
                    activity.availableProducts = activity.iapManager!!.availableList
                }
                activity.purchasedAdapter?.let { purAdapter ->
                    purAdapter.clear()
                    activity.iapManager?.purchasedList?.let { purchasedItems ->
                        purAdapter.addAll(purchasedItems)
                    }
                    activity.purchasedProducts = activity.iapManager!!.purchasedList
                }
            }
        }
    }

    private fun initBilling() {
        iapManager = BillingManager(this)
        iapManager?.setupBilling()
        iapManager?.handlePurchaseResult { billingResult, purchases ->
            onBillingResult(this, billingResult, purchases)
        }
    }

    private fun onBillingResult(
        activity: ApActivity,
        billingResult: BillingResult,
        purchases: List<*>?
    ) {
        // 0 is the billing library's OK code. Any other result, such as a cancelled purchase,
        // leaves the lists as they are.
        if (billingResult.responseCode == 0) {
            activity.iapManager?.queryInventory()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activity_ap)
        // setup action bar
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setTitle(StringIds.purchase)

        // build the sectioned product list
        val listView = findViewById<ListView>(android.R.id.list)!!
        val ad = CollectionAdapter()
        initBilling()
        ad.addView(FooterViewBuilder.createHeader(this, StringIds.available), false)
        availableAdapter = ProductAdapter(this, arrayListOf())
        ad.addAdapter(availableAdapter)
        ad.addView(FooterViewBuilder.createHeader(this, StringIds.purchased), false)
        purchasedAdapter = ProductAdapter(this, arrayListOf())
        // This runs after both adapters are assigned, so the ready callback finds them non-null
        // and fills both sections. The purchased adapter is added to the list afterwards.
        setReadyListener()
        ad.addAdapter(purchasedAdapter)

        // set adapter and click handler
        listView.adapter = ad
        // Positions include the two header rows, so the handler goes by the row's tag and not by
        // pos.
        listView.setOnItemClickListener { parent: AdapterView<*>, v: View, pos: Int, id: Long ->
            onProductClicked(this, parent, v, pos, id)
        }
    }

    override fun onDestroy() {
        iapManager?.release()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up button enabled in onCreate just finishes this screen.
        if (item.itemId == android.R.id.home) {
            closeScreen()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
