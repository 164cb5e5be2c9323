/*
 * Holds one order as a plain bean: HttpUtil.getNewOrders has fastjson build a list of these from
 * the server's JSON array, matching each JSON key to the property of the same name, so renaming a
 * getter or setter changes which key fills the field. Money is held as BigDecimal so amounts keep
 * their exact decimal digits.
 */
package com.dalvovel.shop.bean;

import java.math.BigDecimal;
import java.util.List;

/**
 * An order as the shop's server sends it, filled by fastjson from the order's JSON.
 * bookingOrder 1 is a booking; sendType 4 is a self-pickup; paymentTime is epoch milliseconds.
 */
public class Order {
    /**
     * Boxed, so it stays null when the JSON has no id; HttpUtil.takeOrder wants the id as a
     * String, so this Long must be turned into text before it is posted.
     */
    private Long id;
    /**
     * Boxed like id, so an absent dayNumber reads back as null rather than 0.
     */
    private Integer dayNumber;
    /**
     * A primitive, so an order without bookingOrder reads as 0, which is not the booking value 1.
     */
    private int bookingOrder;
    /**
     * Text in the "yyyy-MM-dd HH:mm:ss" form that DateUtils.strToDate reads; any other form makes
     * that method give null.
     */
    private String expectTime;
    private String shopName;
    private String shopPhone;
    private String platformPhone;
    /**
     * Kept as text even though it holds a count of milliseconds, so it has to be parsed as a long
     * before it can become a Date.
     */
    private String paymentTime;
    private String note;
    /**
     * Null when the JSON has no item list, and empty when the list is an empty array, so code that
     * walks the items has to allow for both.
     */
    private List<OrderItem> orderItemList;
    /**
     * Each amount is null when its key is absent, so any sum or difference over them needs a null
     * check or a zero default first.
     */
    private BigDecimal packageFee;
    private BigDecimal freightAmount;
    private BigDecimal promotionAmount;
    private BigDecimal couponAmount;
    private BigDecimal totalAmount;
    private BigDecimal payAmount;
    /**
     * A primitive like bookingOrder, so an absent sendType reads as 0, which is not the
     * self-pickup value 4.
     */
    private int sendType;
    private String pickupTime;
    /**
     * The receiver fields are kept as sent; nothing here checks or formats them.
     */
    private String receiverName;
    private String receiverPhone;
    private String receiverDetailAddress;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getDayNumber() {
        return dayNumber;
    }

    public void setDayNumber(Integer dayNumber) {
        this.dayNumber = dayNumber;
    }

    public int getBookingOrder() {
        return bookingOrder;
    }

    public void setBookingOrder(int bookingOrder) {
        this.bookingOrder = bookingOrder;
    }

    public String getExpectTime() {
        return expectTime;
    }

    public void setExpectTime(String expectTime) {
        this.expectTime = expectTime;
    }

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public String getShopPhone() {
        return shopPhone;
    }

    public void setShopPhone(String shopPhone) {
        this.shopPhone = shopPhone;
    }

    public String getPlatformPhone() {
        return platformPhone;
    }

    public void setPlatformPhone(String platformPhone) {
        this.platformPhone = platformPhone;
    }

    public String getPaymentTime() {
        return paymentTime;
    }

    public void setPaymentTime(String paymentTime) {
        this.paymentTime = paymentTime;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Hands back the stored list itself, not a copy, so any change made through it changes this
     * order.
     */
    public List<OrderItem> getOrderItemList() {
        return orderItemList;
    }

    public void setOrderItemList(List<OrderItem> orderItemList) {
        this.orderItemList = orderItemList;
    }

    public BigDecimal getPackageFee() {
        return packageFee;
    }

    public void setPackageFee(BigDecimal packageFee) {
        this.packageFee = packageFee;
    }

    public BigDecimal getFreightAmount() {
        return freightAmount;
    }

    public void setFreightAmount(BigDecimal freightAmount) {
        this.freightAmount = freightAmount;
    }

    public BigDecimal getPromotionAmount() {
        return promotionAmount;
    }

    public void setPromotionAmount(BigDecimal promotionAmount) {
        this.promotionAmount = promotionAmount;
    }

    public BigDecimal getCouponAmount() {
        return couponAmount;
    }

    public void setCouponAmount(BigDecimal couponAmount) {
        this.couponAmount = couponAmount;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getPayAmount() {
        return payAmount;
    }

    public void setPayAmount(BigDecimal payAmount) {
        this.payAmount = payAmount;
    }

    public int getSendType() {
        return sendType;
    }

    public void setSendType(int sendType) {
        this.sendType = sendType;
    }

    public String getPickupTime() {
        return pickupTime;
    }

    public void setPickupTime(String pickupTime) {
        this.pickupTime = pickupTime;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public String getReceiverPhone() {
        return receiverPhone;
    }

    public void setReceiverPhone(String receiverPhone) {
        this.receiverPhone = receiverPhone;
    }

    public String getReceiverDetailAddress() {
        return receiverDetailAddress;
    }

    public void setReceiverDetailAddress(String receiverDetailAddress) {
        this.receiverDetailAddress = receiverDetailAddress;
    }
}
