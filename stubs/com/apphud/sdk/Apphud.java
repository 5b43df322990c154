package com.apphud.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Apphud SDK, the client of the billing service (not rebuilt here). It holds a
 * user id, the user's properties, a product catalogue that starts empty and the premium access.
 * It takes no payment: it answers unpaid, so a purchase is refused and premium access stays off
 * unless a test's own call grants it (addProduct and setPremiumAccess are for tests only).
 */
public final class Apphud {

    public static final Apphud INSTANCE = new Apphud();

    /**
     * A product as the store holds it: its price as shown, in micros and in which currency.
     */
    public static final class Product {
        public final String productId;
        public final String name;
        public final String price;
        public final long priceMicros;
        public final String currency;
        public final int periodDays;

        public Product(String productId, String name, String price, long priceMicros, String currency, int periodDays) {
            this.productId = productId;
            this.name = name;
            this.price = price;
            this.priceMicros = priceMicros;
            this.currency = currency;
            this.periodDays = periodDays;
        }
    }

    /**
     * Gets null on success, else the reason of the failure.
     */
    public interface Callback {
        void onResult(String error);
    }

    /**
     * Gets the purchase's token, or the reason why there is no purchase.
     */
    public interface PurchaseCallback {
        void onResult(String purchaseToken, String error);
    }

    private final String userId = UUID.randomUUID().toString();
    private final Map<String, String> userProperties = new HashMap<>();
    private final List<Product> products = new ArrayList<>();
    private boolean premium = false;

    public String userId() {
        return userId;
    }

    public void setUserProperty(String key, String value) {
        userProperties.put(key, value);
    }

    public boolean hasPremiumAccess() {
        return premium;
    }

    public List<Product> products() {
        return new ArrayList<>(products);
    }

    public void purchase(String productId, PurchaseCallback callback) {
        for (Product product : products) {
            if (!product.productId.equals(productId)) continue;
            if (premium) {
                callback.onResult(UUID.randomUUID().toString(), null);
            } else {
                callback.onResult(null, "purchase refused: no payment can be taken");
            }
            return;
        }
        callback.onResult(null, "unknown product " + productId);
    }

    public void restorePurchases(Callback callback) {
        callback.onResult(null);
    }

    public void addProduct(Product product) {
        products.add(product);
    }

    public void setPremiumAccess(boolean premium) {
        this.premium = premium;
    }
}
