/*
 * Static helpers that turn the user's stored settings (car type, kemu flag, city, timestamps) into
 * styles, pass marks, page addresses and reset decisions, and that start screens, show dialogs, an
 * image viewer and a startup ad, parse numbers and compare dates. getCarStyle2 and getKemuStyle2
 * are the shared mapping from the stored car type, and the guidance page, the car-and-kemu name
 * and the approval request all build on them. The class has no fields; the state it reads or
 * writes lives in MyApplication's settings, in preferences or in views it adds to a window.
 */
package com.zenranix.jiakao.android.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.mucang.android.account.AccountManager;
import cn.mucang.android.account.data.AuthUser;
import cn.mucang.android.core.config.AppRuntime;
import cn.mucang.android.core.utils.DisplayUtils;
import cn.mucang.android.core.utils.MiscUtils;
import cn.mucang.android.feedback.FeedbackManager;
import cn.mucang.android.mars.student.manager.school.SchoolInfoManager;
import cn.mucang.android.qichetoutiao.lib.news.SubjectNewsActivity;
import cn.mucang.android.saturn.activity.HomeActivity;
import cn.mucang.android.saturn.topic.detail.TopicDetailActivity;
import cn.mucang.android.sdk.advert.ad.AdItemHandler;
import cn.mucang.android.sdk.advert.ad.AdListener;
import cn.mucang.android.sdk.advert.ad.AdManager;
import cn.mucang.android.sdk.advert.ad.AdOptions;
import cn.mucang.android.sdk.advert.ad.AdView;
import cn.mucang.android.synchronization.style.CarStyle;
import cn.mucang.android.synchronization.style.KemuStyle;

