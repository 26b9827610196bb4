/*
 * Drives the city and driving-school screens under Robolectric and checks what they hand back and
 * what the home screen makes of it. The two-step path runs SelectCity, which starts
 * SelectDriveSchool for a result when a city is tapped, then takes that result and finishes with
 * its own. chooseInWuhan walks this path by tapping rows through clickRow and returns the city
 * screen's result intent. Tests feed that intent, or the result of the one-screen
 * SelectCityAndDriveSchool, back into a live MainActivity with receiveResult, then check the
 * UserProfile and the school name on the home screen. idle() drains the main looper so that posted
 * work has run before each check.
 */
package com.zenranix.jiakao.android.city;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.mucang.android.core.location.LocationHelper;
import cn.mucang.android.core.location.LocationInfo;

import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.core.AppUtils;
import com.zenranix.jiakao.android.core.data.AreaData;
import com.zenranix.jiakao.android.core.data.SchoolData;
import com.zenranix.jiakao.android.core.driveschool.SelectCity;
import com.zenranix.jiakao.android.core.driveschool.SelectCityAndDriveSchool;
import com.zenranix.jiakao.android.core.driveschool.SelectDriveSchool;
import com.zenranix.jiakao.android.core.ui.RightSlidingView;
import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.data.UserProfile;
import com.zenranix.jiakao.android.database.QuestionDatabase;
import com.zenranix.jiakao.android.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Choosing the city and the driving school: the two-step picker, the one-screen picker, and what
 * the home screen saves and shows from their result.
 */
@RunWith(RobolectricTestRunner.class)
public class CitySchoolTest {

    /**
     * Runs every task already queued on the main looper, so work the screens post, such as the
     * school-changed broadcast or a list refresh after a tap, has happened before the next
     * assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps the first adapter row whose label equals name. AreaData rows match on name and
     * SchoolData rows on schoolName; any other item type never matches. performItemClick with a
     * null view fires the list's item-click listener with the row's position and id, as a real tap
     * would. If no row matches, the test fails with "<name> not listed", so a renamed or missing
     * entry shows up at once.
     */
    private static void clickRow(ListView list, String name) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            String text = item instanceof AreaData ? ((AreaData) item).name : item instanceof SchoolData ? ((SchoolData) item).schoolName : null;
            if (name.equals(text)) {
                list.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void cityThenSchoolIsReturnedSavedAndShownOnTheHomeScreen() {
        // This is the application's own profile object, so what the home screen saves later is
        // read back from this same instance.
        UserProfile settings = MyApplication.getInstance().getSettings();
        settings.setCarStyle(0);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Baseline: no regular subject-one exam before a city is chosen, so the last assertion
        // shows the Wuhan choice is what loaded one.
        assertFalse(QuestionDatabase.hasRegularExam("kemu1"));

        // Robolectric records the start instead of launching the screen, so the request intent is
        // taken from the shadow and replayed into a SelectCity built by hand.
        AppUtils.startSelectCity(home, 1);
        Intent cityIntent = shadowOf(home).getNextStartedActivityForResult().intent;
        Intent result = chooseInWuhan(cityIntent, "楚天驾驶培训学校");
        SchoolData chosen = result.getParcelableExtra("school");
        assertEquals("楚天驾驶培训学校", chosen.schoolName);
        assertEquals("420106001", chosen.schoolCode);
        assertEquals("420100", chosen.cityCode);
        assertEquals("湖北省", chosen.provinceName);
        // Both change flags are true here, unlike the repeated choice in
        // choosingAgainReportsOnlyWhatChanged.
        assertTrue(result.getBooleanExtra("city_changed", false));
        assertTrue(result.getBooleanExtra("school_changed", false));

        // The school-changed broadcast reaches the running home screen, and the result comes back
        // to it under request code 1.
        idle();
        // receiveResult calls the home screen's onActivityResult with the original request intent.
        // After this the profile and the header label must hold the chosen school.
        shadowOf(home).receiveResult(cityIntent, Activity.RESULT_OK, result);
        assertEquals("楚天驾驶培训学校", settings.getSchoolName());
        assertEquals("420100", settings.getCityCode());
        // The school code string "420106001" is stored and read back as an int.
        assertEquals(420106001, settings.getSchoolCode());
        assertEquals(8491, settings.getSchoolId());
        assertEquals("楚天驾驶培训学校", ((TextView) home.findViewById(R.id.main_user_center_school_name)).getText().toString());
        assertTrue("Wuhan has its own subject-one regulation", QuestionDatabase.hasRegularExam("kemu1"));
    }

    /** Province, city and school picked by tapping their rows; gives what the city screen returns. */
    private static Intent chooseInWuhan(Intent cityIntent, String school) {
        // The sliding view holds the province list as child 0. Child 1 is a group whose child 1 is
        // the city list that a province tap fills.
        SelectCity city = Robolectric.buildActivity(SelectCity.class, cityIntent).setup().get();
        RightSlidingView sliding = (RightSlidingView) city.findViewById(R.id.right_sliding_view);
        clickRow((ListView) sliding.getChildAt(0), "湖北省");
        // Lets the tapped province's cities load before the city list is searched.
        idle();
        clickRow((ListView) ((ViewGroup) sliding.getChildAt(1)).getChildAt(1), "武汉市");

        // Tapping a city does not finish SelectCity. It starts SelectDriveSchool for a result, and
        // that request is read from the shadow.
        ShadowActivity.IntentForResult request = shadowOf(city).getNextStartedActivityForResult();
        assertEquals(SelectDriveSchool.class.getName(), request.intent.getComponent().getClassName());
        SelectDriveSchool schools = Robolectric.buildActivity(SelectDriveSchool.class, request.intent).setup().get();
        // The title is built from the city name carried in the request intent.
        assertEquals("武汉市选择驾校", ((TextView) schools.findViewById(R.id.top_title)).getText().toString());
        clickRow((ListView) schools.findViewById(R.id.my_list), school);
        // A school tap sets the result and finishes the school screen at once.
        assertTrue(schools.isFinishing());

        // Hands the school screen's result code and intent back to SelectCity, which must then
        // finish with RESULT_OK. Its own result intent is what the caller checks.
        shadowOf(city).receiveResult(request.intent, shadowOf(schools).getResultCode(), shadowOf(schools).getResultIntent());
        assertTrue(city.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(city).getResultCode());
        return shadowOf(city).getResultIntent();
    }

    @Test
    public void aLocationThatComesAfterTheUserLeftAsksNothing() throws Exception {
        // No city is cached, so the screen asks for a fresh fix, which finds Wuhan.
        LocationHelper.setLocationForTest(new LocationInfo() {
            // Counts getCityName calls. The first returns null, so the screen has no cached city,
            // and every later call returns Wuhan.
            private int reads;

            @Override
            public String getCityName() {
                return reads++ == 0 ? null : "武汉市";
            }
        });
        try {
            // Only create() runs, and the screen finishes before the location can arrive.
            SelectCity city = Robolectric.buildActivity(SelectCity.class,
                    new Intent().putExtra("select_city_auto_locate", true)).create().get();
            city.finish();
            // Waits at most 100 × 20 ms, about two seconds, and stops as soon as the main looper
            // has a pending task, which is taken to be the posted location.
            for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
                Thread.sleep(20);
            }
            // Runs the late location callback on a screen that has already finished.
            idle();
            assertNull(ShadowDialog.getLatestDialog());
        } finally {
            // Clears the test location so later tests do not see it.
            LocationHelper.setLocationForTest(null);
        }
    }

