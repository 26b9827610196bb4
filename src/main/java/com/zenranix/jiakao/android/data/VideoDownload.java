/*
 * Maps one download-table row to a bean through the id-keyed base entity. Every field is plain
 * state with no checks, and the status int is stored as given, so moving between the listed codes
 * is up to the callers.
 */
package com.zenranix.jiakao.android.data;

import cn.mucang.android.core.db.IdEntity;

/**
 * One row of t_video_download: a teaching video package and the state of its download. Status
 * codes follow the download manager (1 waiting, 8 downloading, 16 paused, 32 completed, 64 failed),
 * plus 0 not downloaded, 512 extracted and 1024 extraction failed.
 */
public class VideoDownload extends IdEntity {

    private String title;
    private String duration;
    /**
     * totalLength and currentLength are separate counters; nothing here keeps the current length
     * at or below the total or turns them into a percentage.
     */
    private long totalLength;
    private long currentLength;
    private String downloadUrl;
    /**
     * The md5 is stored next to the URL; this class neither computes nor compares it.
     */
    private String md5;
    private int downloadStatus;
    /** SubjectUtils.VideoType name. */
    private String type;
    /**
     * downloadId is a long kept apart from the row id inherited from IdEntity; the two are not
     * linked here.
     */
    private long downloadId;
    /** Base name of the video file. */
    private String key;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public long getTotalLength() {
        return totalLength;
    }

    public void setTotalLength(long totalLength) {
        this.totalLength = totalLength;
    }

    public long getCurrentLength() {
        return currentLength;
    }

    public void setCurrentLength(long currentLength) {
        this.currentLength = currentLength;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
