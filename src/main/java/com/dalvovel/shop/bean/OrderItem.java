/*
 * Filled by fastjson through its setters each time an Order's orderItemList is parsed, one
 * instance for each element of that JSON array.
 */
package com.dalvovel.shop.bean;

import java.math.BigDecimal;

/**
 * One product line of an Order.
 */
public class OrderItem {
    private String productName;
    /**
     * A primitive, so a line without productQuantity reads as 0.
     */
    private int productQuantity;
    /**
     * Null when absent; BigDecimal keeps the price's exact decimal digits.
     */
    private BigDecimal productPrice;
    private String productAttr;

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public int getProductQuantity() {
        return productQuantity;
    }

    public void setProductQuantity(int productQuantity) {
        this.productQuantity = productQuantity;
    }

    public BigDecimal getProductPrice() {
        return productPrice;
    }

    public void setProductPrice(BigDecimal productPrice) {
        this.productPrice = productPrice;
    }

    public String getProductAttr() {
        return productAttr;
    }

    public void setProductAttr(String productAttr) {
        this.productAttr = productAttr;
    }
}
