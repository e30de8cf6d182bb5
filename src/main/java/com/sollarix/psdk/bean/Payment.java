/*
 * Plain data holder for one purchase, filled by the game and read field by field when the order is
 * created. It does no checks, so null strings and zero amounts pass through unchanged.
 */
package com.sollarix.psdk.bean;

/**
 * An order of the game: orderId is the game's order number, productPrice in fen.
 */
public class Payment {
    private String orderId;
    private String productId;
    private String productName;
    private String productDesc;
    /**
     * In fen as an int, so an item costing 6 yuan is 600; fractions of a fen cannot be expressed.
     */
    private int productPrice;
    private int productCount;
    /**
     * Sent as the order's extra value and left out of toString.
     */
    private String extra;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public int getProductPrice() {
        return productPrice;
    }

    public void setProductPrice(int productPrice) {
        this.productPrice = productPrice;
    }

    public int getProductCount() {
        return productCount;
    }

    public void setProductCount(int productCount) {
        this.productCount = productCount;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * Leaves out productDesc and extra, so two orders that differ only in those fields print the
     * same.
     */
    @Override
    public String toString() {
        return "Payment{orderId=" + orderId + ", productId=" + productId + ", productName=" + productName
                + ", productPrice=" + productPrice + ", productCount=" + productCount + "}";
    }
}
