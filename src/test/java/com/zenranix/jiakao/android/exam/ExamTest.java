/*
 * Drives the car subject-one mock exam end to end against the shipped bank: entry, answering,
 * submit, result, records, prediction, ranking and the intelligent exam. Before each test a local
 * HTTP server starts on a free port and its address goes into core.api.host, so the app's uploads
 * land on this machine. The handler logs every decoded request and each body posted to the
 * question-submit path. Robolectric starts no activity by itself, so each test builds every
 * started Intent. Tests step the main looper and the real clock so timers, dialogs and worker
 * threads can finish.
 */
package com.zenranix.jiakao.android.exam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import cn.mucang.android.account.AccountManager;
import cn.mucang.android.account.api.data.CheckType;
import cn.mucang.android.synchronization.style.CarStyle;
import cn.mucang.android.synchronization.style.KemuStyle;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zenranix.jiakao.android.CommonList;
import com.zenranix.jiakao.android.ExamLogin;
import com.zenranix.jiakao.android.ExamResult;
import com.zenranix.jiakao.android.Practice2;
import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.RankWebView;
import com.zenranix.jiakao.android.controller.ExamPredictController;
import com.zenranix.jiakao.android.data.ExamRecord;
import com.zenranix.jiakao.android.data.ExamType;
import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.data.Question;
import com.zenranix.jiakao.android.practice.PracticeTest;
import com.zenranix.jiakao.android.data.QuestionDataList;
import com.zenranix.jiakao.android.database.PracticeStore;
import com.zenranix.jiakao.android.database.QuestionDatabase;
import com.zenranix.jiakao.android.intelligent.IntelligentExamBuilder;
import com.zenranix.jiakao.android.main.MainActivity;
import com.zenranix.jiakao.android.utils.ExamSyncUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 小车 科目一 mock exam on the shipped bank: entry, answering, the can't-pass point, submit,
 * result, the records list, the score prediction and the intelligent exam.
 */
@RunWith(RobolectricTestRunner.class)
public class ExamTest {

