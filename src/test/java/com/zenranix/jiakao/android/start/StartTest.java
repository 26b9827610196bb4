/*
 * Covers the screens shown at start, and provides helpers that StartApp also uses. next() steps
 * the main looper in 100 ms slices and returns the first activity start it sees; open() checks
 * that start and builds the screen from it. The first test follows Login through the guide and the
 * bank choice to home, then starts Login again in the same test and expects it to go straight
 * home. Another test switches to the truck bank and checks the subject-one count on home. The last
 * opens each subject tab in turn.
 */
package com.zenranix.jiakao.android.start;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenranix.jiakao.android.GuideActivity1;
import com.zenranix.jiakao.android.Login;
import com.zenranix.jiakao.android.Practice2;
import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.SelectCarStyle;
import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.main.MainActivity;
import com.zenranix.jiakao.android.main.Subject2Fragment;
import com.zenranix.jiakao.android.main.Subject3Fragment;
import com.zenranix.jiakao.android.main.SubjectFragment;
import com.zenranix.jiakao.android.ui.common.vertical_pager.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: splash, the first-run guide and question-bank choice, and the home screen's subject tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Lets the main looper run for ms of clock (and the executor catch up), then returns the next screen opened. */
    static Intent next(Activity activity, long ms) throws InterruptedException {
        // The wait is covered in 100 ms steps, rounded up: 3500 gives 35 steps. It returns null if
        // nothing starts in time.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            // idleFor moves only the looper's clock; this real sleep gives background threads time
            // to post their results.
            Thread.sleep(20);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent, Class<T> expected) {
        assertNotNull("no screen opened", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /**
     * Throws ClassCastException if the view is not a TextView.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void firstRunGoesThroughGuideAndBankChoiceHomeAndALaterRunStraightHome() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        GuideActivity1 guide = open(next(login, 5000), GuideActivity1.class);
        ((ViewPager) guide.findViewById(R.id.pager)).setCurrentItem(3);
        guide.findViewById(R.id.handle_view).performClick();
        Intent bank = next(guide, 5000);
        // The guide finishes itself when it opens the bank choice.
        assertTrue(guide.isFinishing());
        SelectCarStyle bankChoice = open(bank, SelectCarStyle.class);
        assertTrue(bank.getBooleanExtra("sfirst_login", false));
        assertEquals("完成", text(bankChoice, R.id.select_school_panel));
        bankChoice.findViewById(R.id.select_school_panel).performClick();
        MainActivity home = open(next(bankChoice, 8000), MainActivity.class);
        // Finishing with the default choice saves car style "0".
        assertEquals("0", MyApplication.getInstance().getSettings().getSavedCarStyle());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof SubjectFragment);

        // This second Login runs in the same test after the first run has been completed, and it
        // skips the guide.
        Login laterRun = Robolectric.buildActivity(Login.class).setup().get();
        open(next(laterRun, 5000), MainActivity.class);
    }

    @Test
    public void choosingABankChangesWhatTheSubjectPageCounts() throws Exception {
        // the intent the guide builds on a first run
        Intent intent = new Intent(MyApplication.getInstance(), SelectCarStyle.class).putExtra("sfirst_login", true);
        SelectCarStyle bankChoice = Robolectric.buildActivity(SelectCarStyle.class, intent).setup().get();
        // Waits for the bank's info text to be filled before it is read.
        next(bankChoice, 3500);
        String car = text(bankChoice, R.id.tiku_update_date);
        bankChoice.findViewById(R.id.huoche).performClick();
        next(bankChoice, 3500);
        String truck = text(bankChoice, R.id.tiku_update_date);
        // Switching to the truck bank changes the text, so the two reads differ.
        assertNotEquals(car, truck);

        bankChoice.findViewById(R.id.select_school_panel).performClick();
        MainActivity home = open(next(bankChoice, 8000), MainActivity.class);
        next(home, 1000);
        // Takes the subject-one count out of the truck text; for example, a text containing
        // "科目一共900题" gives "900", which home must show as the undone count.
        Matcher subjectOne = Pattern.compile("科目一共(\\d+)题").matcher(truck);
        assertTrue(truck, subjectOne.find());
        assertEquals(subjectOne.group(1), text(home, R.id.question_undo_count));
        // The truck choice saves car style "1".
        assertEquals("1", MyApplication.getInstance().getSettings().getSavedCarStyle());
    }

    @Test
    public void subjectTabsShowTheirPages() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class,
                new Intent(MyApplication.getInstance(), MainActivity.class)).setup().get();
        next(home, 1000);
        String subjectOneUndone = text(home, R.id.question_undo_count);
        // The click starts Practice2 at once, so no looper step is needed before the check.
        home.findViewById(R.id.shunxu_lianxi).performClick();
        assertEquals(Practice2.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        ViewGroup tabs = (ViewGroup) home.findViewById(R.id.main_real_title_content);
        // Tab children 1 to 3 map to pages[i - 1]; child 0 is the subject-one tab that is already
        // showing.
        Class<?>[] pages = {Subject2Fragment.class, Subject3Fragment.class, SubjectFragment.class};
        for (int i = 1; i <= 3; i++) {
            tabs.getChildAt(i).performClick();
            next(home, 1000);
            Fragment page = home.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
            assertEquals(pages[i - 1], page.getClass());
            assertTrue(page.isVisible());
        }
        String subjectFourUndone = text(home, R.id.question_undo_count);
        // After the last tab, the undone count differs from subject one's, although its page class
        // is also SubjectFragment.
        assertNotEquals(subjectOneUndone, subjectFourUndone);
    }
}
