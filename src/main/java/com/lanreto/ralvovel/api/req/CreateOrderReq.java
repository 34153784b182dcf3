/*
 * Request body with a product id and a pay type, both fixed at construction.
 */
package com.lanreto.ralvovel.api.req;

public class CreateOrderReq {
    private String productId;
    private String payType;

    public CreateOrderReq(String productId, String payType) {
        this.productId = productId;
        this.payType = payType;
    }
}
