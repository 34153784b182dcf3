// Stand-in for the Douyin OpenSDK (com.bytedance.sdk.open.*, no registry serves it): the image adapter (the app loads no SDK images).
package com.bytedance.sdk.open.aweme.adapter.image.picasso;

import com.bytedance.sdk.open.aweme.core.OpenImageService;

public class PicassoOpenImageServiceImpl implements OpenImageService {
    public PicassoOpenImageServiceImpl() {}
}
