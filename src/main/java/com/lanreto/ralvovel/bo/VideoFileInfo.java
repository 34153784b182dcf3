/*
 * Describes one video file, found either by a path or by a content Uri, and defines when two
 * entries count as the same file. Equality rests on the file name, compared without regard to
 * case, and the size, then on creation time, falling back to modified time only when both creation
 * times are null. hashCode hashes just the name and size, so objects that compare equal always
 * land in the same hash bucket.
 */
package com.lanreto.ralvovel.bo;

import android.net.Uri;

public class VideoFileInfo {
    public Uri contentUri;       // 内容URI（用于访问）
    /**
     * Boxed so it can be null; equals treats a null here differently from a set value.
     */
    public Long creationTime;      // 创建时间
    public String fileName;         // 文件名
    /**
     * Used in equals and hashCode along with the name.
     */
    public long fileSize;           // 文件大小
    public String filePath;         // 文件完整路径
    public long modifiedTime;       // 最后修改时间
    /**
     * None of the constructors sets this, so it stays null until assigned directly.
     */
    public String mimeType;

    /**
     * The only constructor that sets filePath; contentUri stays null.
     */
    public VideoFileInfo(String filePath, String fileName, long fileSize,
                         Long creationTime, long modifiedTime) {
        this.filePath = filePath;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.creationTime = creationTime;
        this.modifiedTime = modifiedTime;
    }

    /**
     * Leaves filePath null and modifiedTime at 0, so two such objects with null creation times
     * compare equal on modifiedTime 0 == 0.
     */
    public VideoFileInfo(String fileName, long fileSize, Long creationTime, Uri contentUri) {
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.creationTime = creationTime;
        this.contentUri = contentUri;
    }

    /**
     * Sets neither filePath nor contentUri.
     */
    public VideoFileInfo(String fileName, long fileSize, Long creationTime, long modifiedTime) {
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.creationTime = creationTime;
        this.modifiedTime = modifiedTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VideoFileInfo other = (VideoFileInfo) o;

        // 1. 任一文件名为空则不相等
        if (this.fileName == null || other.fileName == null) {
            return false;
        }

        // 2. 文件名忽略大小写比较
        if (!this.fileName.equalsIgnoreCase(other.fileName)) {
            return false;
        }

        // 3. 文件大小判断
        if (this.fileSize != other.fileSize) return false;

        // 4. 创建时间判断
        if (this.creationTime != null && other.creationTime != null) {
            return this.creationTime.equals(other.creationTime);
        }

        // 5. 如果都为空，比较 modifiedTime
        if (this.creationTime == null && other.creationTime == null) {
            return this.modifiedTime == other.modifiedTime;
        }

        // 6. 一个为空一个不为空，视为相等
        return true;
    }

    @Override
    public int hashCode() {
        // 只用 equals 中始终参与比较的字段（文件名转小写、文件大小）
        int result = (fileName != null ? caseFoldedHash(fileName) : 0);
        // Folds the high 32 bits into the low ones, the same way Long.hashCode does, so sizes that
        // differ only above bit 31 still hash differently.
        result = 31 * result + (int) (fileSize ^ (fileSize >>> 32));
        return result;
    }

    /**
     * Applies toUpperCase and then toLowerCase to each char, the same folding
     * String.equalsIgnoreCase uses, so "A.MP4" and "a.mp4" give the same hash. Plain toLowerCase
     * alone could give different values for chars that equalsIgnoreCase treats as equal.
     */
    private static int caseFoldedHash(String s) {
        int h = 0;
        for (int i = 0; i < s.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
        }
        return h;
    }

    @Override
    public String toString() {
        return "VideoFileInfo{" +
                "fileName='" + fileName + '\'' +
                ", fileSize=" + fileSize +
                ", creationTime=" + creationTime +
                ", modifiedTime=" + modifiedTime +
                ", filePath='" + filePath + '\'' +
                ", contentUri=" + contentUri +
                '}';
    }

}
