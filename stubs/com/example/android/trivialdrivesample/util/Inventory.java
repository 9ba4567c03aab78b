// Part of the in-app billing stand-in (see IabHelper): what the store knows, which here is nothing.
package com.example.android.trivialdrivesample.util;

public class Inventory {

    public SkuDetails getSkuDetails(String sku) {
        return null;
    }

    public Purchase getPurchase(String sku) {
        return null;
    }
}
