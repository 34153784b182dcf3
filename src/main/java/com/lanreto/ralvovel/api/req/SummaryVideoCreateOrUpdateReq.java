/*
 * Request body for a summary video built from a list of SummaryRallyReq clips, plus the summary's
 * id, name and cover.
 */
package com.lanreto.ralvovel.api.req;

import java.util.List;

public class SummaryVideoCreateOrUpdateReq {

    /**
     * 剪辑片段
     */
    private List<SummaryRallyReq> rallies;

    /**
     * 视频封面
     */
    private String videoCover;

    /**
     * 视频ID
     */
    private String videoId;

    /**
     * 视频名
     */
    private String videoName;

    public List<SummaryRallyReq> getRallies() {
        return rallies;
    }

    public String getVideoCover() {
        return videoCover;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getVideoName() {
        return videoName;
    }

    /**
     * Each clip carries its own sourceVideoId, so one summary can mix clips from several source
     * videos; the list is stored as given, and its order is kept exactly as passed in.
     */
    public void setRallies(List<SummaryRallyReq> rallies) {
        this.rallies = rallies;
    }

    public void setVideoCover(String videoCover) {
        this.videoCover = videoCover;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }
}
