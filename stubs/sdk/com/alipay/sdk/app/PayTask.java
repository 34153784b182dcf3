// Stand-in for the Alipay App Payment SDK's com.alipay.sdk.app.PayTask (alipaysdk-android; no registry
// serves it). A billing stand-in: no payment ever goes through here, so payV2 answers the Alipay result
// "6001" (the user left the payment) for every order string. Only a test sets the answer to paid
// ("9000"), by assigning the package-private field answer from code among the tests.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    /** resultStatus of every payV2 answer; "6001" unless a test changes it. */
    static String answer = "6001";

    public PayTask(Activity activity) {
    }

    /**
     * Answers as the SDK does: resultStatus, result (for a paid order the order string it paid) and memo.
     */
    public synchronized Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        String status = answer;
        result.put("resultStatus", status);
        if ("9000".equals(status)) {
            result.put("result", orderInfo == null ? "" : orderInfo);
            result.put("memo", "");
        } else {
            result.put("result", "");
            result.put("memo", "用户中途取消");
        }
        return result;
    }
}
