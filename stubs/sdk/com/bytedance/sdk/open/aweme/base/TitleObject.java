// Stand-in for the Douyin OpenSDK (com.bytedance.sdk.open.*, no registry serves it): the title of a share.
package com.bytedance.sdk.open.aweme.base;

public class TitleObject {
    public String shortTitle;
    public String title;
}
