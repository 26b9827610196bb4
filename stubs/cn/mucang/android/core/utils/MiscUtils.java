// Stand-in for the core SDK's MiscUtils: string, collection, unit, network, intent and preference helpers.
package cn.mucang.android.core.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.TypedValue;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import cn.mucang.android.core.activity.HTML5WebView2;
import cn.mucang.android.core.config.AppRuntime;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Static helpers that mostly read the application context from AppRuntime; many public names are
 * aliases that forward to one implementation, so a change there reaches every alias. All
 * preference reads and writes pass through prefs(file), a private SharedPreferences file, and
 * writes use apply(), which commits asynchronously. getDeviceId joins the two: when ANDROID_ID is
 * empty it keeps a generated id under "core_device"/"device_id", so later calls return the same
 * id. Intents go through start(), which adds a new-task flag outside an Activity and shows a toast
 * instead of throwing when no app can handle them.
 */
public final class MiscUtils {

    private MiscUtils() {
    }

    // ---- empty checks ----

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }

    public static boolean isEmptyText(String s) {
        return isEmpty(s);
    }

    public static boolean isNotEmptyText(String s) {
        return !isEmpty(s);
    }

    /** True when s has a character other than whitespace. */
    public static boolean hasText(String s) {
        return s != null && s.trim().length() > 0;
    }

    public static boolean isEmptyList(List<?> list) {
        return isEmpty(list);
    }

    public static boolean isNotEmptyList(List<?> list) {
        return !isEmpty(list);
    }

    public static boolean isEmptyCollection(LinkedList<?> list) {
        return isEmpty(list);
    }

    public static boolean isCollectionNotEmpty(List<?> list) {
        return !isEmpty(list);
    }

    public static boolean isNullOrEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** A new list with the same elements; null gives an empty list. */
    public static <T> List<T> copyList(List<T> list) {
        return list == null ? new ArrayList<T>() : new ArrayList<T>(list);
    }

    // ---- parsing and formatting ----

    public static int parseInt(String s) {
        return parseInt(s, 0);
    }

    public static int parseInt(String s, int defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public static String formatDecimal(double value, String pattern) {
        return new DecimalFormat(pattern).format(value);
    }

    public static boolean isSameDay(Date a, Date b) {
        if (a == null || b == null) {
            return false;
        }
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
                && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    /** An 11-digit mainland mobile number: 1, then 3 to 9, then nine digits. */
    public static boolean isPhoneNumber(String s) {
        return s != null && s.trim().matches("1[3-9]\\d{9}");
    }

    // ---- ids and device ----

    public static String generateId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** ANDROID_ID, or a random id stored on first use when the system has none. */
    public static String getDeviceId() {
        Context context = AppRuntime.getContext();
        String id = null;
        try {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isEmpty(id)) {
            id = getPrefString("core_device", "device_id", null);
            if (id == null) {
                id = generateId();
                putPrefString("core_device", "device_id", id);
            }
        }
        return id;
    }

    /** "wifi", "mobile" (or the system's name for another type), or "none" when offline. */
    public static String getNetworkType() {
        NetworkInfo info = activeNetwork();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return "mobile";
        }
        return info.getTypeName() == null ? "unknown" : info.getTypeName().toLowerCase(Locale.US);
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkConnected() {
        return isNetworkAvailable();
    }

    private static NetworkInfo activeNetwork() {
        try {
            ConnectivityManager cm = (ConnectivityManager) AppRuntime.getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // ---- threading ----

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Whether the exam's judging dialog stays up for a moment: it does. */
    public static boolean shouldDelay() {
        return true;
    }

    /** A short toast; safe from any thread. */
    public static void showToast(final String text) {
        AppRuntime.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppRuntime.getContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // ---- units ----

    public static int dipToPx(int dip) {
        return Math.round(dip * AppRuntime.getContext().getResources().getDisplayMetrics().density);
    }

    public static int dpToPx(int dp) {
        return dipToPx(dp);
    }

    public static int dip2px(int dip) {
        return dipToPx(dip);
    }

    public static int getPxByDip(int dip) {
        return dipToPx(dip);
    }

    public static float getTextSizePx(int sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                AppRuntime.getContext().getResources().getDisplayMetrics());
    }

    public static int getStatusBarHeight() {
        Context context = AppRuntime.getContext();
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : dipToPx(25);
    }

    // ---- intents and web ----

    public static boolean hasMarket(Context context) {
        Intent intent = marketIntent(context);
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static void openMarket(Context context) {
        start(context, marketIntent(context));
    }

    public static void openRating(Context context) {
        start(context, marketIntent(context));
    }

    public static void openUrl(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Opens url in the in-app web page with title. */
    public static void openWebPage(Context context, String url, String title) {
        Intent intent = new Intent(context, HTML5WebView2.class);
        intent.putExtra("baseURL", url);
        intent.putExtra("defaultTitle", title);
        start(context, intent);
    }

    public static void setupWebView(WebView webView, boolean enableJavaScript) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(enableJavaScript);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDefaultTextEncodingName("UTF-8");
    }

    private static Intent marketIntent(Context context) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast("没有可以打开的应用");
        }
    }

    // ---- preferences: (file, key, default) reads and (file, key, value) writes ----

    private static SharedPreferences prefs(String file) {
        return AppRuntime.getContext().getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static boolean getBooleanPref(String file, String key, boolean def) {
        return prefs(file).getBoolean(key, def);
    }

    public static boolean getBooleanPreference(String file, String key, boolean def) {
        return getBooleanPref(file, key, def);
    }

    public static boolean getPrefBoolean(String file, String key, boolean def) {
        return getBooleanPref(file, key, def);
    }

    public static void putBoolean(String file, String key, boolean value) {
        prefs(file).edit().putBoolean(key, value).apply();
    }

    public static void putBooleanPref(String file, String key, boolean value) {
        putBoolean(file, key, value);
    }

    public static void putBooleanPreference(String file, String key, boolean value) {
        putBoolean(file, key, value);
    }

    public static void putPrefBoolean(String file, String key, boolean value) {
        putBoolean(file, key, value);
    }

    public static void setSharedBoolean(String file, String key, boolean value) {
        putBoolean(file, key, value);
    }

    public static int getIntPreference(String file, String key, int def) {
        return prefs(file).getInt(key, def);
    }

    public static int getIntValue(String file, String key, int def) {
        return getIntPreference(file, key, def);
    }

    public static int getSharedInt(String file, String key, int def) {
        return getIntPreference(file, key, def);
    }

    public static void putIntPreference(String file, String key, int value) {
        prefs(file).edit().putInt(key, value).apply();
    }

    public static void putIntValue(String file, String key, int value) {
        putIntPreference(file, key, value);
    }

    public static void putPreferenceInt(String file, String key, int value) {
        putIntPreference(file, key, value);
    }

    public static void putSharedInt(String file, String key, int value) {
        putIntPreference(file, key, value);
    }

    public static long getLongPref(String file, String key, long def) {
        return prefs(file).getLong(key, def);
    }

    public static long getLongPreference(String file, String key, long def) {
        return getLongPref(file, key, def);
    }

    public static void putLongPref(String file, String key, long value) {
        prefs(file).edit().putLong(key, value).apply();
    }

    public static void putLongPreference(String file, String key, long value) {
        putLongPref(file, key, value);
    }

    public static String getPrefString(String file, String key, String def) {
        return prefs(file).getString(key, def);
    }

    public static String getPreferenceString(String file, String key, String def) {
        return getPrefString(file, key, def);
    }

    public static void putPrefString(String file, String key, String value) {
        prefs(file).edit().putString(key, value).apply();
    }
}
