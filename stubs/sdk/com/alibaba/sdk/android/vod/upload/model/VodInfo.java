/* Stand-in for the Aliyun VOD upload SDK's com.alibaba.sdk.android.vod.upload.model.VodInfo (served by no
   registry): the title and file name a queued video carries into VOD's media library. The stand-in
   puts the file at the OSS address the server hands out and registers no media, so it keeps neither. */
package com.alibaba.sdk.android.vod.upload.model;

public class VodInfo {
    public void setTitle(String title) {
    }

    public void setFileName(String fileName) {
    }
}
