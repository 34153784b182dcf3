/*
 * Read-only order record: id, name, a BigDecimal amount, a status kept as a plain string and the
 * creation date. It has getters only, so any field that is never set stays null.
 */
package com.lanreto.ralvovel.api.resp;

import java.math.BigDecimal;
import java.util.Date;

public class OrderResp {
    private String orderId;
    private String orderName;
    private BigDecimal amount;
    private String orderStatus;
    private Date createDate;

    public String getOrderId() {
        return orderId;
    }

    public String getOrderName() {
        return orderName;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    public Date getCreateDate() {
        return createDate;
    }
}
