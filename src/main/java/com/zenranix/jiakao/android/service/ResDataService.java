package com.zenranix.jiakao.android.service;

import cn.mucang.android.core.api.BaseApi;
import cn.mucang.android.core.utils.LogUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.zenranix.jiakao.android.data.ResData;

import java.util.List;

/**
 * The server's list of video packages of a subject: GET
 * {host}/api/open/video/res-data.htm?subject=kemuer|kemusan answers
 * {"data":[{"key":..,"url":..,"md5":..,"fileSize":..,"version":..}]}. The host is the core.api
 * setting. Call off the UI thread.
 */
public class ResDataService extends BaseApi {

    /** The packages, or null when the server can't be reached or answers nothing usable. */
    public List<ResData> fetchResData(String subject) {
        try {
            // An empty answer makes parseObject return null, and the NullPointerException that
            // follows ends up in the catch below, which returns null.
            JSONArray data = JSON.parseObject(httpGet("/api/open/video/res-data.htm?subject=" + subject))
                    .getJSONArray("data");
            // A body without a "data" array also gives null, not an empty list.
            return data == null ? null : data.toJavaList(ResData.class);
        } catch (Exception e) {
            LogUtils.w("ResDataService", "fetch failed: " + e);
            return null;
        }
    }
}
