package com.lanreto.ralvovel.utils;

import open.aweme.launcher.AppTarget;
import open.aweme.launcher.AppTargetChecker;
import open.aweme.launcher.BaseAwemeClient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bytedance.sdk.open.aweme.CommonConstants;
import com.bytedance.sdk.open.aweme.base.MediaContent;
import com.bytedance.sdk.open.aweme.base.MixObject;
import com.bytedance.sdk.open.aweme.base.ShareParam;
import com.bytedance.sdk.open.aweme.base.TitleObject;
import com.bytedance.sdk.open.aweme.base.VideoObject;
import com.bytedance.sdk.open.aweme.base.openentity.MentionTitleMarker;
import com.bytedance.sdk.open.aweme.commonbase.RequestContext;
import com.bytedance.sdk.open.aweme.commonbase.extradata.OpenExtraUtils;
import com.bytedance.sdk.open.aweme.helper.OpenEventHelper;
import com.bytedance.sdk.open.aweme.init.DouYinSdkContext;
import com.bytedance.sdk.open.aweme.share.Share;
import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.api.resp.ShareResp;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

public final class DouyinShareHelper {
    /**
     * The SDK request carries only the Uri string, so shareVideo grants read access on that Uri
     * explicitly to each of these packages before sharing.
     */
    private static final String DOUYIN_PACKAGE = "com.ss.android.ugc.aweme";
    private static final String DOUYIN_LITE_PACKAGE = "com.ss.android.ugc.aweme.lite";
    private static final String DOUYIN_HOTSOON_PACKAGE = "com.ss.android.ugc.live";

    /**
     * Delegates with no ShareResp, so shareVideoBySdk uses its dated default title and its default
     * hashtags.
     */
    public static boolean shareVideo(Activity activity, String videoPath) {
        return shareVideo(activity, videoPath, null);
    }

