/*
 * Background service that watches the download manager and keeps the stored VideoDownload records
 * in step with it. While the service exists, one listener is registered with DownloadManager, and
 * each status change or completion is matched to a stored record by id; events with no matching
 * record are ignored. Failed and completed downloads are reported through VideoDownloadApi on
 * worker threads started by AppConfig.execute, and an analytics event is logged for each. A
 * completed download is then unpacked: its zip is extracted to a temp dir, the mp4 files under
 * res/raw are copied into the directory for its video type, and the record's status is saved
 * before a success or failure broadcast carrying the download id is sent.
 */
package com.zenranix.jiakao.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import cn.mucang.android.core.config.AppConfig;
import cn.mucang.android.core.utils.FileHelper;
import cn.mucang.android.core.utils.LogUtils;
import cn.mucang.android.core.utils.MiscUtils;
import cn.mucang.android.download.DownloadEntity;
import cn.mucang.android.download.DownloadStatusChange;
import cn.mucang.android.download.client.DownloadCallback;
import cn.mucang.android.download.client.DownloadListener;
import cn.mucang.android.download.client.DownloadManager;

import com.zenranix.jiakao.android.api.VideoDownloadApi;
import com.zenranix.jiakao.android.database.VideoDownloadDatabase;
import com.zenranix.jiakao.android.data.VideoDownload;
import com.zenranix.jiakao.android.utils.AppHelper;
import com.zenranix.jiakao.android.utils.FileUtils;
import com.zenranix.jiakao.android.utils.SubjectUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

public class DownloadMonitorService extends Service {

