/*
 * Holds a membership's limits as nullable Long values and formats vodDuration as Chinese
 * hours-and-minutes text.
 */
package com.lanreto.ralvovel.api.resp;

public class MemberPrivilege {
    /**
     * Each field is a Long wrapper and may be null; only formatDuration guards against that.
     */
    private Long maxTransferByte;
    private Long storageDay;
    private Long vodDuration;

    /**
     * Floors the milliseconds to whole minutes, then splits them into hours and minutes. For
     * example, 5,400,000 gives 90 minutes and so "1小时30分钟", 7,200,000 gives "2小时", and 59,999
     * gives 0 minutes and so "0分钟". Null or non-positive values also return "0分钟".
     */
    public String formatDuration() {
        Long duration = this.vodDuration;
        if (duration != null && duration.longValue() > 0) {
            // vodDuration is in milliseconds
            long totalMinutes = this.vodDuration.longValue() / 60000;
            long hours = totalMinutes / 60;
            long minutes = totalMinutes % 60;
            if (hours > 0 && minutes > 0) {
                return hours + "小时" + minutes + "分钟";
            } else if (hours > 0) {
                return hours + "小时";
            } else {
                return minutes + "分钟";
            }
        }
        return "0分钟";
    }

    public Long getMaxTransferByte() {
        return this.maxTransferByte;
    }

    public Long getStorageDay() {
        return this.storageDay;
    }

    public Long getVodDuration() {
        return this.vodDuration;
    }

    public void setMaxTransferByte(Long maxTransferByte) {
        this.maxTransferByte = maxTransferByte;
    }

    public void setStorageDay(Long storageDay) {
        this.storageDay = storageDay;
    }

    public void setVodDuration(Long vodDuration) {
        this.vodDuration = vodDuration;
    }
}
