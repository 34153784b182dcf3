/*
 * Carries one payment record as public fields: a double amount, kind and payment-type codes with
 * display names, payer contacts, and a long payTime.
 */
package com.lanreto.ralvovel.api.resp;

public class OpsPaymentResp {
  public double amount;
  public String email;
  public String kind;
  public String kindName;
  public String month;
  public String nickname;
  public long payTime;
  public String payType;
  public String payTypeName;
  public String phone;
  public String title;
  public String userId;

  public OpsPaymentResp() {
  }
}
