/*
 * Carries the outcome of one product's price calculation: an identifier and name, the original
 * price, a discounted price, an optional special discounted price with its type, and a text
 * reason. It is a plain mutable holder with no constructor logic, so every field starts null and
 * holds whatever the caller last set.
 */
package com.lanreto.ralvovel.api.resp;

import java.math.BigDecimal;

/**
 * 价格计算结果DTO
 */
public class PriceCalculationResult {
    
    /** 商品ID */
    private String productId;
    
    /** 商品名称 */
    private String productName;
    
    /** 原价 */
    private BigDecimal originalPrice;
    
    /** 折扣价 */
    private BigDecimal discountPrice;
    
    /** 特殊折扣价格 */
    private BigDecimal specialDiscountPrice;
    
    /** 特殊折扣类型 */
    private String specialDiscountType;
    
    /** 折扣原因 */
    private String discountReason;

    /**
     * Returns the stored value as is. Nothing here derives it from originalPrice or checks that it
     * is lower, so the producer of the result must keep the two consistent.
     */
    public BigDecimal getDiscountPrice() {
        return discountPrice;
    }

    public String getDiscountReason() {
        return discountReason;
    }

    public BigDecimal getOriginalPrice() {
        return originalPrice;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    /**
     * Set independently of discountPrice and specialDiscountType. No method links them, so any one
     * may be null while the others are set.
     */
    public BigDecimal getSpecialDiscountPrice() {
        return specialDiscountPrice;
    }

    public String getSpecialDiscountType() {
        return specialDiscountType;
    }

    public void setDiscountPrice(BigDecimal discountPrice) {
        this.discountPrice = discountPrice;
    }

    public void setDiscountReason(String discountReason) {
        this.discountReason = discountReason;
    }

    public void setOriginalPrice(BigDecimal originalPrice) {
        this.originalPrice = originalPrice;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setSpecialDiscountPrice(BigDecimal specialDiscountPrice) {
        this.specialDiscountPrice = specialDiscountPrice;
    }

    public void setSpecialDiscountType(String specialDiscountType) {
        this.specialDiscountType = specialDiscountType;
    }

}
