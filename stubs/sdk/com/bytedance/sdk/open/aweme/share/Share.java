// Stand-in for the Douyin OpenSDK (com.bytedance.sdk.open.*, no registry serves it): the share request.
package com.bytedance.sdk.open.aweme.share;

import com.bytedance.sdk.open.aweme.base.MediaContent;
import com.bytedance.sdk.open.aweme.base.ShareParam;

import java.util.ArrayList;

public final class Share {
    private Share() {}

    public static class Request {
        public String mState;
        public MediaContent mMediaContent;
        public ArrayList<String> mHashTagList;
        public boolean newShare;
        public ShareParam shareParam;
        public int requireApi;
    }
}
