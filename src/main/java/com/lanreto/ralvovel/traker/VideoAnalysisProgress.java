/*
 * A mutable progress and result record that the tracking code passes to a Consumer. TrackerTennis
 * builds one with status -1, total 0 and a message for each error it reports. Other fields keep
 * Java defaults until they are set.
 */
package com.lanreto.ralvovel.traker;

import java.util.List;

/**
 * The fields are package-private, so classes in this package can read and write them directly as
 * well as through the accessors.
 */
public class VideoAnalysisProgress {

    // 视频ID
    String videoId;
    // 状态：-1- 异常
    int status;
    // 总进度
    int total;
    // 当前进度
    int current;
    // 消息
    String message;
    // 识别得到的多回合信息
    List<Integer[]> rallies;
    // 结果文件路径
    String resultPath;
    // 消耗的时间
    long cost;

    public long getCost() {
        return cost;
    }

    public int getCurrent() {
        return current;
    }

    public String getMessage() {
        return message;
    }

    public List<Integer[]> getRallies() {
        return rallies;
    }

    public String getResultPath() {
        return resultPath;
    }

    /**
     * A value of -1 marks an error, and in that case the message field holds the text to show the
     * user.
     */
    public int getStatus() {
        return status;
    }

    public int getTotal() {
        return total;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setCost(long cost) {
        this.cost = cost;
    }

    public void setCurrent(int current) {
        this.current = current;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setRallies(List<Integer[]> rallies) {
        this.rallies = rallies;
    }

    public void setResultPath(String resultPath) {
        this.resultPath = resultPath;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }
}
