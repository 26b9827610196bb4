package com.zenranix.jiakao.android.localpush;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import cn.mucang.android.core.config.AppRuntime;
import cn.mucang.android.core.utils.DisplayUtils;
import cn.mucang.android.core.utils.MiscUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.zenranix.jiakao.android.ExamSkillActivity;
import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.data.UserProfile;
import com.zenranix.jiakao.android.jupiter.subject.SubjectStatus;
import com.zenranix.jiakao.android.jupiter.subject.SubjectStatusStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Exam-tips local push for subjects 2 and 3. Each push takes the next article of the bundled
 * "local_push_articles" asset that has not been pushed yet, adds it to the pushed list that
 * ExamSkillActivity shows ("local_push_share" / "local_push_push_articles_kemu2|3"), counts it in
 * "local_push_share_x" (unread, reset by ExamSkillActivity) and shows a notification.
 */
public class LocalPushManager {

    private static final String UPDATE_ACTION = "com.zenranix.jiakao.android.localpush.update_exam_skill_action";
    private static final String PREFS = "local_push_share";
    private static final String CHANNEL_ID = "exam_skill_push";

    /**
     * Called when the user switches to subject 2 or 3: (re)arms the daily push alarm.
     */
    public static void schedulePush(Context context) {
        LocalPushAlarmScheduler.scheduleAlarm(context);
    }

    /**
     * 2 or 3 while the user's subject is 2 or 3, otherwise 0 (no push).
     */
    private static int getPushKemu() {
        SubjectStatus status = SubjectStatusStore.getLastSubjectStatus();
        // Every other status, unsigned included, gives 0.
        return status == SubjectStatus.kemu2 ? 2 : status == SubjectStatus.kemu3 ? 3 : 0;
    }

    /**
     * Pushes one article, unless the subject is not 2 or 3, push is switched off in settings, or
     * every bundled article has been pushed already.
     */
    static void push(Context context) {
        int kemu = getPushKemu();
        UserProfile settings = MyApplication.getInstance().getSettings();
        // These checks come before any preference or asset read, so a switched-off push costs
        // nothing.
        if (kemu == 0 || !settings.isNotifyEnable()) {
            return;
        }
        String key = "local_push_push_articles_kemu" + kemu;
        String pushedJson = MiscUtils.getPreferenceString(PREFS, key, "");
        // An empty preference means nothing has been pushed yet for this subject.
        List<ArticleData> pushed = MiscUtils.isEmpty(pushedJson)
                ? new ArrayList<ArticleData>() : JSONArray.parseArray(pushedJson, ArticleData.class);
        // The order of the asset's "kemu2"/"kemu3" array decides the push order. The first article
        // whose id is not yet in the pushed list is the one taken.
        List<ArticleData> pool = JSON.parseObject(DisplayUtils.getAssetString("local_push_articles"))
                .getJSONArray("kemu" + kemu).toJavaList(ArticleData.class);
        ArticleData next = null;
        for (ArticleData article : pool) {
            if (!containsId(pushed, article.getId())) {
                next = article;
                break;
            }
        }
        // Once every article has been pushed, there is no notification, no counter change and no
        // broadcast.
        if (next == null) {
            return;
        }
        // Newest first: ExamSkillActivity lists the stored articles in order, before the defaults.
        pushed.add(0, next);
        MiscUtils.putPrefString(PREFS, key, JSON.toJSONString(pushed));
        // The unread counter goes up by one for each article pushed.
        MiscUtils.putPreferenceInt(PREFS, "local_push_share_x",
                MiscUtils.getIntPreference(PREFS, "local_push_share_x", 0) + 1);
        notify(context, kemu, next, settings.isNotifySoundEnable());
        // This lets an open ExamSkillActivity reload its list right away.
        AppRuntime.getLocalBroadcastManager().sendBroadcast(new Intent(UPDATE_ACTION));
    }

    /**
     * Matches on id only, so an edited title or subtitle in the asset does not make an article
     * new.
     */
    private static boolean containsId(List<ArticleData> articles, long id) {
        for (ArticleData article : articles) {
            if (article.getId() == id) {
                return true;
            }
        }
        return false;
    }

    private static void notify(Context context, int kemu, ArticleData article, boolean sound) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. Creating an existing channel again keeps
        // the user's settings for it.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "考试技巧",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(context, ExamSkillActivity.class);
        intent.putExtra("kemu", kemu);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Using kemu as the request code keeps separate PendingIntents for subjects 2 and 3, so
        // each keeps its own "kemu" extra under FLAG_UPDATE_CURRENT.
        PendingIntent contentIntent = PendingIntent.getActivity(context, kemu, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.jiakaotong_login)
                .setContentTitle(article.getTitle())
                .setContentText(article.getSubtitle())
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        // Without this, no default sound is added.
        if (sound) {
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
        }
        // Tag and id are per subject: a new push replaces the previous one for the same subject,
        // while subjects 2 and 3 stay separate.
        manager.notify(CHANNEL_ID, kemu, builder.build());
    }
}
