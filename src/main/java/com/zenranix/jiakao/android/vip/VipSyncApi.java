package com.zenranix.jiakao.android.vip;

import android.net.Uri;

import cn.mucang.android.core.api.BaseApi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * VIP status server (host from the core.api setting). Blocking: call from a worker thread. The
 * server answers JSON {"success": true, "data": {"kemu1": bool, "kemu4": bool}}; without such an
 * answer the user is not VIP.
 */
public class VipSyncApi extends BaseApi {

    public interface VipQueryCallback {
        void onQueryResult(boolean kemu1Vip, boolean kemu4Vip);
    }

    /** A web page of the VIP server: the core.api host plus path. */
    public static String pageUrl(String path) {
        // An instance is made only to read the configured API host.
        return new VipSyncApi().getApiHost() + path;
    }

    /** Calls back on this thread; any failure reports not VIP. */
    public void queryVipStatus(String authToken, VipQueryCallback callback) {
        boolean kemu1 = false;
        boolean kemu4 = false;
        try {
            // Signed out: nobody to ask about, so not VIP.
            JSONObject json = authToken == null ? null : JSON.parseObject(httpGet("/api/open/vip/status.htm?authToken=" + Uri.encode(authToken)));
            // A failed answer, or one without data, leaves both subjects at not VIP.
            JSONObject data = json != null && json.getBooleanValue("success") ? json.getJSONObject("data") : null;
            if (data != null) {
                // fastjson's getBooleanValue gives false for a missing or null key.
                kemu1 = data.getBooleanValue("kemu1");
                kemu4 = data.getBooleanValue("kemu4");
            }
        } catch (Exception e) {
            // Network and parse errors are only logged; the callback still runs, with false for
            // both.
            e.printStackTrace();
        }
        // A null callback is allowed; the request is still made.
        if (callback != null) {
            callback.onQueryResult(kemu1, kemu4);
        }
    }

    /** Tells the server which subjects a completed share unlocked; a failure is only logged. */
    public void uploadShareRights(String authToken, boolean kemu1, boolean kemu4) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("authToken", authToken);
        params.put("kemu1", String.valueOf(kemu1));
        params.put("kemu4", String.valueOf(kemu4));
        try {
            // Nothing is returned, so callers never learn whether the server took the rights.
            httpPost("/api/open/vip/share-rights.htm", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
