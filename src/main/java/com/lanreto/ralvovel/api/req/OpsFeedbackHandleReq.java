/*
 * Holds a feedback id and an action, both fixed by the constructor; with no getters or setters,
 * only field access can read them.
 */
package com.lanreto.ralvovel.api.req;

/**
 * 运营 - 反馈处理
 */
public class OpsFeedbackHandleReq {
    private String feedbackId;
    private String action;

    public OpsFeedbackHandleReq(String feedbackId, String action) {
        this.feedbackId = feedbackId;
        this.action = action;
    }
}
