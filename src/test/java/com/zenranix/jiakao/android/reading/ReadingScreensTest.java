/*
 * Opens each reading screen on the shipped assets and follows its taps to the intents they start,
 * checking list sizes, row titles, extras, loaded pages and dialogs. Screens are built with start.
 * List taps go through click, which makes a fresh row from the adapter, idles the main looper and
 * returns the started intent. Entry buttons inside fragments go through clickInFragment, which
 * hosts the fragment in a bare FragmentActivity. assertAssetPage checks both the intent's asset
 * URL and that the asset has text. The exam-tips test writes local-push preferences and removes
 * them in a finally block, so the later checks and other tests read no pushed articles.
 */
package com.zenranix.jiakao.android.reading;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.mucang.android.core.utils.DisplayUtils;
import cn.mucang.android.saturn.topic.detail.TopicDetailActivity;

import com.alibaba.fastjson.JSON;
import com.zenranix.jiakao.android.AnswerSkillActivity;
import com.zenranix.jiakao.android.CommonList;
import com.zenranix.jiakao.android.ExamSkillActivity;
import com.zenranix.jiakao.android.KnowledgeDetailActivity;
import com.zenranix.jiakao.android.MainLawList;
import com.zenranix.jiakao.android.MainMarkList;
import com.zenranix.jiakao.android.MainSkillList;
import com.zenranix.jiakao.android.MarkListPreview;
import com.zenranix.jiakao.android.MyWebView;
import com.zenranix.jiakao.android.Practice2;
import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.ShowTextContent;
import com.zenranix.jiakao.android.data.KnowledgeItem;
import com.zenranix.jiakao.android.database.QuestionDatabase;
import com.zenranix.jiakao.android.localpush.ArticleData;
import com.zenranix.jiakao.android.main.LicenseFragment;
import com.zenranix.jiakao.android.main.SubjectFragment;
import com.zenranix.jiakao.android.main.TrafficSignsActivity;
import com.zenranix.jiakao.android.ui.KnowledgeTagView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reading screens on the shipped assets: traffic signs, answer skills, laws, tips, knowledge points
 * and the asset web page.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingScreensTest {

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The row view the list's adapter makes for position; a click goes through the list. */
    private static View row(AdapterView<?> list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static Intent click(Activity activity, AdapterView<?> list, int position) {
        // The adapter's own item id is passed, so a click listener that reads the id sees the same
        // value as on a device.
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
        // Idling the main looper runs any click handling posted by the list before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Intent clickInFragment(Fragment fragment, int viewId) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so getView() already returns its layout
        // on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.getView().findViewById(viewId).performClick();
        return shadowOf(host).getNextStartedActivity();
    }

    /** The sign pages the pager holds (the shown one and its neighbours). */
    private static List<View> pages(Activity markList) {
        ViewGroup panel = (ViewGroup) markList.findViewById(R.id.main_panel);
        // The pager is taken to be the panel's last child. Its children are the pages it currently
        // keeps, not every page, and they are not in position order.
        ViewGroup pager = (ViewGroup) panel.getChildAt(panel.getChildCount() - 1);
        List<View> pages = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            pages.add(pager.getChildAt(i));
        }
        return pages;
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Requires the web screen to be the target and the URL to be the asset prefix plus the path.
     * It also requires that reading the asset gives non-empty text, so a path without a file
     * fails.
     */
    private static void assertAssetPage(String expectedPath, Intent intent) {
        assertEquals(MyWebView.class.getName(), intent.getComponent().getClassName());
        String url = intent.getStringExtra("__intent_url__");
        assertEquals("file:///android_asset/" + expectedPath, url);
        assertFalse(DisplayUtils.readAssetText(url).isEmpty());
    }

    @Test
    public void trafficSignsListTheSignFoldersAndOpenEachByItsKind() {
        Intent open = clickInFragment(new LicenseFragment(), R.id.license_traffic_signs);
        TrafficSignsActivity signs = start(TrafficSignsActivity.class, open);
        ListView list = (ListView) signs.findViewById(R.id.traffic_list_view);
        // Four sign folders; row 1 reports its image count ("4张图片") from its contents.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("01.交通标志大全", text(row(list, 0), R.id.item_list_traffic_mark_title));
        assertEquals("4张图片", text(row(list, 1), R.id.item_list_traffic_mark_image_count));

        // A folder of images opens the grid, a folder of pages the page list, a folder of folders the nested list.
        Intent images = click(signs, list, 1);
        assertEquals(MarkListPreview.class.getName(), images.getComponent().getClassName());
        assertEquals("jiaotongbiaozhi/ybp", images.getStringExtra("base_path"));
        Intent pages = click(signs, list, 3);
        assertEquals(MainMarkList.class.getName(), pages.getComponent().getClassName());
        assertTrue(pages.getBooleanExtra("html_list", false));
        // A folder of folders reopens CommonList with list type 1985 and its path ending in a
        // slash. The nested list below joins child folder names onto that path, e.g. jtbz/ plus
        // jinling.
        Intent folders = click(signs, list, 0);
        assertEquals(1985, folders.getIntExtra("__list_type__", 0));
        assertEquals("jiaotongbiaozhi/jtbz/", folders.getStringExtra("base_path"));

        CommonList nested = start(CommonList.class, folders);
        ListView nestedList = (ListView) nested.findViewById(R.id.my_list);
        assertEquals("交通标志大全", text(nested, R.id.top_title));
        assertEquals(3, nestedList.getAdapter().getCount());
        assertEquals("02.禁令标志", text(row(nestedList, 1), R.id.item_list_traffic_mark_title));
        Intent grid = click(nested, nestedList, 1);
        assertEquals(MarkListPreview.class.getName(), grid.getComponent().getClassName());
        assertEquals("jiaotongbiaozhi/jtbz/jinling", grid.getStringExtra("base_path"));

        // A folder without its desc.txt gives the controller's empty list, not a crash.
        Intent missing = new Intent(folders).putExtra("base_path", "jiaotongbiaozhi/none/");
        CommonList empty = start(CommonList.class, missing);
        assertEquals(0, ((ListView) empty.findViewById(R.id.my_list)).getAdapter().getCount());
    }

    @Test
    public void signGridOpensThePagerAtTheTappedSignAndPagesWithinBounds() {
        Intent intent = new Intent().putExtra("base_path", "jiaotongbiaozhi/jtbz/jinggao")
                .putExtra("desc", DisplayUtils.readAssetText("jiaotongbiaozhi/jtbz/jinggao/desc.txt"));
        MarkListPreview preview = start(MarkListPreview.class, intent);
        AdapterView<?> grid = (AdapterView<?>) preview.findViewById(R.id.grid_view);
        assertEquals("警告标志", text(preview, R.id.top_title));
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("急弯路", text(row(grid, 1), R.id.text));

        // Tapping grid item 2 opens the pager at the third of three signs. Next on the last page
        // only shows a toast, and previous goes back to 2/3.
        MainMarkList pager = start(MainMarkList.class, click(preview, grid, 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3/3", text(pager, R.id.txt_label));
        assertEquals("注意落石", text(pager, R.id.image_title));
        pager.findViewById(R.id.btn_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已经是最后一页了！", ShadowToast.getTextOfLatestToast());
        pager.findViewById(R.id.btn_previous).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2/3", text(pager, R.id.txt_label));

        // Tapping the sign shows it full size.
        View image = null;
        // The held pages are not in position order, so the page for the second sign is found by
        // its title, not by index.
        for (View page : pages(pager)) {
            if ("急弯路".equals(text(page, R.id.image_title))) {
                image = page.findViewById(R.id.image_view);
            }
        }
        assertNotNull(image);
        image.performClick();
        // The full-size image is shown in a dialog whose image view must hold a drawable.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(((ImageView) dialog.findViewById(R.id.dialog_image)).getDrawable());
    }

    @Test
    public void signPageListOpensEachPageWithItsTitle() {
        Intent intent = new Intent().putExtra("html_list", true).putExtra("base_path", "jiaotongbiaozhi/jjss");
        MainMarkList list = start(MainMarkList.class, intent);
        ListView listView = (ListView) list.findViewById(R.id.list_view);
        assertEquals("新版交警手势", text(list, R.id.top_title));
        assertEquals(3, listView.getAdapter().getCount());
        assertEquals("直行信号", text(row(listView, 1), R.id.text));

        // Tapping row 1 opens the page pager at 2/3. Next moves to the third page, whose title
        // replaces the screen title.
        MainMarkList pages = start(MainMarkList.class, click(list, listView, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2/3", text(pages, R.id.txt_label));
        pages.findViewById(R.id.btn_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("左转弯信号", text(pages, R.id.top_title));
        boolean shown = false;
        // A held page counts if its WebView last loaded the third page's asset URL, because page
        // order among the pager's children is not fixed.
        for (View page : pages(pages)) {
            String url = shadowOf((WebView) page.findViewById(R.id.mark_webView)).getLastLoadedUrl();
            shown |= "file:///android_asset/jiaotongbiaozhi/jjss/zuozhuan.html".equals(url);
        }
        assertTrue("the third page is loaded", shown);
    }

    @Test
    public void answerSkillsListTipsSignsAndRulesAndOpenEach() {
        Intent open = clickInFragment(new SubjectFragment(), R.id.fagui_jiqiao);
        assertEquals(AnswerSkillActivity.class.getName(), open.getComponent().getClassName());
        AnswerSkillActivity skills = start(AnswerSkillActivity.class, open);
        ListView list = (ListView) skills.findViewById(R.id.list_view);
        // Three sections, each a header row and its items: 3 tips, 4 sign folders, 3 rules.
        assertEquals(13, list.getAdapter().getCount());
        assertEquals("科目一做题口诀", text(row(list, 1), R.id.text));
        assertEquals("车内功能按键", text(row(list, 7), R.id.item_list_traffic_mark_title));
        assertEquals("电子驾驶证", text(row(list, 12), R.id.text));

        // Row 2 is the second tip and opens its HTML asset. Row 7 is a sign folder and opens the
        // image grid. Row 11 is a rule and opens its asset page, passing its title as an extra.
        assertAssetPage("data/biguomiji/shuzi.html", click(skills, list, 2));
        Intent signs = click(skills, list, 7);
        assertEquals(MarkListPreview.class.getName(), signs.getComponent().getClassName());
        assertEquals("jiaotongbiaozhi/cngn", signs.getStringExtra("base_path"));
        Intent rule = click(skills, list, 11);
        assertAssetPage("data/jtfg/shixi.html", rule);
        assertEquals("实习期规定", rule.getStringExtra("__intent_title__"));
    }

    @Test
    public void lawsAndMustPassTipsOpenTheirTexts() throws InterruptedException {
        Intent open = clickInFragment(new LicenseFragment(), R.id.license_traffic_law);
        MainLawList laws = start(MainLawList.class, open);
        ListView lawList = (ListView) laws.findViewById(R.id.main_law_list);
        assertEquals(3, lawList.getAdapter().getCount());
        Intent law = click(laws, lawList, 1);
        assertEquals(ShowTextContent.class.getName(), law.getComponent().getClassName());
        // A law row opens the text screen with the asset path of its text file.
        assertEquals("data/falvfagui/jiashizheng.txt", law.getStringExtra("__text_path__"));

        // The law text is read on a worker thread once the screen is shown.
        ShowTextContent content = start(ShowTextContent.class, law);
        String expected = DisplayUtils.readAssetText("data/falvfagui/jiashizheng.txt");
        // The read finishes on another thread, so the loop polls for up to 100 × 20 ms = 2 s,
        // idling the main looper each time so the posted result can reach the view.
        for (int i = 0; i < 100 && !expected.equals(text(content, R.id.text_content)); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Requires a long expected text, so the equality below cannot pass merely because both
        // sides are empty.
        assertTrue(expected.length() > 10);
        assertEquals(expected, text(content, R.id.text_content));
        // A text that isn't there leaves the page empty.
        ShowTextContent none = start(ShowTextContent.class, new Intent(law)
                .putExtra("__show_loading__", false).putExtra("__text_path__", "data/falvfagui/none.txt"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(none, R.id.text_content));

        MainSkillList tips = start(MainSkillList.class, new Intent());
        ListView tipList = (ListView) tips.findViewById(R.id.main_skill_list);
        assertEquals(3, tipList.getAdapter().getCount());
        Intent tip = click(tips, tipList, 2);
        // Tip row 2 opens its asset page and passes its display name as page_name.
        assertAssetPage("data/biguomiji/fakuan.html", tip);
        assertEquals("八种交警手势", tip.getStringExtra("page_name"));
    }

    @Test
    public void examAndDrivingTipsOpenTheirTopics() {
        // The seeded list and flag go into the local-push preferences that ExamSkillActivity reads
        // for subject 3. The finally block below removes both, even when an assertion fails.
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("local_push_share", Context.MODE_PRIVATE);
        String key = "local_push_push_articles_kemu3";
        ArticleData pushed = new ArticleData("夜间灯光模拟口诀", "按语音提示切换灯光", 3101, false);
        prefs.edit().putString(key, JSON.toJSONString(Collections.singletonList(pushed)))
                .putInt("local_push_share_x", 1).commit();
        try {
            ExamSkillActivity exam = start(ExamSkillActivity.class, new Intent().putExtra("kemu", 3));
            ListView list = (ListView) exam.findViewById(R.id.list_view);
            // Pushed articles first, then the subject's bundled ones.
            assertEquals(4, list.getAdapter().getCount());
            assertEquals("夜间灯光模拟口诀", text(row(list, 0), R.id.tv_title));
            assertEquals("起步前的六个动作", text(row(list, 1), R.id.tv_title));
            Intent topic = click(exam, list, 2);
            assertEquals(TopicDetailActivity.class.getName(), topic.getComponent().getClassName());
            assertEquals(3002L, topic.getLongExtra("__topic_id__", 0));
            // Opening any row resets the unread flag from 1 to 0.
            assertEquals("opening one marks the pushed tips read", 0, prefs.getInt("local_push_share_x", -1));
        } finally {
            prefs.edit().remove(key).remove("local_push_share_x").commit();
        }
        // The seeded article has been removed and this is subject 2, so the first row is a bundled
        // article.
        ExamSkillActivity kemu2 = start(ExamSkillActivity.class, new Intent().putExtra("kemu", 2));
        ListView list2 = (ListView) kemu2.findViewById(R.id.list_view);
        assertEquals("倒车入库找点技巧", text(row(list2, 0), R.id.tv_title));

        // List type 3000 makes CommonList show the driving tips. Row 2 opens its topic by its
        // topic id.
        CommonList drivingTips = start(CommonList.class, new Intent().putExtra("__list_type__", 3000)
                .putExtra("__title__", "实用驾车技巧"));
        ListView tipList = (ListView) drivingTips.findViewById(R.id.my_list);
        assertEquals(8, tipList.getAdapter().getCount());
        Intent tip = click(drivingTips, tipList, 2);
        assertEquals(TopicDetailActivity.class.getName(), tip.getComponent().getClassName());
        assertEquals(1025192L, tip.getLongExtra("__topic_id__", 0));
    }

    @Test
    public void knowledgeTagOpensTheDetailAndItsRelatedQuestions() {
        KnowledgeItem knowledge = new KnowledgeItem();
        knowledge.setId(104);
        knowledge.setName("让行规定");
        knowledge.setDescription("<p>转弯的机动车让直行的车辆先行。</p>");
        // The count is taken from the database so that the button label can be checked exactly. It
        // must be above zero for the related-questions tap to be meaningful.
        int related = QuestionDatabase.countQuestionsOfKnowledge(104);
        assertTrue(related > 0);
        // The same flow runs for a normal and a VIP knowledge list. The practice intent it ends in
        // differs only in mode, 9 or 11, and both carry the knowledge id.
        for (boolean vip : new boolean[]{false, true}) {
            FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            KnowledgeTagView tag = new KnowledgeTagView(host);
            tag.setKnowledgeDetailData(knowledge);
            tag.setVipList(vip);
            tag.performClick();
            Intent open = shadowOf(host).getNextStartedActivity();
            KnowledgeDetailActivity detail = start(KnowledgeDetailActivity.class, open);
            assertEquals("让行规定", text(detail, R.id.title));
            // The description is loaded as HTML data with a base URL, so the check reads the data
            // handed to the WebView, not a URL.
            assertTrue(shadowOf((WebView) detail.findViewById(R.id.webview)).getLastLoadDataWithBaseURL()
                    .data.contains("转弯的机动车"));
            assertEquals("相关试题（" + related + "道）", text(detail, R.id.related_question_btn));

            detail.findViewById(R.id.related_question_btn).performClick();
            Intent practice = shadowOf(detail).getNextStartedActivity();
            assertEquals(Practice2.class.getName(), practice.getComponent().getClassName());
            assertEquals(vip ? 11 : 9, practice.getIntExtra("__pratice_mode__", 0));
            assertEquals(104, practice.getIntExtra("intent_knowledge_id", 0));
        }
    }

    @Test
    public void assetPageLoadsItsUrlAndAMissingPageFallsBackToTheErrorPage() {
        Intent intent = new Intent().putExtra("__intent_title__", "驾驶证异地申领与实...")
                .putExtra("show_progress_", false).putExtra("__with_video__", false)
                .putExtra("__intent_url__", "file:///android_asset/data/jtfg/yidi.html");
        MyWebView page = start(MyWebView.class, intent);
        WebView webView = (WebView) page.findViewById(R.id.web_view);
        // The page screen loads the URL it is given and shows the title extra unchanged.
        assertEquals("file:///android_asset/data/jtfg/yidi.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals("驾驶证异地申领与实...", text(page, R.id.top_title));

        String missing = "file:///android_asset/data/jtfg/none.html";
        MyWebView broken = start(MyWebView.class, new Intent(intent).putExtra("__intent_url__", missing));
        WebView brokenView = (WebView) broken.findViewById(R.id.web_view);
        // openAsset throwing IOException proves the file is absent. Only then is the error handed
        // to the client, using -14, the WebViewClient code for a file that is not found.
        try {
            DisplayUtils.openAsset(null, missing).close();
            fail("the page must be missing");
        } catch (IOException expected) {
            // The WebView reports the missing file to its client, as a device's WebView does.
            shadowOf(brokenView).getWebViewClient().onReceivedError(brokenView, -14, "not found", missing);
        }
        String error = "file:///android_asset/data/error_page/error.htm";
        // On that error the client loads the bundled error page in place of the missing one.
        assertEquals(error, shadowOf(brokenView).getLastLoadedUrl());
        assertTrue(DisplayUtils.readAssetText(error).contains("加载失败"));
        // Back leaves the screen rather than returning to the failed page in the history.
        shadowOf(brokenView).setCanGoBack(true);
        broken.findViewById(R.id.top_back).performClick();
        assertTrue(broken.isFinishing());
        assertEquals(0, shadowOf(brokenView).getGoBackInvocations());
    }
}
