package app.billing.iab

/**
 * A purchase as the inventory keeps it: its product type, the store's JSON of it and its token.
 */
class InventoryItem(val type: String, val data: String, val token: String)
