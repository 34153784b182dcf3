/*
 * Decides which configured apps can handle a request type, and which of their activities to open.
 * forStrategy turns an invoke strategy into one checker per app target found in the shared config
 * store. isSupported then checks that target's status, per-type state and version and, for type 1,
 * its signature. resolveActivity picks the activity name. During some type 2 checks,
 * isLiteActivityExported caches an exported share activity, and later type 2 lookups prefer it.
 */
package open.aweme.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.bytedance.sdk.open.aweme.CommonConstants;
import com.bytedance.sdk.open.aweme.utils.AppUtil;
import com.bytedance.sdk.open.aweme.utils.LogUtils;
import com.bytedance.sdk.open.aweme.utils.SignatureUtils;

import java.util.ArrayList;
import java.util.Collections;

public final class AppTargetChecker {
    public final Context context;
    public final AppTarget appEntry;

    /**
     * Candidate share activities, probed in this order by isLiteActivityExported; the first
     * exported one wins.
     */
    public static final String[] systemShareActivities = {
        "com.ss.android.ugc.aweme.share.SystemShareActivity",
        "com.ss.android.ugc.aweme.opensdk.share.SystemShareActivity"
    };
    /**
     * Set only by isLiteActivityExported when it succeeds, and never cleared, so once set it
     * overrides the configured type 2 activity for this checker.
     */
    public String cachedActivity = null;

    public AppTargetChecker(Context context, AppTarget appEntry) {
        this.appEntry = appEntry;
        this.context = context;
    }

    public static ArrayList forStrategy(Context context, CommonConstants.InvokeStrategy strategy) {
        // With no context nothing can be checked, so the result is an empty list rather than null.
        if (context == null) return new ArrayList<>();
        if (strategy == null) strategy = CommonConstants.InvokeStrategy.AUTO;

        ArrayList list = new ArrayList<>();
        OpenConfigStore store = OpenConfigStore.getInstance();

        // A strategy with no case here adds nothing and yields an empty result.
        switch (strategy) {
            case AUTO:
                ArrayList copy = new ArrayList<>(store.entries);
                // Sorting a copy leaves the store's own list order unchanged. With the built-in
                // defaults, priorities 1, 2 and 3 put douyin first.
                Collections.sort(copy, new PriorityComparator());
                list.addAll(copy);
                break;
            case DOUYIN_ONLY:
                list.add(OpenConfigStore.findTargetByName("douyin"));
                break;
            case LITE_ONLY:
                list.add(OpenConfigStore.findTargetByName("douyinLite"));
                break;
            case HOTSOON_ONLY:
                list.add(OpenConfigStore.findTargetByName("dyhts"));
                break;
            case DOUYIN_AND_LITE:
                list.add(OpenConfigStore.findTargetByName("douyin"));
                list.add(OpenConfigStore.findTargetByName("douyinLite"));
                break;
            case DOUYIN_AND_HOTSOON:
                list.add(OpenConfigStore.findTargetByName("douyin"));
                list.add(OpenConfigStore.findTargetByName("dyhts"));
                break;
            case LITE_AND_HOTSOON:
                list.add(OpenConfigStore.findTargetByName("douyinLite"));
                list.add(OpenConfigStore.findTargetByName("dyhts"));
                break;
            case SEARCH_ONLY:
                list.add(OpenConfigStore.findTargetByName("douyinSearch"));
                break;
            case SELECT_ONLY:
                list.add(OpenConfigStore.findTargetByName("douyinSelect"));
                break;
            case MAYA_ONLY:
                list.add(OpenConfigStore.findTargetByName("douyinMaya"));
                break;
        }

        ArrayList result = new ArrayList<>();
        for (Object target : list) {
            // A name missing from the config gives a null target, which is dropped, so a
            // single-app strategy can return an empty list.
            if (target != null) {
                AppTargetChecker checker = new AppTargetChecker(context, (AppTarget) target);
                result.add(checker);
            }
        }
        return result;
    }

    /**
     * Built-in default activity for request types 1 to 5; any other type gets an empty string.
     */
    public static String getActivityName(int type) {
        switch (type) {
            case 1: return "com.ss.android.ugc.aweme.openauthorize.AwemeAuthorizedActivity";
            case 2: return "com.ss.android.ugc.aweme.share.SystemShareActivity";
            case 3: return "com.ss.android.ugc.aweme.openshare.ShareToContactsActivity";
            case 4: return "com.ss.android.ugc.aweme.opensdk.OpenCameraActivity";
            case 5: return "com.ss.android.ugc.aweme.openability.CommonAbilityActivity";
            default: return "";
        }
    }

