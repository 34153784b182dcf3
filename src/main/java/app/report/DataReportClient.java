/*
 * Carries a kind code shared by several interfaces and sends device reports through the static
 * reportHelper. reportDeviceData copies device fields into a DataReportRequest and runs it on a
 * new thread via DispatchTask. It then polls the static e3.a.e slot for the result and maps the
 * result map into a g3.a. reportHelper must be set before a non-null report is sent, and because
 * the result slot is static, concurrent reports wait for each other.
 */
package app.report;

import app.async.DispatchTask;

import androidx.collection.I_2;
import androidx.collection.Q_2;
import androidx.collection.w_2;

import ui.font.FontConfig;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

import j3.e_2;

import j5.h_2;

import java.util.HashMap;
import java.util.Map;

import u.z_2;

public final class DataReportClient implements FontConfig, i3.a, h_2 {

    public static DataReportClient instance;
    public static e3.a reportHelper;
    public final int kind;

    public DataReportClient(int kind, boolean flag) {
        this.kind = kind;
    }

    public DataReportClient(int kind) {
        this.kind = kind;
        switch (kind) {
            case 3:
                new w_2(16);
                return;
            default: {
                new w_2(16);
                long[] sharedArray = Q_2.a;
                new I_2();
                return;
            }
        }
    }

    /**
     * Instances built from an owner always carry kind 9.
     */
    public DataReportClient(z_2 owner) {
        this.kind = 9;
    }

    public g3.a reportDeviceData(g3.b_2 deviceInfo)
            throws InterruptedException {
        DataReportRequest request = new DataReportRequest();
        // A null deviceInfo leaves the request null, which later makes the method return null
        // without touching the helper.
        if (deviceInfo == null) {
            request = null;
        } else {
            request.os = deviceInfo.a;
            request.rpcVersion = deviceInfo.g;
            // bizType is fixed at "1"; the bizData keys match those read back from the result map
            // below.
            request.bizType = "1";
            HashMap map = new HashMap<>();
            request.bizData = map;
            map.put("apdid", deviceInfo.b);
            request.bizData.put("apdidToken", deviceInfo.c);
            request.bizData.put("umidToken", deviceInfo.d);
            request.bizData.put("dynamicKey", deviceInfo.e);
            request.deviceData = deviceInfo.f;
        }
        final e3.a helper = reportHelper;
        DataReportResult result;

        if (request == null) {
            result = null;
        } else {
            synchronized (DataReportClient.class) {
            // When helper.c is null, no thread is started and the result is whatever e3.a.e
            // already holds.
            if (helper.c != null) {
                // The shared slot is cleared first so the loop waits for this call's answer rather
                // than a stale one.
                e3.a.e = null;
                new Thread(new DispatchTask(10, helper, request, false)).start();
                // 最多等待约 300 秒
                for (int remaining = 300000; e3.a.e == null && remaining >= 0; remaining -= 50) {
                    Thread.sleep(50);
                }
            }

            result = e3.a.e;
            }
        }

        g3.a result2 = new g3.a();

        result2.a = false;
        result2.b = "";
        result2.k = "";

        // A missing result returns null, not the defaulted result2.
        if (result == null) {
            return null;
        }

        result2.a = result.success;
        result2.b = result.resultCode;

        Map map = result.resultData;
        if (map == null) {
            // With no result map, only success and resultCode are filled; the other fields keep
            // their defaults.
            return result2;
        }

        result2.c = (String) map.get("apdid");
        result2.d = (String) map.get("apdidToken");
        result2.g = (String) map.get("dynamicKey");
        result2.h = (String) map.get("timeInterval");
        result2.i = (String) map.get("webrtcUrl");
        result2.j = "";
        String str2 = (String) map.get("drmSwitch");

        // 确保 drmSwitch 校验
        if (e_2.f(str2)) {
            if (str2.length() >= 1) {
                StringBuilder sb = new StringBuilder();
                sb.append("");
                sb.append(str2.charAt(0));
                result2.e = sb.toString();
            }
            if (str2.length() >= 3) {
                StringBuilder sb2 = new StringBuilder();
                sb2.append("");
                sb2.append(str2.charAt(2));
                result2.f = sb2.toString();
            }
        }

        // 确保 apse_degrade 处理
        if (map.containsKey("apse_degrade")) {
            result2.k = (String) map.get("apse_degrade");
        }

        return result2;
    }

    @Override
    public String toString() {
        switch (kind) {
            // Only kind 10 has its own name; every other kind uses Object.toString.
            case 10:
                return "CompositionErrorContext";
            default:
                return super.toString();
        }
    }
}
