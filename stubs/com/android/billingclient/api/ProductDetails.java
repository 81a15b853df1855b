// Stand-in for Google Play Billing (not rebuilt): a product on sale.
package com.android.billingclient.api;

public class ProductDetails {
    private final String productId, description;
    private final OneTimePurchaseOfferDetails offer;

    ProductDetails(String productId, String description, String formattedPrice) {
        this.productId = productId;
        this.description = description;
        this.offer = new OneTimePurchaseOfferDetails(formattedPrice);
    }

    public String getProductId() {
        return productId;
    }

    public String getDescription() {
        return description;
    }

    /**
     * This always returns an offer, even for a subscription, while Play Billing returns null for
     * products with no one-time purchase offer.
     */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return offer;
    }

    public static class OneTimePurchaseOfferDetails {
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
