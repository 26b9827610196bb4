package com.zenranix.jiakao.android.api;

import cn.mucang.android.core.api.BaseApi;
import cn.mucang.android.core.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Download statistics of the teaching videos: POST {host}/api/open/video/report.htm with the form
 * fields key and success (true/false). The host is the core.api setting. Call off the UI thread.
 */
public class VideoDownloadApi extends BaseApi {

    /** Failures are logged and dropped: statistics never block a download. */
    public void reportDownloadResult(String key, boolean success) {
        Map<String, String> params = new HashMap<>();
        params.put("key", key);
        // Sent as "true" or "false".
        params.put("success", String.valueOf(success));
        try {
            httpPost("/api/open/video/report.htm", params);
        } catch (Exception e) {
            LogUtils.w("VideoDownloadApi", "report failed: " + e);
        }
    }
}
