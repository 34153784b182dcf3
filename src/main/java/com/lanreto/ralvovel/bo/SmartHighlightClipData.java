/*
 * Holds two alternative highlight-clip plans, each of which may be null: a classic rally cut and
 * an epic montage. Every nested result keeps public fields plus matching getters and setters, so
 * direct field access and accessor calls reach the same state. Times and durations are integer
 * milliseconds. Nothing here checks that values are consistent, for example that a total matches
 * the sum of its parts.
 */
package com.lanreto.ralvovel.bo;

import java.util.List;

public class SmartHighlightClipData {
    public ClassicRallyResult classicRally;
    public EpicMontageResult epicMontage;
    
    /**
     * Describes clips as lists of int arrays plus fixed ending and transition lengths; the layout
     * of each array is not defined in this class.
     */
    public static class ClassicRallyResult {
        /**
         * Each element is a raw int[] with no declared length, so code reading it must agree with
         * the writer on how many values it holds and in what order.
         */
        public List<int[]> openingSegments;
        public List<int[]> rallies;
        public int endingDurationMs;
        public int transitionDurationMs;
        /**
         * Stored as int like the other durations, which caps it near 2,147,483,647 ms, about 24.8
         * days.
         */
        public int coverTimeMs;
        public int totalDurationMs;
        
        public int getCoverTimeMs() {
            return coverTimeMs;
        }
        
        public int getEndingDurationMs() {
            return endingDurationMs;
        }
        
        public List<int[]> getOpeningSegments() {
            return openingSegments;
        }
        
        public List<int[]> getRallies() {
            return rallies;
        }
        
        public int getTotalDurationMs() {
            return totalDurationMs;
        }
        
        public int getTransitionDurationMs() {
            return transitionDurationMs;
        }
        
        public void setCoverTimeMs(int coverTimeMs) {
            this.coverTimeMs = coverTimeMs;
        }
        
        public void setEndingDurationMs(int endingDurationMs) {
            this.endingDurationMs = endingDurationMs;
        }
        
        public void setOpeningSegments(List<int[]> openingSegments) {
            this.openingSegments = openingSegments;
        }
        
        public void setRallies(List<int[]> rallies) {
            this.rallies = rallies;
        }
        
        public void setTotalDurationMs(int totalDurationMs) {
            this.totalDurationMs = totalDurationMs;
        }
        
        public void setTransitionDurationMs(int transitionDurationMs) {
            this.transitionDurationMs = transitionDurationMs;
        }
    }
    
    /**
     * Unlike ClassicRallyResult, the total here is a long while each segment still uses int times.
     */
    public static class EpicMontageResult {
        public List<EpicMontageSegment> segments;
        public int coverTimeMs;
        public long totalDurationMs;
        
        public int getCoverTimeMs() {
            return coverTimeMs;
        }
        
        public List<EpicMontageSegment> getSegments() {
            return segments;
        }
        
        public long getTotalDurationMs() {
            return totalDurationMs;
        }
        
        public void setCoverTimeMs(int coverTimeMs) {
            this.coverTimeMs = coverTimeMs;
        }
        
        public void setSegments(List<EpicMontageSegment> segments) {
            this.segments = segments;
        }
        
        public void setTotalDurationMs(long totalDurationMs) {
            this.totalDurationMs = totalDurationMs;
        }
    }
    
    /**
     * One montage piece played at its own speed; nothing enforces startMs being less than endMs or
     * speed being positive.
     */
    public static class EpicMontageSegment {
        /**
         * Kept separate from startMs and endMs, so any duration computed from those two times must
         * apply this factor itself.
         */
        public float speed;
        public int startMs;
        public int endMs;
        
        public int getEndMs() {
            return endMs;
        }
        
        public float getSpeed() {
            return speed;
        }
        
        public int getStartMs() {
            return startMs;
        }
        
        public void setEndMs(int endMs) {
            this.endMs = endMs;
        }
        
        public void setSpeed(float speed) {
            this.speed = speed;
        }
        
        public void setStartMs(int startMs) {
            this.startMs = startMs;
        }
    }
    
    public ClassicRallyResult getClassicRally() {
        return classicRally;
    }
    
    public EpicMontageResult getEpicMontage() {
        return epicMontage;
    }
    
    public void setClassicRally(ClassicRallyResult classicRally) {
        this.classicRally = classicRally;
    }
    
    public void setEpicMontage(EpicMontageResult epicMontage) {
        this.epicMontage = epicMontage;
    }
}