    public final boolean isSupported(int type, int minVersionFromAPI) {
        // The target must be enabled (status 1) and have an enabled entry (state 1) for the type;
        // a missing entry counts as unsupported.
        if (appEntry.status != 1) return false;

        ProtocolEntry entry = appEntry.findEntry(type);
        if (entry == null || entry.state != 1) return false;

        int configVersion = appEntry.findEntry(type).minVersion;
        // The stricter of the two minimums wins: a caller asking for 3 with a config minimum of 10
        // is checked against 10.
        int effectiveVersion = Math.max(minVersionFromAPI, configVersion);
        Context ctx = this.context;

        switch (type) {
            case 1:
                if (!AppUtil.isAppSupportAPI(ctx, appEntry.packageName,
                        resolveActivity(type), effectiveVersion)) {
                    return false;
                }
                String sigString = null;
                if (!TextUtils.isEmpty(sigString)) {
                    LogUtils.debugIn("OpenCheckHelper", "use config signature=" + sigString);
                } else {
                    sigString = "aea615ab910015038f73c47e45d21466";
                }
                // Type 1 also requires the installed package's signature to match the expected
                // value, as checked by SignatureUtils.
                return SignatureUtils.validateSign(ctx, appEntry.packageName, sigString);

            case 2:
                // 10003/10007/10008 also require the authorize activity at level (code - 10000)
                if (minVersionFromAPI == 10003 || minVersionFromAPI == 10007 ||
                    minVersionFromAPI == 10008) {
                    // Unlike the other branches, this share check uses only the config minimum for
                    // the type, not the caller's code.
                    boolean apiSupport = AppUtil.isAppSupportAPI(ctx, appEntry.packageName,
                            resolveActivity(type), appEntry.findEntry(type).minVersion);
                    if (minVersionFromAPI == 10003 &&
                        TextUtils.equals(appEntry.appName, "douyinLite")) {
                        int configMin = appEntry.findEntry(type).minVersion;
                        boolean exported = isLiteActivityExported();
                        // Lite with a config minimum of 1 needs only an exported share activity; a
                        // higher minimum also needs apiSupport. apiSupport is computed before
                        // isLiteActivityExported runs, so any activity cached there affects
                        // resolveActivity only on later calls.
                        if (configMin == 1) return exported;
                        return exported && apiSupport;
                    }
                    // For example, 10008 needs the authorize activity at level 8 as well as the
                    // share check.
                    return AppUtil.isAppSupportAPI(ctx, appEntry.packageName,
                            resolveActivity(1), minVersionFromAPI - 10000) && apiSupport;
                }
                return AppUtil.isAppSupportAPI(ctx, appEntry.packageName,
                        resolveActivity(type), effectiveVersion);

            case 3:
            case 4:
            case 5:
                return AppUtil.isAppSupportAPI(ctx, appEntry.packageName,
                        resolveActivity(type), effectiveVersion);

            default:
                return false;
        }
    }

    /**
     * Lookup order: the cached exported lite activity (type 2 only), then a non-empty configured
     * activity name, then the built-in default.
     */
    public final String resolveActivity(int type) {
        if (type == 2 && !TextUtils.isEmpty(cachedActivity)) {
            return cachedActivity;
        }
        ProtocolEntry entry = appEntry.findEntry(type);
        if (entry != null && !TextUtils.isEmpty(entry.activityName)) {
            return entry.activityName;
        }
        return getActivityName(type);
    }

    public final boolean isLiteActivityExported() {
        // Installation is checked for the target's package, but the loop below probes components
        // in the fixed lite package name, not in appEntry.packageName.
        if (!AppUtil.isAppInstalled(context, appEntry.packageName)) return false;

        // remember the first exported share activity of the lite app
        for (int i = 0; i < 2; i++) {
            String targetActivity = systemShareActivities[i];
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.ss.android.ugc.aweme.lite", targetActivity));
            // A null result means the component does not resolve, and an unexported activity
            // cannot be started by other apps, so either case moves on to the next candidate.
            ActivityInfo info = intent.resolveActivityInfo(
                    context.getPackageManager(), PackageManager.MATCH_DEFAULT_ONLY);
            if (info != null && info.exported) {
                cachedActivity = targetActivity;
                return true;
            }
        }
        return false;
    }
}
