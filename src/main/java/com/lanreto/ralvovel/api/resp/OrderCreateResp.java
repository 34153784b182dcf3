/*
 * Returns a created order's id, name, amount, payment type and an extInfo string through plain
 * accessors.
 */
package com.lanreto.ralvovel.api.resp;

import java.math.BigDecimal;

public class OrderCreateResp {
  /**
   * amount is a BigDecimal, so exact decimal values pass through unchanged. It is null until set,
   * and equality checks should use compareTo, since equals also compares scale.
   */
  BigDecimal amount;
  String extInfo;
  String orderId;
  String orderName;
  private String payType;

  public OrderCreateResp() {
  }

  public BigDecimal getAmount() {
    return this.amount;
  }

  public String getExtInfo() {
    return this.extInfo;
  }

  public String getOrderId() {
    return this.orderId;
  }

  public String getOrderName() {
    return this.orderName;
  }

  public String getPayType() {
    return this.payType;
  }

  public void setAmount(BigDecimal amount) {
    this.amount = amount;
  }

  public void setExtInfo(String extInfo) {
    this.extInfo = extInfo;
  }

  public void setOrderId(String orderId) {
    this.orderId = orderId;
  }

  public void setOrderName(String orderName) {
    this.orderName = orderName;
  }

  public void setPayType(String payType) {
    this.payType = payType;
  }
}
