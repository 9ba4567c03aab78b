// Part of the in-app billing stand-in (see IabHelper): a product's store listing.
package com.example.android.trivialdrivesample.util;

public class SkuDetails {
    private String mPrice;

    public String getPrice() {
        return mPrice;
    }
}
