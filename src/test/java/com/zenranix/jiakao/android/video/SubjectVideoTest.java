/*
 * Checks the subject 2 and subject 3 tabs of MainActivity, the light and voice simulator, and the
 * download, unpacking and playback of teaching videos. Tab tests save the car style and tab index
 * in UserProfile, build MainActivity, tap rows and grid items, and inspect the intent each tap
 * starts. Download tests start a JDK HttpServer on a free local port and point the core.api.host
 * property at it. The server answers from the files map, and reports records each body posted to
 * the report endpoint. waitFor polls the main looper until background downloads reach the state a
 * test expects. setUp resets two singletons by reflection and tearDown stops the server.
 */
package com.zenranix.jiakao.android.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.mucang.android.download.client.DownloadManager;

import com.zenranix.jiakao.android.LightFragment;
import com.zenranix.jiakao.android.LightVoiceActivity;
import com.zenranix.jiakao.android.MyWebView;
import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.VideoActivity;
import com.zenranix.jiakao.android.VideoListFragment;
import com.zenranix.jiakao.android.VideoManagerActivity;
import com.zenranix.jiakao.android.VoiceFragment;
import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.data.TrafficLight;
import com.zenranix.jiakao.android.data.UserProfile;
import com.zenranix.jiakao.android.data.VideoDownload;
import com.zenranix.jiakao.android.database.VideoDownloadDatabase;
import com.zenranix.jiakao.android.main.MainActivity;
import com.zenranix.jiakao.android.service.DownloadMonitorService;
import com.zenranix.jiakao.android.ui.common.videoplayer.VideoPlayer;
import com.zenranix.jiakao.android.utils.SubjectUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The subject 2 and 3 pages, the light and voice simulator and the teaching-video downloads, the last
 * against a video-info and file server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class SubjectVideoTest {

    private UserProfile settings;
    private HttpServer server;
    /** What the server answers: path and query to body; anything else answers 404. */
    private final Map<String, byte[]> files = Collections.synchronizedMap(new HashMap<String, byte[]>());
    /**
     * Bodies posted to the report endpoint, in arrival order. The list is synchronized because the
     * server's handler thread adds to it while the test thread reads it.
     */
    private final List<String> reports = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        settings = MyApplication.getInstance().getSettings();
        // The download manager and the video table are process singletons opened on an earlier
        // test's context: each test starts them afresh.
        for (Class<?> type : new Class<?>[]{DownloadManager.class, VideoDownloadDatabase.class}) {
            // getDeclaredField throws if the static field is renamed, so setUp fails loudly
            // instead of letting a stale instance through.
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @After
    public void tearDown() {
        // Only download tests start a server, so only they need it stopped and the host property
        // cleared. stop(0) closes without waiting for open exchanges.
        if (server != null) {
            server.stop(0);
            System.clearProperty("core.api.host");
        }
    }

    /**
     * Saves car style and tab before MainActivity is built, so the activity starts on that page.
     * Idling afterwards lets the page fill its lists before it is returned.
     */
    private MainActivity openTab(int carStyle, int tab) {
        settings.setCarStyle(carStyle);
        settings.setTabIndex(tab);
        settings.save();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Row i of a subject page's list (each row is followed by a spacer). */
    private static View subjectRow(View list, int i) {
        // Children alternate row, spacer, row, so row i is child 2i; for example, row 2 is child
        // 4.
        return ((ViewGroup) list).getChildAt(2 * i);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The items of a subject page's grid by position (the grid fills its columns top to bottom). */
    private static List<View> gridItems(View grid) {
        // Flattens the row groups into one list, then reorders the items by their tags, which hold
        // their positions. The grid fills its columns top to bottom, so layout order is not
        // position order. Every item needs a distinct Integer tag below the item count, or the
        // cast or the array index fails.
        List<View> items = new ArrayList<>();
        ViewGroup rows = (ViewGroup) grid;
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                items.add(row.getChildAt(c));
            }
        }
        View[] byPosition = new View[items.size()];
        for (View item : items) {
            byPosition[(Integer) item.getTag()] = item;
        }
        return Arrays.asList(byPosition);
    }

    /**
     * Clicks, runs what the click posted, then pops the next started activity. It returns null
     * when the click started nothing, which the blank-filler check relies on.
     */
    private static Intent clicked(Activity activity, View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Polls condition every 20 ms for up to 10 s. The main looper is idled after each sleep so
     * callbacks posted by background threads can run. Past the deadline the assertion fails with
     * "timed out waiting for <what>".
     */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void subjectTwoPageListsItsItemsForTheCarTypeAndOpensThem() {
        MainActivity activity = openTab(0, 1);
        View list = activity.findViewById(R.id.subject2_list_view);
        // Three rows, each followed by a spacer.
        assertEquals(3 * 2, ((ViewGroup) list).getChildCount());
        assertEquals("考试流程", text(subjectRow(list, 0), R.id.subject_item_title));
        assertEquals("必看", text(subjectRow(list, 1), R.id.subject_item_extra));

        Intent page = clicked(activity, subjectRow(list, 0));
        assertEquals(MyWebView.class.getName(), page.getComponent().getClassName());
        assertEquals("file:///android_asset/data/subject_2_xiaoche/liucheng.html",
                page.getStringExtra("__intent_url__"));
        assertEquals("考试流程", page.getStringExtra("__intent_title__"));
        // the "0.html" entry opens the guidance pages of the car type instead
        assertEquals("file:///android_asset/data/guidance/jiashizheng/xiaoche/ke2/index.html",
                clicked(activity, subjectRow(list, 2)).getStringExtra("__intent_url__"));

        List<View> skills = gridItems(activity.findViewById(R.id.gv_skill));
        assertEquals(3, skills.size());
        assertEquals("file:///android_asset/data/skill/k2_kaoqian.html",
                clicked(activity, skills.get(0)).getStringExtra("__intent_url__"));

        List<View> videos = gridItems(activity.findViewById(R.id.gv_video));
        assertEquals(9, videos.size());
        Intent lesson = clicked(activity, videos.get(0));
        assertEquals("k2_dcrk", lesson.getStringExtra("__video_key__"));
        assertEquals("file:///android_asset/data/subject_2_xiaoche/k2_dcrk.html",
                lesson.getStringExtra("__intent_url__"));
        // The video path is the SUBJECT_TOW_VIDEO folder plus the key and ".mp4".
        assertEquals(new File(SubjectUtils.getVideoFile(SubjectUtils.VideoType.SUBJECT_TOW_VIDEO), "k2_dcrk.mp4")
                .getPath(), lesson.getStringExtra("video_path"));
        // not downloaded yet: the lesson page offers the download instead of a player
        MyWebView notDownloaded = Robolectric.buildActivity(MyWebView.class, lesson).setup().get();
        assertEquals(View.VISIBLE, notDownloaded.findViewById(R.id.ll_video_no_download).getVisibility());
        assertEquals(View.GONE, notDownloaded.findViewById(R.id.video_player).getVisibility());

        assertEquals(VideoManagerActivity.class.getName(),
                clicked(activity, activity.findViewById(R.id.video_panel)).getComponent().getClassName());

        // bus and truck: their own list, no videos or skills
        activity = openTab(1, 1);
        list = activity.findViewById(R.id.subject2_list_view);
        assertEquals(3 * 2, ((ViewGroup) list).getChildCount());
        assertEquals("大车科目二项目顺序", text(subjectRow(list, 0), R.id.subject_item_subtitle));
        assertEquals("file:///android_asset/data/subject_2_kehuo/pingpan.html",
                clicked(activity, subjectRow(list, 1)).getStringExtra("__intent_url__"));
        assertEquals(View.GONE, activity.findViewById(R.id.video_panel).getVisibility());
        // Without videos the grid has no items at all, so gridItems returns an empty list.
        assertEquals(0, gridItems(activity.findViewById(R.id.gv_video)).size());
    }

    @Test
    public void subjectThreePageListsItsItemsForTheCarTypeAndOpensThem() {
        MainActivity activity = openTab(0, 2);
        View list = activity.findViewById(R.id.subject3_list_view);
        // Four rows, each followed by a spacer.
        assertEquals(4 * 2, ((ViewGroup) list).getChildCount());
        Intent page = clicked(activity, subjectRow(list, 3));
        assertEquals(MyWebView.class.getName(), page.getComponent().getClassName());
        assertEquals("file:///android_asset/data/subject_3_xiaoche/wenming.html",
                page.getStringExtra("__intent_url__"));
        assertEquals("file:///android_asset/data/guidance/jiashizheng/xiaoche/ke3/index.html",
                clicked(activity, subjectRow(list, 2)).getStringExtra("__intent_url__"));

        List<View> skills = gridItems(activity.findViewById(R.id.gv_skill));
        // three skills and the blank filler, which opens nothing
        assertEquals(4, skills.size());
        assertEquals("file:///android_asset/data/skill/k3_biandao.html",
                clicked(activity, skills.get(1)).getStringExtra("__intent_url__"));
        // The filler tile has no target, so the click starts nothing.
        assertNull(clicked(activity, skills.get(3)));

        List<View> videos = gridItems(activity.findViewById(R.id.gv_video));
        assertEquals(18, videos.size());
        Intent lesson = clicked(activity, videos.get(1));
        assertEquals("k3_mnyjdg", lesson.getStringExtra("__video_key__"));
        assertEquals("file:///android_asset/data/subject_3_xiaoche/k3_mnyjdg.html",
                lesson.getStringExtra("__intent_url__"));

        Intent light = clicked(activity, activity.findViewById(R.id.ll_light));
        assertEquals(LightVoiceActivity.class.getName(), light.getComponent().getClassName());
        // The light tile opens the simulator on tab 0 and the voice tile opens it on tab 1.
        assertEquals(0, light.getIntExtra("actionToTab", 0));
        assertEquals(1, clicked(activity, activity.findViewById(R.id.ll_voice)).getIntExtra("actionToTab", 0));

        // motorcycles have no subject 3 entries
        activity = openTab(3, 2);
        // Car style 3 gives an empty list and hides the light and voice panel.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.subject3_list_view)).getChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_light_voice).getVisibility());
    }

    /** Opens the simulator on a tab and waits until lightvoice.zip is unpacked and the pages are up. */
    private LightVoiceActivity openLightVoice(int tab) throws Exception {
        // The app's files directory is found as the parent of the cache directory, and the zip
        // unpacks into files/lightvoice there.
        File files = new File(RuntimeEnvironment.getApplication().getCacheDir().getParent(), "files/lightvoice");
        // Registers a 2-second clip for voice0 to voice18 and light1 to light8 so that
        // ShadowMediaPlayer can prepare them. An unregistered data source would make playback
        // fail.
        for (int i = 0; i <= 18; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files + "/voice/voice" + i + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        for (int i = 1; i <= 8; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files + "/light/light" + i + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        final LightVoiceActivity activity = Robolectric.buildActivity(LightVoiceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LightVoiceActivity.class)
                        .putExtra("actionToTab", tab)).setup().get();
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        // The pager's adapter is taken as the sign that the pages are up.
        waitFor("the simulator pages", () -> pager.getAdapter() != null);
        assertEquals(tab, pager.getCurrentItem());
        // voice2.mp3 on disk shows the zip was really unpacked, not just that the pages were
        // built.
        assertTrue(new File(files, "voice/voice2.mp3").isFile());
        return activity;
    }

    private static <T extends Fragment> T page(FragmentActivity activity, Class<T> type) {
        // Returns the first attached fragment of the given type, or fails the test naming the
        // type.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void voiceTabPlaysAnAnnouncement() throws Exception {
        LightVoiceActivity activity = openLightVoice(1);
        View view = page(activity, VoiceFragment.class).getView();
        AdapterView<?> grid = (AdapterView<?>) view.findViewById(R.id.gv_voice);
        // Twenty tiles, the last of them a blank filler.
        assertEquals(20, grid.getAdapter().getCount());

        grid.performItemClick(null, 2, 2);
        // Tile 2 plays the LKZX announcement, whose status is 1 while it plays and 0 once stopped.
        assertEquals(1, VoiceFragment.VoiceSimulate.LKZX.status);
        assertNull("no playback error", ShadowToast.getLatestToast());
        // playback keeps the screen on
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        // a second tap stops it; the blank filler tile plays nothing
        grid.performItemClick(null, 2, 2);
        assertEquals(0, VoiceFragment.VoiceSimulate.LKZX.status);
        assertFalse(wakeLock.isHeld());
        // Tile 19, the filler, must not take the wake lock again.
        grid.performItemClick(null, 19, 19);
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void lightExamShowsItsItems() throws Exception {
        LightVoiceActivity activity = openLightVoice(0);
        View view = page(activity, LightFragment.class).getView();
        AdapterView<?> lights = (AdapterView<?>) view.findViewById(R.id.gv_light);
        assertEquals(8, lights.getAdapter().getCount());
        assertEquals("灯光三", text(lights.getAdapter().getView(2, null, lights), R.id.tv_light));

        ListView questions = (ListView) view.findViewById(R.id.lv_light_detailed);
        // Four questions go with the light exam.
        assertEquals(4, questions.getAdapter().getCount());
        View second = questions.getAdapter().getView(1, null, questions);
        assertEquals("2. ", text(second, R.id.tv_xh));
        assertEquals("夜间通过急弯、坡路时应如何使用灯光？", text(second, R.id.tv_question));
        assertEquals("答案：远近光灯交替使用", text(second, R.id.tv_answer));
        // Only the second question shows its second image.
        assertEquals(View.VISIBLE, second.findViewById(R.id.iv_img2).getVisibility());
        View first = questions.getAdapter().getView(0, null, questions);
        assertEquals(View.GONE, first.findViewById(R.id.iv_img2).getVisibility());

        // a light task plays its announcement
        lights.performItemClick(null, 2, 2);
        // Tapping light task 2 sets its status to 1, the playing state.
        assertEquals(1, ((TrafficLight) lights.getAdapter().getItem(2)).status);
        assertNull("no playback error", ShadowToast.getLatestToast());
    }

    // ---- teaching videos ----

    private void startServer() throws IOException {
        // Port 0 lets the system pick a free port, read back later for URLs. Backlog 0 uses the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            // Report posts are read to the end, kept as UTF-8 text, and always answered with
            // success.
            if (path.equals("/api/open/video/report.htm")) {
                ByteArrayOutputStream in = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int n;
                while ((n = exchange.getRequestBody().read(buf)) != -1) {
                    in.write(buf, 0, n);
                }
                reports.add(new String(in.toByteArray(), StandardCharsets.UTF_8));
                body = "{\"success\":true}".getBytes(StandardCharsets.UTF_8);
            } else {
                String query = exchange.getRequestURI().getQuery();
                // Other requests are looked up by path, plus "?query" when there is a query, which
                // matches the keys serveVideoList stores.
                body = files.get(query == null ? path : path + "?" + query);
            }
            // A missing body is answered with 404 and length -1, which sends no body; any other
            // request gets 200 with the exact length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            // Closing the response stream ends the exchange, including after a 404.
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        // The app's API calls go to this property's host, so they reach the local server.
        System.setProperty("core.api.host", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** The server's subject 2 video list: key to package path on this server. */
    private void serveVideoList(String... keyAndPath) {
        StringBuilder json = new StringBuilder("{\"data\":[");
        for (int i = 0; i < keyAndPath.length; i += 2) {
            json.append(i == 0 ? "" : ",").append("{\"key\":\"").append(keyAndPath[i])
                    .append("\",\"url\":\"http://127.0.0.1:").append(server.getAddress().getPort())
                    .append(keyAndPath[i + 1])
                    .append("\",\"md5\":\"\",\"fileSize\":1000,\"version\":1}");
        }
        files.put("/api/open/video/res-data.htm?subject=kemuer",
                json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
        // Subject 3 gets an empty list so that its request also succeeds.
        files.put("/api/open/video/res-data.htm?subject=kemusan", "{\"data\":[]}".getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] zip(String entry, byte[] content) throws IOException {
        // Builds a one-entry zip in memory. Closing the stream writes the zip's central directory,
        // so the bytes are taken only after the try block.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content);
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static void setNetwork(int type) {
        // Makes the given type the active, connected network. With Wi-Fi the download starts at
        // once; with mobile data a confirmation dialog comes first.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Opens the video manager as the subject 2 page does and waits for the server's list to land. */
    private ListView openVideoManager() throws Exception {
        VideoManagerActivity activity = Robolectric.buildActivity(VideoManagerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoManagerActivity.class)).setup().get();
        // The download monitor service is created by hand because Robolectric starts no services
        // on its own.
        Robolectric.buildService(DownloadMonitorService.class).create();
        ListView list = null;
        // Takes the list of the fragment whose videoType argument is SUBJECT_TOW_VIDEO. If several
        // match, the last one wins; if none match, the list stays null and the wait throws.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getArguments().getSerializable("videoType") == SubjectUtils.VideoType.SUBJECT_TOW_VIDEO) {
                list = (ListView) fragment.getView().findViewById(R.id.lv_video_list);
            }
        }
        final ListView videos = list;
        // The first row has a download URL only once the server's list has been merged in.
        waitFor("the video list from the server",
                () -> ((VideoDownload) videos.getAdapter().getItem(0)).getDownloadUrl() != null);
        return videos;
    }

    private static View videoRow(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The download status of the list's row. */
    private static int shown(ListView list, int position) {
        return ((VideoDownload) list.getAdapter().getItem(position)).getDownloadStatus();
    }

    @Test
    public void downloadFromLocalServerIsUnzippedAndMarkedDownloaded() throws Exception {
        startServer();
        byte[] video = "not really an mp4".getBytes(StandardCharsets.UTF_8);
        // The entry sits under res/raw/ in the zip, yet the check below finds the file by name
        // alone in the video folder.
        files.put("/v/k2_dcrk.zip", zip("res/raw/k2_dcrk.mp4", video));
        serveVideoList("k2_dcrk", "/v/k2_dcrk.zip");
        setNetwork(ConnectivityManager.TYPE_WIFI);

        final ListView list = openVideoManager();
        assertEquals("未下载", text(videoRow(list, 0), R.id.txt_video_sub));
        videoRow(list, 0).findViewById(R.id.video_download_btn).performClick();
        // Waits for both status 512 and the single report post, so neither check below races the
        // background thread.
        waitFor("the video to be unzipped", () -> shown(list, 0) == 512 && reports.size() == 1);

        VideoDownload row = VideoDownloadDatabase.getInstance().findByKey("k2_dcrk");
        assertEquals(512, row.getDownloadStatus());
        final long[] managerStatus = new long[1];
        // queryDownload passes the entity to the lambda, and the one-element array lets the lambda
        // store its status for the assertion.
        DownloadManager.getInstance(RuntimeEnvironment.getApplication()).queryDownload(row.getDownloadId(),
                entity -> managerStatus[0] = entity.getDownloadStatus());
        assertEquals(DownloadManager.STATUS_COMPLETED, managerStatus[0]);
        File saved = new File(SubjectUtils.getVideoFile(SubjectUtils.VideoType.SUBJECT_TOW_VIDEO), "k2_dcrk.mp4");
        assertArrayEquals(video, Files.readAllBytes(saved.toPath()));
        // The report body carries the key and success as form fields.
        assertTrue(reports.get(0).contains("key=k2_dcrk") && reports.get(0).contains("success=true"));
        assertEquals("本地", text(videoRow(list, 0), R.id.txt_video_sub));

        // the row now opens the lesson page, which plays the video inline
        list.performItemClick(videoRow(list, 0), 0, 0);
        Intent lesson = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        assertEquals(saved.getPath(), lesson.getStringExtra("video_path"));
        MyWebView page = Robolectric.buildActivity(MyWebView.class, lesson).setup().get();
        assertEquals(View.VISIBLE, page.findViewById(R.id.video_player).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.ll_video_no_download).getVisibility());
    }

    @Test
    public void aFullScreenVideoThatTheUserPausedKeepsItsPlaceAfterLeaving() {
        Uri uri = Uri.fromFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "lesson.mp4"));
        // Registers 100 000 ms of media for the URI so ShadowMediaPlayer can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                new ShadowMediaPlayer.MediaInfo(100000, 0));
        // What the lesson page sends when it goes full screen at 20%.
        ActivityController<VideoActivity> screen = Robolectric.buildActivity(VideoActivity.class, new Intent()
                .putExtra("path_uri", uri.toString()).putExtra("current_progress", 20f)).setup();
        // The player is the first child of the content view.
        VideoPlayer player = (VideoPlayer) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        showSurface(player, true);
        // Progress is a percentage: 20% of 100 s starts playback at 20 s.
        assertEquals(20f, player.getProgress(), 0f);

        // It plays on to 50%, the user pauses it, leaves and comes back.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        // The player is paused before the activity pauses, as a user tap would do it.
        player.onPause();
        screen.pause().stop();
        showSurface(player, false);
        // After restart the surface comes back, and the player must resume at the paused place.
        screen.restart().start().resume();
        showSurface(player, true);
        assertEquals(50f, player.getProgress(), 0f);
    }

    /** The player's surface appears (or goes) as the window shows (or hides) it. */
    private static void showSurface(VideoPlayer player, boolean shown) {
        // The callback list is copied before use because callbacks may add or remove themselves
        // while being notified. Showing sends created and then changed with a 1×1 size; hiding
        // sends destroyed. The looper is idled last so posted work runs.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) player.findViewById(R.id.sv_video)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            if (shown) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, 0, 1, 1);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void failedDownloadIsReportedAsFailed() throws Exception {
        startServer();
        // k2_dcrk's package is missing on the server
        serveVideoList("k2_dcrk", "/v/k2_dcrk.zip");
        // With mobile data, the download-all action asks for confirmation first.
        setNetwork(ConnectivityManager.TYPE_MOBILE);

        final ListView list = openVideoManager();
        ((View) list.getParent()).findViewById(R.id.ll_all_download).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // off Wi-Fi the user confirms first
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(text(dialog, R.id.dialog_content_text).startsWith("你当前在非wifi环境下面"));
        assertEquals("确定", text(dialog, R.id.button_left));
        dialog.findViewById(R.id.button_left).performClick();
        // Waits for both the failed status and the single report, so the checks below do not race
        // the background thread.
        waitFor("the download to end", () -> shown(list, 0) == DownloadManager.STATUS_FAILED && reports.size() == 1);
        // The check accepts either order of the two fields in the report body.
        assertTrue(reports.contains("key=k2_dcrk&success=false") || reports.contains("success=false&key=k2_dcrk"));
        assertEquals(DownloadManager.STATUS_FAILED, VideoDownloadDatabase.getInstance().findByKey("k2_dcrk").getDownloadStatus());
        // The row's subtitle must show the failure text and ask the user to retry.
        assertEquals("下载失败，请重试", text(videoRow(list, 0), R.id.txt_video_sub));
    }
}
