// Stand-in for the sync SDK's SyncManager: keeps resume positions and pending records on the device; no sync server.
package cn.mucang.android.synchronization;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import cn.mucang.android.core.config.AppRuntime;
import cn.mucang.android.core.utils.MiscUtils;
import cn.mucang.android.synchronization.data.Action;
import cn.mucang.android.synchronization.data.SyncProgressListener;
import cn.mucang.android.synchronization.data.SyncResult;
import cn.mucang.android.synchronization.style.CarStyle;
import cn.mucang.android.synchronization.style.KemuStyle;
import cn.mucang.android.synchronization.type.ActionType;

import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

/**
 * Resume positions live in the preferences file "sync_manager_index". Records wait for a sync in
 * "sync_manager_records", keyed "type|kemu|car|questionId": counts add up, and for favorites and
 * wrong questions the latest Action wins. With no sync server, sync() reports those records and fails.
 */
public class SyncManager {

    private static final String INDEX_PREFS = "sync_manager_index";
    private static final String RECORD_PREFS = "sync_manager_records";
    private static final SyncManager INSTANCE = new SyncManager();

    private volatile boolean stopped;

    public static SyncManager getInstance() {
        return INSTANCE;
    }

    // ---- sync ----

    /** Starts a sync in the background. */
    public void sync(final Activity activity) {
        AppRuntime.execute(new Runnable() {
            @Override
            public void run() {
                sync(activity, null, KemuStyle.KEMU_NULL, false, null, false);
            }
        });
    }

    /**
     * Blocking: goes through the kept records, reporting progress, then completion. There is no
     * server to send them to, so they stay kept and the result is a failure.
     */
    public SyncResult sync(Activity activity, CarStyle carStyle, KemuStyle kemuStyle, boolean full,
                           SyncProgressListener listener, boolean showProgress) {
        // carStyle, kemuStyle, full and showProgress are ignored in this stub, so every kept
        // record is counted whatever its car type or subject, and none is sent or removed.
        stopped = false;
        Set<String> keys = prefs(RECORD_PREFS).getAll().keySet();
        int total = keys.size();
        int done = 0;
        int reported = -1;
        for (String ignored : keys) {
            if (stopped) {
                break;
            }
            done++;
            int percent = done * 100 / total;
            if (listener != null && percent != reported) {
                reported = percent;
                listener.onProgress(percent);
            }
        }
        if (listener != null) {
            if (total == 0) {
                listener.onProgress(100);
            }
            listener.onComplete();
        }
        if (stopped) {
            return new SyncResult(false, "同步已取消");
        }
        return new SyncResult(false, "暂无同步服务，" + total + "条记录已保存在本机");
    }

    public void stopSync() {
        stopped = true;
    }

    /** The last successful sync; none has ever succeeded, so null. */
    public Date getLastSyncTime(CarStyle carStyle) {
        return null;
    }

    // ---- records ----

    public void addErrorRecord(String questionId, KemuStyle kemuStyle, CarStyle carStyle) {
        addCount(ActionType.ERROR_COUNT, questionId, kemuStyle, carStyle);
    }

    public void addRightRecord(String questionId, KemuStyle kemuStyle, CarStyle carStyle) {
        addCount(ActionType.RIGHT_COUNT, questionId, kemuStyle, carStyle);
    }

    public void syncErrorQuestion(String questionId, Action action, KemuStyle kemuStyle, CarStyle carStyle) {
        prefs(RECORD_PREFS).edit()
                .putString(recordKey(ActionType.ERROR, questionId, kemuStyle, carStyle), action.getAction()).apply();
    }

    public void syncFavorite(String questionId, Action action, KemuStyle kemuStyle, CarStyle carStyle) {
        prefs(RECORD_PREFS).edit()
                .putString(recordKey(ActionType.FAVOR, questionId, kemuStyle, carStyle), action.getAction()).apply();
    }

    public void clearFavorites(ArrayList<String> questionIds, CarStyle carStyle, KemuStyle kemuStyle) {
        deleteAll(ActionType.FAVOR, questionIds, kemuStyle, carStyle);
    }

    public void clearErrorQuestions(ArrayList<String> questionIds, CarStyle carStyle, KemuStyle kemuStyle) {
        deleteAll(ActionType.ERROR, questionIds, kemuStyle, carStyle);
    }

    private synchronized void addCount(ActionType type, String questionId, KemuStyle kemuStyle, CarStyle carStyle) {
        SharedPreferences prefs = prefs(RECORD_PREFS);
        String key = recordKey(type, questionId, kemuStyle, carStyle);
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply();
    }

