/*
 * Holds one analysis of a video: shot and stroke counts, accuracy, speeds, the source path and
 * title, and the time the analysis was recorded. The Text getters turn the current integer fields
 * into display strings each time they are called, so they always reflect the latest setter calls.
 * Only the full constructor records the time automatically; the empty one leaves it at 0 until
 * setAnalysisTime is called.
 */
package com.lanreto.ralvovel.bo;

public class VideoAnalysisResult {
    private int shotCount;
    /**
     * Kept as a whole-number percentage; getAccuracyText only appends the sign and does not clamp
     * it to 0 to 100.
     */
    private int accuracy;
    private int avgSpeed;
    private int maxSpeed; // km/h
    private int forehandCount;
    private int backhandCount;
    private int serveCount;
    private String videoPath;
    private String videoTitle;
    /**
     * Milliseconds since the epoch when set by the full constructor; 0 after the no-arg
     * constructor.
     */
    private long analysisTime;

    // 构造函数
    public VideoAnalysisResult() {
    }

    public VideoAnalysisResult(int shotCount, int accuracy, int avgSpeed, int maxSpeed,
                              int forehandCount, int backhandCount, int serveCount,
                              String videoPath, String videoTitle) {
        this.shotCount = shotCount;
        this.accuracy = accuracy;
        this.avgSpeed = avgSpeed;
        this.maxSpeed = maxSpeed;
        this.forehandCount = forehandCount;
        this.backhandCount = backhandCount;
        this.serveCount = serveCount;
        this.videoPath = videoPath;
        this.videoTitle = videoTitle;
        // Taken from the clock at construction, not passed in, so two objects built from the same
        // figures still differ here.
        this.analysisTime = System.currentTimeMillis();
    }

    public int getAccuracy() {
        return accuracy;
    }

    /**
     * For example, an accuracy of 87 gives "87%".
     */
    public String getAccuracyText() {
        return accuracy + "%";
    }

    public long getAnalysisTime() {
        return analysisTime;
    }

    public int getAvgSpeed() {
        return avgSpeed;
    }

    /**
     * Unlike getMaxSpeedText, this adds no unit, so 42 becomes just "42".
     */
    public String getAvgSpeedText() {
        return String.valueOf(avgSpeed);
    }

    public int getBackhandCount() {
        return backhandCount;
    }

    /**
     * The count is followed by a Chinese counting suffix; for example, 5 gives "5次". The forehand
     * and serve texts below follow the same pattern.
     */
    public String getBackhandText() {
        return backhandCount + "次";
    }

    public int getForehandCount() {
        return forehandCount;
    }

    public String getForehandText() {
        return forehandCount + "次";
    }

    public int getMaxSpeed() {
        return maxSpeed;
    }

    /**
     * For example, 120 gives "120 km/h".
     */
    public String getMaxSpeedText() {
        return maxSpeed + " km/h";
    }

    public int getServeCount() {
        return serveCount;
    }

    public String getServeText() {
        return serveCount + "次";
    }

    public int getShotCount() {
        return shotCount;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    public void setAnalysisTime(long analysisTime) {
        this.analysisTime = analysisTime;
    }

    public void setAvgSpeed(int avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    public void setBackhandCount(int backhandCount) {
        this.backhandCount = backhandCount;
    }

    public void setForehandCount(int forehandCount) {
        this.forehandCount = forehandCount;
    }

    public void setMaxSpeed(int maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public void setServeCount(int serveCount) {
        this.serveCount = serveCount;
    }

    public void setShotCount(int shotCount) {
        this.shotCount = shotCount;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public void setVideoTitle(String videoTitle) {
        this.videoTitle = videoTitle;
    }
}
