/*
 * Response body exposing only a video id, with a getter and no setter.
 */
package com.lanreto.ralvovel.api.resp;

public class InitVideo4ClientResp {
    private String videoId;

    public String getVideoId() {
        return videoId;
    }
}
