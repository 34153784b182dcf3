/*
 * Request body that sends a list of GameRallyResp segments for one videoId, tagged with an Integer
 * type.
 */
package com.lanreto.ralvovel.api.req;

import com.lanreto.ralvovel.api.resp.GameRallyResp;

import java.util.List;

public class RallyUploadReq {

    /**
     * 剪辑片段
     */
    private List<GameRallyResp> rallies;

    /**
     * 业务类型
     */
    private Integer type;

    /**
     * 视频ID
     */
    private String videoId;

    public List<GameRallyResp> getRallies() {
        return rallies;
    }

    public Integer getType() {
        return type;
    }

    public String getVideoId() {
        return videoId;
    }

    /**
     * The list reuses the response type, so segments read from the server can be sent back without
     * conversion; it is stored as passed, not copied.
     */
    public void setRallies(List<GameRallyResp> rallies) {
        this.rallies = rallies;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }
}
