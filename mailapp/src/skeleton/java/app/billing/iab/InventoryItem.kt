// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package app.billing.iab

class InventoryItem(val type: String, val data: String, val token: String)
