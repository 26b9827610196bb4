package com.zenranix.jiakao.android.vip;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import cn.mucang.android.account.AccountManager;
import cn.mucang.android.account.api.data.CheckType;
import cn.mucang.android.core.config.AppRuntime;
import cn.mucang.android.share.ShareManager;
import cn.mucang.android.user.activity.UserProfileActivity;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zenranix.jiakao.android.ExamLogin;
import com.zenranix.jiakao.android.KnowledgeDetailActivity;
import com.zenranix.jiakao.android.Practice2;
import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.SyncActivity;
import com.zenranix.jiakao.android.VIPLoginActivity;
import com.zenranix.jiakao.android.VIPWebView;
import com.zenranix.jiakao.android.data.ExamType;
import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.data.QuestionDataList;
import com.zenranix.jiakao.android.database.PracticeStore;
import com.zenranix.jiakao.android.database.QuestionDatabase;
import com.zenranix.jiakao.android.main.MainActivity;
import com.zenranix.jiakao.android.ui.KnowledgeTagView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Login and logout as the drawer and the exam entry show them, the VIP hub, the VIP lock and its
 * page (paid or shared answer), the pass-guarantee claim form and the sync screen.
 */
@RunWith(RobolectricTestRunner.class)
public class VipLoginSyncTest {

    private HttpServer server;
    private String host;
    /** What the VIP status server answers for subject one. */
    private volatile boolean paid;
    /** The status server fails (HTTP 500). */
    private volatile boolean down;
    /** The claim server turns the claim down. */
    private volatile boolean claimRefused;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        freshBroadcasts();
        // The account and share stand-ins are singletons that outlive a test.
        AccountManager.getInstance().logout();
        ShareManager.setResultForTest(ShareManager.RESULT_CANCEL);
        MyApplication.getInstance().getSettings().setCarStyle(0);
        MyApplication.getInstance().getSettings().setQuestionStyle(100);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                String path = exchange.getRequestURI().getPath();
                Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
                String body = scanner.hasNext() ? scanner.next() : "";
                requests.add(exchange.getRequestURI() + " " + URLDecoder.decode(body, "UTF-8"));
                String answer = "{\"success\":false}";
                if ("/api/open/vip/status.htm".equals(path)) {
                    answer = "{\"success\":true,\"data\":{\"kemu1\":" + paid + ",\"kemu4\":false}}";
                } else if ("/api/open/vip/share-rights.htm".equals(path) || ("/api/open/approve/submit.htm".equals(path) && !claimRefused)) {
                    answer = "{\"success\":true}";
                } else if ("/api/open/upload/image.htm".equals(path)) {
                    answer = "{\"success\":true,\"data\":{\"url\":\"" + host + "/img/" + requests.size() + ".jpg\"}}";
                }
                byte[] bytes = answer.getBytes("UTF-8");
                exchange.sendResponseHeaders(down ? 500 : 200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("core.api.host", host);
    }

    @After
    public void tearDown() throws Exception {
        freshBroadcasts();
        AccountManager.getInstance().logout();
        ShareManager.setResultForTest(ShareManager.RESULT_CANCEL);
        System.clearProperty("core.api.host");
        server.stop(0);
    }

    /**
     * The app's LocalBroadcastManager is a process-wide singleton: screens of earlier tests that were
     * never destroyed stay registered and would get this test's login broadcasts. Each test starts
     * (and leaves) with a fresh one.
     */
    private static void freshBroadcasts() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The first request the server got that starts with the given path and query. */
    private String request(String start) {
        for (String request : requests) {
            if (request.startsWith(start)) {
                return request;
            }
        }
        return null;
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper, letting worker threads go on, until the condition holds. */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        boolean done = condition.getAsBoolean();
        for (int i = 0; i < 100 && !done; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            done = condition.getAsBoolean();
        }
        assertTrue(what, done);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? "" : ((TextView) dialog.findViewById(R.id.dialog_content_text)).getText().toString();
    }

