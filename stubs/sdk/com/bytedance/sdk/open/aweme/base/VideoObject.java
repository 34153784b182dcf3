// Stand-in for the Douyin OpenSDK (com.bytedance.sdk.open.*, no registry serves it): one or more videos.
package com.bytedance.sdk.open.aweme.base;

import java.util.ArrayList;

public class VideoObject implements IMediaObject {
    public ArrayList<String> mVideoPaths;

    @Override
    public ArrayList<String> paths() {
        return mVideoPaths;
    }
}