import com.zenranix.jiakao.android.MyWebView;
import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.api.ApproveApi;
import com.zenranix.jiakao.android.core.AppUtils;
import com.zenranix.jiakao.android.core.data.SchoolData;
import com.zenranix.jiakao.android.core.ui.dialog.RabbitDialog;
import com.zenranix.jiakao.android.data.ApproveResult;
import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.data.UserProfile;
import com.zenranix.jiakao.android.jupiter.signup.SignUpSchoolManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class AppHelper {
    public static String randomShareText() {
        String[] texts = {
                "1.5亿人都选择驾考宝典，推荐给朋友吧",
                "坐地铁蹲马桶都能练习的驾考神器，分享一下吧",
                "好软件要与好朋友一起分享",
                "今天也要分享一个好软件给朋友，么么哒",
                "用这么久了，分享给朋友一起用吧"
        };
        // Math.random() is in [0, 1), so with five texts the product is below 5 and the cast gives
        // an index from 0 to 4.
        int index = (int) (Math.random() * texts.length);
        return texts[index];
    }

    /**
     * Returns 0 instead of throwing when the text is not a valid long, so "abc" and "" both give
     * 0; parseTimestamps depends on this.
     */
    public static Long parseLong(String text) {
        long value = 0L;
        try {
            value = Long.parseLong(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Same fallback as parseLong: unparsable text gives 0 after the stack trace is printed.
     */
    public static Float parseFloat(String text) {
        float value = 0F;
        try {
            value = Float.parseFloat(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Loads a bundled HTML page whose folder is chosen by the current car style and keshi, e.g.
     * keshi 1 gives ".../<car style>/ke1/index.html".
     */
    public static void openGuidancePage(Activity activity, int keshi, String title) {
        Intent intent = new Intent(AppRuntime.getContext(), MyWebView.class);
        intent.putExtra("__intent_show_title__", false);
        // The title extra is only added when a title is given, so a null title leaves the web
        // view's own default.
        if (title != null) {
            intent.putExtra("__intent_title__", title);
        }
        intent.putExtra("show_progress_", false);
        intent.putExtra("__intent_url__", "file:///android_asset/data/guidance/jiashizheng/" + AppHelper.getCarStyle2().getCarStyle() + "/ke" + keshi + "/index.html");
        activity.startActivity(intent);
    }

    /**
     * Only delegates to loadStartupAd.
     */
    public static void showAdvert() {
        loadStartupAd();
    }

    public static void showConfirmDialog(final Activity activity,
                                         String message, String negativeText, String positiveText,
                                         final DialogInterface.OnClickListener negativeListener,
                                         final DialogInterface.OnClickListener positiveListener) {
        showRabbitDialog(activity, message, negativeText, positiveText, negativeListener,
                positiveListener, true, true);
    }

    /**
     * Callable from any thread: the dialog is built and shown inside a Runnable posted to the UI
     * thread. The message is set as both content and title.
     */
    private static void showRabbitDialog(final Activity activity,
                                         final String message, final String negativeText, final String positiveText,
                                         final DialogInterface.OnClickListener negativeListener,
                                         final DialogInterface.OnClickListener positiveListener,
                                         final boolean cancelable,
                                         final boolean canceledOnTouchOutside) {
        AppRuntime.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A one-element array lets the callbacks below reach the dialog, which only exists
                // after build(); the listeners receive it as their DialogInterface.
                final RabbitDialog[] dialog = new RabbitDialog[1];
                RabbitDialog.RabbitDialogBuilder builder = new RabbitDialog.RabbitDialogBuilder(activity);
                builder.setContent(message).setNegativeText(negativeText)
                        .setPositiveText(positiveText);
                builder.setTitle(message);
                builder.setCancelable(cancelable);
                builder.setCanceledOnTouchOutside(canceledOnTouchOutside);
                builder.setCallback(new RabbitDialog.DialogCallback() {
                    @Override
                    public void onNegativeClick() {
                        if (negativeListener != null) {
                            negativeListener.onClick(dialog[0], DialogInterface.BUTTON_NEGATIVE);
                        }
                    }

                    @Override
                    public void onPositiveClick() {
                        if (positiveListener != null) {
                            positiveListener.onClick(dialog[0], DialogInterface.BUTTON_POSITIVE);
                        }
                    }
                });
                // The holder is filled before show(), so any button click already sees the built
                // dialog.
                dialog[0] = builder.build();
                dialog[0].show();
            }
        });
    }

    /**
     * Maps the stored car type 0 to 7 onto a CarStyle; any other value keeps the XIAO_CHE default.
     */
    public static CarStyle getCarStyle2() {
        int carStyle = MyApplication.getInstance().getSettings().getCarType();
        CarStyle carStyle2 = CarStyle.XIAO_CHE;
        switch (carStyle) {
            case 0:
                carStyle2 = CarStyle.XIAO_CHE;
                break;
            case 1:
                carStyle2 = CarStyle.HUO_CHE;
                break;
            case 2:
                carStyle2 = CarStyle.KE_CHE;
                break;
            case 3:
                carStyle2 = CarStyle.MOTO;
                break;
            case 4:
                carStyle2 = CarStyle.KE_YUN;
                break;
            case 5:
                carStyle2 = CarStyle.HUO_YUN;
                break;
            case 6:
                carStyle2 = CarStyle.WEI_XIAN;
                break;
            case 7:
                carStyle2 = CarStyle.JIAO_LIAN;
                break;
        }
        return carStyle2;
    }

    /**
     * Car types 0 to 3 give KEMU_1 or KEMU_4 depending on the kemu flag, types 4 and above give
     * KEMU_CERTIFICATE, and a negative type stays KEMU_NULL.
     */
    public static KemuStyle getKemuStyle2() {
        KemuStyle style = KemuStyle.KEMU_NULL;

        UserProfile settings = MyApplication.getInstance().getSettings();

        if ((settings.getCarType() >= 0 && settings.getCarType() <= 2) ||
                (settings.getCarType() == 3)) {
            if (settings.isKemu1()) {
                style = KemuStyle.KEMU_1;
            } else {
                style = KemuStyle.KEMU_4;
            }
        } else if (settings.getCarType() >= 4) {
            style = KemuStyle.KEMU_CERTIFICATE;
        }
        return style;
    }

    public static CarStyle getCurrentCarStyle() {
        return getCarStyle2();
    }

    /**
     * Concatenates the two style names, so the text follows whatever the two mappings above
     * return.
     */
    public static String getCarKemuName() {
        return getCarStyle2().getStyleName() + getKemuStyle2().getKemuName();
    }

    /**
     * Puts a full-screen ad over the current activity's decor view once it loads; nothing is shown
     * if there is no current activity or it is finishing.
     */
    private static void loadStartupAd() {
        final AdView adView = new AdView(AppRuntime.getContext());
        AdOptions.Builder builder = new AdOptions.Builder(52);
        builder.setStartUpBottomImageResId(R.drawable.start_up_bottom_image);
        AdOptions options = builder.build();
        AdManager.getInstance().loadAd(adView, options, new AdListener() {
            @Override
            public void onAdLoaded(List<AdItemHandler> list) {
                DisplayMetrics dm = DisplayUtils.getCurrentDisplayMetrics();
                Activity activity = AppRuntime.getCurrentActivity();
                if (activity != null && !activity.isFinishing()) {
                    FrameLayout frameLayout = (FrameLayout) activity.getWindow().getDecorView();
                    // The view is sized to the whole screen and pinned to the bottom of the decor
                    // FrameLayout, so it covers the activity's content.
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dm.widthPixels, dm.heightPixels);
                    lp.gravity = Gravity.BOTTOM;
                    frameLayout.addView(adView, lp);
                    // remove the ad again after three seconds
                    AppRuntime.postOnUiThreadDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onAdDismiss();
                        }
                    }, 3000);
                }
            }

            @Override
            public void onReceiveError(Throwable throwable) {
            }

            // Removes the ad from whatever parent it has; if it was never attached, the parent is
            // null and nothing happens, so the timed call and a later dismissal can both run.
            @Override
            public void onAdDismiss() {
                try {
                    ViewParent parent = adView.getParent();
                    if (parent != null && parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(adView);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLeaveApp() {
                // Leaving the app takes the ad down the same way a dismissal does.
                onAdDismiss();
            }
        });
    }

    public static void onEvent(String eventId) {
        AppUtils.onEvent(eventId);
    }

    public static void onEventWithLabel(String eventId, String key) {
        AppUtils.onEventWithLabel(eventId, key);
    }

    public static void onEventWithDuration(String key, String s, long second) {
        AppUtils.onEventDuration(key, s, second);
    }

    /**
     * Asks the VM three times for a collection; System.gc is only a request, so the effect is not
     * guaranteed.
     */
    public static void runGc() {
        for (int i = 0; i < 3; i++) {
            System.gc();
        }
    }

    public static void openTopicDetail(Activity activity, long id) {
        Intent intent = new Intent(activity, TopicDetailActivity.class);
        intent.putExtra("__topic_id__", id);
        activity.startActivity(intent);
    }

    /**
     * Example: a score of 85 passes for car type 4 but not for car type 0.
     */
    public static boolean isPassScore(int score) {
        int kemuStyle = MyApplication.getInstance().getSettings().getCarType();
        // car types 4, 5 and 7 pass at 80 points, all others at 90
        return score >= (kemuStyle == 5
                || kemuStyle == 4
                || kemuStyle == 7 ? 80 : 90);
    }

    /**
     * The city code is copied into the static SaturnConfig field before the home screen starts, so
     * that screen sees the user's current city.
     */
    public static void openHomePage(Activity activity) {
        Intent intent = new Intent(activity, HomeActivity.class);
        String cityCode = MyApplication.getInstance().getSettings().getCityCode();
        cn.mucang.android.saturn.jiakao.SaturnConfig.cityCode = cityCode;
        activity.startActivity(intent);
    }

    /**
     * Where a page whose address comes from a server goes when that address could not be had: the
     * community topic with the given id, titled as the page would have been.
     */
    public static void openFallbackPage(Activity activity, long topicId, String title) {
        Intent intent = new Intent(activity, TopicDetailActivity.class);
        intent.putExtra("__topic_id__", topicId);
        intent.putExtra("__intent_title__", title);
        activity.startActivity(intent);
    }

    public static void openFeedback() {
        FeedbackManager.showFeedback("jiakaobaodian", "yijianfankui", null);
    }

    /**
     * Compares only the day-of-year numbers: days 10 and 11 give true, and so do two dates on days
     * 10 and 11 of different years.
     */
    public static boolean isConsecutiveDay(Date date, Date date2) {
        Calendar _calendarDate = Calendar.getInstance();
        _calendarDate.setTime(date);

        Calendar _calendarDate2 = Calendar.getInstance();
        _calendarDate2.setTime(date2);

        int dayOfYear1 = _calendarDate.get(Calendar.DAY_OF_YEAR);
        int dayOfYear2 = _calendarDate2.get(Calendar.DAY_OF_YEAR);
        return Math.abs(dayOfYear1 - dayOfYear2) == 1;
    }

    /**
     * Returns false when either calendar is null, true when the years differ, and otherwise true
     * when the day-of-year gap is at least day. For example, days 1 and 8 with day 7 give a gap of
     * 7, which is at least 7, so the result is true.
     */
    public static boolean isOutsideDayRange(int day, Calendar startDay, Calendar endDay) {
        if (startDay != null && endDay != null) {
            if (startDay.get(Calendar.YEAR) != endDay.get(Calendar.YEAR)) {
                return true;
            }
            if (Math.abs(startDay.get(Calendar.DAY_OF_YEAR) - endDay.get(Calendar.DAY_OF_YEAR)) >= day) {
                return true;
            }
        }
        return false;
    }

    /**
     * The drawable is used directly, so it must be non-null; with isTop set, a gray filter is
     * applied to that drawable object itself.
     */
    public static void showImage(Activity activity, Drawable drawable, boolean isTop) {
        showPhotoDialog(activity, drawable, null, isTop);
    }

    /**
     * An image by its URI, e.g. "file://" + a path.
     */
    public static void showImage(Activity activity, String imageUri) {
        showImageUrl(activity, imageUri);
    }

    /**
     * The URL is non-empty here, so showPhotoDialog takes the URI branch and ignores the drawable
     * and isTop.
     */
    public static void showImageUrl(final Activity activity, String imgUrl) {
        showPhotoDialog(activity, null, imgUrl, false);
    }

    /**
     * A null array counts as empty, so callers need no separate null check.
     */
    public static boolean isSparseArrayEmpty(SparseArray sparseArray) {
        return sparseArray == null || sparseArray.size() == 0;
    }

    /**
     * The flag defaults to true and is read before any marking. The first call with
     * markEventShared set returns true and stores false, so every later call for that event
     * returns false.
     */
    public static boolean isFirstShare(String eventName, boolean markEventShared) {
        String sharedFileName = "first_event_share_name.db";
        boolean isFirst = MiscUtils.getPrefBoolean(sharedFileName, eventName, true);
        if (markEventShared) {
            markEventShared(eventName);
        }
        return isFirst;
    }

    public static void markEventShared(String eventName) {
        String sharedFileName = "first_event_share_name.db";
        MiscUtils.putPrefBoolean(sharedFileName, eventName, false);
    }

    /**
     * A dimmed, zoomable image dialog that closes only on a tap on the image; touching outside
     * does nothing because of setCanceledOnTouchOutside(false).
     */
    private static void showPhotoDialog(final Activity activity, Drawable bitmap, String imgUrl, boolean isTop) {
        final Dialog dialog = new Dialog(activity, R.style.jiakao__dialog);
        dialog.setCanceledOnTouchOutside(false);
        FrameLayout frameLayout = new FrameLayout(activity);
        // The alpha byte 0xB3 is 179 of 255, about 70% opaque black behind the image.
        frameLayout.setBackgroundColor(0xB3000000);
        frameLayout.setPadding(MiscUtils.dipToPx(20), 0, MiscUtils.dipToPx(20), 0);
        PhotoView photoView = new PhotoView(activity);
        photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // An empty URL selects the drawable path; otherwise the drawable is ignored and the URI is
        // parsed.
        if (TextUtils.isEmpty(imgUrl)) {
            if (isTop)
                bitmap.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            photoView.setImageDrawable(bitmap);
        } else {
            photoView.setImageURI(Uri.parse(imgUrl));
        }
        photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float v, float v2) {
                dialog.dismiss();
            }
        });
        // -1 is MATCH_PARENT for both sizes, so the image fills the padded frame.
        frameLayout.addView(photoView, new ViewGroup.LayoutParams(-1, -1));
        DisplayMetrics dm = DisplayUtils.getCurrentDisplayMetrics();
        // The content height is the screen height minus the status bar, so the dialog fits below
        // it.
        dialog.setContentView(frameLayout, new ViewGroup.LayoutParams(dm.widthPixels, dm.heightPixels - MiscUtils.getStatusBarHeight()));
        dialog.show();
    }

    public static void openNewsSubject(Activity activity, long categoryId, String title) {
        Intent intent = new Intent(activity, SubjectNewsActivity.class);
        intent.putExtra("__top_extra_category_id__", categoryId);
        intent.putExtra("__top_extra_title__", title);
        intent.putExtra("__top_extra_product_name__", "驾考宝典");
        intent.putExtra("__top_extra_show_uninterest__", false);
        activity.startActivity(intent);
    }

    /**
     * Unlike openTopicDetail, this also sets the kemu flag and works from any Context.
     */
    public static void openTopicDetailFromContext(Context context, long id) {
        Intent intent = new Intent(context, TopicDetailActivity.class);
        intent.putExtra("__topic_id__", id);
        intent.putExtra("__show_kemu__", true);
        // Starting an activity from a Context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * A null intent does nothing. Otherwise the "school" extra is expected to be present, and its
     * schoolCode must be numeric text for Integer.valueOf.
     */
    public static void saveSchoolFromIntent(Intent data) {
        if (data != null) {
            SchoolData schoolData = data.getParcelableExtra("school");
            MyApplication.getInstance().getSettings().setSchoolName(schoolData.schoolName);
            MyApplication.getInstance().getSettings().setProvinceAndCity(schoolData.provinceName, schoolData.cityName);
            MyApplication.getInstance().getSettings().setCityCode(schoolData.cityCode);
            MyApplication.getInstance().getSettings().setSchoolCode(Integer.valueOf(schoolData.schoolCode));
            MyApplication.getInstance().getSettings().setSchoolId(schoolData.schoolId);
            // The settings are saved once, after every field is set, and before the school is
            // handed to the other managers.
            MyApplication.getInstance().getSettings().save();

            SchoolInfoManager.saveSchool(schoolData);
            cn.mucang.android.mars.student.manager.school.SchoolBindManager.bindSchool(schoolData.schoolId, false);
            SignUpSchoolManager.getInstance().registerAction();
        }
    }

    /**
     * The settings hold a comma-separated list with one timestamp per car type, indexed by the
     * stored car type. Any other count, including an empty string, means a reset is due.
     */
    public static boolean needsDailyReset() {
        String timesString = MyApplication.getInstance().getSettings().getLastUpdateTimes();
        List<Long> timesList = parseTimestamps(timesString);
        // one timestamp per car type is expected
        if (timesList.size() == 8) {
            int carStyle = MyApplication.getInstance().getSettings().getCarType();
            long timestampBefore = timesList.get(carStyle);

            long currentTimestamp = System.currentTimeMillis();
            // 24 * 60 * 60 * 1000 = 86,400,000 ms; an entry of 0, which is what unparsable text
            // becomes, is always older than that, so a reset is due.
            return currentTimestamp - timestampBefore > 24 * 60 * 60 * 1000;
        }
        return true;
    }

    public static String randomUserName() {
        // The asset is one comma-separated list; newlines are removed first so that names split
        // across lines stay whole.
        String content = DisplayUtils.readAssetText("random_user_names/random_names.txt");
        content = content.replace("\n", "");
        String[] prefixes = content.split(",");
        // 生成随机数
        Random random = new Random();
        int randomNumber = random.nextInt(prefixes.length);
        // 获取随机用户名
        return prefixes[randomNumber];
    }

    /**
     * applyDimension multiplies dp by the display density: 10 dp at density 2.0 gives 20 px.
     */
    public static float dpToPx(float dp) {
        DisplayMetrics dm = DisplayUtils.getCurrentDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, dm);
    }

    /**
     * Each comma-separated piece goes through parseLong, so a bad piece becomes 0 instead of being
     * dropped and the count still matches the number of pieces; "5,,7" gives [5, 0, 7].
     */
    public static List<Long> parseTimestamps(String timesString) {
        List<Long> timesList = new ArrayList<>();
        if (!MiscUtils.isEmptyText(timesString)) {
            String[] timesArray = timesString.split(",");
            for (String time : timesArray) {
                timesList.add(parseLong(time));
            }
        }
        return timesList;
    }

    /**
     * JELLY_BEAN is API level 16.
     */
    public static boolean supportsJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Swaps first so that date1 is the later or equal date; only the local references change, and
     * date2 is cloned before it is advanced, so the callers' calendars are not modified.
     */
    public static int daysBetween(Calendar date1, Calendar date2) {
        int days;
        if (!date1.after(date2)) {
            Calendar temp = date1;
            date1 = date2;
            date2 = temp;
        }
        days = date1.get(Calendar.DAY_OF_YEAR) - date2.get(Calendar.DAY_OF_YEAR);
        int year1 = date1.get(Calendar.YEAR);
        int year2 = date2.get(Calendar.YEAR);
        // When the years differ, adds the length of each year from date2's year up to the year
        // before date1's. For example, day 1 of a year against day 365 of a 365-day previous year
        // gives 1 - 365 = -364, plus 365, which is 1.
        if (year1 != year2) {
            Calendar temp = (Calendar) date2.clone();
            do {
                days += temp.getActualMaximum(Calendar.DAY_OF_YEAR);
                temp.add(Calendar.YEAR, 1);
            } while (temp.get(Calendar.YEAR) != year1);
        }

        return days;
    }

    /**
     * Returns true for a timestamp of 0 or less and for any timestamp on another day; only a
     * same-day timestamp goes through the hour check below.
     */
    public static boolean isPmToAmSameDay(long timestamp) {
        if (timestamp <= 0) {
            return true;
        }

        Date currentTime = new Date();
        Date timestampTime = new Date(timestamp);

        if (MiscUtils.isSameDay(currentTime, timestampTime)) {
            Calendar currentTimeCalendar = Calendar.getInstance();
            Calendar timestampTimeCalendar = Calendar.getInstance();

            currentTimeCalendar.setTime(currentTime);
            timestampTimeCalendar.setTime(timestampTime);

            // same day: true only when the timestamp is in the morning and now is afternoon
            if (currentTimeCalendar.get(Calendar.HOUR_OF_DAY) >= 12 &&
                    timestampTimeCalendar.get(Calendar.HOUR_OF_DAY) < 12) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    public static boolean isChineseOnly(String text) {
        if (MiscUtils.isEmptyText(text)) {
            return false;
        }
        // The range U+4E00 to U+9FA5 covers the basic CJK unified ideographs, so digits, spaces,
        // punctuation and Latin letters make the result false.
        return text.matches("^[\\u4e00-\\u9fa5]+$");
    }

    public static void refreshApproveStatus() {
        // The request runs inside the Runnable passed to AppRuntime.execute, not on the calling
        // thread.
        AppRuntime.execute(new Runnable() {
            @Override
            public void run() {
                AuthUser user = AccountManager.getInstance().getCurrentUser();
                if (user == null) {
                    return;
                }
                MyApplication app = MyApplication.getInstance();
                if (app == null) {
                    return;
                }
                UserProfile userProfile = app.getSettings();
                ApproveApi approveApi = new ApproveApi();
                // The car and kemu styles come from the same stored settings used everywhere else
                // in this class.
                ApproveResult result =
                        approveApi.requestApproveResult(user.getAuthToken(), getCarStyle2().getCarStyle(), getKemuStyle2().getKemuStyle(), userProfile.getApproveParams());
                if (result != null) {
                    userProfile.setApproveSubmitted(result.submit);
                }
                // The result is stored even when it is null, which replaces any earlier result;
                // the submitted flag is only updated for a non-null result.
                app.setApproveResult(result);
            }
        });
    }
}