    private void deleteAll(ActionType type, ArrayList<String> questionIds, KemuStyle kemuStyle, CarStyle carStyle) {
        if (questionIds == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs(RECORD_PREFS).edit();
        for (String id : questionIds) {
            editor.putString(recordKey(type, id, kemuStyle, carStyle), Action.DELETE.getAction());
        }
        editor.apply();
    }

    private static String recordKey(ActionType type, String questionId, KemuStyle kemuStyle, CarStyle carStyle) {
        return type.getType() + "|" + code(kemuStyle) + "|" + code(carStyle) + "|" + questionId;
    }

    // ---- resume positions: each get*Index reads what its sync*Index wrote, 0 when none ----

    public int getLastIndex(String chapterId, CarStyle carStyle) {
        return getIndex("chapter|" + code(carStyle) + "|" + chapterId);
    }

    public void syncChapterIndex(String index, String chapterId, CarStyle carStyle) {
        putIndex("chapter|" + code(carStyle) + "|" + chapterId, index);
    }

    public int getOrderPracticeIndex(KemuStyle kemuStyle, CarStyle carStyle) {
        return getIndex(indexKey("order", kemuStyle, carStyle, null));
    }

    public void syncMode2Index(String index, KemuStyle kemuStyle, CarStyle carStyle) {
        putIndex(indexKey("order", kemuStyle, carStyle, null), index);
    }

    public int getProgressIndex(String tagId, KemuStyle kemuStyle, CarStyle carStyle) {
        return getIndex(indexKey("tag", kemuStyle, carStyle, tagId));
    }

    public void syncTagIndex(String index, String tagId, KemuStyle kemuStyle, CarStyle carStyle) {
        putIndex(indexKey("tag", kemuStyle, carStyle, tagId), index);
    }

    public int getKnowledgeIndex(String knowledgeId, KemuStyle kemuStyle, CarStyle carStyle) {
        return getIndex(indexKey("knowledge", kemuStyle, carStyle, knowledgeId));
    }

    public void syncKnowledgeIndex(String index, String knowledgeId, KemuStyle kemuStyle, CarStyle carStyle) {
        putIndex(indexKey("knowledge", kemuStyle, carStyle, knowledgeId), index);
    }

    public int getVipKnowledgeIndex(String knowledgeId, KemuStyle kemuStyle, CarStyle carStyle) {
        return getIndex(indexKey("vip_knowledge", kemuStyle, carStyle, knowledgeId));
    }

    public void syncVipKnowledgeIndex(String index, String knowledgeId, KemuStyle kemuStyle, CarStyle carStyle) {
        putIndex(indexKey("vip_knowledge", kemuStyle, carStyle, knowledgeId), index);
    }

    /** VIP difficult questions (practice mode 10), written by syncVipIndex. */
    public int getDifficultIndex(KemuStyle kemuStyle, CarStyle carStyle) {
        return getIndex(indexKey("vip_difficult", kemuStyle, carStyle, null));
    }

    public void syncVipIndex(String index, KemuStyle kemuStyle, CarStyle carStyle) {
        putIndex(indexKey("vip_difficult", kemuStyle, carStyle, null), index);
    }

    /** VIP fallible questions (practice mode 13), written by syncMode13Index. */
    public int getFallibleIndex(KemuStyle kemuStyle, CarStyle carStyle) {
        return getIndex(indexKey("vip_fallible", kemuStyle, carStyle, null));
    }

    public void syncMode13Index(String index, KemuStyle kemuStyle, CarStyle carStyle) {
        putIndex(indexKey("vip_fallible", kemuStyle, carStyle, null), index);
    }

    private static String indexKey(String kind, KemuStyle kemuStyle, CarStyle carStyle, String id) {
        return kind + "|" + code(kemuStyle) + "|" + code(carStyle) + (id == null ? "" : "|" + id);
    }

    private int getIndex(String key) {
        return prefs(INDEX_PREFS).getInt(key, 0);
    }

    private void putIndex(String key, String index) {
        prefs(INDEX_PREFS).edit().putInt(key, MiscUtils.parseInt(index, 0)).apply();
    }

    private static String code(KemuStyle kemuStyle) {
        return kemuStyle == null ? "" : kemuStyle.getKemuStyle();
    }

    private static String code(CarStyle carStyle) {
        return carStyle == null ? "" : carStyle.getCarStyle();
    }

    private static SharedPreferences prefs(String file) {
        return AppRuntime.getContext().getSharedPreferences(file, Context.MODE_PRIVATE);
    }
}
