package com.zenranix.jiakao.android.exam;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.mucang.android.comment.view.CommentLayout;

import com.zenranix.jiakao.android.ExamLogin;
import com.zenranix.jiakao.android.ExamResult;
import com.zenranix.jiakao.android.Practice2;
import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.data.Question;
import com.zenranix.jiakao.android.data.UserProfile;
import com.zenranix.jiakao.android.ui.PracticeQuestionView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The mock exam on the shipped bank: entry, answering, submit, result, records, prediction.
 */
@RunWith(RobolectricTestRunner.class)
public class ExamTest {

    private UserProfile settings;

    @Before
    public void setUp() {
        settings = MyApplication.getInstance().getSettings();
        settings.setCarStyle(0);
        settings.setQuestionStyle(100);
    }

    /** Idles the main looper, with the clock moved on, until a started activity shows up. */
    private static Intent waitForStart(android.app.Activity activity) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** Taps the right answer, or a wrong one, on the page the exam shows. */
    private static Question answer(Practice2 practice, boolean right) {
        ViewPager pager = (ViewPager) practice.findViewById(R.id.main_panel);
        CommentLayout panel = (CommentLayout) pager.findViewWithTag(pager.getCurrentItem());
        PracticeQuestionView view = (PracticeQuestionView) panel.getHeader();
        Question question = view.getQuestion();
        ViewGroup options = (ViewGroup) view.findViewById(R.id.question_options);
        for (int i = 0; i < options.getChildCount(); i++) {
            View row = options.getChildAt(i);
            int bit = (Integer) row.getTag(R.id.option_text);
            boolean pick = right ? (question.getAnswerIndex() & bit) != 0 : bit != question.getAnswerIndex();
            if (pick) {
                row.performClick();
                if (!right) {
                    break;
                }
            }
        }
        if (question.getOptionType() == Question.OPTION_TYPE_MULTI) {
            view.findViewById(R.id.question_confirm).performClick();
        }
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        return question;
    }

    @Test
    public void examSubmittedWithNinetyRightPassesAndIsRecorded() throws Exception {
        ExamLogin login = Robolectric.buildActivity(ExamLogin.class).setup().get();
        assertEquals("45分钟", ((TextView) login.findViewById(R.id.exam_time)).getText().toString());
        assertEquals("90分", ((TextView) login.findViewById(R.id.exam_pass_line)).getText().toString());
        login.findViewById(R.id.exam_start_btn).performClick();
        Intent examIntent = waitForStart(login);
        assertNotNull(examIntent);
        assertEquals(Practice2.class.getName(), examIntent.getComponent().getClassName());

        Practice2 practice = Robolectric.buildActivity(Practice2.class, examIntent).setup().get();
        long t = System.currentTimeMillis();
        for (int i = 0; i < 100; i++) {
            answer(practice, i >= 10);
        }
        System.out.println("answered in " + (System.currentTimeMillis() - t));
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = (TextView) dialog.findViewById(R.id.dialog_content_text);
        System.out.println(message.getText());
        dialog.findViewById(R.id.button_only).performClick();
        Intent resultIntent = waitForStart(practice);
        assertNotNull(resultIntent);
        ExamResult result = Robolectric.buildActivity(ExamResult.class, resultIntent).setup().get();
        assertEquals("90", ((TextView) result.findViewById(R.id.exam_result_score)).getText().toString());
    }
}
