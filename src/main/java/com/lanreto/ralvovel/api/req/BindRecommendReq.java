/*
 * Request body holding a single recommend code, fixed by the constructor.
 */
package com.lanreto.ralvovel.api.req;

public class BindRecommendReq {
    private String recommendCode;

    public BindRecommendReq(String recommendCode) {
        this.recommendCode = recommendCode;
    }
}
