package com.zenranix.jiakao.android.api;

import cn.mucang.android.core.api.BaseApi;
import cn.mucang.android.core.utils.MiscUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zenranix.jiakao.android.utils.CommonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Exam score server. Blocking: call from a worker thread. The server answers JSON with a boolean
 * "success".
 */
public class ScoreApi extends BaseApi {

    private String host;

    /**
     * The server of one subject ("ke1", "ke3" or "zige"): the system property
     * "exam.host.&lt;subject&gt;", else the core.api host setting.
     */
    public static String getHost(String subject) {
        String host = System.getProperty("exam.host." + subject);
        // A missing or empty property falls back. A fresh ScoreApi has a null host, so its
        // getApiHost gives the setting.
        return MiscUtils.isEmpty(host) ? new ScoreApi().getApiHost() : host;
    }

    /**
     * GET host + url (path and query); true when the server answers success. A null host means
     * the core.api host setting.
     */
    public boolean submitScore(String host, String url) throws Exception {
        // Stays on the instance: later calls on it use this host too, until another call sets it.
        this.host = host;
        // Errors go to the caller, unlike submitIds.
        JSONObject json = JSON.parseObject(httpGet(url));
        return json != null && json.getBooleanValue("success");
    }

    /**
     * Posts the ids answered right and wrong, comma-separated, with the user id. A failure is only
     * logged.
     */
    public void submitIds(List<Integer> success, List<Integer> error) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", CommonUtils.getUserId());
        // For example, ids 3 and 7 are sent as "3,7".
        params.put("rightIds", CommonUtils.joinIntegers(success));
        params.put("errorIds", CommonUtils.joinIntegers(error));
        try {
            httpPost("/api/open/question/submit.htm", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getApiHost() {
        // A null host means the core.api setting from BaseApi.
        return host != null ? host : super.getApiHost();
    }
}
