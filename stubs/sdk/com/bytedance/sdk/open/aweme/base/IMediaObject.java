// Stand-in for the Douyin OpenSDK (com.bytedance.sdk.open.*, no registry serves it): the media held by a MediaContent.
package com.bytedance.sdk.open.aweme.base;

import java.util.ArrayList;

public interface IMediaObject {
    /** The media paths (file paths or content URIs) to hand over. */
    ArrayList<String> paths();
}