    @Test
    public void choosingAgainReportsOnlyWhatChanged() {
        // Each call builds fresh screens from an empty intent. The first call only sets the
        // earlier choice that the next two are compared against.
        chooseInWuhan(new Intent(), "楚天驾驶培训学校");
        Intent same = chooseInWuhan(new Intent(), "楚天驾驶培训学校");
        // Each default is the opposite of the expected value, so a missing extra fails the check.
        assertFalse(same.getBooleanExtra("city_changed", true));
        assertFalse(same.getBooleanExtra("school_changed", true));
        Intent other = chooseInWuhan(new Intent(), "江城安行驾校");
        assertFalse(other.getBooleanExtra("city_changed", true));
        assertTrue(other.getBooleanExtra("school_changed", false));
    }

    @Test
    public void searchFiltersTheSchoolsAndAnEmptySearchKeepsTheFullList() {
        // The intent the city screen builds for Wuhan.
        Intent intent = new Intent(MyApplication.getInstance(), SelectDriveSchool.class)
                .putExtra("intent_step", 2)
                .putExtra("intent_city", new AreaData("武汉市", "420100"))
                .putExtra("intent_province", new AreaData("湖北省", "420000"));
        // The search box filters as its text changes, so each setText below refilters at once.
        SelectDriveSchool screen = Robolectric.buildActivity(SelectDriveSchool.class, intent).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.my_list);
        EditText search = (EditText) screen.findViewById(R.id.select_auto_text);
        int all = list.getAdapter().getCount();
        assertEquals("the six Wuhan schools after the not-yet-enrolled choice", 7, all);
        // The not-yet-enrolled choice sits at position 0, ahead of the schools.
        assertEquals("未报考驾校", ((SchoolData) list.getAdapter().getItem(0)).schoolName);