    /**
     * A new server is created for each test and stopped in tearDown.
     */
    private HttpServer server;
    /** Decoded form bodies posted to the question-ids path of the score server. */
    private final List<String> idPosts = new CopyOnWriteArrayList<>();
    /** Decoded path and query of every request the score server got. */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Set before each test because the profile is shared through the application, and another
        // test may have changed it.
        MyApplication.getInstance().getSettings().setCarStyle(0);
        MyApplication.getInstance().getSettings().setQuestionStyle(100);
        // The exam posts the ids answered right and wrong to the score server: this machine.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // Decoded so that assertions can match plain text such as "avatar=&" or a
                // formatted date.
                requests.add(URLDecoder.decode(exchange.getRequestURI().toString(), "UTF-8"));
                if ("/api/open/question/submit.htm".equals(exchange.getRequestURI().getPath())) {
                    // The "\\A" delimiter makes the whole body a single token.
                    String body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
                    idPosts.add(URLDecoder.decode(body, "UTF-8"));
                }
                // Every path answers success true, so each upload counts as accepted.
                byte[] answer = "{\"success\":true}".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            }
        });
        server.start();
        // Set after start so that the real bound port is known.
        System.setProperty("core.api.host", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        // Cleared so that later tests do not send requests to a stopped server.
        System.clearProperty("core.api.host");
        server.stop(0);
    }

    /** Runs the main looper, clock moving, until the activity has started another one. */
    private static Intent waitForStart(Activity activity) throws InterruptedException {
        // Up to 100 rounds of 100 ms looper time plus 50 ms real sleep. That gives about 5 s real
        // time for worker threads to post back to the main thread.
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        // Names the activity so the failure shows which screen never moved on.
        throw new AssertionError("nothing started from " + activity);
    }

    private static String text(View root, int id) {
        View view = root.findViewById(id);
        // A missing or non-text view reads as "", so an assert shows a mismatch rather than a
        // NullPointerException.
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static WebView findWebView(View view) {
        // Depth first in child order; the first WebView found under a child wins, and the view
        // itself is checked last.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof WebView ? (WebView) view : null;
    }

    private static Dialog dialog() {
        // Shown dialogs are not cleared between steps, so this returns the latest one in the test;
        // assertSame can then prove that no new dialog appeared.
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogText() {
        // Reads "" when no dialog has been shown yet.
        return dialog() == null ? "" : text(dialog().getWindow().getDecorView(), R.id.dialog_content_text);
    }

    /** The exam as the entry screen starts it. */
    private static Practice2 startExam() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Practice2.class);
        // Mode 7, the paper built now from the current settings, and the normal exam type are the
        // extras the entry screen sends; setup() runs create, start and resume.
        intent.putExtra("__pratice_mode__", 7);
        intent.putExtra("__exam_data_list__", new QuestionDataList(ExamBuilder.getInstance().getExamQuestions()));
        intent.putExtra("__intent_exam_type__", ExamType.NORMAL_UNDONE_FIRST_EXAM);
        return Robolectric.buildActivity(Practice2.class, intent).setup().get();
    }

    private static int pendingStatistics() {
        // The pending statistics are a JSON array in shared preferences; "[]" stands for none
        // saved yet and gives 0.
        String pending = RuntimeEnvironment.getApplication().getSharedPreferences("practice_statistics", Context.MODE_PRIVATE)
                .getString("pending", "[]");
        return JSON.parseArray(pending).size();
    }

    @Test
    public void examWithTenWrongScoresNinetyPassesAndIsStoredAndSent() throws Exception {
        // Earlier tests may leave pending items, so only the increase is checked.
        int statisticsBefore = pendingStatistics();
        ExamLogin login = Robolectric.buildActivity(ExamLogin.class).setup().get();
        // The entry screen must show the 45-minute limit and the pass line of 90.
        assertEquals("45分钟", text(login, R.id.exam_time));
        assertEquals("90分", text(login, R.id.exam_pass_line));
        login.findViewById(R.id.exam_start_btn).performClick();
        Intent examIntent = waitForStart(login);
        assertEquals(Practice2.class.getName(), examIntent.getComponent().getClassName());

        Practice2 practice = Robolectric.buildActivity(Practice2.class, examIntent).setup().get();
        Set<String> wrongIds = new HashSet<>();
        Set<String> paperIds = new HashSet<>();
        for (int i = 0; i < 100; i++) {
            // The first 10 answers are wrong and the other 90 right; on this 100-question paper
            // that scores 90, exactly the pass line.
            Question question = PracticeTest.answer(practice, i >= 10);
            paperIds.add(String.valueOf(question.getQuestionId()));
            if (i < 10) {
                wrongIds.add(String.valueOf(question.getQuestionId()));
            }
        }
        // 100 distinct ids: no question repeats on the paper.
        assertEquals(100, paperIds.size());
        // Ten wrong never reaches the can't-pass point; the last answer opens the submit dialog.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals("您已回答了100题(共100题)，考试得分90分，成绩合格，请交卷", dialogText());
        // The single button of the submit dialog hands in the paper.
        dialog().findViewById(R.id.button_only).performClick();

        ExamResult result = Robolectric.buildActivity(ExamResult.class, waitForStart(practice)).setup().get();
        assertEquals("90", text(result, R.id.exam_result_score));
        assertEquals(View.GONE, result.findViewById(R.id.exam_result_anwei_btn).getVisibility());
        // The error list opens mode 6 with exactly the 10 wrong questions.
        result.findViewById(R.id.exam_result_error_list).performClick();
        Intent errors = shadowOf(result).getNextStartedActivity();
        assertEquals(6, errors.getIntExtra("__pratice_mode__", 0));
        assertEquals(10, errors.<QuestionDataList>getParcelableExtra("__view_answer_data_list__").getQuestionList().size());

        // The ids go to the score server last, after the record and the wrong list are saved.
        for (int i = 0; i < 100 && idPosts.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertFalse("the answered ids were not posted", idPosts.isEmpty());
        // Form fields are read from the body; an empty id list also matches [0-9,]*.
        Matcher errorIds = Pattern.compile("errorIds=([0-9,]*)").matcher(idPosts.get(0));
        Matcher rightIds = Pattern.compile("rightIds=([0-9,]*)").matcher(idPosts.get(0));
        assertTrue(errorIds.find() && rightIds.find());
        // Wrong ids must match as an exact set; right ids only by their count of 90.
        assertEquals(wrongIds, new HashSet<>(Arrays.asList(errorIds.group(1).split(","))));
        assertEquals(90, rightIds.group(1).split(",").length);

        ExamRecord record = PracticeStore.getLatestExamRecord(KemuStyle.KEMU_1);
        assertEquals(90, record.getResult());
        assertEquals(10, record.getErrorCount());
        for (String id : wrongIds) {
            assertTrue("wrong answer " + id + " not in my wrong questions", PracticeStore.isErrorQuestion(Integer.parseInt(id)));
        }
        // Each answered question adds one pending statistics entry, so 100 answers add 100.
        assertEquals(statisticsBefore + 100, pendingStatistics());
    }

    @Test
    public void eleventhWrongIsTheCantPassPointAndTheFailedExamUpdatesThePrediction() throws Exception {
        // The home screen counts on worker threads meanwhile; the question database shares one
        // handle that each query closes, so it is kept open while both run.
        QuestionDatabase.setKeepDatabaseOpen(true);
        try {
            failedExamWithMainScreenListening();
        } finally {
            QuestionDatabase.setKeepDatabaseOpen(false);
        }
    }

    private void failedExamWithMainScreenListening() throws Exception {
        // The main screen is built first so that its prediction view updates while the exam runs.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        int predictionBefore = ExamPredictController.getInstance().loadPredictScore(CarStyle.XIAO_CHE, KemuStyle.KEMU_1);

        Practice2 practice = startExam();
        for (int i = 0; i < 5; i++) {
            PracticeTest.answer(practice, true);
        }
        // With 100 one-point questions and a pass line of 90, ten wrong still leave 90 reachable,
        // so no "不合格" dialog may appear.
        for (int i = 0; i < 10; i++) {
            PracticeTest.answer(practice, false);
            assertFalse(dialogText().contains("不合格"));
        }
        // The 11th wrong caps the score at 89, below the pass line; the dialog reports the 5
        // earned so far.
        PracticeTest.answer(practice, false);
        Dialog cantPass = dialog();
        assertEquals("您已答错了11题，考试得分5分，成绩不合格，是否继续答题？", dialogText());
        // The right button keeps answering; 150 ms of looper time lets the dialog close.
        cantPass.findViewById(R.id.button_right).performClick();
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        // Once the user goes on, the warning is not given again.
        PracticeTest.answer(practice, false);
        assertSame(cantPass, dialog());

        // The phone's back key asks before it leaves a running exam, as the title bar's back does.
        practice.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        practice.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(practice.isFinishing());
        // 17 answered is 5 right, 11 wrong and the one answered after the warning; the score stays
        // 5.
        assertEquals("您已回答了17题(共100题)，考试得分5，确定交卷？", dialogText());
        dialog().findViewById(R.id.button_right).performClick();
        ExamResult result = Robolectric.buildActivity(ExamResult.class, waitForStart(practice)).setup().get();
        assertEquals("5", text(result, R.id.exam_result_score));
        // The anwei button shows only on a failed result; it is gone on the passed result in the
        // first test.
        assertEquals(View.VISIBLE, result.findViewById(R.id.exam_result_anwei_btn).getVisibility());

        int prediction = predictionBefore;
        // Polls up to 100 times, 50 ms apart, idling the looper each time so that main-thread
        // updates land before the prediction is reloaded.
        for (int i = 0; i < 100 && prediction == predictionBefore; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            prediction = ExamPredictController.getInstance().loadPredictScore(CarStyle.XIAO_CHE, KemuStyle.KEMU_1);
        }
        assertNotEquals(predictionBefore, prediction);
        // The main screen must show the new prediction, not only the stored value.
        assertEquals(String.valueOf(prediction), text(main, R.id.predict_text));
    }

    /** The first request the server got whose path starts so. */
    private String request(String start) {
        // Requests are kept in arrival order, so this returns the earliest match.
        for (String request : requests) {
            if (request.startsWith(start)) {
                return request;
            }
        }
        return null;
    }

    @Test
    public void signingInFromTheExamEntryUploadsTheBestScoreWithItsTime() throws Exception {
        // The record began an hour ago and lasted 95 500 ms, which the upload should send as
        // elapsed=95.
        long begin = System.currentTimeMillis() - 3600000;
        PracticeStore.saveExamRecord(ExamType.NORMAL_UNDONE_FIRST_EXAM, begin, begin + 95500, "", "121001",
                "121001", "16", "", 100, KemuStyle.KEMU_1, null);
        QuestionDatabase.setKeepDatabaseOpen(true);
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            ExamLogin login = Robolectric.buildActivity(ExamLogin.class).setup().get();
            // Clicking hidden_view is what leads to the score upload awaited below.
            login.findViewById(R.id.hidden_view).performClick();
            // Polls for up to about 5 s, stepping the looper so that main-thread callbacks of the
            // sign-in and upload run.
            for (int i = 0; i < 100 && request("/api/open/score/submit.htm") == null; i++) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(50);
            }
        } finally {
            QuestionDatabase.setKeepDatabaseOpen(false);
        }
        String score = request("/api/open/score/submit.htm");
        assertTrue("no score upload", score != null);
        // examtime is the record's start time, formatted in the default time zone.
        String examTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(begin));
        // The '&' on both sides of each value keeps a longer value, such as score=1000, from
        // matching.
        assertTrue(score, score.contains("avatar=&") && score.contains("&score=100&") && score.contains("&elapsed=95&")
                && score.contains("&examtime=" + examTime + "&"));
        String user = request("/api/open/user/update.htm");
        assertTrue(user, user != null && user.contains("avatar=&"));
    }

    @Test
    public void anUploadedScoreIsNotSentAgain() {
        // saveExamRecord returns the new record's id, which the sync below uses.
        int id = PracticeStore.saveExamRecord(ExamType.NORMAL_UNDONE_FIRST_EXAM, 0, 60000, "", "121001",
                "121001", "16", "", 100, KemuStyle.KEMU_1, null);
        // Signs in a test account so the score sync has a user to send for.
        AccountManager.getInstance().login(RuntimeEnvironment.getApplication(), CheckType.FALSE, 0, "test");
        // The first sync succeeds and marks the record, so a second sync of the same id returns
        // false.
        assertTrue(ExamSyncUtils.syncScoreById(id));
        assertFalse(ExamSyncUtils.syncScoreById(id));
    }

    @Test
    public void timeRunningOutSubmitsTheExamOnItsOwn() throws Exception {
        Practice2 practice = startExam();
        PracticeTest.answer(practice, true);
        PracticeTest.answer(practice, true);
        // 科目一 for 小车 allows 45 minutes; the countdown reads the (test-driven) clock each second.
        ShadowLooper.idleMainLooper(45 * 60 + 1, TimeUnit.SECONDS);
        ExamResult result = Robolectric.buildActivity(ExamResult.class, waitForStart(practice)).setup().get();
        assertEquals("2", text(result, R.id.exam_result_score));
        assertEquals("45:00", text(result, R.id.exam_result_use_time));
    }

    @Test
    public void recordShowsInTheListAndDeleteAndClearRemoveIt() {
        // Starts with no records, so the list holds only the two saved here.
        PracticeStore.deleteAllExamRecords();
        long now = System.currentTimeMillis();
        // The older record scores 95 and the newer one 85; the list must show the newest first.
        PracticeStore.saveExamRecord(ExamType.NORMAL_UNDONE_FIRST_EXAM, now - 7200000, now - 6600000, "121002", "121001,121003",
                "121001,121002,121003", "16,32,16", "", 95, KemuStyle.KEMU_1, null);
        PracticeStore.saveExamRecord(ExamType.NORMAL_UNDONE_FIRST_EXAM, now - 3600000, now - 3000000, "121001,121002", "121003",
                "121001,121002,121003", "32,16,16", "", 85, KemuStyle.KEMU_1, null);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommonList.class);
        intent.putExtra("__list_type__", 1989);
        intent.putExtra("__title__", "考试记录");
        CommonList list = Robolectric.buildActivity(CommonList.class, intent).setup().get();
        ListView listView = (ListView) list.findViewById(R.id.my_list);
        assertEquals(2, listView.getAdapter().getCount());
        View newest = listView.getAdapter().getView(0, null, listView);
        assertEquals("85", text(newest, R.id.tv_score));
        // 85 carries the 马路杀手 tag; 95 must not.
        assertEquals("马路杀手", text(newest, R.id.tv_tag));
        View oldest = listView.getAdapter().getView(1, null, listView);
        assertNotEquals("马路杀手", text(oldest, R.id.tv_tag));
        // The best score is the higher of 95 and 85.
        assertEquals("您的最高历史成绩为95分", text(list, R.id.tv_best_score));

        // A record opens its result, which rebuilds the stored paper with the answers given.
        listView.performItemClick(oldest, 1, 1);
        Intent resultIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(95, resultIntent.getIntExtra("__exam_result__", 0));
        ExamResult result = Robolectric.buildActivity(ExamResult.class, resultIntent).setup().get();
        result.findViewById(R.id.exam_result_all_list).performClick();
        List<Question> paper = shadowOf(result).getNextStartedActivity()
                .<QuestionDataList>getParcelableExtra("__view_answer_data_list__").getQuestionList();
        assertEquals(3, paper.size());
        // The stored answers "16,32,16" rebuild the paper, so the second question has 32 selected.
        assertEquals(32, paper.get(1).getSelectedIndex());

        // Long-pressing the newest record and confirming deletes only it, leaving the 95.
        listView.getOnItemLongClickListener().onItemLongClick(listView, newest, 0, 0);
        dialog().findViewById(R.id.button_right).performClick();
        assertEquals(1, listView.getAdapter().getCount());
        assertEquals(95, PracticeStore.getExamRecords().get(0).getResult());
        assertEquals(1, PracticeStore.getExamRecords().size());

        // The top button asks first; after confirming, every record is gone and the empty view
        // replaces the list.
        list.findViewById(R.id.top_btn).performClick();
        dialog().findViewById(R.id.button_right).performClick();
        assertTrue(PracticeStore.getExamRecords().isEmpty());
        assertEquals(View.VISIBLE, list.findViewById(R.id.v_empty).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.my_list).getVisibility());
    }

    @Test
    public void intelligentExamPicksFromTheShippedBankAndRanksADrilledQuestionLast() {
        Set<Integer> bank = new HashSet<>();
        for (Question question : QuestionDatabase.getQuestionIds()) {
            bank.add(question.getQuestionId());
        }
        // The shipped bank holds 120 questions, the pool for the intelligent exam.
        assertEquals(120, bank.size());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Practice2.class);
        intent.putExtra("__pratice_mode__", 7);
        intent.putExtra("__intent_exam_type__", ExamType.INTELLIGENT_EXAM);
        Practice2 practice = Robolectric.buildActivity(Practice2.class, intent).setup().get();
        // The intelligent paper has 100 pages.
        assertEquals(100, ((ViewPager) practice.findViewById(R.id.main_panel)).getAdapter().getCount());
        Set<Integer> picked = new HashSet<>();
        for (Question question : IntelligentExamBuilder.selectIntelligentQuestions(CarStyle.XIAO_CHE, KemuStyle.KEMU_1)) {
            assertTrue(bank.contains(question.getQuestionId()));
            picked.add(question.getQuestionId());
        }
        // 100 distinct ids picked from the 120 in the bank.
        assertEquals(100, picked.size());

        // Related-question rates come from the shipped e_rate files.
        Map<String, Float> related = IntelligentExamBuilder.getRelatedErrorRates("121005");
        assertFalse(related.isEmpty());
        for (Map.Entry<String, Float> rate : related.entrySet()) {
            assertTrue(bank.contains(Integer.parseInt(rate.getKey())));
            // Each related rate must lie above 0 and at most 100, and must point to a question in
            // the bank.
            assertTrue(rate.getValue() > 0 && rate.getValue() <= 100);
        }
        // Even always answered wrong, a question drilled 30 times comes after every other one.
        for (int i = 0; i < 30; i++) {
            PracticeStore.recordWrongAnswer(124001, 124, false);
        }
        // Ranks the whole bank; the question drilled 30 times must come last.
        List<Question> ranking = IntelligentExamBuilder.pickTopQuestions(bank.size());
        assertEquals(124001, ranking.get(ranking.size() - 1).getQuestionId());
    }

    @Test
    public void rankingOpensItsBundledPageForTheSubjectAndItsExamLinkStartsAnExam() throws Exception {
        RankWebView rank = Robolectric.buildActivity(RankWebView.class).setup().get();
        WebView webView = findWebView(rank.getWindow().getDecorView());
        String url = shadowOf(webView).getLastLoadedUrl();
        // The ranking loads the bundled asset page, with the user id in the fragment.
        assertTrue(url, url.startsWith("file:///android_asset/data/jiakao_rank/index.html#userid="));
        // examType=1 and the URL-encoded subject title pick the car subject-one board.
        assertTrue(url, url.contains("&examType=1&title=" + URLEncoder.encode("小车科目一排行榜", "UTF-8")));
        // The page's scheme link is handled in the app and starts the exam entry screen.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mucang://approot.examination/start");
        assertEquals(ExamLogin.class.getName(), shadowOf(rank).getNextStartedActivity().getComponent().getClassName());
    }
}
