/*
 * Robolectric tests that drive the settings screen, the subject-change service and the
 * user-feature handlers, then check what each one stores. One test clicks the push and sound check
 * boxes in More and reads them back from the "setting.db" preferences and from newly built More
 * screens. Two tests create KemuChangeMonitorService, send it the subject broadcast, fire the
 * daily alarm it schedules through the shadow alarm manager, and check the notifications and the
 * "local_push_share" counters. Two tests read the features before and after recording answers in
 * PracticeStore. They compare differences rather than absolute counts, so answers already in the
 * store do not matter.
 */
package com.zenranix.jiakao.android.settings;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import cn.mucang.android.core.config.AppConfig;
import cn.mucang.android.jupiter.JupiterHandler;
import cn.mucang.android.jupiter.JupiterResult;
import cn.mucang.android.jupiter.model.JupiterAction;

import com.zenranix.jiakao.android.More;
import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.database.PracticeStore;
import com.zenranix.jiakao.android.database.QuestionDatabase;
import com.zenranix.jiakao.android.data.Question;
import com.zenranix.jiakao.android.exam.data.OptionType;
import com.zenranix.jiakao.android.jupiter.subject.SubjectStatus;
import com.zenranix.jiakao.android.jupiter.subject.SubjectStatusStore;
import com.zenranix.jiakao.android.jupiter.user.FeatureDataProvider;
import com.zenranix.jiakao.android.jupiter.user.FeatureManager;
import com.zenranix.jiakao.android.service.KemuChangeMonitorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings in More, the subject-change service with the exam-tips push, and the Jupiter user
 * features.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsServicesTest {

    /**
     * Action of the subject broadcast; the subject number travels in the "__kemu__" int extra.
     */
    private static final String KEMU_ACTION = "cn.mucang.android.ACTION_KEMU_CLICKED";

    /**
     * The Robolectric application, used here for system services, preferences and broadcasts.
     */
    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Both switches start on; three clicks then check that push and sound are linked in both
     * directions, and each state is checked in the preferences and in a screen built afresh.
     */
    @Test
    public void pushSwitchesInMoreAreSavedAndReadBack() {
        More more = Robolectric.buildActivity(More.class).setup().get();
        CheckBox notify = (CheckBox) more.findViewById(R.id.more_notify_switch);
        CheckBox sound = (CheckBox) more.findViewById(R.id.more_notify_sound_switch);
        assertTrue(notify.isChecked() && sound.isChecked());
        SharedPreferences stored = context().getSharedPreferences("setting.db", Context.MODE_PRIVATE);

        // Push off takes its sound with it; both are stored.
        notify.performClick();
        assertEquals(false, sound.isChecked());
        // Each getBoolean default is the opposite of the expected value, so a key that was never
        // written fails the check instead of passing by its default.
        assertEquals(false, stored.getBoolean("notifyEnable", true));
        assertEquals(false, stored.getBoolean("notifySoundEnable", true));
        // A second More built after the click has to load the switches from storage, because its
        // boxes are not the ones that were clicked.
        More reopened = Robolectric.buildActivity(More.class).setup().get();
        assertEquals(false, ((CheckBox) reopened.findViewById(R.id.more_notify_switch)).isChecked());
        assertEquals(false, ((CheckBox) reopened.findViewById(R.id.more_notify_sound_switch)).isChecked());

        // Sound on switches push back on.
        ((CheckBox) reopened.findViewById(R.id.more_notify_sound_switch)).performClick();
        assertTrue(((CheckBox) reopened.findViewById(R.id.more_notify_switch)).isChecked());
        assertTrue(stored.getBoolean("notifyEnable", false));
        assertTrue(stored.getBoolean("notifySoundEnable", false));

        // Sound off leaves push on, and both come back so.
        ((CheckBox) reopened.findViewById(R.id.more_notify_sound_switch)).performClick();
        // A third screen confirms that the mixed state, push on and sound off, survives a reload.
        More again = Robolectric.buildActivity(More.class).setup().get();
        assertTrue(((CheckBox) again.findViewById(R.id.more_notify_switch)).isChecked());
        assertEquals(false, ((CheckBox) again.findViewById(R.id.more_notify_sound_switch)).isChecked());
        assertTrue(stored.getBoolean("notifyEnable", false));
        assertEquals(false, stored.getBoolean("notifySoundEnable", true));
    }

    /**
     * Subject 2 arms a daily alarm, and each firing posts one tip under tag "exam_skill_push" and
     * id 2 and records what was pushed.
     */
    @Test
    public void subjectTwoBroadcastStoresStatusAndArmsTipsPush() {
        // Only create() runs on the controller; the test expects the broadcast sent afterwards to
        // reach the service.
        ServiceController<KemuChangeMonitorService> service = Robolectric.buildService(
                KemuChangeMonitorService.class, new Intent(context(), KemuChangeMonitorService.class)).create();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
        // No alarm exists before the broadcast, so the alarm found afterwards comes from handling
        // it.
        assertNull(alarms.peekNextScheduledAlarm());

        context().sendBroadcast(new Intent(KEMU_ACTION).putExtra("__kemu__", 2));
        // Robolectric delivers the broadcast on the main looper, so it has run only after this
        // idle.
        ShadowLooper.idleMainLooper();
        assertEquals(SubjectStatus.kemu2, SubjectStatusStore.getLastSubjectStatus());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        // Each daily alarm pushes the next article not pushed yet, newest first in the tips list.
        ShadowNotificationManager notices = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE));
        // Both firings post under the same tag and id, so the second notification replaces the
        // first, and the lookup returns the latest title.
        fire(alarms);
        assertEquals("直角转弯不压线", title(notices.getNotification("exam_skill_push", 2)));
        fire(alarms);
        assertEquals("曲线行驶看车头", title(notices.getNotification("exam_skill_push", 2)));
        SharedPreferences pushed = context().getSharedPreferences("local_push_share", Context.MODE_PRIVATE);
        // The regex requires 2102 to appear before 2101 in the stored list, which matches the
        // order of the two pushes.
        assertTrue(pushed.getString("local_push_push_articles_kemu2", "").matches(".*2102.*2101.*"));
        // The counter goes up once per push: two firings give 2.
        assertEquals(2, pushed.getInt("local_push_share_x", 0));
        service.destroy();
    }

    /**
     * Fires the alarm that is due next and then idles the main looper, so work posted by the
     * firing has run before the caller checks. It fails if no alarm is scheduled.
     */
    private static void fire(ShadowAlarmManager alarms) {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads EXTRA_TITLE from the extras and throws if the notification or its title is missing.
     */
    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    /**
     * Subjects 4 and 1 arm nothing, subject 3 arms the alarm, and each push also needs the push
     * switch to be on when the alarm fires.
     */
    @Test
    public void tipsPushOnlyForSubjectsTwoAndThreeWithPushOn() {
        ServiceController<KemuChangeMonitorService> service = Robolectric.buildService(
                KemuChangeMonitorService.class, new Intent(context(), KemuChangeMonitorService.class)).create();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
        SharedPreferences pushed = context().getSharedPreferences("local_push_share", Context.MODE_PRIVATE);

        // Subject 4, and a local broadcast with no extra (subject 1), arm nothing.
        context().sendBroadcast(new Intent(KEMU_ACTION).putExtra("__kemu__", 4));
        ShadowLooper.idleMainLooper();
        assertEquals(SubjectStatus.kemu4, SubjectStatusStore.getLastSubjectStatus());
        // This local broadcast has no "__kemu__" extra, and the store then reports kemu1.
        AppConfig.getLocalBroadcastManager().sendBroadcast(new Intent(KEMU_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(SubjectStatus.kemu1, SubjectStatusStore.getLastSubjectStatus());
        // Neither subject 4 nor subject 1 left an alarm behind.
        assertNull(alarms.peekNextScheduledAlarm());

        context().sendBroadcast(new Intent(KEMU_ACTION).putExtra("__kemu__", 3));
        ShadowLooper.idleMainLooper();
        assertEquals(SubjectStatus.kemu3, SubjectStatusStore.getLastSubjectStatus());
        // Push is switched off after the alarm is armed, so the check happens when the alarm
        // fires, not when it is armed.
        MyApplication.getInstance().getSettings().setNotifyEnable(false);
        fire(alarms);
        assertEquals("push switched off", 0, pushed.getInt("local_push_share_x", 0));

        MyApplication.getInstance().getSettings().setNotifyEnable(true);
        // Four firings with three subject-3 articles: the count stops at 3, so the fourth firing
        // finds nothing left to push.
        for (int i = 0; i < 4; i++) {
            fire(alarms);
        }
        assertEquals("three subject-3 articles, then none left", 3, pushed.getInt("local_push_share_x", 0));

        // The alarm from subject 3 is still armed; under subject 4 firing it adds nothing.
        context().sendBroadcast(new Intent(KEMU_ACTION).putExtra("__kemu__", 4));
        ShadowLooper.idleMainLooper();
        fire(alarms);
        assertEquals("subject 4 gets no tips", 3, pushed.getInt("local_push_share_x", 0));
        // The subject-2 key stays empty, so the subject-3 pushes are stored under their own key.
        assertEquals("", pushed.getString("local_push_push_articles_kemu2", ""));
        service.destroy();
    }

    /** Asks every action the app registered of the handlers it registered, as the user-feature SDK would. */
    @SuppressWarnings("unchecked")
    private static Map<String, String> registeredFeatures() throws Exception {
        // Reads the private field "jupiterManager" and its "actions" and "handlers" lists by
        // reflection, so these field names must match the library. Only putBoolean and putInt are
        // overridden, so values reported through other put methods are not collected. If two
        // handlers write the same path, the later one wins.
        Object manager = field(FeatureManager.getInstance(), "jupiterManager");
        final Map<String, String> values = new HashMap<>();
        JupiterResult result = new JupiterResult() {
            @Override
            public void putBoolean(String path, boolean value) {
                values.put(path, String.valueOf(value));
            }

            @Override
            public void putInt(String path, int value, boolean report) {
                // The report flag is ignored; only the value is kept.
                values.put(path, String.valueOf(value));
            }
        };
        for (JupiterAction action : (List<JupiterAction>) field(manager, "actions")) {
            boolean handled = false;
            for (JupiterHandler<JupiterAction> handler : (List<JupiterHandler<JupiterAction>>) field(manager, "handlers")) {
                if (handler.interested(action.name)) {
                    handler.handle(action, result);
                    handled = true;
                }
            }
            // Every action must be claimed by at least one handler.
            assertTrue("no handler for " + action.name, handled);
        }
        return values;
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so a field declared in a superclass
     * throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Questions of the motorcycle bank's own chapter 152, which the other test classes leave alone. */
    private static List<Integer> unpractisedQuestions(int count) {
        // Car style 3 is set before any lookup, so the practised list and the chapter query below
        // both follow that setting.
        MyApplication.getInstance().getSettings().setCarStyle(3);
        List<Integer> practised = PracticeStore.getPracticedQuestionIds();
        List<Integer> ids = new ArrayList<>();
        // Only true/false questions that have not been practised are taken, so each answer
        // recorded by a caller adds exactly one to the done count. Fewer than count come back if
        // too few remain, and the callers' get() then throws.
        for (Question question : QuestionDatabase.getQuestionIdsByType(152, 0, OptionType.TF)) {
            if (ids.size() < count && !practised.contains(question.getQuestionId())) {
                ids.add(question.getQuestionId());
            }
        }
        return ids;
    }

    /**
     * Four features are registered; after one right and one wrong answer, done rises by 2 and
     * correct by 1.
     */
    @Test
    public void registeredUserFeaturesReportPracticeStoreCounts() throws Exception {
        MyApplication.getInstance().getSettings().setCarStyle(3);
        Map<String, String> before = registeredFeatures();
        assertEquals(4, before.size());
        int done = Integer.parseInt(before.get("/user/features/questions_done"));
        int correct = Integer.parseInt(before.get("/user/features/questions_correct"));

        List<Integer> ids = unpractisedQuestions(2);
        PracticeStore.recordRightAnswer(ids.get(0), 152, false);
        PracticeStore.recordWrongAnswer(ids.get(1), 152, false);
        Map<String, String> after = registeredFeatures();
        assertEquals(String.valueOf(done + 2), after.get("/user/features/questions_done"));
        assertEquals(String.valueOf(correct + 1), after.get("/user/features/questions_correct"));
        assertTrue(Integer.parseInt(after.get("/user/features/questions_correct")) > 0);
        // The super-user flag is reported through putBoolean, so it arrives as the string "false".
        assertEquals("false", after.get("/user/features/is_super_real_jiakao_user"));
    }

    @Test
    public void featureSnapshotCarriesThePreviousCounts() {
        MyApplication.getInstance().getSettings().setCarStyle(3);
        FeatureDataProvider provider = new FeatureDataProvider();
        String first = provider.load("user").get("/user/features/questions_done").value;
        PracticeStore.recordWrongAnswer(unpractisedQuestions(1).get(0), 152, false);
        JupiterResult.Property second = provider.load("user").get("/user/features/questions_done");
        assertEquals(first, second.oldValue);
        assertEquals(String.valueOf(Integer.parseInt(first) + 1), second.value);
    }
}