    private static WebView findWebView(View view) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof WebView ? (WebView) view : null;
    }

    @Test
    public void loginChangesTheDrawerAndTheExamEntryAndLogoutRevertsThem() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("立即登录", text(home, R.id.main_user_center_nick_name));
        assertEquals("登录后可云端同步学习进度", text(home, R.id.main_user_center_nick_name_sub_text));
        ExamLogin entry = Robolectric.buildActivity(ExamLogin.class).setup().get();
        assertEquals("登录后可保存考试成绩", text(entry, R.id.user_name_sub_text));

        // Tapping the user panel of the exam entry signs in; both open screens follow.
        entry.findViewById(R.id.hidden_view).performClick();
        idle();
        assertEquals("本地用户", text(entry, R.id.user_name_text));
        assertNotEquals("登录后可保存考试成绩", text(entry, R.id.user_name_sub_text));
        assertEquals(View.GONE, entry.findViewById(R.id.user_name_sub_text_image).getVisibility());
        assertFalse(entry.findViewById(R.id.hidden_view).hasOnClickListeners());
        assertEquals("本地用户", text(home, R.id.main_user_center_nick_name));
        assertNotEquals("登录后可云端同步学习进度", text(home, R.id.main_user_center_nick_name_sub_text));
        assertEquals(View.VISIBLE, home.findViewById(R.id.main_user_center_gender_image).getVisibility());

        // Signed in, the drawer's account row opens the profile, whose button signs out.
        Intent profile = click(home, R.id.main_user_center_account);
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        Activity profileScreen = Robolectric.buildActivity(UserProfileActivity.class, profile).setup().get();
        ViewGroup content = (ViewGroup) ((ViewGroup) profileScreen.findViewById(android.R.id.content)).getChildAt(0);
        content.getChildAt(1).performClick();
        idle();
        assertNull(AccountManager.getInstance().getCurrentUser());
        assertEquals("立即登录", text(home, R.id.main_user_center_nick_name));
        assertEquals("登录后可云端同步学习进度", text(home, R.id.main_user_center_nick_name_sub_text));
        assertEquals(View.GONE, home.findViewById(R.id.main_user_center_gender_image).getVisibility());
        ExamLogin again = Robolectric.buildActivity(ExamLogin.class).setup().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.user_name_sub_text_image).getVisibility());
        assertTrue(again.findViewById(R.id.hidden_view).hasOnClickListeners());
    }

    @Test
    public void freeVipSendsASignedOutUserToLoginAndGoesOnWhenItReturns() throws Exception {
        VIPLoginActivity page = Robolectric.buildActivity(VIPLoginActivity.class).setup().get();
        page.findViewById(R.id.vip_free_btn).performClick();
        idle();
        assertNotNull("the login was started", AccountManager.getInstance().getCurrentAccount());

        // The login screen's result comes back under request code 1000; not VIP, the VIP page opens.
        Method onActivityResult = VIPLoginActivity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        onActivityResult.setAccessible(true);
        onActivityResult.invoke(page, 1000, Activity.RESULT_OK, null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(VIPWebView.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }

    @Test
    public void vipHubStartsItsPracticeAndExamModesFromTheBank() throws Exception {
        VipPracticeList hub = Robolectric.buildActivity(VipPracticeList.class).setup().get();
        click(hub, R.id.vip_practice_left_header);

        Intent hard = click(hub, R.id.vip_practice_nanti);
        assertEquals(10, hard.getIntExtra("__pratice_mode__", 0));
        assertEquals("a page per question of the bank's hardest", QuestionDatabase.getTopWrongQuestionIds().size(), practicePages(hard));
        Intent fallible = click(hub, R.id.vip_practice_yicuo);
        assertEquals(13, fallible.getIntExtra("__pratice_mode__", 0));
        int fallibleCount = QuestionDatabase.getFallibleQuestions().size();
        assertTrue(fallibleCount > 0);
        assertEquals(fallibleCount, practicePages(fallible));

        // Knowledge list: a tag opens its detail page, whose related questions are VIP practice.
        Intent knowledge = click(hub, R.id.vip_practice_knowledge);
        Activity list = Robolectric.buildActivity(VIPKnowledgeList.class, knowledge).setup().get();
        KnowledgeTagView tag = (KnowledgeTagView) ((ViewGroup) ((ViewGroup) list.findViewById(R.id.vip_knowledge_groups)).getChildAt(1)).getChildAt(0);
        tag.performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertTrue(detail.getBooleanExtra("vip_knowledge", false));
        Activity detailScreen = Robolectric.buildActivity(KnowledgeDetailActivity.class, detail).setup().get();
        Intent related = click(detailScreen, R.id.related_question_btn);
        assertEquals(11, related.getIntExtra("__pratice_mode__", 0));
        int knowledgeId = detail.getIntExtra("knowledge_id", 0);
        assertEquals(knowledgeId, related.getIntExtra("intent_knowledge_id", 0));
        assertEquals(QuestionDatabase.getQuestionsOfKnowledge(knowledgeId).size(), practicePages(related));

        // The exams are built off the main thread from the bank: a full paper each.
        click(hub, R.id.vip_practice_right_header);
        for (ExamType type : new ExamType[]{ExamType.VIP_REAL_EXAM, ExamType.VIP_UNDONE_FIRST_EXAM, ExamType.INTELLIGENT_EXAM}) {
            int button = type == ExamType.VIP_REAL_EXAM ? R.id.vip_exam_quanzhen
                    : type == ExamType.VIP_UNDONE_FIRST_EXAM ? R.id.vip_exam_undone : R.id.vip_exam_kaoqian_moni;
            hub.findViewById(button).performClick();
            final Intent[] exam = new Intent[1];
            waitFor(type + " started", () -> (exam[0] = shadowOf(hub).getNextStartedActivity()) != null);
            assertEquals(Practice2.class.getName(), exam[0].getComponent().getClassName());
            assertEquals(7, exam[0].getIntExtra("__pratice_mode__", 0));
            assertEquals(type, exam[0].getSerializableExtra("__intent_exam_type__"));
            QuestionDataList paper = exam[0].getParcelableExtra("__exam_data_list__");
            assertEquals(100, paper.getQuestionList().size());
        }
    }

    private static int practicePages(Intent intent) {
        Practice2 practice = Robolectric.buildActivity(Practice2.class, intent).setup().get();
        idle();
        return ((ViewPager) practice.findViewById(R.id.main_panel)).getAdapter().getCount();
    }

    @Test
    public void vipStaysLockedWithoutPaymentAndOpensOnThePaidAnswer() throws Exception {
        VipPracticeList hub = Robolectric.buildActivity(VipPracticeList.class).setup().get();
        Intent rightsIntent = click(hub, R.id.banner);
        ActivityController<VipRightsActivity> rights = Robolectric.buildActivity(VipRightsActivity.class, rightsIntent).setup();
        idle();
        assertEquals("第一步：登录", text(rights.get(), R.id.vip_step_title));
        click(rights.get(), R.id.vip_step_button);
        assertEquals("开通VIP", text(rights.get(), R.id.vip_step_button));

        Intent page = click(rights.get(), R.id.vip_step_button);
        assertTrue(page.getStringExtra("__intent_url__").startsWith(host + "/vip/kemu1.html"));
        final VIPWebView vip = Robolectric.buildActivity(VIPWebView.class, page).setup().get();
        final WebView web = findWebView(vip.getWindow().getDecorView());
        final ShadowWebView shadowWeb = shadowOf(web);
        WebViewClient client = shadowWeb.getWebViewClient();
        assertTrue(shadowWeb.getLastLoadedUrl().startsWith(host + "/vip/kemu1.html"));

        // A failing status server is no VIP answer; not paid, buying opens the pay page and paying
        // starts nothing.
        down = true;
        client.shouldOverrideUrlLoading(web, "mucang://approot.pay/check");
        waitFor("not VIP", () -> "您还不是VIP哦！".equals(dialogText()));
        down = false;
        client.shouldOverrideUrlLoading(web, "mucang://approot.pay/buy?price=9.9&originPrice=19.9&kemu=kemu1");
        waitFor("pay page", () -> shadowWeb.getLastLoadedUrl().startsWith(host + "/vip/pay.html?price=9.9&originPrice=19.9&kemu=kemu1"));
        client.shouldOverrideUrlLoading(web, "mucang://approot.pay/alipay?price=9.9&originPrice=19.9&kemu=kemu1");
        idle();
        assertFalse(VipHelper.isKemu1Vip(vip));
        assertFalse(vip.isFinishing());
        String token = AccountManager.getInstance().getCurrentUser().getAuthToken();
        assertTrue(requests.toString(), request("/api/open/vip/status.htm?authToken=" + token) != null);

        // The status server now answers paid: no second purchase, and the check unlocks and closes.
        paid = true;
        client.shouldOverrideUrlLoading(web, "mucang://approot.pay/buy?price=9.9&originPrice=19.9&kemu=kemu1");
        waitFor("already bought", () -> "您已购买科目一，无需重复购买！".equals(dialogText()));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_only).performClick();
        assertFalse(vip.isFinishing());
        client.shouldOverrideUrlLoading(web, "mucang://approot.pay/check");
        waitFor("VIP", () -> "您已经是尊贵的科目一VIP用户了！".equals(dialogText()));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_only).performClick();
        assertTrue(vip.isFinishing());
        assertTrue(VipHelper.isKemu1Vip(vip));
        assertFalse(VipHelper.isKemu4Vip(vip));

        // Back on the claim steps: the rules can now be accepted, which leads to the exam step.
        rights.pause().resume();
        idle();
        assertEquals("同意保过规则", text(rights.get(), R.id.vip_step_button));
        click(rights.get(), R.id.vip_step_button);
        assertEquals("第三步：模拟考试达标", text(rights.get(), R.id.vip_step_title));
        assertTrue(MyApplication.getInstance().getSettings().isVipStep2Finished());
    }

    @Test
    public void onlyACompletedShareUnlocksTheSubjectAndItIsReported() throws Exception {
        AccountManager.getInstance().login(RuntimeEnvironment.getApplication(), CheckType.FALSE, 0, "test");
        final List<String> broadcasts = new ArrayList<>();
        AppRuntime.getLocalBroadcastManager().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("action_get_vip_successful"));
        Intent page = new Intent(RuntimeEnvironment.getApplication(), VIPWebView.class)
                .putExtra("__intent_url__", VipSyncApi.pageUrl("/vip/kemu1.html"));
        VIPWebView vip = Robolectric.buildActivity(VIPWebView.class, page).setup().get();
        WebView web = findWebView(vip.getWindow().getDecorView());
        WebViewClient client = shadowOf(web).getWebViewClient();
        String share = "mucang://approot.vip/share?shareKey=kemu1VIP&placeChannel=weixin_moment,qq";

        client.shouldOverrideUrlLoading(web, share);
        idle();
        assertFalse("a cancelled share grants nothing", VipHelper.isKemu1Vip(vip));
        assertFalse(vip.isFinishing());
        assertTrue(broadcasts.isEmpty());

        ShareManager.setResultForTest(ShareManager.RESULT_COMPLETE);
        client.shouldOverrideUrlLoading(web, share);
        idle();
        assertTrue(VipHelper.isKemu1Vip(vip));
        assertFalse(VipHelper.isKemu4Vip(vip));
        assertTrue(vip.isFinishing());
        assertEquals(Arrays.asList("action_get_vip_successful"), broadcasts);
        waitFor("share reported", () -> request("/api/open/vip/share-rights.htm ") != null);
        String report = request("/api/open/vip/share-rights.htm ");
        assertTrue(report, report.contains("kemu1=true") && report.contains("kemu4=false")
                && report.contains("authToken=" + AccountManager.getInstance().getCurrentUser().getAuthToken()));
    }

    @Test
    public void syncAfterLoginReportsItsProgressAndCounts() throws Exception {
        PracticeStore.setFavorite(121003, 121, true, true);
        PracticeStore.setFavorite(121004, 121, true, true);
        try {
            // Signed out, the drawer's sync row signs in first, then opens the sync screen.
            MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
            Intent syncIntent = click(home, R.id.main_user_center_sync_panel);
            assertEquals(SyncActivity.class.getName(), syncIntent.getComponent().getClassName());
            SyncActivity sync = Robolectric.buildActivity(SyncActivity.class, syncIntent).setup().get();
            idle();
            assertEquals("从未同步数据", text(sync, R.id.sync_time_text_day));
            assertEquals(String.valueOf(PracticeStore.countFavoriteQuestions()), text(sync, R.id.sync_result_text_favor));
            assertEquals(String.valueOf(PracticeStore.countErrorQuestions()), text(sync, R.id.sync_result_text_error));
            assertEquals(String.valueOf(PracticeStore.countExamRecords()), text(sync, R.id.sync_result_text_exam));

            // Offline the sync does not start.
            ConnectivityManager connectivity = (ConnectivityManager) sync.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = connectivity.getActiveNetworkInfo();
            String button = text(sync, R.id.sync_button);
            shadowOf(connectivity).setActiveNetworkInfo(null);
            click(sync, R.id.sync_button);
            assertEquals("亲，网络未连接，设置一下网络吧！", dialogText());
            assertEquals(button, text(sync, R.id.sync_button));

            shadowOf(connectivity).setActiveNetworkInfo(network);
            click(sync, R.id.sync_button);
            waitFor("sync finished", () -> "再次同步".equals(text(sync, R.id.sync_button)));
            assertEquals(View.GONE, sync.findViewById(R.id.progressBar1).getVisibility());
            assertTrue(sync.findViewById(R.id.sync_button).isClickable());
        } finally {
            PracticeStore.setFavorite(121003, 121, false, false);
            PracticeStore.setFavorite(121004, 121, false, false);
        }
    }

    @Test
    public void claimFormRefusesAnEmptyOrInvalidNameOrPhoneAndSendsAValidClaimWithItsPhotos() throws Exception {
        AccountManager.getInstance().login(RuntimeEnvironment.getApplication(), CheckType.FALSE, 0, "test");
        // The steps are done: the claim screen shows the form.
        MyApplication.getInstance().getSettings().setVipSubmit(true);
        VipRightsActivity rights = Robolectric.buildActivity(VipRightsActivity.class).setup().get();
        idle();
        View nameError = rights.findViewById(R.id.step4_name_error);
        View phoneTips = rights.findViewById(R.id.step4_phone_tips);

        submit(rights, "", "");
        assertEquals(View.VISIBLE, nameError.getVisibility());
        assertEquals(View.VISIBLE, phoneTips.getVisibility());
        assertEquals("请上传相关图片", ShadowToast.getTextOfLatestToast());

        // With both photos picked, only the name and phone hold the form back.
        File photo = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{1, 2, 3});
        }
        for (int id : new int[]{R.id.step4_chengji, R.id.step4_shoulipinzheng}) {
            Intent picker = click(rights, id);
            shadowOf(rights).receiveResult(picker, Activity.RESULT_OK,
                    new Intent().putStringArrayListExtra("image_selected", new ArrayList<>(Arrays.asList(photo.getPath()))));
        }
        submit(rights, "张三", "");
        assertEquals(View.GONE, nameError.getVisibility());
        assertEquals(View.VISIBLE, phoneTips.getVisibility());
        submit(rights, "", "13812345678");
        assertEquals(View.VISIBLE, nameError.getVisibility());
        assertEquals(View.GONE, phoneTips.getVisibility());
        submit(rights, "zhang", "1381234567");
        assertEquals(View.VISIBLE, nameError.getVisibility());
        assertEquals(View.VISIBLE, phoneTips.getVisibility());
        assertNull("nothing submitted", ShadowDialog.getLatestDialog());

        // A claim the server turns down ends the wait and says so.
        claimRefused = true;
        submit(rights, "张三", "13812345678");
        waitFor("claim refused", () -> "提交失败，请您稍后再试。".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(MyApplication.getInstance().getSettings().isApplySubmitted());
        claimRefused = false;

        submit(rights, "张三", "13812345678");
        assertEquals(View.GONE, nameError.getVisibility());
        assertEquals(View.GONE, phoneTips.getVisibility());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Both photos go to the upload server, then the claim with their addresses.
        waitFor("claim sent", () -> "提交成功，请耐心等待审核。".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(MyApplication.getInstance().getSettings().isApplySubmitted());
        assertEquals("/api/open/upload/image.htm?bucket=jiakaovip-image \u0001\u0002\u0003",
                request("/api/open/upload/image.htm"));
        String claim = request("/api/open/approve/submit.htm ");
        assertTrue(claim, claim.contains("\"name\":\"张三\"") && claim.contains("\"phone\":\"13812345678\"")
                && claim.contains("\"address\":\"" + host + "/img/") && claim.contains("\"avatar\":\"" + host + "/img/"));
    }

    private static void submit(Activity rights, String name, String phone) {
        ((EditText) rights.findViewById(R.id.step4_name)).setText(name);
        ((EditText) rights.findViewById(R.id.step4_phone)).setText(phone);
        rights.findViewById(R.id.step4_submit).performClick();
        idle();
    }
}
