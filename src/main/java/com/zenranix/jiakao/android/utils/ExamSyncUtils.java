/*
 * Uploads the user's profile and exam scores to score servers chosen per subject. sync first posts
 * the profile for each subject on its own thread, then, for a logged-in user, queues an upload of
 * the best unsynced score per subject; syncScoreById uploads a single record instead. Score
 * uploads read exam_record rows from the practice store, build a query string of URL-encoded
 * fields, and mark that subject's records synced after a successful submit. Every query closes its
 * cursor and calls PracticeStore.close when done.
 */
package com.zenranix.jiakao.android.utils;

import android.database.Cursor;

import cn.mucang.android.account.AccountManager;
import cn.mucang.android.account.data.AuthUser;
import cn.mucang.android.core.config.AppRuntime;
import cn.mucang.android.core.utils.DisplayUtils;
import cn.mucang.android.core.utils.MiscUtils;
import cn.mucang.android.synchronization.SyncManager;
import cn.mucang.android.synchronization.style.KemuStyle;

import com.zenranix.jiakao.android.api.ScoreApi;
import com.zenranix.jiakao.android.api.UserApi;
import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.data.UserProfile;
import com.zenranix.jiakao.android.database.PracticeStore;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ExamSyncUtils {
    /**
     * 同步用户信息和考试成绩
     */
    public static void sync() {
        syncUserInfoAll();
        // Neither step waits for its uploads: profile posts run on new threads, and the score
        // upload is handed to AppRuntime.execute.
        syncExamRecords();
    }

    /**
     * The wrong-question records are kept by the sync SDK; a logged-in user's pending records are
     * synced in the background.
     */
    public static void syncErrorRecords() {
        if (AccountManager.getInstance().getCurrentUser() != null) {
            SyncManager.getInstance().sync(null);
        }
    }

    /**
     * The saved exam_record row as JSON text (column name to value), or null when there is none.
     */
    public static String buildExamData(int examId) {
        Cursor cursor = null;
        try {
            cursor = PracticeStore.getDatabase().rawQuery("select * from exam_record where _id=?", new String[]{String.valueOf(examId)});
            if (cursor.moveToNext()) {
                JSONObject json = new JSONObject();
                // Every column is read as a string whatever its stored type, and only the first
                // matching row is used.
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    json.put(cursor.getColumnName(i), cursor.getString(i));
                }
                return json.toJSONString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DisplayUtils.closeCursor(cursor);
            PracticeStore.close();
        }
        return null;
    }

    /**
     * 同步用户信息
     */
    public static void syncUserInfoAll() {
        UserProfile userProfile = MyApplication.getInstance().getSettings();
        // Runs only while the profile is marked unsynced; the three posts send exam type codes 1,
        // 4 and 5 to the ke1, ke3 and zige hosts.
        if (!userProfile.isUserInfoSynced()) {
            String host1 = ScoreApi.getHost("ke1");
            updateUserInfo(host1, "1");

            String host3 = ScoreApi.getHost("ke3");
            updateUserInfo(host3, "4");

            String hostZige = ScoreApi.getHost("zige");
            updateUserInfo(hostZige, "5");
        }
    }

    /**
     * Each call starts its own thread, which builds the update query, sends it to the host and
     * saves the server's reply into the settings; a failure is printed and nothing is stored.
     */
    private static void updateUserInfo(final String host, final String examType) {
        new Thread() {
            @Override
            public void run() {
                UserProfile settings = MyApplication.getInstance().getSettings();

                AuthUser authUser = AccountManager.getInstance().getCurrentUser();
                // Without a logged-in user, the default avatar is sent in place of an account
                // avatar.
                String avatar = authUser == null ? settings.getDefaultAvatar() + "" : authUser.getAvatar();
                try {
                    // Gender is 0 only for the value 女; any other value, null included, sends 1.
                    int gender = "女".equals(settings.getGender()) ? 0 : 1;
                    StringBuilder urlBuilder = new StringBuilder();
                    urlBuilder.append("/api/open/user/update.htm?")
                            .append("nickname={0}&")
                            .append("avatar={1}&")
                            .append("gender={2}&")
                            .append("examtype={3}&")
                            .append("citycode={4}&")
                            .append("schoolcode={5}&")
                            .append("cartype=02&")
                            .append("userid=" + CommonUtils.getUserId());

                    // MessageFormat fills {0} to {5} with the URL-encoded values in order, while
                    // the user id is already part of the pattern itself.
                    String url = MessageFormat.format(urlBuilder.toString(),
                            URLEncoder.encode(settings.getNickname(), "UTF-8"),
                            URLEncoder.encode(avatar + "", "UTF-8"),
                            URLEncoder.encode(gender + "", "UTF-8"),
                            URLEncoder.encode(examType, "UTF-8"),
                            URLEncoder.encode(settings.getCityCode(), "UTF-8"),
                            URLEncoder.encode(settings.getSchoolCode() + "", "UTF-8"));
                    UserApi userApi = new UserApi();
                    String result = userApi.updateUser(host, url);
                    settings.setUserUpdateResult(result);
                    settings.save();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Reads the cursor's current row, so the caller must have moved it onto a record; encoding
     * failures propagate to the caller.
     */
    private static boolean uploadScore(Cursor cursor) throws Exception {
        cursor.getInt(cursor.getColumnIndex("_id"));
        long startTime = cursor.getLong(cursor.getColumnIndex("begin_time"));
        long endTime = cursor.getLong(cursor.getColumnIndex("end_time"));
        String kemuStyle = cursor.getString(cursor.getColumnIndex("kemustyle"));
        String score = cursor.getInt(cursor.getColumnIndex("result")) + "";

        boolean result;
        UserProfile settings = MyApplication.getInstance().getSettings();
        String schoolCode = settings.getSchoolCode() + "";
        String cityCode = settings.getCityCode();

        AuthUser authUser = AccountManager.getInstance().getCurrentUser();
        String avatar = authUser != null ? authUser.getAvatar() : settings.getDefaultAvatar() + "";
        String gender = settings.getGender();
        String schoolName = settings.getSchoolName();
        String cityName = settings.getCityName();
        String privince = settings.getProvince();

        gender = "女".equals(gender) ? "0" : "1";
        // An empty city code or city name is replaced with a fixed default.
        if (MiscUtils.isEmpty(cityCode)) {
            cityCode = "110000";
        }
        if (MiscUtils.isEmpty(cityName)) {
            cityName = "北京";
        }

        // Elapsed time is in whole seconds, e.g. begin 1,000,000 ms and end 1,045,500 ms give 45.
        long elapsed = (endTime - startTime) / 1000;

        Date startDate = new Date(startTime);
        // The exam time is formatted in the device's default time zone.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String examTime = dateFormat.format(startDate);

        String host = null;

        // The subject picks the host; a kemustyle outside these three leaves host null.
        if (KemuStyle.KEMU_1.getKemuStyle().equals(kemuStyle)) {
            host = ScoreApi.getHost("ke1");
        } else if (KemuStyle.KEMU_4.getKemuStyle().equals(kemuStyle)) {
            host = ScoreApi.getHost("ke3");
        } else if (KemuStyle.KEMU_CERTIFICATE.getKemuStyle().equals(kemuStyle)) {
            host = ScoreApi.getHost("zige");
        }

        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("/api/open/score/submit.htm?")
                .append("nickname={0}&")
                .append("avatar={1}&")
                .append("gender={2}&")
                .append("citycode={3}&")
                .append("schoolcode={4}&")
                .append("score={5}&")
                .append("elapsed={6}&")
                .append("examtime={7}&")
                .append("city={8}&")
                .append("school={9}&")
                .append("province={10}&")
                .append("examtype={11}&")
                .append("cartype={12}&")
                .append("userid={13}");
        // Positions {0} to {13} follow the order of the arguments below. examtype comes from the
        // profile setting rather than from this record's subject, and cartype comes from the
        // current car style.
        String url = MessageFormat.format(urlBuilder.toString(),
                URLEncoder.encode(settings.getNickname(), "UTF-8"),
                URLEncoder.encode(avatar, "UTF-8"),
                URLEncoder.encode(gender + "", "UTF-8"),
                URLEncoder.encode(cityCode, "UTF-8"),
                URLEncoder.encode(schoolCode, "UTF-8"),
                URLEncoder.encode(score, "UTF-8"),
                URLEncoder.encode(elapsed + "", "UTF-8"),
                URLEncoder.encode(examTime, "UTF-8"),
                URLEncoder.encode(cityName, "UTF-8"),
                URLEncoder.encode(schoolName, "UTF-8"),
                URLEncoder.encode(privince, "UTF-8"),
                URLEncoder.encode(settings.isExamType1() ? "1" : "3", "UTF-8"),
                URLEncoder.encode(AppHelper.getCarStyle2().getCarStyle(), "UTF-8"),
                URLEncoder.encode(CommonUtils.getUserId(), "UTF-8"));

        ScoreApi scoreApi = new ScoreApi();
        // Records for this subject are marked synced only when the submit succeeds; otherwise
        // false is returned.
        if (scoreApi.submitScore(host, url)) {
            PracticeStore.markExamRecordsSynced(kemuStyle);
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    public static void syncExamRecords() {
        // Without a logged-in user, nothing is queued.
        if (AccountManager.getInstance().getCurrentUser() == null) {
            return;
        }
        AppRuntime.execute(new Runnable() {
            @Override
            public void run() {
                uploadBestScores();
            }
        });
    }

    /**
     * Returns true only when a logged-in user has an unsynced record with this id and its submit
     * succeeds; any exception is printed and gives false.
     */
    public static boolean syncScoreById(int id) {
        if (AccountManager.getInstance().getCurrentUser() == null) {
            return false;
        }
        boolean result = false;
        Cursor cursor = null;
        try {
            cursor = PracticeStore.getDatabase().rawQuery("select * from exam_record where is_sync is null and _id=" + id, null);
            if (cursor.moveToNext()) {
                result = uploadScore(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DisplayUtils.closeCursor(cursor);
            PracticeStore.close();
        }
        return result;
    }

    /**
     * Passes both id lists straight to ScoreApi.submitIds on the calling thread.
     */
    public static void submitIds(final List<Integer> idsSuccess, final List<Integer> idsError) {
        ScoreApi scoreApi = new ScoreApi();
        scoreApi.submitIds(idsSuccess, idsError);
    }

    private static void uploadBestScores() {
        Cursor cursor = null;
        String lastKemuStyle = null;
        try {
            // Selects unsynced rows whose result equals the top unsynced result of some subject,
            // sorted by result descending, then by subject, then by earliest end time.
            cursor = PracticeStore.getDatabase().rawQuery("select * from exam_record where is_sync is null and result " +
                    "in (select max(result) from exam_record where is_sync is null group by kemustyle) order by " +
                    "result desc,kemustyle asc,end_time asc", null);
            // 每个科目只上传排在最前的一条最高分记录
            while (cursor.moveToNext()) {
                String kemuStyle = cursor.getString(cursor.getColumnIndex("kemustyle"));
                // A row is uploaded only when its subject differs from the row before it, e.g.
                // (98, k1), (98, k1), (95, k4) uploads the first and the third. An exception from
                // any upload ends the whole loop.
                if (!kemuStyle.equals(lastKemuStyle)) {
                    uploadScore(cursor);
                    lastKemuStyle = kemuStyle;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DisplayUtils.closeCursor(cursor);
            PracticeStore.close();
        }
    }

}
