/*
 * Static helpers for the VIP feature. The kemu 1 and kemu 4 VIP flags and the exam-reminder state
 * are stored in shared preferences opened with MODE_MULTI_PROCESS, and saving either VIP flag as
 * true also turns the reminder on and starts VIPRemindService. The reminder check combines the
 * last selected subject, the stored switch and the time of the last reminder. Other helpers open
 * the VIP web page for the current subject, run a VIP status query on a background thread, and
 * collect recent passing exam scores against a pass mark that depends on the style.
 */
package com.zenranix.jiakao.android.vip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cn.mucang.android.core.config.AppRuntime;
import cn.mucang.android.core.utils.MiscUtils;
import cn.mucang.android.synchronization.style.KemuStyle;

import com.zenranix.jiakao.android.VIPWebView;
import com.zenranix.jiakao.android.data.ExamRecord;
import com.zenranix.jiakao.android.data.Question;
import com.zenranix.jiakao.android.database.PracticeStore;
import com.zenranix.jiakao.android.jupiter.subject.SubjectStatus;
import com.zenranix.jiakao.android.jupiter.subject.SubjectStatusStore;
import com.zenranix.jiakao.android.service.VIPRemindService;
import com.zenranix.jiakao.android.utils.AppHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class VipHelper {
    public static void fetchDataAsync(final String data, final VipSyncApi.VipQueryCallback callback) {
        AppRuntime.execute(new Runnable() {
            @Override
            public void run() {
                // The callback is handed straight to queryVipStatus; this method only moves the
                // call off the calling thread.
                new VipSyncApi().queryVipStatus(data, callback);
            }
        });
    }

    public static void saveKemu1Vip(Context context, boolean kemu1Vip) {
        try {
            // commit writes synchronously. Any exception, including one from the encoding step, is
            // caught and printed before anything is written, so the flag and the reminder stay
            // untouched.
            SharedPreferences.Editor editor = context.getSharedPreferences("setting.db", Context.MODE_MULTI_PROCESS).edit();
            editor.putString("smallKemu1VIP", toEncodedBooleanString(kemu1Vip));
            editor.commit();
            // Only saving true touches the reminder; saving false leaves it as it was.
            if (kemu1Vip) {
                setVipExamRemind(context, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isKemu1Vip(Context context) {
        try {
            SharedPreferences sp = context.getSharedPreferences("setting.db", Context.MODE_MULTI_PROCESS);
            // A missing key reads as "", which decodeBooleanString turns into "false". Any decoded
            // text other than "true" (case ignored) parses as false.
            return Boolean.parseBoolean(decodeBooleanString(sp.getString("smallKemu1VIP", "")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void saveKemu4Vip(Context context, boolean kemu4Vip) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences("setting.db", Context.MODE_MULTI_PROCESS).edit();
            editor.putString("smallKemu4VIP", toEncodedBooleanString(kemu4Vip));
            editor.commit();
            if (kemu4Vip) {
                setVipExamRemind(context, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isKemu4Vip(Context context) {
        try {
            SharedPreferences sp = context.getSharedPreferences("setting.db", Context.MODE_MULTI_PROCESS);
            return Boolean.parseBoolean(decodeBooleanString(sp.getString("smallKemu4VIP", "")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void setVipExamRemind(Context context, boolean isOn) {
        SharedPreferences sp = context.getSharedPreferences("new_questions_first_login", Context.MODE_MULTI_PROCESS);
        // apply writes asynchronously. The service is started only when the reminder is switched
        // on, and switching it off does not stop it here.
        sp.edit().putBoolean("vip_exam_remind_status", isOn).apply();
        if (isOn) {
            Intent intent = new Intent(context, VIPRemindService.class);
            context.startService(intent);
        }
    }

    public static boolean isVipExamRemindOn(Context context) {
        SharedPreferences sp = context.getSharedPreferences("new_questions_first_login", Context.MODE_MULTI_PROCESS);
        return sp.getBoolean("vip_exam_remind_status", false);
    }

    public static void saveVipExamRemindTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences("new_questions_first_login", Context.MODE_MULTI_PROCESS);
        sp.edit().putLong("last_vip_exam_remind_time", System.currentTimeMillis()).apply();
    }

    public static long getLastVipExamRemindTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences("new_questions_first_login", Context.MODE_MULTI_PROCESS);
        // Returns 0 when nothing has been saved, so the first check compares today with the start
        // of the epoch.
        return sp.getLong("last_vip_exam_remind_time", 0);
    }

    public static boolean shouldShowVipExamRemind(Context context) {
        if (!isVipSubject()) {
            return false;
        }
        long lastRemindTime = getLastVipExamRemindTime(context);
        Calendar today = Calendar.getInstance();
        Calendar lastSavedDay = Calendar.getInstance();
        lastSavedDay.setTimeInMillis(lastRemindTime);
        // The reminder is due only when the switch is on and AppHelper.isOutsideDayRange, given a
        // range of 2, reports that today falls outside it relative to the last reminder day.
        return isVipExamRemindOn(context) && AppHelper.isOutsideDayRange(2, today, lastSavedDay);
    }

    public static boolean isVipSubject() {
        SubjectStatus lastSelectedSubject = SubjectStatusStore.getLastSubjectStatus();
        // An unsigned subject status counts as a VIP subject as well as kemu 1 and kemu 4.
        return lastSelectedSubject == SubjectStatus.kemu1
                || lastSelectedSubject == SubjectStatus.kemu4
                || lastSelectedSubject == SubjectStatus.unsigned;
    }

    public static void openVipWebView(Activity activity) {
        // Any kemu style other than KEMU_1 opens the kemu 4 page.
        String url = (AppHelper.getKemuStyle2() == KemuStyle.KEMU_1
                ? VipSyncApi.pageUrl("/vip/kemu1.html?shareProduct=jiakaobaodian&shareKey=jiakaobaodian-kemu1VIP")
                : VipSyncApi.pageUrl("/vip/kemu4.html?shareProduct=jiakaobaodian&shareKey=jiakaobaodian-kemu4VIP"));
        Intent intent = new Intent(activity, VIPWebView.class);
        intent.putExtra("__intent_url__", url);
        intent.putExtra("__intent_title__", "名师题库免费送");
        intent.putExtra("base_page_name", "名师题库免费送");
        activity.startActivity(intent);
    }

    private static String toEncodedBooleanString(boolean b) throws Exception {
        String str = String.valueOf(b);
        // The stored value is the text "true" or "false" run through Question.decodeString over
        // its UTF-8 bytes; decodeBooleanString applies the same call when reading it back.
        return Question.decodeString(str.getBytes("UTF-8"));
    }

    private static String decodeBooleanString(String str) throws Exception {
        return MiscUtils.isEmpty(str) ? "false" : Question.decodeString(str.getBytes("UTF-8"));
    }

    public static List<Integer> getRecentQualifiedResults(int kemuStyle) {
        List<ExamRecord> records = PracticeStore.getExamRecords();
        // The records are reversed in place before the scan, so the scan starts from the end of
        // the store's order.
        Collections.reverse(records);
        int passScore = getPassScore(kemuStyle);
        List<Integer> resultList = new ArrayList<Integer>();
        for (ExamRecord r : records) {
            if (r.getResult() >= passScore) {
                // At most 6 scores are collected; the loop stops once six are found.
                if (resultList.size() >= 6) {
                    break;
                }
                // Example: kemuStyle 1 gives a pass mark of 90, so reversed scores 92, 85, 96
                // yield [92, 96].
                resultList.add(r.getResult());
            }
        }
        return resultList;
    }

    public static int getPassScore(int kemuStyle) {
        // Styles 4, 5 and 7 pass at 80; every other style passes at 90.
        return kemuStyle == 4
                || kemuStyle == 5
                || kemuStyle == 7 ? 80 : 90;
    }
}
