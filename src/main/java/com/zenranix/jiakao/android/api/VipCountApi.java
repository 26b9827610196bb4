package com.zenranix.jiakao.android.api;

import cn.mucang.android.core.api.BaseApi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Number of VIP users: GET {host}/api/open/vip/count.htm, answer {"success": true, "data": n}.
 * The host is the core.api setting. Blocking: call from a worker thread.
 */
public class VipCountApi extends BaseApi {

    /** 0 when the server gives no count. */
    public int fetchVipUserCount() {
        try {
            JSONObject json = JSON.parseObject(httpGet("/api/open/vip/count.htm"));
            if (json != null && json.getBooleanValue("success")) {
                // A missing data field gives 0, the same as no count.
                return json.getIntValue("data");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
