/*
 * Shows the subject-two or subject-three video list and lets the user download, pause, resume and
 * play each video. onCreateView builds rows from an asset text file and registers a receiver for
 * extraction broadcasts. It then blocks the screen with a dialog while a background task copies
 * stored info and merges server resource data into VideoDownloadDatabase; the UI thread then
 * reloads the rows from the database. Download state lives on the VideoDownload objects inside the
 * adapter. The download connection, the receiver and the click handlers change each item's integer
 * status, and getView turns that status into labels and buttons. Every download request first
 * passes through confirmNetworkThenRun.
 */
package com.zenranix.jiakao.android;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.mucang.android.core.config.AppRuntime;
import cn.mucang.android.core.ui.UiUtils;
import cn.mucang.android.core.utils.DisplayUtils;
import cn.mucang.android.core.utils.MiscUtils;
import cn.mucang.android.download.DownloadEntity;
import cn.mucang.android.download.DownloadProgress;
import cn.mucang.android.download.DownloadStatusChange;
import cn.mucang.android.download.client.DownloadConnection;
import cn.mucang.android.download.client.DownloadManager;
import cn.mucang.android.download.client.ResultCallback;
import cn.mucang.android.wuhan.adapter.BaseListAdapter;
import cn.mucang.android.wuhan.widget.viewpagerindicator.StatFragment;

