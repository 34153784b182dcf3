// Stand-in for the Douyin OpenSDK (com.bytedance.sdk.open.*, no registry serves it): hands the request to the Douyin app by an explicit Intent.
package com.bytedance.sdk.open.aweme.share;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.bytedance.sdk.open.aweme.commonbase.RequestContext;
import com.bytedance.sdk.open.aweme.utils.AppUtil;
import com.bytedance.sdk.open.aweme.utils.LogUtils;

import java.util.ArrayList;

public class ShareImpl {
    public static final String EXTRA_CLIENT_KEY = "_aweme_open_sdk_params_client_key";
    public static final String EXTRA_STATE = "_aweme_open_sdk_params_state";
    public static final String EXTRA_MEDIA_PATHS = "_aweme_open_sdk_params_media_paths";
    public static final String EXTRA_HASHTAGS = "_aweme_open_sdk_params_hashtag_list";
    public static final String EXTRA_SHORT_TITLE = "_aweme_open_sdk_params_short_title";
    public static final String EXTRA_TITLE = "_aweme_open_sdk_params_title";
    public static final String EXTRA_CALLER_PKG = "_aweme_open_sdk_params_caller_package";
    public static final String EXTRA_CALLER_ENTRY = "_aweme_open_sdk_params_caller_local_entry";
    public static final String EXTRA_SDK_NAME = "_aweme_open_sdk_params_sdk_name";
    public static final String EXTRA_SDK_VERSION = "_aweme_open_sdk_params_sdk_version";
    public static final String EXTRA_EXTRA_DATA = "_aweme_open_sdk_params_extra_data";

    private final Context context;
    private final String clientKey;

    public ShareImpl(Context context, String clientKey) {
        this.context = context;
        this.clientKey = clientKey;
    }

    /**
     * Starts the target's share activity with the request's media and texts. False when the
     * request or media is empty, the target app is not installed, or the activity can't start.
     */
    public boolean share(Activity activity, Share.Request request, RequestContext requestContext) {
        if (activity == null || request == null || requestContext == null) return false;
        if (request.mMediaContent == null || request.mMediaContent.mMediaObject == null) return false;
        ArrayList<String> paths = request.mMediaContent.mMediaObject.paths();
        if (paths == null || paths.isEmpty()) return false;
        String pkg = requestContext.remotePackageName;
        if (pkg == null || !AppUtil.isAppInstalled(activity, pkg)) {
            LogUtils.e("ShareImpl", "target app not installed: " + pkg);
            return false;
        }

        Intent intent = new Intent();
        intent.setComponent(new ComponentName(pkg, requestContext.remoteRequestEntry));
        Bundle extras = new Bundle();
        extras.putString(EXTRA_CLIENT_KEY, clientKey);
        extras.putString(EXTRA_STATE, request.mState);
        extras.putStringArrayList(EXTRA_MEDIA_PATHS, paths);
        if (request.mHashTagList != null) {
            extras.putStringArrayList(EXTRA_HASHTAGS, request.mHashTagList);
        }
        if (request.shareParam != null && request.shareParam.titleObject != null) {
            extras.putString(EXTRA_SHORT_TITLE, request.shareParam.titleObject.shortTitle);
            extras.putString(EXTRA_TITLE, request.shareParam.titleObject.title);
        }
        extras.putString(EXTRA_CALLER_PKG, activity.getPackageName());
        extras.putString(EXTRA_CALLER_ENTRY, requestContext.callerEntry);
        extras.putString(EXTRA_SDK_NAME, requestContext.sdkName);
        extras.putString(EXTRA_SDK_VERSION, requestContext.sdkVersion);
        extras.putBundle(EXTRA_EXTRA_DATA, requestContext.getOpenExtraData().toBundle());
        intent.putExtras(extras);

        // Content URIs travel in the ClipData so the read grant reaches the target app.
        ClipData clip = null;
        for (String path : paths) {
            if (path == null || !path.startsWith("content://")) continue;
            ClipData.Item item = new ClipData.Item(Uri.parse(path));
            if (clip == null) {
                clip = new ClipData("media", new String[]{"video/*"}, item);
            } else {
                clip.addItem(item);
            }
        }
        if (clip != null) {
            intent.setClipData(clip);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            LogUtils.e("ShareImpl", "start share activity failed", e);
            return false;
        }
    }
}
