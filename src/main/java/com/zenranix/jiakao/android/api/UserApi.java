package com.zenranix.jiakao.android.api;

import cn.mucang.android.core.api.BaseApi;

/**
 * Pushes the profile fields to a subject's exam server (host from ScoreApi.getHost). Blocking:
 * call from a worker thread.
 */
public class UserApi extends BaseApi {

    private String host;

    /**
     * GET host + url (path and query); the server's answer text. A null host means the core.api
     * host setting.
     */
    public String updateUser(String host, String url) throws Exception {
        // Stays on the instance for later calls; a null host falls back to the setting.
        this.host = host;
        return httpGet(url);
    }

    @Override
    protected String getApiHost() {
        return host != null ? host : super.getApiHost();
    }
}