        // A query that matches no school hides the list and shows the empty view.
        search.setText("不存在");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        // Clearing the text brings back every row, the placeholder included.
        search.setText("");
        assertEquals(all, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.empty_view).getVisibility());

        search.setText("驾驶培训");
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("楚天驾驶培训学校", ((SchoolData) list.getAdapter().getItem(0)).schoolName);
        assertEquals("东湖驾驶培训中心", ((SchoolData) list.getAdapter().getItem(1)).schoolName);
        // Position 1 is taken from the filtered adapter, so the chosen school must be the second
        // match.
        list.performItemClick(null, 1, 1);
        SchoolData chosen = shadowOf(screen).getResultIntent().getParcelableExtra("school");
        assertEquals("the row tapped in the filtered list", "东湖驾驶培训中心", chosen.schoolName);
        assertEquals("420100", chosen.cityCode);
    }

    @Test
    public void ownSchoolTypedInIsKept() {
        UserProfile settings = MyApplication.getInstance().getSettings();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tapping "my school" on the home screen starts the one-screen picker; the request code is
        // checked next.
        home.findViewById(R.id.main_user_center_my_school).performClick();
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        SelectCityAndDriveSchool screen = Robolectric.buildActivity(SelectCityAndDriveSchool.class, request.intent).setup().get();

        // Change the city to Wuhan with the picker's result.
        screen.findViewById(R.id.select_city_panel).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The result is built by hand with the three extras the screen reads, so no real city
        // picker runs.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra("RESULT_CITY_CODE", "420100").putExtra("RESULT_CITY_NAME", "武汉市").putExtra("RESULT_PROVINCE_NAME", "湖北省"));
        // The tips text must now name Wuhan, which shows the screen took the new city.
        assertEquals("选择武汉市驾校", ((TextView) screen.findViewById(R.id.selected_city_tips_text)).getText().toString());

        // The last row opens the add-school dialog; punctuation and bare digits are refused.
        ListView list = (ListView) screen.findViewById(R.id.list_view);
        // The add-school entry is the list's last row.
        int last = list.getAdapter().getCount() - 1;
        list.performItemClick(null, last, list.getAdapter().getItemId(last));
        View dialog = screen.findViewById(R.id.add_school_dialog);
        assertEquals(View.VISIBLE, dialog.getVisibility());
        EditText name = (EditText) dialog.findViewById(R.id.school_text);
        for (String refused : new String[]{"好学驾校！", "12345"}) {
            // The error text is hidden before each try, so each refused name has to make it
            // visible again on its own.
            dialog.findViewById(R.id.error_input_text).setVisibility(View.GONE);
            name.setText(refused);
            dialog.findViewById(R.id.button_left).performClick();
            assertEquals(refused, View.VISIBLE, dialog.findViewById(R.id.error_input_text).getVisibility());
        }
        // Leading and trailing spaces are accepted, and the saved name below shows they are
        // trimmed.
        name.setText(" 我家门口驾校 ");
        dialog.findViewById(R.id.button_left).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.add_success_panel).getVisibility());
        screen.findViewById(R.id.select_school_ok_btn).performClick();

        assertTrue(screen.isFinishing());
        Intent result = shadowOf(screen).getResultIntent();
        SchoolData own = result.getParcelableExtra("school");
        assertEquals("我家门口驾校", own.schoolName);
        // A typed-in school gets code "0" and keeps the chosen city's code.
        assertEquals("0", own.schoolCode);
        assertEquals("420100", own.cityCode);
        idle();
        // Same return path as the two-step picker: the home screen must save the typed-in school
        // and show it.
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, result);
        assertEquals("我家门口驾校", settings.getSchoolName());
        assertEquals(0, settings.getSchoolCode());
        assertEquals("420100", settings.getCityCode());
        assertEquals("我家门口驾校", ((TextView) home.findViewById(R.id.main_user_center_school_name)).getText().toString());
    }

    @Test
    public void leavingTheOneScreenPickerWithoutAChoice() {
        // With no earlier school the user is asked to choose; with one, the screen just closes.
        SelectCityAndDriveSchool first = Robolectric.buildActivity(SelectCityAndDriveSchool.class, new Intent()).setup().get();
        // With no earlier school, the OK button keeps the screen open and shows a dialog.
        first.findViewById(R.id.select_school_ok_btn).performClick();
        assertFalse(first.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        SelectCityAndDriveSchool again = Robolectric.buildActivity(SelectCityAndDriveSchool.class,
                new Intent().putExtra("extra_last_school_name", "楚天驾驶培训学校")).setup().get();
        // With extra_last_school_name set, OK closes the screen without setting a result intent.
        again.findViewById(R.id.select_school_ok_btn).performClick();
        assertTrue(again.isFinishing());
        assertNull(shadowOf(again).getResultIntent());
    }
}