import com.zenranix.jiakao.android.database.VideoDownloadDatabase;
import com.zenranix.jiakao.android.data.ResData;
import com.zenranix.jiakao.android.data.VideoDownload;
import com.zenranix.jiakao.android.utils.AppHelper;
import com.zenranix.jiakao.android.utils.SubjectUtils;
import com.zenranix.jiakao.android.utils.SubjectUtils.VideoType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoListFragment extends StatFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Subject-two thumbnails, indexed by row position, so their order must follow the line order
     * of the subject-two asset list. Rows beyond these nine entries have no thumbnail.
     */
    public static int[] videoLogoKeer = {R.drawable.jiakao_keer_01dcrk, R.drawable.jiakao_keer_05pdddtchqb,
            R.drawable.jiakao_keer_02cftc, R.drawable.jiakao_keer_03qxxs, R.drawable.jiakao_keer_04zjzw,
            R.drawable.jiakao_keer_06zldt, R.drawable.jiakao_keer_07mnjj,
            R.drawable.jiakao_keer_08mnsd, R.drawable.jiakao_keer_09mngs};

    /**
     * Subject-three thumbnails, indexed by row position like the subject-two table. The array
     * length also goes into the "download all N videos" label, so it should match the number of
     * subject-three entries.
     */
    public static int[] videoLogoKesan = {R.drawable.jiakao_kesan_17kswzb, R.drawable.jiakao_kesan_18mnyjdg,
            R.drawable.jiakao_kesan_01sczb, R.drawable.jiakao_kesan_02qb, R.drawable.jiakao_kesan_03zxxs,
            R.drawable.jiakao_kesan_04jjd, R.drawable.jiakao_kesan_05bd, R.drawable.jiakao_kesan_06tglk,
            R.drawable.jiakao_kesan_07kbtc, R.drawable.jiakao_kesan_08zzw, R.drawable.jiakao_kesan_09yzw,
            R.drawable.jiakao_kesan_10rxhd, R.drawable.jiakao_kesan_11tgxx, R.drawable.jiakao_kesan_12gjcz,
            R.drawable.jiakao_kesan_13hc, R.drawable.jiakao_kesan_14cc, R.drawable.jiakao_kesan_15dt,
            R.drawable.jiakao_kesan_16yjxs};

    /**
     * Read from the fragment arguments. It selects the asset file, the remote resource name, the
     * thumbnail table and the page path used for playback.
     */
    private VideoType videoType;
    /**
     * Optional video key from the arguments. After sync, a matching row is scrolled into view, and
     * its download starts if it has not begun.
     */
    private String key;

    private View contentView;
    private ListView listView;
    private VideoAdapter adapter;

    private TextView downloadAllText;
    /**
     * Registered in onCreateView and unregistered in onDestroy.
     */
    private DownloadResultReceiver downloadReceiver;
    /**
     * Created only once and kept across view recreation; it stays modal until the sync result is
     * posted back.
     */
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view supplied by the base class takes priority; the fragment's own layout is inflated
        // only when the base returns null.
        contentView = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.video_list_fragment, container, false);
        }
        // Requires an arguments bundle with a serializable videoType. key may be missing, in which
        // case it is null and later treated as empty.
        videoType = (VideoType) getArguments().getSerializable("videoType");
        key = getArguments().getString("key");

        listView = (ListView) contentView.findViewById(R.id.lv_video_list);
        listView.setOnItemClickListener(this);

        downloadAllText = (TextView) contentView.findViewById(R.id.tv_all_download);
        // Only subject three overrides the label; subject two keeps the text from the layout.
        if (videoType.equals(VideoType.SUBJECT_THREE_VIDEO)) {
            downloadAllText.setText("一键下载" + videoLogoKesan.length + "个视频");
        }
        contentView.findViewById(R.id.ll_all_download).setOnClickListener(this);

        adapter = new VideoAdapter(getActivity());
        // The first list comes only from the bundled asset, so its items have no URL, size,
        // download id or status until sync replaces them.
        adapter.setData(loadVideos(videoType));
        listView.setAdapter(adapter);

        downloadReceiver = new DownloadResultReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zenranix.jiakao.android.ACTION_EXTRACTED_SUCCESS");
        filter.addAction("com.zenranix.jiakao.android.ACTION_EXTRACTED_FAILED");
        // Extraction results arrive as broadcasts carrying a download_id; DownloadResultReceiver
        // maps them to statuses 512 or 1024.
        getActivity().registerReceiver(downloadReceiver, filter);

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("请稍候...");
        }
        // The dialog cannot be cancelled, so the list cannot be used until the sync's UI-thread
        // step dismisses it.
        progressDialog.show();
        AppRuntime.execute(new Runnable() {
            @Override
            public void run() {
                // The copy runs on the same worker thread before syncDownloadInfo, so the sync
                // reads the database only after any copy has finished.
                com.zenranix.jiakao.android.service.VideoInfoCopier.copyIfNeeded(
                        AppHelper.isFirstShare("copy_video_download_info_6.2.9", true));
                syncDownloadInfo();
            }
        });

        return contentView;
    }

    /**
     * Runs on the worker thread. It fetches resource records for "kemusan" or "kemuer" and matches
     * them to rows by key. A key with no database row is saved as a new row with type, size, URL
     * and md5. An existing row keeps its download id and status but gets the fresh size, URL and
     * md5, plus the duration from the asset. For example, asset key k1 with server size 5,000,000
     * and no stored row is saved as a new k1 row of that size.
     */
    private void syncDownloadInfo() {
        final List<ResData> resDataList = new com.zenranix.jiakao.android.service.ResDataService()
                .fetchResData(videoType.equals(VideoType.SUBJECT_THREE_VIDEO) ? "kemusan" : "kemuer");
        if (MiscUtils.isNotEmptyList(resDataList)) {
            // These are the asset-built objects. They are saved as they are only when the database
            // has no row for the key.
            for (VideoDownload download : adapter.getData()) {
                for (ResData resData : resDataList) {
                    if (download.getKey().equals(resData.key)) {
                        VideoDownload tmp = VideoDownloadDatabase.getInstance().findByKey(resData.key);
                        if (tmp == null) {
                            download.setType(videoType.name());
                            download.setTotalLength(resData.fileSize);
                            download.setDownloadUrl(resData.url);
                            download.setMd5(resData.md5);
                            VideoDownloadDatabase.getInstance().save(download);
                        } else {
                            tmp.setTotalLength(resData.fileSize);
                            tmp.setDownloadUrl(resData.url);
                            tmp.setMd5(resData.md5);
                            tmp.setDuration(download.getDuration());
                            VideoDownloadDatabase.getInstance().save(tmp);
                        }
                        // The first record with a matching key wins; later duplicates are ignored.
                        break;
                    }
                }
            }
        }
        // UI changes must run on the main thread. Skipping a missing or finishing activity keeps
        // the list and dialog from being touched after the screen is gone.
        AppRuntime.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Activity 为空或正在结束时跳过
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A null or empty server list leaves the asset-only rows in place and shows a
                // network-error toast. Those rows have no URL, so startDownload would report that
                // no address is available.
                if (MiscUtils.isNotEmptyList(resDataList)) {
                    // The rows are replaced by the stored rows of this type, which carry download
                    // ids, statuses and progress.
                    adapter.setData(VideoDownloadDatabase.getInstance().findByType(videoType));
                    adapter.notifyDataSetChanged();
                    if (MiscUtils.isNotEmpty(key)) {
                        for (int i = 0; i < adapter.getData().size(); i++) {
                            VideoDownload videoDownload = adapter.getData().get(i);
                            if (key.equals(videoDownload.getKey())) {
                                // Only status 0 (never started) triggers an automatic download; a
                                // row in any other state is just scrolled to.
                                if (videoDownload.getDownloadStatus() == 0) {
                                    startDownload(i);
                                }
                                // Scrolling happens only when the target is below the last visible
                                // row. It is posted so that it runs after the list has laid out
                                // the new data.
                                if (i > listView.getLastVisiblePosition()) {
                                    final int position = i;
                                    listView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // smoothScrollToPositionFromTop needs API 11; older
                                            // devices jump with setSelection instead.
                                            if (Build.VERSION.SDK_INT >= 11) {
                                                listView.smoothScrollToPositionFromTop(position, 0);
                                            } else {
                                                listView.setSelection(position);
                                            }
                                        }
                                    });
                                }
                                break;
                            }
                        }
                    }
                } else {
                    MiscUtils.showToast("下载失败，请检查网络连接后重试！");
                }
            }
        });
    }

    /**
     * Parses each asset line as title-key-duration split on '-'. Lines that do not split into
     * exactly three parts are skipped, including titles that contain a '-'. For example,
     * "Title-k1-03:20" becomes title "Title", key "k1" and duration "03:20". An empty file gives
     * an empty list.
     */
    public static List<VideoDownload> loadVideos(VideoType type) {

        List<VideoDownload> videos = new ArrayList<VideoDownload>();

        List<String> content = DisplayUtils.readAssetLines(null,
                type.equals(VideoType.SUBJECT_THREE_VIDEO) ? "data/subject_3_xiaoche/subject_3_v.txt" :
                        "data/subject_2_xiaoche/subject_2_v.txt");

        for (String line : content) {
            String[] s = line.split("-");
            if (s.length == 3) {
                VideoDownload videoDownload = new VideoDownload();
                videoDownload.setTitle(s[0]);
                videoDownload.setKey(s[1]);
                videoDownload.setDuration(s[2]);
                videos.add(videoDownload);
            }

        }
        return videos;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The connection is attached only between onResume and onPause, so progress and status
        // events update the list only while the fragment is in the foreground.
        DownloadManager.getInstance(getActivity()).addConnection(downloadConnection);
    }

    @Override
    public void onPause() {
        super.onPause();
        DownloadManager.getInstance(getActivity()).removeConnection(downloadConnection);
    }

    /**
     * Receives download manager events and matches them to rows by download id. Rows that have not
     * been enqueued keep id 0 and match no event.
     */
    private DownloadConnection downloadConnection = new DownloadConnection() {
        @Override
        public void onDownloadStatusChange(DownloadStatusChange statusChange) {
            // The status change is kept only in memory; it is not saved to the database here.
            for (VideoDownload videoDownload : adapter.getData()) {
                if (videoDownload.getDownloadId() == statusChange.id) {
                    videoDownload.setDownloadStatus(statusChange.newStatus);
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }

        @Override
        public void onDownloadProgressChange(List<DownloadProgress> progresses) {
            // Each report marks the matched row as running (8) and saves its lengths. This means
            // the database is written once per matched progress entry.
            for (DownloadProgress progress : progresses) {
                for (VideoDownload videoDownload : adapter.getData()) {
                    if (videoDownload.getDownloadId() == progress.id) {
                        videoDownload.setCurrentLength(progress.currentLength);
                        // A zero or unknown content length would otherwise overwrite the size
                        // taken from the server during sync.
                        if (progress.contentLength > 0) {
                            videoDownload.setTotalLength(progress.contentLength);
                        }
                        videoDownload.setDownloadStatus(8);
                        VideoDownloadDatabase.getInstance().save(videoDownload);
                        break;
                    }
                }
            }
            // One refresh after the whole batch, not one per entry.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onDownloadCompleted(long id) {
            for (VideoDownload videoDownload : adapter.getData()) {
                if (videoDownload.getDownloadId() == id) {
                    videoDownload.setDownloadStatus(32);
                    break;
                }
            }
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Runs the callback only when a network is present. On wifi it passes 1 at once. On any other
     * type it asks for confirmation and passes 3 only on the positive button; cancel has no
     * listener, so nothing runs. With no network it shows a message and the callback never runs.
     */
    private void confirmNetworkThenRun(NetworkChoiceCallback callback) {
        if (MiscUtils.isNetworkAvailable()) {
            if (!"wifi".equals(MiscUtils.getNetworkType())) {
                AppHelper.showConfirmDialog(getActivity(), "你当前在非wifi环境下面，继续下载会耗费流量产生费用请问继续下载吗？", "确定", "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onNetworkTypeChosen(3);
                        }
                    }
                }, null);
            } else {
                if (callback != null) {
                    callback.onNetworkTypeChosen(1);
                }
            }
        } else {
            UiUtils.showMessage(getActivity(), "当前无网络连接");
        }
    }

    /**
     * The row is fetched inside the callback, when the network choice is made. Its file is named
     * key + ".temp" in the store directory. The download is enqueued with the chosen network type,
     * and the returned id and status are saved on the item.
     */
    private void startDownload(final int position) {
        confirmNetworkThenRun(new NetworkChoiceCallback() {
            @Override
            public void onNetworkTypeChosen(int allowedNetworkType) {
                final VideoDownload videoDownload = adapter.getItem(position);

                File saveFile = DisplayUtils.getStoreFile(videoDownload.getKey() + ".temp");
                // Compares free space at the target path with the expected size. For example, 50
                // MB needed and 40 MB free shows a toast, logs an event and enqueues nothing. A
                // size of 0 (unknown) always passes.
                if (saveFile.getUsableSpace() < videoDownload.getTotalLength()) {
                    MiscUtils.showToast("手机存储空间不足，无法下载！");
                    AppHelper.onEvent("点击下载：手机存储空间不足");
                    return;
                }

                String url = videoDownload.getDownloadUrl();
                if (MiscUtils.isNotEmpty(url)) {
                    DownloadManager.getInstance(getActivity()).enqueue(new DownloadManager.Request(url)
                                    .setGroup("jiakao:video")
                                    .setAllowNetworkType(allowedNetworkType)
                                    .setStorePath(saveFile),
                            new ResultCallback<Long>() {

                                @Override
                                public void onReceivedValue(final Long value) {
                                    // The id is set before the status query returns, so connection
                                    // events for this download can already match the row.
                                    videoDownload.setDownloadId(value);
                                    final DownloadManager downloadManager = DownloadManager.getInstance(getActivity());
                                    downloadManager.queryDownload(value, new ResultCallback<DownloadEntity>() {
                                        @Override
                                        public void onReceivedValue(DownloadEntity downloadEntity) {
                                            // Copies the manager's status, so the row may show
                                            // waiting, running or a waiting-for-network state
                                            // right away.
                                            videoDownload.setDownloadStatus(downloadEntity.getDownloadStatus());
                                            VideoDownloadDatabase.getInstance().save(videoDownload);
                                            adapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            });
                    AppHelper.onEvent("点击下载：" + videoDownload.getTitle());
                } else {
                    MiscUtils.showToast("获取下载地址失败，暂时无法下载 ~_~");
                }
            }
        });
    }

    /**
     * Compares the summed size of all rows, including ones already downloaded, with the free space
     * where a probe file "test.temp" would be stored. The probe is deleted only on the
     * not-enough-space path. Each new request marks its row as waiting (1), not with the manager's
     * status.
     */
    private void downloadAll() {
        confirmNetworkThenRun(new NetworkChoiceCallback() {
            @Override
            public void onNetworkTypeChosen(int allowedNetworkType) {
                long totalLength = sumTotalLength(adapter.getData());
                File tmpFile = DisplayUtils.getStoreFile("test.temp");
                if (totalLength > tmpFile.getUsableSpace()) {
                    MiscUtils.showToast("手机存储空间不足，无法下载！");
                    DisplayUtils.deleteFile(tmpFile);
                } else {
                    for (final VideoDownload videoDownload : adapter.getData()) {
                        // Rows that already have a download id are skipped whatever their status,
                        // and so are rows without a URL.
                        if (videoDownload.getDownloadId() <= 0) {
                            String url = videoDownload.getDownloadUrl();
                            if (MiscUtils.isNotEmpty(url)) {
                                File saveFile = DisplayUtils.getStoreFile(videoDownload.getKey() + ".temp");
                                DownloadManager.getInstance(getActivity()).enqueue(new DownloadManager.Request(url)
                                                .setGroup("jiakao:video")
                                                .setAllowNetworkType(allowedNetworkType)
                                                .setStorePath(saveFile),
                                        new ResultCallback<Long>() {
                                            @Override
                                            public void onReceivedValue(final Long value) {
                                                videoDownload.setDownloadId(value);
                                                final DownloadManager downloadManager = DownloadManager.getInstance(getActivity());
                                                downloadManager.queryDownload(value, new ResultCallback<DownloadEntity>() {
                                                    @Override
                                                    public void onReceivedValue(DownloadEntity downloadEntity) {
                                                        videoDownload.setDownloadStatus(1);
                                                        VideoDownloadDatabase.getInstance().save(videoDownload);
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                });
                                            }
                                        });
                            }
                        }
                    }
                }
            }
        });

        // This is outside the callback, so the event is logged even when there is no network or
        // the user declines the dialog.
        AppHelper.onEvent("一键下载：" + videoType.getRealName());
    }

    /**
     * Adds the expected sizes; an empty list gives 0, and rows of unknown size add nothing.
     */
    private long sumTotalLength(List<VideoDownload> videoDownloads) {

        long totalLength = 0;
        for (VideoDownload videoDownload : videoDownloads) {
            totalLength += videoDownload.getTotalLength();
        }
        return totalLength;
    }

    /**
     * Reached from the row button when the status is 8 or 1. The paused status (16) is set and
     * saved locally and the manager is asked to pause, without waiting for a status event.
     */
    private void pauseDownload(int position) {
        VideoDownload videoDownload = adapter.getItem(position);
        videoDownload.setDownloadStatus(16);
        DownloadManager downloadManager = DownloadManager.getInstance(getActivity());
        downloadManager.pause(videoDownload.getDownloadId());
        VideoDownloadDatabase.getInstance().save(videoDownload);
        adapter.notifyDataSetChanged();
        AppHelper.onEvent("暂停下载：" + videoDownload.getTitle());
    }

    /**
     * Reached from the row button when the status is 16. The row is marked running (8) right away;
     * the next progress report also sets 8.
     */
    private void resumeDownload(int position) {
        VideoDownload videoDownload = adapter.getItem(position);
        videoDownload.setDownloadStatus(8);
        DownloadManager downloadManager = DownloadManager.getInstance(getActivity());
        downloadManager.resume(videoDownload.getDownloadId());
        VideoDownloadDatabase.getInstance().save(videoDownload);
        adapter.notifyDataSetChanged();
        AppHelper.onEvent("恢复下载：" + videoDownload.getTitle());
    }

    @Override
    public String getStatName() {
        return "科目二/三视频管理";
    }

    @Override
    public void onClick(View v) {
        // Only the download-all container is registered with this listener; list rows use
        // onItemClick.
        if (v.getId() == R.id.ll_all_download) {
            downloadAll();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

        // Tapping a row opens the player only for an extracted local video (status 512). Rows in
        // other states are handled by their download button.
        if (parent.getId() == R.id.lv_video_list) {

            VideoDownload videoDownload = adapter.getItem(position);
            if (videoDownload.getDownloadStatus() == 512) {
                Intent intent = new Intent(getActivity(), MyWebView.class);
                intent.putExtra("__intent_show_title__", false);
                intent.putExtra("show_progress_", false);
                intent.putExtra("__subject__", this.videoType.getSubject());
                // The logo is chosen by row position from the table for the current type; other
                // types get no logo extra.
                if (videoType.equals(VideoType.SUBJECT_TOW_VIDEO))
                    intent.putExtra("__video_logo_id__", videoLogoKeer[position]);
                else if (videoType.equals(VideoType.SUBJECT_THREE_VIDEO))
                    intent.putExtra("__video_logo_id__", videoLogoKesan[position]);
                intent.putExtra("__intent_title__", videoDownload.getTitle());
                intent.putExtra("__video_key__", videoDownload.getKey());
                intent.putExtra("withVideo", true);
                // The video file lives under the subject's video directory as key + ".mp4". The
                // page shown is the bundled asset data/subject_<n>_xiaoche/<key>.html.
                String videoPath = SubjectUtils.getVideoFile(videoType) + "/" + videoDownload.getKey() + ".mp4";
                if (MiscUtils.isNotEmpty(videoPath)) {
                    String uri = "data/subject_" + videoType.getSubject() + "_xiaoche/" + videoDownload.getKey() + ".html";
                    intent.putExtra("video_path", videoPath);
                    intent.putExtra("__intent_url__", "file:///android_asset/" + uri);
                } else {
                    intent.putExtra("__intent_url__", "file:///android_asset/data/subject_" + videoType.getSubject() + "_xiaoche/" + videoDownload.getKey() + ".html");
                }
                startActivity(intent);
                AppHelper.onEvent("科目二/三视频管理，播放：" + videoDownload.getTitle());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (downloadReceiver != null) {
            // Matches the registerReceiver call in onCreateView.
            getActivity().unregisterReceiver(downloadReceiver);
        }
    }

    /**
     * Sets the row's status to extracted (512) or extraction failed (1024) by download id. Intents
     * without a positive download_id are ignored. The new status stays in memory only.
     */
    private class DownloadResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            long downloadId = intent.getLongExtra("download_id", 0);
            if (downloadId > 0) {
                int status = 0;
                // The intent filter admits only the success and failure actions, so one of these
                // branches is taken.
                if ("com.zenranix.jiakao.android.ACTION_EXTRACTED_SUCCESS".equals(intent.getAction())) {
                    status = 512;
                } else if ("com.zenranix.jiakao.android.ACTION_EXTRACTED_FAILED".equals(intent.getAction())) {
                    status = 1024;
                }
                for (VideoDownload videoDownload : adapter.getData()) {
                    if (downloadId == videoDownload.getDownloadId()) {
                        videoDownload.setDownloadStatus(status);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Binds VideoDownload items to list rows and turns each status code into text, button icon,
     * progress bar and background.
     */
    private class VideoAdapter extends BaseListAdapter<VideoDownload> {

        public VideoAdapter(Context context) {
            super(context);
        }

        /**
         * Shared by getView and updateProgress. getView must assign it for the current row before
         * calling updateProgress, which reads it.
         */
        private ViewHolder holder;

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.video_list_item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Recycled rows still show the previous item's state, so every view is first reset to
            // the not-downloaded look before status-specific changes.
            convertView.setBackgroundColor(getResources().getColor(android.R.color.white));
            holder.downloadButton.setImageResource(R.drawable.jiakao_keer_icon_download_big);
            holder.statusText.setTextColor(Color.parseColor("#999999"));
            holder.statusText.setText("未下载");
            holder.durationText.setVisibility(View.GONE);
            holder.statusText.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            holder.downloadButton.setVisibility(View.VISIBLE);
            holder.progressContainer.setVisibility(View.GONE);
            final VideoDownload download = getItem(position);
            holder.mainTitle.setText(download.getTitle());
            if (videoType.equals(VideoType.SUBJECT_TOW_VIDEO))
                holder.videoImage.setImageResource(videoLogoKeer[position]);
            else holder.videoImage.setImageResource(videoLogoKesan[position]);
            // Statuses are checked in order: 1 waiting; any nonzero value made only of bits 2 and
            // 4 means waiting for network; 8 running; 16 paused; 32 extracting; any nonzero value
            // made only of bits 64, 128 and 256 (mask 0x1c0) means failed; 512 local; 1024
            // extraction failed. For example, 4 & 6 = 4 gives waiting for network, and 128 & 0x1c0
            // = 128 gives failed. A value such as 72 matches no branch and keeps the default look.
            if (download.getDownloadStatus() == 1) {
                holder.statusText.setText("等待");
                holder.downloadButton.setImageResource(R.drawable.jiakao_keer_icon_stop_big);
            } else if (download.getDownloadStatus() > 0
                    && (download.getDownloadStatus() & 6) == download.getDownloadStatus()) {
                // 状态只含等待网络的标志位
                StringBuilder sb = new StringBuilder();
                sb.append("等待网络重试...");
                // Debug builds append the raw status code to the label.
                if (AppRuntime.isDebug()) {
                    sb.append("，").append(download.getDownloadStatus());
                }
                holder.statusText.setText(sb.toString());
                holder.downloadButton.setVisibility(View.GONE);
            } else if (download.getDownloadStatus() == 8) {
                holder.downloadButton.setImageResource(R.drawable.jiakao_keer_icon_stop_big);
                updateProgress(download);
            } else if (download.getDownloadStatus() == 16) {
                holder.downloadButton.setImageResource(R.drawable.jiakao_keer_icon_play_big);
                updateProgress(download);
            } else if (download.getDownloadStatus() == 32) {
                holder.downloadButton.setVisibility(View.GONE);
                holder.progressContainer.setVisibility(View.GONE);
                holder.statusText.setText("解压中...");
            } else if (download.getDownloadStatus() > 0
                    && (download.getDownloadStatus() & 0x1c0) == download.getDownloadStatus()) {
                // 状态只含下载失败的标志位
                StringBuilder sb = new StringBuilder();
                sb.append("下载失败，请重试");
                if (AppRuntime.isDebug()) {
                    sb.append("，").append(download.getDownloadStatus());
                }
                holder.statusText.setText(sb.toString());
            } else if (download.getDownloadStatus() == 512) {
                // A local video gets a highlighted row, a white "local" badge and the duration
                // read from the asset, and loses its download controls.
                convertView.setBackgroundResource(R.drawable.bg_subject_item);
                holder.downloadButton.setVisibility(View.GONE);
                holder.progressContainer.setVisibility(View.GONE);
                holder.statusText.setTextColor(Color.parseColor("#ffffff"));
                holder.statusText.setText("本地");
                holder.statusText.setBackgroundResource(R.drawable.jiakao__rabbit_dialog_beautiful_btn_right);
                holder.durationText.setVisibility(View.VISIBLE);
                holder.durationText.setText(download.getDuration());
            } else if (download.getDownloadStatus() == 1024) {
                holder.statusText.setText("解压失败，请重试");
            }

            // A new listener on each bind captures this row's item and position. Statuses 0,
            // failed and 1024 start a download; 1 and 8 pause; 16 resumes; waiting for network, 32
            // and 512 do nothing.
            holder.downloadButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (download.getDownloadStatus() == 0) {
                        startDownload(position);
                    } else if (download.getDownloadStatus() == 8
                            || download.getDownloadStatus() == 1) {
                        pauseDownload(position);
                    } else if (download.getDownloadStatus() == 16) {
                        resumeDownload(position);
                    } else if (download.getDownloadStatus() > 0
                            && (download.getDownloadStatus() & 0x1c0) == download.getDownloadStatus()) {
                        startDownload(position);
                    } else if (download.getDownloadStatus() == 1024) {
                        startDownload(position);
                    }
                }
            });

            return convertView;
        }

        /**
         * Shows "current/total" text and sizes the bar by the current/total fraction of the
         * container width. Before the first layout the width is 0, so it is estimated as screen
         * width minus 124 dp. For example, 25 MB of 100 MB in a 600 px container gives a 150 px
         * bar.
         */
        private void updateProgress(VideoDownload download) {
            holder.statusText.setVisibility(View.VISIBLE);
            holder.progressContainer.setVisibility(View.VISIBLE);
            holder.statusText.setText(formatSize(download.getCurrentLength()) + "/" + formatSize(download.getTotalLength()));
            ViewGroup.LayoutParams layoutParams = holder.progressImage.getLayoutParams();
            int w = holder.progressContainer.getWidth();
            if (w == 0) {
                w = DisplayUtils.getCurrentDisplayMetrics().widthPixels - MiscUtils.dip2px(124);
            }
            layoutParams.width = (int) (download.getCurrentLength() * 1.0 / download.getTotalLength() * w);
        }

        /**
         * Uses 1024-based units with two decimals. For example, 500 gives "500B", 1536 gives
         * "1.50KB", and 3,145,728 gives "3.00MB". Zero or negative sizes give a bare "0" with no
         * unit.
         */
        private String formatSize(long size) {
            String result;
            if (size <= 0) {
                result = "0";
            } else if (size < 1024) {
                result = size + "B";
            } else if (size < 1024 * 1024) {
                result = MiscUtils.formatDecimal(size * 1.0 / 1024, "0.00") + "KB";
            } else if (size < 1024 * 1024 * 1024) {
                result = MiscUtils.formatDecimal(size * 1.0 / 1024 / 1024, "0.00") + "MB";
            } else {
                result = MiscUtils.formatDecimal(size * 1.0 / 1024 / 1024 / 1024, "0.00") + "GB";
            }
            return result;
        }

        /**
         * Caches the row's child views so each bind avoids repeated findViewById calls.
         */
        public class ViewHolder {
            public final View root;
            public final ImageView videoImage;
            public final TextView mainTitle;
            public final ImageView downloadButton;
            public final TextView statusText;
            public final TextView durationText;
            public final RelativeLayout ke2Panel;

            public final View progressImage;    // 下载进度条
            public final FrameLayout progressContainer; // 下载进度容器

            public ViewHolder(View view) {
                videoImage = (ImageView) view.findViewById(R.id.img_video);
                downloadButton = (ImageView) view.findViewById(R.id.video_download_btn);
                mainTitle = (TextView) view.findViewById(R.id.txt_video_main);
                statusText = (TextView) view.findViewById(R.id.txt_video_sub);
                durationText = (TextView) view.findViewById(R.id.txt_video_duration);
                progressImage = view.findViewById(R.id.video_progress_image);
                progressContainer = (FrameLayout) view.findViewById(R.id.video_progress_container);
                ke2Panel = (RelativeLayout) view.findViewById(R.id.video_ke2_panel);
                this.root = view;
            }
        }
    }

    /**
     * Called by confirmNetworkThenRun with 1 on wifi or 3 after the user confirms on another
     * network type; the value goes to setAllowNetworkType on each request.
     */
    private interface NetworkChoiceCallback {
        void onNetworkTypeChosen(int allowedNetworkType);
    }
}
