package com.quicksdk.utility;

/**
 * The product's settings; the caller gives the product code under which downloads are kept.
 */
public class AppConfig {

    private static final AppConfig sInstance = new AppConfig();
    private String productCode = "";

    public static AppConfig getInstance() {
        return sInstance;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }
}
