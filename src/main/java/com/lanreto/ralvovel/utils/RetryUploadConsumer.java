/*
 * Takes a String and forwards it, with two stored objects, to RetryUploadRecordVideoInfoUtil. Type
 * 0 updates a point file from an InitVideo4ClientReq and a follow-up Consumer, and any other type
 * removes a cached entry from SharedPreferences by its Map.Entry.
 */
package com.lanreto.ralvovel.utils;

import android.content.SharedPreferences;

import com.lanreto.ralvovel.api.req.InitVideo4ClientReq;

import java.util.Map;
import java.util.function.Consumer;

public final class RetryUploadConsumer implements Consumer {
    public final int type;
    /**
     * Stored untyped; their real classes depend on type and are checked only by the casts in
     * accept, where a mismatch throws ClassCastException.
     */
    public final Object first;
    public final Object second;

    public RetryUploadConsumer(int type, Object first, Object second) {
        this.type = type;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void accept(Object obj) {
        int type = this.type;
        Object second = this.second;
        Object first = this.first;
        switch (type) {
            case 0:
                String str = (String) obj;
                RetryUploadRecordVideoInfoUtil.updatePointFileFromCallback((InitVideo4ClientReq) first, (Consumer) second, str);
                return;
            default:
                RetryUploadRecordVideoInfoUtil.removeCachedEntry((SharedPreferences) first, (Map.Entry) second, (String) obj);
                return;
        }
    }
}
