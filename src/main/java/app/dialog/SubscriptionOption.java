/*
 * One purchasable option with defaults. price is the text shown on the row, while priceMicros and
 * days drive the savings math.
 */
package app.dialog;

public class SubscriptionOption {
    public String sku="subs_1month";
    public String price="$3.99";
    public long priceMicros=3990000;
    public String title="1 months of access";
    public int days=30;
}
