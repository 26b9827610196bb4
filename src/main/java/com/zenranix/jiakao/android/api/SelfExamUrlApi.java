package com.zenranix.jiakao.android.api;

import cn.mucang.android.core.api.BaseApi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Address of the self-study exam page of a subject: GET {host}/api/open/self-exam/url.htm?kemu=k,
 * answer {"success": true, "data": "page url"}. The host is the core.api setting. Blocking: call
 * from a worker thread.
 */
public class SelfExamUrlApi extends BaseApi {

    /** The page URL for subject kemu ("1".."4"), or null when the server gives none. */
    public String getExamUrl(String kemu) {
        try {
            // kemu is appended to the query as given.
            JSONObject json = JSON.parseObject(httpGet("/api/open/self-exam/url.htm?kemu=" + kemu));
            if (json != null && json.getBooleanValue("success")) {
                // A missing data field gives null.
                return json.getString("data");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
