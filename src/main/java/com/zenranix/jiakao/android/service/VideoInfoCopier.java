package com.zenranix.jiakao.android.service;

import com.zenranix.jiakao.android.VideoListFragment;
import com.zenranix.jiakao.android.data.VideoDownload;
import com.zenranix.jiakao.android.database.VideoDownloadDatabase;
import com.zenranix.jiakao.android.utils.SubjectUtils;

import java.io.File;

/**
 * One-time migration: videos already unpacked into the video folders (key.mp4) but without a
 * download row get a row marked extracted (512), so the manager shows them as local.
 */
public class VideoInfoCopier {

    public static void copyIfNeeded(boolean firstTime) {
        // Runs only on the first call flagged as first time; every later call does nothing.
        if (!firstTime) {
            return;
        }
        VideoDownloadDatabase database = VideoDownloadDatabase.getInstance();
        for (SubjectUtils.VideoType type : SubjectUtils.VideoType.values()) {
            for (VideoDownload video : VideoListFragment.loadVideos(type)) {
                File file = new File(SubjectUtils.getVideoFile(type), video.getKey() + ".mp4");
                // Missing files and keys that already have a row are skipped, so running this
                // again adds no duplicate rows.
                if (file.isFile() && database.findByKey(video.getKey()) == null) {
                    video.setType(type.name());
                    // Total and current length are both the file size, so the row reads as fully
                    // downloaded.
                    video.setTotalLength(file.length());
                    video.setCurrentLength(file.length());
                    video.setDownloadStatus(512);
                    database.save(video);
                }
            }
        }
    }
}
