/* Stand-in for the Aliyun VOD upload SDK's com.alibaba.sdk.android.vod.upload.model.VodInfo (served by no
   registry; gaps D §3.7): the title and file name a queued video carries. */
package com.alibaba.sdk.android.vod.upload.model;

public class VodInfo {
    private String title;
    private String fileName;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