    /**
     * Returns false for an empty path, a missing file, a failed Uri conversion or a failed chooser
     * launch, and the last three also show a toast. It returns true as soon as the chooser starts,
     * which says nothing about whether the user finished sharing.
     */
    public static boolean shareVideoViaSystem(Activity activity, String videoPath, ShareResp shareResp) {
        Context context = activity.getApplicationContext();
        if (context == null) {
            return false;
        }
        if (videoPath == null || videoPath.isEmpty()) {
            return false;
        }

        Uri uri;
        if (videoPath.startsWith("content://")) {
            uri = Uri.parse(videoPath);
        } else {
            File file = new File(videoPath);
            if (!file.exists() || !file.isFile()) {
                Toast.makeText(context, "视频文件不存在", Toast.LENGTH_SHORT).show();
                return false;
            }
            // The authority must match a FileProvider declared with this suffix. If the file lies
            // outside its configured paths, getUriForFile throws and the share stops with a toast.
            String authority = context.getPackageName() + ".provider";
            try {
                uri = FileProvider.getUriForFile(context, authority, file);
            } catch (Exception e) {
                Logger.e("DouyinShareHelper", "FileProvider getUriForFile failed", e);
                Toast.makeText(context, "分享失败：无法生成文件链接", Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The text joins the title, the subtitle and each non-empty tag prefixed with #, separated
        // by single spaces, and skips null or empty parts. For title "Rally", no subtitle and tags
        // ["a", "", "b"], the text is "Rally #a #b". EXTRA_TEXT is set only when something was
        // collected.
        if (shareResp != null) {
            StringBuilder text = new StringBuilder();
            if (shareResp.getTitle() != null && !shareResp.getTitle().isEmpty()) {
                text.append(shareResp.getTitle());
            }
            if (shareResp.getSubTitle() != null && !shareResp.getSubTitle().isEmpty()) {
                if (text.length() > 0) {
                    text.append(" ");
                }
                text.append(shareResp.getSubTitle());
            }
            if (shareResp.getTags() != null && !shareResp.getTags().isEmpty()) {
                for (String tag : shareResp.getTags()) {
                    if (tag != null && !tag.isEmpty()) {
                        if (text.length() > 0) {
                            text.append(" ");
                        }
                        text.append("#").append(tag);
                    }
                }
            }
            if (text.length() > 0) {
                intent.putExtra(Intent.EXTRA_TEXT, text.toString());
            }
        }
        // This flag lets the app picked in the chooser read the content Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            activity.startActivity(Intent.createChooser(intent, "分享视频"));
            return true;
        } catch (Exception e) {
            Logger.e("DouyinShareHelper", "startActivity chooser failed", e);
            Toast.makeText(context, "无法打开分享面板", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Resolves the Uri the same way as shareVideoViaSystem, then returns whatever the SDK share
     * reports. When that result is false, it also shows the not-supported toast.
     */
    public static boolean shareVideo(Activity activity, String videoPath, ShareResp shareResp) {
        Context context = activity.getApplicationContext();
        if (context == null) {
            return false;
        }
        if (videoPath == null || videoPath.isEmpty()) {
            return false;
        }

        Uri uri;
        if (videoPath.startsWith("content://")) {
            uri = Uri.parse(videoPath);
        } else {
            File file = new File(videoPath);
            if (!file.exists() || !file.isFile()) {
                Toast.makeText(context, "视频文件不存在", Toast.LENGTH_SHORT).show();
                return false;
            }
            String authority = context.getPackageName() + ".provider";
            try {
                uri = FileProvider.getUriForFile(context, authority, file);
            } catch (Exception e) {
                Logger.e("DouyinShareHelper", "FileProvider getUriForFile failed", e);
                Toast.makeText(context, "分享失败：无法生成文件链接", Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        context.grantUriPermission(DOUYIN_PACKAGE, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.grantUriPermission(DOUYIN_LITE_PACKAGE, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.grantUriPermission(DOUYIN_HOTSOON_PACKAGE, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The Uri is handed to the SDK as a string, which becomes the single entry of the media
        // path list.
        boolean shared = shareVideoBySdk(activity, uri.toString(), shareResp);
        if (!shared) {
            showNotSupportToast(context);
        }
        return shared;
    }

    public static boolean shareVideoViaSystem(Activity activity, String videoPath) {
        return shareVideoViaSystem(activity, videoPath, null);
    }

    private DouyinShareHelper() {}

    /**
     * Tries, in order, static create, getApi and getInstance taking a Context. When the context is
     * an Activity, it then tries create and getApi taking an Activity. Finally it tries any public
     * method with a non-void return and one Context-compatible parameter that accepts the given
     * context. Every call uses a null receiver, so instance methods throw and are skipped. All
     * exceptions are swallowed, and the first non-null result is returned, or null if none.
     */
    private static Object getApiInstance(Class<?> apiClass, Context context) {
        Object value = null;
        try {
            Method create = apiClass.getMethod("create", Context.class);
            value = create.invoke(null, context);
        } catch (Throwable ignored) {
        }
        if (value != null) return value;

        try {
            Method getApi = apiClass.getMethod("getApi", Context.class);
            value = getApi.invoke(null, context);
        } catch (Throwable ignored) {
        }
        if (value != null) return value;

        try {
            Method getInstance = apiClass.getMethod("getInstance", Context.class);
            value = getInstance.invoke(null, context);
        } catch (Throwable ignored) {
        }
        if (value != null) return value;

        if (context instanceof Activity) {
            try {
                Method create = apiClass.getMethod("create", Activity.class);
                value = create.invoke(null, (Activity) context);
            } catch (Throwable ignored) {
            }
            if (value != null) return value;
            try {
                Method getApi = apiClass.getMethod("getApi", Activity.class);
                value = getApi.invoke(null, (Activity) context);
            } catch (Throwable ignored) {
            }
        }
        if (value != null) return value;

        Method[] methods = apiClass.getMethods();
        for (Method method : methods) {
            if (method.getReturnType() == Void.TYPE) continue;
            if (method.getParameterCount() != 1) continue;
            Class<?> param = method.getParameterTypes()[0];
            if (!Context.class.isAssignableFrom(param) && !Activity.class.isAssignableFrom(param)) continue;
            if (!param.isInstance(context)) continue;
            try {
                Object obj = method.invoke(null, context);
                if (obj != null) return obj;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Returns the first candidate name that loads, in array order. Only ClassNotFoundException
     * moves on to the next name, so other loading errors propagate to the caller.
     */
    private static Class<?> loadFirst(String[] candidates) {
        for (String name : candidates) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException ignored) {
            }
        }
        return null;
    }

    /**
     * Builds the share request and hands it to the first Douyin target that supports it. Returns
     * false when no target qualifies.
     */
    private static boolean shareVideoBySdk(Activity activity, String videoUri, ShareResp shareResp) {
        BaseAwemeClient apiClient = null;
        if (activity != null) {
            // A non-empty client key from resources is written into the shared SDK context, and
            // the Activity becomes that context's Context. This happens before the client is
            // created with the same key.
            String clientKey = activity.getString(R.string.douyin_client_key);
            if (!TextUtils.isEmpty(clientKey)) {
                DouYinSdkContext.inst().setClientKey(clientKey);
            }
            DouYinSdkContext.inst().setContext(activity);
            apiClient = new BaseAwemeClient(activity, clientKey) {};
        }
        Share.Request request = new Share.Request();
        request.mState = "share_highlight";
        ArrayList<String> mediaPaths = new ArrayList<String>();
        mediaPaths.add(videoUri);
        VideoObject videoObject = new VideoObject();
        videoObject.mVideoPaths = mediaPaths;
        MediaContent mediaContent = new MediaContent();
        mediaContent.mMediaObject = videoObject;
        request.mMediaContent = mediaContent;
        // If any checker from the AUTO strategy accepts isSupported(2, 2), the video object is
        // replaced by a mixed-media object with the same path list. Otherwise the plain video
        // object stays.
        ArrayList<AppTargetChecker> checkers = (ArrayList<AppTargetChecker>) AppTargetChecker.forStrategy((Context) apiClient.activityRef.get(), CommonConstants.InvokeStrategy.AUTO);
        for (AppTargetChecker checker : checkers) {
            if (checker.isSupported(2, 2)) {
                MixObject mixObject = new MixObject();
                mixObject.mMediaPaths = mediaPaths;
                MediaContent mixContent = new MediaContent();
                mixContent.mMediaObject = mixObject;
                request.mMediaContent = mixContent;
                break;
            }
        }
        // Hashtags are a copy of the ShareResp tags when it has any. Otherwise two fixed default
        // tags are used.
        if (shareResp != null && shareResp.getTags() != null && !shareResp.getTags().isEmpty()) {
            request.mHashTagList = new ArrayList<String>(shareResp.getTags());
        } else {
            request.mHashTagList = new ArrayList<String>(Arrays.asList("挥动网球", "网球集锦"));
        }
        request.newShare = true;

        ShareParam shareParam = new ShareParam();

        TitleObject titleObject = new TitleObject();
        String shortTitle;
        String descSubTitle;

        // With a ShareResp, a null title falls back to a fixed phrase and a null subtitle to empty
        // text. Without one, the short title is today's date in the default locale followed by
        // that same phrase, with a fixed subtitle. The ShareResp title goes into shortTitle and
        // its subtitle into title.
        if (shareResp != null) {
            shortTitle = shareResp.getTitle() != null ? shareResp.getTitle() : "我的网球生活记录";
            descSubTitle = shareResp.getSubTitle() != null ? shareResp.getSubTitle() : "";
        } else {
            String dateStr = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault()).format(new Date());
            shortTitle = dateStr + "，我的网球生活记录";
            descSubTitle = "来自挥动网球的AI智慧剪辑";
        }

        titleObject.shortTitle = shortTitle;
        titleObject.title = descSubTitle;
        shareParam.titleObject = titleObject;

        // The mention marker is built but not attached to the request.
        new MentionTitleMarker().openId = shareResp != null && shareResp.getMentionId() != null ? shareResp.getMentionId() : "";

        request.shareParam = shareParam;
        boolean result = false;
        CommonConstants.InvokeStrategy strategy = CommonConstants.InvokeStrategy.AUTO;
        // The share call is recorded for event tracking and marked in the request's extra data
        // before any target is probed.
        OpenEventHelper.mobApiInvoke("share");
        RequestContext requestContext = new RequestContext(apiClient.clientKey, "opensdk-china-external", "0.2.0.9", "douyinapi.DouYinEntryActivity");
        OpenExtraUtils.addCallApiPoint(requestContext.getOpenExtraData(), "share");
        Reference activityRef = apiClient.activityRef;
        // The target list is fetched again for the same strategy. Only the first checker that
        // supports the request's requireApi is used, and the loop stops there whether or not the
        // share succeeds.
        Iterator<AppTargetChecker> iterator = AppTargetChecker.forStrategy((Context) activityRef.get(), strategy).iterator();
        while (true) {
            if (!iterator.hasNext()) {
                break;
            }
            AppTargetChecker checker = iterator.next();
            if (!checker.isSupported(2, request.requireApi)) {
                continue;
            } else {
                // The request context is filled with that target's entry activity, package name
                // and app name before shareImpl sends the request from the client's Activity.
                requestContext.remoteRequestEntry = checker.resolveActivity(2);
                AppTarget appEntry = checker.appEntry;
                requestContext.remotePackageName = appEntry.packageName;
                requestContext.getOpenExtraData().putMobStringParam("call_host_name", appEntry.appName);
                Activity clientActivity = (Activity) activityRef.get();
                result = apiClient.shareImpl.share(clientActivity, request, requestContext);
                break;
            }
        }
        Logger.i("DouyinShareHelper", "share result: " + result);
        return result;
    }

    /**
     * Shown by shareVideo whenever the SDK path returns false, including when no target supports
     * the request.
     */
    private static void showNotSupportToast(Context context) {
        Toast.makeText(context, "分享到抖音需要先集成抖音开放平台 SDK", Toast.LENGTH_LONG).show();
    }
}
