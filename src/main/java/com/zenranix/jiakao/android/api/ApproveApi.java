package com.zenranix.jiakao.android.api;

import cn.mucang.android.core.api.BaseApi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zenranix.jiakao.android.data.ApproveResult;
import com.zenranix.jiakao.android.data.UserInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * The pass-guarantee ("保过") approval server: the user's approval state and the application.
 * Answers {"success": true, "data": ...}. The host is the core.api setting. Blocking: call from a
 * worker thread.
 */
public class ApproveApi extends BaseApi {

    /**
     * The approval state of one bank (car style and subject codes) for the signed-in user; extra is
     * the applicant's stored form fields. Null when the server gives none.
     */
    public ApproveResult requestApproveResult(String authToken, String carStyle, String kemuStyle, String extra) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("authToken", authToken);
        params.put("carStyle", carStyle);
        params.put("kemuStyle", kemuStyle);
        // A null extra is sent as an empty value rather than left out.
        params.put("extra", extra == null ? "" : extra);
        try {
            JSONObject json = JSON.parseObject(httpPost("/api/open/approve/result.htm", params));
            // success false, a missing data object or any exception all give null; the error is
            // only printed.
            if (json != null && json.getBooleanValue("success") && json.getJSONObject("data") != null) {
                return json.getJSONObject("data").toJavaObject(ApproveResult.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends the application form; true when the server accepted it.
     */
    public boolean submit(UserInfo userInfo) {
        Map<String, String> params = new HashMap<String, String>();
        // The whole form goes as one JSON string in the field data.
        params.put("data", JSON.toJSONString(userInfo));
        try {
            JSONObject json = JSON.parseObject(httpPost("/api/open/approve/submit.htm", params));
            // Any exception gives false, the same as a refusal.
            return json != null && json.getBooleanValue("success");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
