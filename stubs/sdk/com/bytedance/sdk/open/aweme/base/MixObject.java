// Stand-in for the Douyin OpenSDK (com.bytedance.sdk.open.*, no registry serves it): mixed images and videos.
package com.bytedance.sdk.open.aweme.base;

import java.util.ArrayList;

public class MixObject implements IMediaObject {
    public ArrayList<String> mMediaPaths;

    @Override
    public ArrayList<String> paths() {
        return mMediaPaths;
    }
}
