package com.zenranix.jiakao.android.core;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenranix.jiakao.android.About;
import com.zenranix.jiakao.android.CommonList;
import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.data.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The page template (title bar over the content) and the generic list row every list page uses.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseScreensTest {

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                sb.append(texts(group.getChildAt(i)));
            }
        }
        return sb.toString();
    }

    @Test
    public void pageShowsItsTitleOverTheContentAndBackCloses() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        assertEquals("关于", ((TextView) about.findViewById(R.id.top_title)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.about_version)).getText().toString().contains(" v"));
        about.findViewById(R.id.top_back).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void listPageWithAnUnknownTypeClosesWithoutLoading() {
        Intent intent = new Intent(MyApplication.getInstance(), CommonList.class).putExtra("__list_type__", 4242);
        CommonList list = Robolectric.buildActivity(CommonList.class, intent).create().get();
        assertTrue(list.isFinishing());
    }

    @Test
    public void chapterListRowsShowIndexTitleAndCount() {
        MyApplication.getInstance().getSettings().setCarStyle(0);
        MyApplication.getInstance().getSettings().setQuestionStyle(100);
        MyApplication.getInstance().loadPracticeData();
        Intent intent = new Intent(MyApplication.getInstance(), CommonList.class)
                .putExtra("__list_type__", 1986).putExtra("__title__", "章节练习");
        CommonList page = Robolectric.buildActivity(CommonList.class, intent).setup().get();
        ListView list = (ListView) page.findViewById(R.id.my_list);
        assertEquals(4, list.getAdapter().getCount());
        String row = texts(list.getAdapter().getView(0, null, list));
        assertTrue(row, row.startsWith("1|") && row.contains("题|"));
    }
}
