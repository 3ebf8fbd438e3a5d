// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package app.alerts.transfer.products;

public enum SkuIds {
    VIBRATE, REPOSITION, WEAR_ONLY, CONTACTS, MULTIPLE_ACCOUNTS, BLOCKER;

    public String getProductId() { throw new UnsupportedOperationException("skeleton"); }
    public String getProductType() { throw new UnsupportedOperationException("skeleton"); }
}
