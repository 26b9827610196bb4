/*
 * addQuestions appends answered questions, tagged with the current car and subject style, to one
 * JSON array stored under a single preference key. uploadStatistics sends that array to the server
 * on a worker thread and trims what was accepted. The instance monitor guards each
 * read-modify-write of the stored array. uploadLock lets only one upload run at a time, so the
 * same records are not sent twice in parallel.
 */
package com.zenranix.jiakao.android.practice_statistics;

import android.content.Context;
import android.content.SharedPreferences;

import cn.mucang.android.core.api.BaseApi;
import cn.mucang.android.core.config.AppRuntime;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zenranix.jiakao.android.practice_statistics.data.QuestionRecord;
import com.zenranix.jiakao.android.utils.AppHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the answered questions (id, practice or exam, right or wrong, bank) in preferences until
 * the statistics server has accepted them, so they survive a restart or a failed upload.
 */
public class PracticeStatisticsManager {

    private static final String PREFS = "practice_statistics";
    private static final String KEY_PENDING = "pending";
    /**
     * Created lazily on the first getInstance; the synchronized getter keeps it single.
     */
    private static PracticeStatisticsManager instance;
    private final Object uploadLock = new Object();

    public static synchronized PracticeStatisticsManager getInstance() {
        if (instance == null) {
            instance = new PracticeStatisticsManager();
        }
        return instance;
    }

    private PracticeStatisticsManager() {
    }

    /**
     * Records without a type or status are skipped.
     */
    public synchronized void addQuestions(List<QuestionRecord> records) {
        // Load, append and save all run under the instance lock, so concurrent callers don't
        // overwrite each other's records.
        JSONArray pending = loadPending();
        String carStyle = AppHelper.getCarStyle2().getCarStyle();
        String kemuStyle = AppHelper.getKemuStyle2().getKemuStyle();
        for (QuestionRecord record : records) {
            if (record == null || record.getType() == null || record.getStatus() == null) {
                continue;
            }
            JSONObject item = new JSONObject();
            item.put("questionId", record.getQuestionId());
            item.put("type", record.getType().type);
            item.put("status", record.getStatus().status);
            item.put("carStyle", carStyle);
            item.put("kemuStyle", kemuStyle);
            pending.add(item);
        }
        savePending(pending);
    }

    /**
     * Sends what is stored, on a worker thread; the records sent are dropped once the server
     * accepted them.
     */
    public void uploadStatistics() {
        AppRuntime.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (uploadLock) {
                    String data;
                    int count;
                    // Snapshot of the data and of how many records are sent; the instance lock is
                    // released for the network call so addQuestions can keep appending.
                    synchronized (PracticeStatisticsManager.this) {
                        JSONArray pending = loadPending();
                        count = pending.size();
                        data = pending.toJSONString();
                    }
                    // Nothing stored, or a failed upload, leaves every record stored for the next
                    // attempt.
                    if (count == 0 || !new StatisticsApi().upload(data)) {
                        return;
                    }
                    synchronized (PracticeStatisticsManager.this) {
                        // Reloaded because records may have been appended meanwhile, and only the
                        // first count are dropped: 5 sent and 2 added during the upload leaves
                        // exactly those 2.
                        JSONArray pending = loadPending();
                        savePending(new JSONArray(new ArrayList<Object>(pending.subList(count, pending.size()))));
                    }
                }
            }
        });
    }

    private SharedPreferences prefs() {
        return AppRuntime.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private JSONArray loadPending() {
        JSONArray pending = JSON.parseArray(prefs().getString(KEY_PENDING, "[]"));
        // A null parse result becomes an empty array, so callers can always append to it.
        return pending == null ? new JSONArray() : pending;
    }

    private void savePending(JSONArray pending) {
        // commit writes synchronously before returning.
        prefs().edit().putString(KEY_PENDING, pending.toJSONString()).commit();
    }

    private static class StatisticsApi extends BaseApi {

        boolean upload(String data) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("data", data);
            try {
                JSONObject json = JSON.parseObject(httpPost("/api/open/statistics/question.htm", params));
                // Accepted only when the reply has success true; any exception counts as a
                // failure.
                return json != null && json.getBooleanValue("success");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }
}
