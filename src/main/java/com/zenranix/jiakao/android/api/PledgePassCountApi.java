package com.zenranix.jiakao.android.api;

import cn.mucang.android.core.api.BaseApi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zenranix.jiakao.android.data.VIPUser;

import java.util.List;

/**
 * Users who got the pass pledge, a page per call: GET {host}/api/open/vip/pledge-pass-users.htm?page=n,
 * answer {"success": true, "data": {"total": n, "list": [VIPUser...]}}. The host is the core.api
 * setting. Blocking: call from a worker thread.
 */
public class PledgePassCountApi extends BaseApi {

    /** The next page to ask for; it moves on only after a page with users. */
    private static int nextPage = 1;

    /** The next page of users (null when the server gives none); sets VIPUser.count to the total. */
    public List<VIPUser> fetchPledgePassUsers() {
        try {
            // The page number is static, so all instances share one paging position.
            JSONObject json = JSON.parseObject(httpGet("/api/open/vip/pledge-pass-users.htm?page=" + nextPage));
            JSONObject data = json != null && json.getBooleanValue("success") ? json.getJSONObject("data") : null;
            if (data != null && data.getJSONArray("list") != null) {
                List<VIPUser> users = data.getJSONArray("list").toJavaList(VIPUser.class);
                // The total replaces VIPUser.count on every successful page.
                VIPUser.count = data.getIntValue("total");
                // An empty page leaves nextPage as it is, so the next call asks for the same page
                // again.
                if (!users.isEmpty()) {
                    nextPage++;
                }
                return users;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