    public DownloadMonitorService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so binding gives clients no interface; all work is done by the listener
        // registered in onCreate.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The listener is held for the service's whole lifetime, and onDestroy removes this same
        // field instance, so the field must keep pointing at the object that was added.
        DownloadManager.getInstance(this).addListener(downloadConnection);
    }

    @Override
    public void onDestroy() {
        DownloadManager.getInstance(this).removeListener(downloadConnection);
        super.onDestroy();
    }

    private DownloadListener downloadConnection = new DownloadListener() {
        @Override
        public void onDownloadStatusChange(DownloadStatusChange downloadStatusChange) {
            // Looks up the record by the manager's download id; downloads with no stored
            // VideoDownload are skipped entirely, so their status is neither saved nor reported.
            final VideoDownload download = VideoDownloadDatabase.getInstance().findById(downloadStatusChange.id);
            if (download != null) {
                LogUtils.e("jin", "onDownloadStatusChange: oldStatus=" +
                        downloadStatusChange.oldStatus +
                        ", newStatus=" +
                        downloadStatusChange.newStatus);
                // The mask test holds when either bit of 0xc0 is set in the new status, e.g. 0x40,
                // 0x80 or 0xc0, and only then is a false result reported and the failure event
                // logged.
                if ((downloadStatusChange.newStatus & 0xc0) > 0) {
                    // The report runs on a worker thread, not the callback thread; download is
                    // final so the Runnable can capture it.
                    AppConfig.execute(new Runnable() {
                        @Override
                        public void run() {
                            new VideoDownloadApi().reportDownloadResult(download.getKey(), false);
                        }
                    });
                    AppHelper.onEvent("下载失败：" + download.getTitle());
                }
                // The new status is saved whether or not the failure branch ran, so the record
                // follows every status change the manager reports.
                download.setDownloadStatus(downloadStatusChange.newStatus);
                VideoDownloadDatabase.getInstance().save(download);
            }
        }

        @Override
        public void onDownloadCompleted(final long downloadId) {
            final VideoDownload download = VideoDownloadDatabase.getInstance().findById(downloadId);
            if (download != null) {
                // Status 32 is saved before extraction starts, so the record shows the finished
                // download while unpacking is still running.
                download.setDownloadStatus(32);
                VideoDownloadDatabase.getInstance().save(download);

                // 异步解压
                AppConfig.execute(new Runnable() {
                    @Override
                    public void run() {
                        unzipDownloadedVideo(download);
                    }
                });
                // Extraction and the success report are separate tasks, so the report does not
                // wait for unzipping and the two may run in either order.
                AppConfig.execute(new Runnable() {
                    @Override
                    public void run() {
                        new VideoDownloadApi().reportDownloadResult(download.getKey(), true);
                    }
                });
                AppHelper.onEvent("下载成功：" + download.getTitle());
            }
        }
    };

    // 解压并挪动文件
    private synchronized void unzipDownloadedVideo(final VideoDownload download) {
        // Asks the download manager for the entity to learn where the zip was stored; all
        // extraction happens in the callback.
        DownloadManager.getInstance(this).queryEntity(download.getDownloadId(), new DownloadCallback<DownloadEntity>() {
            @Override
            public void onReceivedValue(final DownloadEntity entity) {
                AppHelper.onEvent("开始解压：" + download.getTitle());
                // valueOf needs download.getType() to match a VideoType constant name exactly,
                // case included.
                SubjectUtils.VideoType type = SubjectUtils.VideoType.valueOf(download.getType());
                File zipFile = new File(entity.getStorePath());
                // The temp folder is keyed by video type and download key, e.g. a type named X and
                // key abc give the folder X/abc, so downloads with different keys do not share a
                // folder.
                File tempDir = FileHelper.getTempDir(type.toString() + "/" + download.getKey());
                try {
                    LogUtils.d("jin", "extract:" + zipFile.getAbsolutePath() + " to " + tempDir.getAbsolutePath());
                    // 解压
                    FileUtils.unzip(zipFile, tempDir);
                    // 找到 res/raw 目录下的视频并复制到视频存放目录
                    File resRawDir = new File(tempDir, "res/raw");
                    File saveDir = SubjectUtils.getVideoFile(type);
                    // listFiles returns null when res/raw is missing, which is reported as an
                    // extraction failure.
                    File[] mp4Files = resRawDir.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            // Matches by name suffix only, so video.mp4 passes, and so would a
                            // name ending in mp4 with no dot.
                            return pathname.getName().endsWith("mp4");
                        }
                    });
                    if (mp4Files == null) {
                        throw new IOException("res/raw not found in " + tempDir.getAbsolutePath());
                    }
                    // An empty res/raw gives an empty array: nothing is copied, yet the record is
                    // still marked 512 below.
                    for (File mp4File : mp4Files) {
                        File saveFile = new File(saveDir, mp4File.getName());
                        // The result of mkdirs is ignored; if the folder is still missing,
                        // createNewFile on the next line throws IOException.
                        saveFile.getParentFile().mkdirs();
                        // createNewFile returns false instead of throwing when the file already
                        // exists, so an earlier file of the same name is kept as the copy target.
                        saveFile.createNewFile();
                        FileHelper.copyFile(mp4File, saveFile);
                        LogUtils.d("jin", "copy=============");
                        LogUtils.d("jin", "temp:" + mp4File.getAbsolutePath());
                        LogUtils.d("jin", "saveFile:" + saveFile.getAbsolutePath());
                    }
                    AppHelper.onEvent("解压成功：" + download.getTitle());
                    // Status 512 is written only after every mp4 copy finished without an
                    // IOException.
                    download.setDownloadStatus(512);
                    VideoDownloadDatabase.getInstance().save(download);
                    Intent extractedSucessIntent = new Intent("com.zenranix.jiakao.android.ACTION_EXTRACTED_SUCCESS");
                    extractedSucessIntent.putExtra("download_id", download.getDownloadId());
                    sendBroadcast(extractedSucessIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Status 1024 marks the record after a failed extraction, and it is saved
                    // before the failure broadcast goes out.
                    download.setDownloadStatus(1024);
                    VideoDownloadDatabase.getInstance().save(download);

                    Intent extractedFailedIntent = new Intent("com.zenranix.jiakao.android.ACTION_EXTRACTED_FAILED");
                    extractedFailedIntent.putExtra("download_id", download.getDownloadId());
                    sendBroadcast(extractedFailedIntent);

                    // The download is also removed from the manager, not only marked as failed in
                    // the local record.
                    DownloadManager.getInstance(DownloadMonitorService.this).remove(download.getDownloadId());
                    AppHelper.onEvent("解压失败：" + download.getTitle());
                    MiscUtils.showToast("手机存储空间不足，解压失败！");
                } finally {
                    // 删除临时文件夹和 zip 文件
                    FileHelper.deleteFile(zipFile);
                    // Runs on success and failure alike, so neither the zip nor the extracted temp
                    // copy is kept; only the mp4 files copied to saveDir remain.
                    FileHelper.deleteDir(tempDir);
                }
            }
        });
    }
}
