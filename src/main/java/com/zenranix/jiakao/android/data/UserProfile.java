/*
 * Keeps the user's settings and practice progress in memory, loaded from the private "setting.db"
 * SharedPreferences file when the constructor runs init, which needs MyApplication.getInstance()
 * to return a Context by then. Field changes stay in memory until save() writes almost all of them
 * in one commit; saveLastIndexes and saveTikuUpdateTime write only their own keys. Many members
 * keep two copies, suffixed 1 and 3, and pick one by comparing the raw questionStyle with 100, so
 * the style must be set before indexes, times, random lists or qiangHua maps are read or written.
 * The VIP, rights and approval members bypass the fields and read or commit preferences on every
 * call, and the later alias methods forward to the core ones.
 */
package com.zenranix.jiakao.android.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import cn.mucang.android.core.utils.MiscUtils;

import com.zenranix.jiakao.android.database.QuestionDatabase;
import com.zenranix.jiakao.android.utils.AppHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserProfile {

    private int userId;
    private boolean sync;

    private String feedBackTitle;
    private String feedBackContent;

    private String nickname;
    private int headImageId;
    private int defaultAvatar;

    private String gender;
    private String provinceName;
    private String cityName;
    private String cityCode;
    private String locatedCity;
    private String locatedCityCode;

    /**
     * Stored under keys that differ from the field names: schoolCode under "schoolId", schoolId
     * under "schoolRealId", and schoolName under "schoolPlace".
     */
    private int schoolCode;
    private int schoolId;
    private String schoolName;

    private boolean haveEverLoadRankList;

    private boolean enableAutoRemoveErrorQuestion;

    private int minLianxuRightCount;

    private boolean kemu2Downloaded;
    private boolean kemu3Downloaded;

    private boolean showComment;
    // subject 2
    private String kemu2Url;
    private String kemu3Url;
    private long kemu2Size;
    private long kemu3Size;
    private int kemu2Version;
    private int kemu3Version;
    /**
     * Part of every VIP and rights preference key, so changing it switches which stored flags and
     * codes those members see.
     */
    private int currentSubject;
    private long lastClickApplyJiaXiaoTime;
    private int lastShowBaojiaRedPoiontLaunchCount;
    private boolean alwaysShowBaojiaRedPoiont;
    private boolean showMessageTips;
    private boolean firstLogin;
    private boolean showAutoSyncDialog;

    /**
     * Kept in memory only: init and resetStatistics set it to -1, save never writes it, and
     * getProgressPercent divides it by 100.
     */
    private int progressValue;
    /**
     * upgradeRecordCount, newQuestionCount and dataReady are likewise kept only in memory; save
     * writes none of them.
     */
    private int upgradeRecordCount;
    private int newQuestionCount;
    private boolean dataReady;

    private int remindNewVersion;
    private int onlyOnceVersion;
    private int showUpdateDatabaseMsg;
    private int mappingVersion;
    private String questionUpdateHint;

    private String configuration;

    private int lastSelectPage;


    private boolean nightStyle;

    private boolean notifyEnable;
    private boolean notifySoundEnable;

    private long lastUseAppTime;
    private int lianxuUseAppCount;

    private long lastShowQiuHaopingTime;

    public long getLastMistakeCTime() {
        return lastMistakeCTime;
    }

    public void setLastMistakeCTime(long lastMistakeCTime) {
        this.lastMistakeCTime = lastMistakeCTime;
    }

    /**
     * The "1" fields serve questionStyle 100 and the "3" fields serve every other value. When
     * nothing is stored, init uses -1 for the indexes and the current time for the chapter and
     * sequence times.
     */
    private long lastChapterTime1;
    private long lastSequenceTime1;
    private int lastSequenceIndex1 = -1;
    private int lastRandomIndex1 = -1;
    private HashMap<Integer, Integer> qiangHuaMap1 = new HashMap<Integer, Integer>();

    private long lastChapterTime3;
    private long lastSequenceTime3;
    private int lastSequenceIndex3 = -1;
    private int lastRandomIndex3 = -1;
    private HashMap<Integer, Integer> qiangHuaMap3 = new HashMap<Integer, Integer>();
    private long lastMistakeCTime;

    /**
     * One update time per car-style index, created with eight slots in init and written only
     * through saveTikuUpdateTime, as a comma-joined string.
     */
    private long[] tikuUpdateTimes;

    /**
     * Raw values as stored. getCarStyle and getQuestionStyle clamp them on reading, but save and
     * the style-switching members use these fields directly.
     */
    private int carStyle = 0;
    private int questionStyle = 100;

    private String rightsCode; // 权益领取code
    private String rightsType; // 权益领取type
    /**
     * These two only cache the last value read or written; the preference keys hold the real
     * state.
     */
    private boolean vipStep2Finished;
    private boolean vipSubmit;


    /**
     * The shuffled question-id order for questionStyle 100; randomIdList3 holds it for every other
     * style. Both are stored as comma-joined strings.
     */
    private List<Integer> randomIdList1;

    private List<Integer> randomIdList3;


    /**
     * Joins with commas and no spaces, e.g. [3, 7, 9] gives "3,7,9"; an empty list gives "", which
     * parseIntList turns back into an empty list.
     */
    private static String joinIntList(List<Integer> list) {
        String str;
        if (MiscUtils.isEmpty(list)) {
            str = "";
        } else {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append(list.get(i));
            }
            str = sb.toString();
        }

        return str;
    }

    /**
     * Inverse of joinIntList: "3,7,9" gives [3, 7, 9], and an empty string gives an empty list
     * rather than null. Integer.valueOf throws NumberFormatException if a piece is not a whole
     * number, for example when a space follows a comma.
     */
    private static List<Integer> parseIntList(String string) {
        List<Integer> result = new ArrayList<Integer>();
        if (MiscUtils.isNotEmpty(string)) {
            String[] strList = string.split(",");
            for (String str : strList) {
                result.add(Integer.valueOf(str));
            }
        }

        return result;
    }


    /**
     * Same format as joinIntList for long values, e.g. {0, 500} gives "0,500"; a null array gives
     * "".
     */
    private static String joinLongArray(long[] longs) {
        String str;
        if (longs == null) {
            str = "";
        } else {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < longs.length; i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append(longs[i]);
            }
            str = sb.toString();
        }

        return str;
    }

    /**
     * Writes only the four resume indexes, for callers that need them stored without a full save.
     * commit writes synchronously and returns whether it succeeded.
     */
    public boolean saveLastIndexes() {
        Context context = MyApplication.getInstance();
        SharedPreferences sp = context.getSharedPreferences("setting.db", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("lastSequenceIndex_1", lastSequenceIndex1);
        editor.putInt("lastSequenceIndex_3", lastSequenceIndex3);
        editor.putInt("lastRandomIndex_1", lastRandomIndex1);
        editor.putInt("lastRandomIndex_3", lastRandomIndex3);

        return editor.commit();
    }


    /**
     * Indices at or above the array length return false and write nothing. init fills the array
     * from the stored string, and the whole in-memory array is written each time. For example,
     * style 2 and time 500 with nothing stored before stores "0,0,500,0,0,0,0,0".
     */
    public boolean saveTikuUpdateTime(int style, long time) {
        if (style < tikuUpdateTimes.length) {
            Context context = MyApplication.getInstance();
            SharedPreferences sp = context.getSharedPreferences("setting.db", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // The slot is updated in memory before the commit, so a failed commit still leaves the
            // new time in the array, and the next call for any slot writes it as well.
            tikuUpdateTimes[style] = time;
            editor.putString("lastTikuUpdateTime", joinLongArray(tikuUpdateTimes));
            return editor.commit();
        }

        return false;
    }

    /**
     * The stored string takes precedence. The joined in-memory array is used only when the key has
     * never been written, which gives "0,0,0,0,0,0,0,0" right after a first init.
     */
    public String getTikuUpdateTime() {
        Context context = MyApplication.getInstance();
        SharedPreferences sp = context.getSharedPreferences("setting.db", Activity.MODE_PRIVATE);
        return sp.getString("lastTikuUpdateTime", joinLongArray(tikuUpdateTimes));
    }

    /**
     * Writes nearly every field in one commit and returns its result. tikuUpdateTimes,
     * progressValue, upgradeRecordCount, newQuestionCount, dataReady and the VIP, rights and
     * approval values are not written here; they either stay in memory or are committed by their
     * own members.
     */
    public boolean save() {
        Context context = MyApplication.getInstance();
        SharedPreferences sp = context.getSharedPreferences("setting.db", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("carStyle", carStyle);
        editor.putInt("questionStyle", questionStyle);
        editor.putString("randomIdList_1", joinIntList(randomIdList1));
        editor.putString("randomIdList_3", joinIntList(randomIdList3));
        editor.putInt("lastSequenceIndex_1", lastSequenceIndex1);
        editor.putInt("lastSequenceIndex_3", lastSequenceIndex3);
        editor.putInt("lastRandomIndex_1", lastRandomIndex1);
        editor.putInt("lastRandomIndex_3", lastRandomIndex3);
        // area is always written empty, so once save has run, init's fallback for an empty
        // province or city goes straight to the 北京 branch.
        editor.putString("area", "");
        editor.putString("feedBackTitle", feedBackTitle);
        editor.putString("feedBackContent", feedBackContent);
        editor.putString("questionUpdateHint", questionUpdateHint);
        editor.putString("nickname", nickname);
        editor.putInt("headImageId", headImageId);
        editor.putInt("defaultAvatar", defaultAvatar);
        editor.putString("gender", gender);
        // init reads the same mismatched keys, so renaming a key on only one side loses the stored
        // school values.
        editor.putInt("schoolId", schoolCode);
        editor.putInt("schoolRealId", schoolId);
        editor.putString("schoolPlace", schoolName);
        editor.putBoolean("sync", sync);
        editor.putInt("userId", userId);
        editor.putString("province", provinceName);
        editor.putString("city", cityName);
        editor.putString("cityCode", cityCode);
        editor.putString("locatedCity", locatedCity);
        editor.putString("locatedCityCode", locatedCityCode);
        editor.putInt("mappingVersion", mappingVersion);

        editor.putInt("remindNewVersion", remindNewVersion);
        editor.putInt("onlyOnceVersion", onlyOnceVersion);
        editor.putInt("showUpdateDatabaseMsg", showUpdateDatabaseMsg);

        // putStringSet exists only from API level 11, so older systems store the same key as one
        // "key:value,key:value" string. init branches on the same check, so each side reads the
        // type it wrote.
        if (Build.VERSION.SDK_INT >= 11) {
            editor.putStringSet("qiangHua_1", toStringSet(qiangHuaMap1));
            editor.putStringSet("qiangHua_3", toStringSet(qiangHuaMap3));
        } else {
            editor.putString("qiangHua_1", mapToString(qiangHuaMap1));
            editor.putString("qiangHua_3", mapToString(qiangHuaMap3));
        }

        editor.putBoolean("haveEverLoadRankList", haveEverLoadRankList);

        editor.putInt("lastSelectPage", lastSelectPage);
        editor.putString("configuration", configuration);
        editor.putBoolean("showMessageTips", showMessageTips);

        // 科目2
        editor.putString("kemu2Url", kemu2Url);
        editor.putString("kemu3Url", kemu3Url);
        editor.putLong("kemu2Size", kemu2Size);
        editor.putLong("kemu3Size", kemu3Size);
        editor.putInt("kemu2Version", kemu2Version);
        editor.putInt("kemu3Version", kemu3Version);
        editor.putInt("currentSubject", currentSubject);
        editor.putLong("lastClickApplyJiaXiaoTime", lastClickApplyJiaXiaoTime);
        editor.putBoolean("showComment", showComment);
        editor.putBoolean("kemu2Downloaded", kemu2Downloaded);
        editor.putBoolean("kemu3Downloaded", kemu3Downloaded);
        editor.putInt("minLianxuRightCount", minLianxuRightCount);
        editor.putBoolean("enableAutoRemoveErrorQuestion", enableAutoRemoveErrorQuestion);


        editor.putLong("lastSequenceTime_1", lastSequenceTime1);
        editor.putLong("lastSequenceTime_3", lastSequenceTime3);

        editor.putLong("lastChapterTime_1", lastChapterTime1);
        editor.putLong("lastChapterTime_3", lastChapterTime3);

        editor.putLong("lastMistakeCTime", lastMistakeCTime);

        editor.putBoolean("showAutoSyncDialog", showAutoSyncDialog);
        editor.putBoolean("firstLogin", firstLogin);
        editor.putInt("lastShowBaojiaRedPoiontLaunchCount", lastShowBaojiaRedPoiontLaunchCount);
        editor.putBoolean("alwaysShowBaojiaRedPoiont", alwaysShowBaojiaRedPoiont);

        editor.putBoolean("notifyEnable", notifyEnable);
        editor.putBoolean("notifySoundEnable", notifySoundEnable);
        editor.putLong("lastUseAppTime", lastUseAppTime);
        editor.putInt("lianxuUseAppCount", lianxuUseAppCount);
        editor.putLong("lastShowQiuHaopingTime", lastShowQiuHaopingTime);

        editor.putBoolean("nightStyle", nightStyle);

        return editor.commit();
    }

    /**
     * Package-private, so only code in this package can create one. The constructor loads
     * everything from preferences at once.
     */
    UserProfile() {
        init();
    }

    private void init() {
        Context context = MyApplication.getInstance();
        SharedPreferences sp = context.getSharedPreferences("setting.db", Activity.MODE_PRIVATE);
        // Each default here is also what a first run sees, because no key exists yet.
        carStyle = sp.getInt("carStyle", 0);
        questionStyle = sp.getInt("questionStyle", 100);
        randomIdList1 = parseIntList(sp.getString("randomIdList_1", ""));
        randomIdList3 = parseIntList(sp.getString("randomIdList_3", ""));
        lastSequenceIndex1 = sp.getInt("lastSequenceIndex_1", -1);
        lastSequenceIndex3 = sp.getInt("lastSequenceIndex_3", -1);
        lastRandomIndex1 = sp.getInt("lastRandomIndex_1", -1);
        lastRandomIndex3 = sp.getInt("lastRandomIndex_3", -1);
        // area is read only as a fallback for an empty province or city. On a first run, province
        // defaults to "" and area to "", so both names become 北京, replacing the 北京市 default for
        // the city.
        String area = sp.getString("area", "");
        provinceName = sp.getString("province", "");
        cityName = sp.getString("city", "北京市");
        cityCode = sp.getString("cityCode", "110000");
        if (MiscUtils.isEmpty(provinceName) || MiscUtils.isEmpty(cityName)) {
            if (MiscUtils.isNotEmpty(area)) {
                provinceName = area;
                cityName = area;
            } else {
                provinceName = "北京";
                cityName = "北京";
            }
        }

        feedBackContent = sp.getString("feedBackContent", "");
        feedBackTitle = sp.getString("feedBackTitle", "");
        questionUpdateHint = sp.getString("questionUpdateHint", "");
        // The default argument is evaluated before the lookup, so AppHelper.randomUserName runs on
        // every init, even when a nickname is stored.
        nickname = sp.getString("nickname", AppHelper.randomUserName());
        headImageId = sp.getInt("headImageId", 1);
        defaultAvatar = sp.getInt("defaultAvatar", -1);
        gender = sp.getString("gender", "男");
        schoolCode = sp.getInt("schoolId", 110115030);
        schoolId = sp.getInt("schoolRealId", 8480);
        // The database lookup runs only when the stored id is -1 and a school code other than -1
        // exists; the built-in default id never triggers it.
        if (schoolId == -1 && schoolCode != -1) {
            schoolId = QuestionDatabase.getJiaxiaoId(schoolCode);
        }
        schoolName = sp.getString("schoolPlace", "东方时尚驾校");
        locatedCity = sp.getString("locatedCity", "北京");
        locatedCityCode = sp.getString("locatedCityCode", "110000");
        sync = sp.getBoolean("sync", true);
        userId = sp.getInt("userId", 0);
        mappingVersion = sp.getInt("mappingVersion", 2);

        remindNewVersion = sp.getInt("remindNewVersion", 0);
        onlyOnceVersion = sp.getInt("onlyOnceVersion", 0);
        showUpdateDatabaseMsg = sp.getInt("showUpdateDatabaseMsg", -1);

        if (Build.VERSION.SDK_INT >= 11) {
            qiangHuaMap1 = stringSetToMap(sp.getStringSet("qiangHua_1", null));
            qiangHuaMap3 = stringSetToMap(sp.getStringSet("qiangHua_3", null));
        } else {
            qiangHuaMap1 = stringToMap(sp.getString("qiangHua_1", null));
            qiangHuaMap3 = stringToMap(sp.getString("qiangHua_3", null));
        }

        haveEverLoadRankList = sp.getBoolean("haveEverLoadRankList", false);

        lastSelectPage = sp.getInt("lastSelectPage", 0);
        // Not read from preferences: every load starts it at -1.
        progressValue = -1;

        configuration = sp.getString("configuration", "");
        showMessageTips = sp.getBoolean("showMessageTips", false);

        // 科目2
        kemu2Url = sp.getString("kemu2Url", "");
        kemu3Url = sp.getString("kemu3Url", "");
        kemu2Size = sp.getLong("kemu2Size", 0L);
        kemu3Size = sp.getLong("kemu3Size", 0L);
        kemu2Version = sp.getInt("kemu2Version", 0);
        kemu3Version = sp.getInt("kemu3Version", 0);
        currentSubject = sp.getInt("currentSubject", 201501041);
        lastClickApplyJiaXiaoTime = sp.getLong("lastClickApplyJiaXiaoTime", 0L);
        showComment = sp.getBoolean("showComment", true);
        kemu2Downloaded = sp.getBoolean("kemu2Downloaded", false);
        kemu3Downloaded = sp.getBoolean("kemu3Downloaded", false);
        minLianxuRightCount = sp.getInt("minLianxuRightCount", 3);
        enableAutoRemoveErrorQuestion = sp.getBoolean("enableAutoRemoveErrorQuestion", false);

        // One timestamp is taken, so all four missing time keys default to the same instant, the
        // moment of this load.
        long nowTime = System.currentTimeMillis();
        lastSequenceTime1 = sp.getLong("lastSequenceTime_1", nowTime);
        lastSequenceTime3 = sp.getLong("lastSequenceTime_3", nowTime);
        lastChapterTime1 = sp.getLong("lastChapterTime_1", nowTime);
        lastChapterTime3 = sp.getLong("lastChapterTime_3", nowTime);
        // These three times default to -1 rather than the current time.
        lastMistakeCTime = sp.getLong("lastMistakeCTime", -1L);
        showAutoSyncDialog = sp.getBoolean("showAutoSyncDialog", true);
        firstLogin = sp.getBoolean("firstLogin", true);
        lastShowBaojiaRedPoiontLaunchCount = sp.getInt("lastShowBaojiaRedPoiontLaunchCount", 0);
        alwaysShowBaojiaRedPoiont = sp.getBoolean("alwaysShowBaojiaRedPoiont", false);

        notifyEnable = sp.getBoolean("notifyEnable", true);
        notifySoundEnable = sp.getBoolean("notifySoundEnable", true);

        lianxuUseAppCount = sp.getInt("lianxuUseAppCount", 1);
        lastUseAppTime = sp.getLong("lastUseAppTime", -1L);

        lastShowQiuHaopingTime = sp.getLong("lastShowQiuHaopingTime", -1L);

        nightStyle = sp.getBoolean("nightStyle", false);

        // Eight slots, one per index that getCarStyle can return (0..7), filled from the stored
        // string.
        tikuUpdateTimes = new long[8];
        List<Long> storedTikuTimes = AppHelper.parseTimestamps(sp.getString("lastTikuUpdateTime", ""));
        // The loop stops at whichever list is shorter. A stored "0,0,500" fills three slots and
        // leaves the rest at 0, and entries past the eighth are dropped.
        for (int i = 0; i < storedTikuTimes.size() && i < tikuUpdateTimes.length; i++) {
            tikuUpdateTimes[i] = storedTikuTimes.get(i);
        }
    }

    public void setCurrentSubject(int currentSubject) {
        this.currentSubject = currentSubject;
    }

    public boolean isAutoRemoveErrorQuestion() {
        return enableAutoRemoveErrorQuestion;
    }

    public void setAutoRemoveErrorQuestion(boolean enableAutoRemoveErrorQuestion) {
        this.enableAutoRemoveErrorQuestion = enableAutoRemoveErrorQuestion;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    /**
     * A null or empty nickname is replaced by a random one that is kept in the field, so later
     * calls return the same name and save stores it.
     */
    public String getNickname() {
        if (nickname == null || nickname.length() == 0) {
            nickname = AppHelper.randomUserName();
        }
        return nickname;
    }

    /**
     * The same rule applies on writing: null or "" stores a fresh random name instead.
     */
    public void setNickname(String nickname) {
        if (nickname == null || nickname.length() == 0) {
            nickname = AppHelper.randomUserName();
        }
        this.nickname = nickname;
    }

    public int getHeadImageId() {
        return headImageId;
    }

    public void setHeadImageId(int headImageId) {
        this.headImageId = headImageId;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public int getSchoolCode() {
        return schoolCode;
    }

    public void setSchoolCode(int schoolCode) {
        this.schoolCode = schoolCode;
    }

    public int getSchoolId() {
        return schoolId;
    }

    public void setSchoolId(int schoolId) {
        this.schoolId = schoolId;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public String getCityName() {
        return cityName;
    }

    /**
     * Both names change together or neither does: if either argument is empty, the call returns
     * without touching the fields.
     */
    public void setProvinceAndCity(String provinceName, String cityName) {
        if (MiscUtils.isEmpty(provinceName) || MiscUtils.isEmpty(cityName)) {
            return;
        }
        this.provinceName = provinceName;
        this.cityName = cityName;
    }

    /**
     * Values outside 0..7 read as 0. For example, a stored 9 returns 0, but the field keeps 9,
     * save writes 9, and the VIP and rights keys are built from the raw 9.
     */
    public int getCarStyle() {
        return (carStyle < 0 || carStyle > 7) ? 0 : carStyle;
    }

    public void setCarStyle(int carStyle) {
        this.carStyle = carStyle;
    }

    /**
     * Chooses by the raw field: exactly 100 selects list 1, and every other value selects list 3,
     * even one that getQuestionStyle reports as 100. The list held here is returned, so changes
     * made by callers reach save.
     */
    public List<Integer> getRandomIdList() {
        return (questionStyle == 100) ? randomIdList1 : randomIdList3;
    }

    public void setRandomIdList(List<Integer> randomIdList) {
        if (questionStyle == 100) {
            this.randomIdList1 = randomIdList;
        } else {
            this.randomIdList3 = randomIdList;
        }
    }

    /**
     * Both lists become null, not empty, so getRandomIdList returns null until a new list is set.
     */
    public void clearRandomIdLists() {
        this.randomIdList1 = null;
        this.randomIdList3 = null;
    }


    /**
     * Turns an integer percent into a fraction: 45 gives 0.45, and the initial -1 gives -0.01.
     */
    public float getProgressPercent() {
        return progressValue * 1.0f / 100;
    }

    public void setShowUpdateDatabaseMsg(int showUpdateDatabaseMsg) {
        this.showUpdateDatabaseMsg = showUpdateDatabaseMsg;
    }

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    /**
     * Out-of-range values read as 100, so 50 and 6000 both return 100, while 100 through 5000 pass
     * unchanged.
     */
    public int getQuestionStyle() {
        return questionStyle > 5000 || questionStyle < 100 ? 100 : questionStyle;
    }

    public void setQuestionStyle(int questionStyle) {
        if (questionStyle > 5000 || questionStyle < 100) {
            this.questionStyle = 100;
        }

        this.questionStyle = questionStyle;
    }


    /**
     * Chapter and sequence times are kept per style copy under the same test against 100, so
     * switching the style before reading returns the other copy's time.
     */
    public void setChapterTime(long time) {
        if (questionStyle == 100) {
            this.lastChapterTime1 = time;
        } else {
            this.lastChapterTime3 = time;
        }
    }

    public long getChapterTime() {
        if (questionStyle == 100) {
            return lastChapterTime1;
        } else {
            return lastChapterTime3;
        }
    }


    public void setSequenceTime(long time) {
        if (questionStyle == 100) {
            this.lastSequenceTime1 = time;
        } else {
            this.lastSequenceTime3 = time;
        }
    }

    public long getSequenceTime() {
        if (questionStyle == 100) {
            return lastSequenceTime1;
        } else {
            return lastSequenceTime3;
        }
    }


    /**
     * -1 is what init gives when no index is stored.
     */
    public int getSequenceIndex() {
        return (questionStyle == 100) ? lastSequenceIndex1 : lastSequenceIndex3;
    }

    public void setSequenceIndex(int index) {
        if (questionStyle == 100) {
            this.lastSequenceIndex1 = index;
        } else {
            this.lastSequenceIndex3 = index;
        }
    }

    public int getRandomIndex() {
        return (questionStyle == 100) ? lastRandomIndex1 : lastRandomIndex3;
    }

    public void setRandomIndex(int index) {
        if (questionStyle == 100) {
            this.lastRandomIndex1 = index;
        } else {
            this.lastRandomIndex3 = index;
        }
    }

    /**
     * Sets both copies to 0 in memory only, whereas resetProgress uses -1. saveLastIndexes or save
     * must follow for the change to persist.
     */
    public void resetRandomIndexes() {
        lastRandomIndex1 = 0;
        lastRandomIndex3 = 0;
    }


    /**
     * Each entry becomes "key:value", e.g. {12=3, 15=1} gives the set {"12:3", "15:1"}; a null map
     * gives an empty set.
     */
    private HashSet<String> toStringSet(HashMap<Integer, Integer> qiangHuaMap) {
        HashSet<String> stringHashSet = new HashSet<String>();
        if (qiangHuaMap != null) {
            for (Map.Entry<Integer, Integer> entry : qiangHuaMap.entrySet()) {
                stringHashSet.add(entry.getKey() + ":" + entry.getValue());
            }
        }
        return stringHashSet;
    }

    /**
     * The same entries joined with commas, e.g. "12:3,15:1", with the last comma removed; a null
     * or empty map gives "". The pair order follows HashMap iteration, which stringToMap does not
     * depend on.
     */
    private String mapToString(HashMap<Integer, Integer> qiangHuaMap) {
        StringBuilder sb = new StringBuilder();
        if (qiangHuaMap != null && qiangHuaMap.size() > 0) {
            for (Map.Entry<Integer, Integer> entry : qiangHuaMap.entrySet()) {
                sb.append(entry.getKey() + ":" + entry.getValue());
                sb.append(",");
            }
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }

    /**
     * Pieces that do not split into exactly two parts at ':' are skipped. A null set, which init
     * passes when the key is absent, gives an empty map.
     */
    private HashMap<Integer, Integer> stringSetToMap(Set<String> stringSet) {
        HashMap<Integer, Integer> qiangHuaMap = new HashMap<Integer, Integer>();
        if (stringSet != null) {
            for (String string : stringSet) {
                String[] pair = string.split(":");
                if (pair.length == 2) {
                    qiangHuaMap.put(MiscUtils.parseInt(pair[0]), MiscUtils.parseInt(pair[1]));
                }
            }
        }

        return qiangHuaMap;
    }

    /**
     * Splits at ',' and then at ':', skipping malformed pairs the same way, so "12:3,15:1" gives
     * {12=3, 15=1}.
     */
    private HashMap<Integer, Integer> stringToMap(String string) {
        HashMap<Integer, Integer> qiangHuaMap = new HashMap<Integer, Integer>();
        if (MiscUtils.isNotEmpty(string)) {
            String[] pairs = string.split(",");
            for (String str : pairs) {
                String[] pair = str.split(":");
                if (pair.length == 2) {
                    qiangHuaMap.put(MiscUtils.parseInt(pair[0]), MiscUtils.parseInt(pair[1]));
                }
            }
        }

        return qiangHuaMap;
    }


    /**
     * Chooses by isDefaultQuestionStyle and returns the map held here, so entries that callers add
     * are written by the next save.
     */
    public HashMap<Integer, Integer> getQiangHuaMap() {
        return isDefaultQuestionStyle() ? qiangHuaMap1 : qiangHuaMap3;
    }

    public HashMap<Integer, Integer> getQiangHuaMap1() {
        return qiangHuaMap1;
    }

    public void setQiangHuaMap(HashMap<Integer, Integer> qiangHuaMap) {
        if (isDefaultQuestionStyle()) {
            this.qiangHuaMap1 = qiangHuaMap;
        } else {
            this.qiangHuaMap3 = qiangHuaMap;
        }
    }

    public HashMap<Integer, Integer> getQiangHuaMap3() {
        return qiangHuaMap3;
    }

    /**
     * Compares the raw field rather than getQuestionStyle, so it agrees with the other per-style
     * selectors.
     */
    public boolean isDefaultQuestionStyle() {
        return questionStyle == 100;
    }

    public int getLastSelectPage() {
        return lastSelectPage;
    }

    public void setLastSelectPage(int index) {
        this.lastSelectPage = index;
    }

    public boolean isKemu2Downloaded() {
        return kemu2Downloaded;
    }

    public boolean isKemu3Downloaded() {
        return kemu3Downloaded;
    }

    public int getMinLianxuRightCount() {
        return minLianxuRightCount;
    }

    public void setMinLianxuRightCount(int minLianxuRightCount) {
        this.minLianxuRightCount = minLianxuRightCount;
    }

    public boolean isNightStyle() {
        return nightStyle;
    }

    public void setNightStyle(boolean nightStyle) {
        this.nightStyle = nightStyle;
    }


    public boolean isShowAutoSyncDialog() {
        return showAutoSyncDialog;
    }

    public void setShowAutoSyncDialog(boolean showAutoSyncDialog) {
        this.showAutoSyncDialog = showAutoSyncDialog;
    }

    public boolean isFirstLogin() {
        return firstLogin;
    }

    public void setFirstLogin(boolean firstLogin) {
        this.firstLogin = firstLogin;
    }

    public boolean isNotifySoundEnable() {
        return notifySoundEnable;
    }

    public void setNotifySoundEnable(boolean notifySoundEnable) {
        this.notifySoundEnable = notifySoundEnable;
    }

    public boolean isNotifyEnable() {
        return notifyEnable;
    }

    public void setNotifyEnable(boolean notifyEnable) {
        this.notifyEnable = notifyEnable;
    }

    /**
     * Only the in-memory time changes; save writes it.
     */
    public void updateLastUseAppTime() {
        this.lastUseAppTime = System.currentTimeMillis();
    }

    /**
     * The comparison must use the stored time before updateLastUseAppTime overwrites it; in the
     * other order it would compare the current time with itself. The count grows by one when
     * AppHelper.isConsecutiveDay holds for now and the last use, and otherwise restarts at 1.
     * Neither value persists until save.
     */
    public void recordAppUse() {
        boolean isConsecutiveDay = AppHelper.isConsecutiveDay(new Date(), new Date(lastUseAppTime));
        if (isConsecutiveDay) {
            lianxuUseAppCount++;
        } else {
            lianxuUseAppCount = 1;
        }
        updateLastUseAppTime();
    }

    public int getDefaultAvatar() {
        return defaultAvatar;
    }

    public void setDefaultAvatar(int defaultAvatar) {
        this.defaultAvatar = defaultAvatar;
    }

    /**
     * Commits at once under a key built from the raw carStyle and currentSubject. For example,
     * carStyle 1 and subject 5 give "vipStep2Finished_1_5", so each car type and subject keeps its
     * own flag. The commit result is ignored.
     */
    public void setVipStep2Finished(boolean vipStep2Finished) {
        this.vipStep2Finished = vipStep2Finished;
        Context context = MyApplication.getInstance();
        SharedPreferences sp = context.getSharedPreferences("setting.db", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("vipStep2Finished_" + carStyle + "_" + currentSubject, this.vipStep2Finished);
        editor.commit();
    }

    /**
     * Reads the preference on every call and refreshes the cached field. The result is false when
     * the key for the current car style and subject has never been written.
     */
    public boolean isVipStep2Finished() {
        Context context = MyApplication.getInstance();
        SharedPreferences sp = context.getSharedPreferences("setting.db", Activity.MODE_PRIVATE);
        this.vipStep2Finished = sp.getBoolean("vipStep2Finished_" + carStyle + "_" + currentSubject, false);
        return vipStep2Finished;
    }

    public void setVipSubmit(boolean vipSubmit) {
        this.vipSubmit = vipSubmit;
        Context context = MyApplication.getInstance();
        SharedPreferences sp = context.getSharedPreferences("setting.db", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("vipSubmit_" + carStyle + "_" + currentSubject, this.vipSubmit);
        editor.commit();
    }

    public boolean isVipSubmit() {
        Context context = MyApplication.getInstance();
        SharedPreferences sp = context.getSharedPreferences("setting.db", Activity.MODE_PRIVATE);
        this.vipSubmit = sp.getBoolean("vipSubmit_" + carStyle + "_" + currentSubject, false);
        return vipSubmit;
    }

    /**
     * The rights code and type use the same per car style and subject keys; the code defaults to
     * "" and the type to "0".
     */
    public String getRightsCode() {
        Context context = MyApplication.getInstance();
        SharedPreferences sp = context.getSharedPreferences("setting.db", Activity.MODE_PRIVATE);
        this.rightsCode = sp.getString("rightsCode_" + carStyle + "_" + currentSubject, "");
        return rightsCode;
    }

    public void setRightsCode(String rightsCode) {
        this.rightsCode = rightsCode;
        Context context = MyApplication.getInstance();
        SharedPreferences sp = context.getSharedPreferences("setting.db", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("rightsCode_" + carStyle + "_" + currentSubject, this.rightsCode);
        editor.commit();
    }

    public String getRightsType() {
        Context context = MyApplication.getInstance();
        SharedPreferences sp = context.getSharedPreferences("setting.db", Activity.MODE_PRIVATE);
        this.rightsType = sp.getString("rightsType_" + carStyle + "_" + currentSubject, "0");
        return rightsType;
    }

    public void setRightsType(String rightsType) {
        this.rightsType = rightsType;
        Context context = MyApplication.getInstance();
        SharedPreferences sp = context.getSharedPreferences("setting.db", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("rightsType_" + carStyle + "_" + currentSubject, this.rightsType);
        editor.commit();
    }

    // The names the screens and the data layer call these settings by.

    public boolean isNightMode() {
        return isNightStyle();
    }

    /**
     * isKemuOne, isKemu1, isExamType1 and isLongExam all return isDefaultQuestionStyle, which is
     * true only when the raw style is exactly 100.
     */
    public boolean isKemuOne() {
        return isDefaultQuestionStyle();
    }

    public boolean isKemu1() {
        return isDefaultQuestionStyle();
    }

    public boolean isExamType1() {
        return isDefaultQuestionStyle();
    }

    /**
     * The 科目一 exam takes 45 minutes, 科目四 30.
     */
    public boolean isLongExam() {
        return isDefaultQuestionStyle();
    }

    /**
     * Returns the clamped value from getQuestionStyle, while setKemu and setKemuCode store their
     * argument through setQuestionStyle.
     */
    public int getKemu() {
        return getQuestionStyle();
    }

    public void setKemu(int kemu) {
        setQuestionStyle(kemu);
    }

    public void setKemuCode(int kemuCode) {
        setQuestionStyle(kemuCode);
    }

    /**
     * These five aliases all return the clamped car style, so they never give a value outside
     * 0..7.
     */
    public int getCarType() {
        return getCarStyle();
    }

    public int getCarStyleIndex() {
        return getCarStyle();
    }

    public int getCarStyleCode() {
        return getCarStyle();
    }

    public int getAppType() {
        return getCarStyle();
    }

    public int getExamStage() {
        return getCarStyle();
    }

    public void setChapterPracticeTime(long time) {
        setChapterTime(time);
    }

    public void setOrderPracticeTime(long time) {
        setSequenceTime(time);
    }

    public List<Integer> getRandomQuestionIds() {
        return getRandomIdList();
    }

    public void setRandomQuestionIds(List<Integer> ids) {
        setRandomIdList(ids);
    }

    /**
     * Replaces the random id list for the current style, the same as setRandomQuestionIds.
     */
    public void setDoneQuestions(List<Integer> ids) {
        setRandomIdList(ids);
    }

    /**
     * The practice and mode-3 aliases act on the random index, and the order and mode-2 aliases
     * act on the sequence index, each for the current style copy.
     */
    public int getPracticeIndex() {
        return getRandomIndex();
    }

    public void setPracticeIndex(int index) {
        setRandomIndex(index);
    }

    public void setMode3LastIndex(int index) {
        setRandomIndex(index);
    }

    public void setMode2LastIndex(int index) {
        setSequenceIndex(index);
    }

    public void setOrderIndex(int index) {
        setSequenceIndex(index);
    }

    public int getLastSequenceIndex() {
        return getSequenceIndex();
    }

    /**
     * Persists only the four indexes; other changes still need save.
     */
    public boolean commitPracticeIndex() {
        return saveLastIndexes();
    }

    public HashMap<Integer, Integer> getTagIndexMap() {
        return getQiangHuaMap();
    }

    public void setTagIndexMap(HashMap<Integer, Integer> tagIndexMap) {
        setQiangHuaMap(tagIndexMap);
    }

    /**
     * These return the style-1 and style-3 maps directly, whatever the current style.
     */
    public HashMap<Integer, Integer> getKemu1QiangHuaMap() {
        return getQiangHuaMap1();
    }

    public HashMap<Integer, Integer> getKemu4QiangHuaMap() {
        return getQiangHuaMap3();
    }

    /**
     * Returns the comma-joined update times, not a parsed array.
     */
    public String getLastUpdateTimes() {
        return getTikuUpdateTime();
    }

    /**
     * Delegates to saveTikuUpdateTime, so a style index of 8 or more writes nothing and returns
     * false.
     */
    public boolean recordCarStyleChoice(int style, long time) {
        return saveTikuUpdateTime(style, time);
    }

    public int getNoUserAvatarRes() {
        return getDefaultAvatar();
    }

    public void setNoUserAvatarRes(int res) {
        setDefaultAvatar(res);
    }

    public String getProvince() {
        return getProvinceName();
    }

    /**
     * Both read settings that change only through their setters; init's default threshold is 3
     * with removal off.
     */
    public boolean isClearErrorWhenReachTarget() {
        return isAutoRemoveErrorQuestion();
    }

    public int getAutoRemoveRightCount() {
        return getMinLianxuRightCount();
    }

    public int getTabIndex() {
        return getLastSelectPage();
    }

    public void setTabIndex(int index) {
        setLastSelectPage(index);
    }

    public void setSubjectId(int subjectId) {
        setCurrentSubject(subjectId);
    }

    public boolean isUserInfoSynced() {
        return isSync();
    }

    /**
     * The user-info upload counts as done once the server answered.
     */
    public void setUserUpdateResult(String result) {
        // Only the in-memory flag changes; save must run for it to persist.
        setSync(MiscUtils.isNotEmpty(result));
    }

    public void setUpgradeRecordCount(int upgradeRecordCount) {
        this.upgradeRecordCount = upgradeRecordCount;
    }

    public void setNewQuestionCount(int newQuestionCount) {
        this.newQuestionCount = newQuestionCount;
    }

    public void setDataReady(boolean dataReady) {
        this.dataReady = dataReady;
    }

    /**
     * A new question bank starts over: no shuffled list, no resume positions.
     */
    public void resetProgress() {
        // Resets memory only. The random lists become null, the indexes go back to -1 as on a
        // first run, and both qiangHua maps are emptied in place, so a caller still holding a map
        // from getQiangHuaMap sees it empty.
        clearRandomIdLists();
        lastSequenceIndex1 = lastSequenceIndex3 = -1;
        lastRandomIndex1 = lastRandomIndex3 = -1;
        qiangHuaMap1.clear();
        qiangHuaMap3.clear();
    }

    public void resetStatistics() {
        // Sets progressValue to -1, the same state as after init.
        progressValue = -1;
    }

    // The pass-guarantee application: committed at once, like the VIP members above.

    private SharedPreferences prefs() {
        // Each call fetches the preferences anew. Unlike the VIP and rights keys, the approval and
        // apply keys below carry no car style or subject suffix, so all banks share them.
        return MyApplication.getInstance().getSharedPreferences("setting.db", Activity.MODE_PRIVATE);
    }

    public boolean isApproveSubmitted() {
        return prefs().getBoolean("approveSubmitted", false);
    }

    public void setApproveSubmitted(boolean submitted) {
        prefs().edit().putBoolean("approveSubmitted", submitted).commit();
    }

    public void setApproved(boolean approved) {
        prefs().edit().putBoolean("approved", approved).commit();
    }

    public void setApproveName(String name) {
        prefs().edit().putString("approveName", name).commit();
    }

    public void setApproveIdNumber(String idNumber) {
        prefs().edit().putString("approveIdNumber", idNumber).commit();
    }

    /**
     * The applicant's name and id number, sent along with the approval query.
     */
    public String getApproveParams() {
        // Built by concatenating values read from preferences: name A and id 123 give
        // "name=A&idNumber=123", and values never set leave their parts empty, as in
        // "name=&idNumber=".
        return "name=" + prefs().getString("approveName", "") + "&idNumber=" + prefs().getString("approveIdNumber", "");
    }

    public String getApproveExtra() {
        return getApproveParams();
    }

    /**
     * applyType defaults to "0", like rightsType.
     */
    public String getApplyType() {
        return prefs().getString("applyType", "0");
    }

    public void setApplyType(String applyType) {
        prefs().edit().putString("applyType", applyType).commit();
    }

    public boolean isApplySubmitted() {
        return prefs().getBoolean("applySubmitted", false);
    }

    public void setApplySubmitted(boolean submitted) {
        prefs().edit().putBoolean("applySubmitted", submitted).commit();
    }

    public void setReapply(boolean reapply) {
        prefs().edit().putBoolean("reapply", reapply).commit();
    }

    public String getBirthday() {
        return prefs().getString("birthday", "");
    }

    /**
     * The bank's level is its car type: above 2 (motorcycle, qualification banks) it counts as advanced.
     */
    public int getLevel() {
        return getCarStyle();
    }

    public int getSubjectLevel() {
        return getLevel();
    }

    /**
     * isVipAvailable and isVipActive re-read the preferences on every call through the VIP
     * members.
     */
    public boolean isVipAvailable() {
        return isVipStep2Finished();
    }

    public boolean isVipActive() {
        return isVipSubmit();
    }

    /**
     * The car type as text, or "" while no choice of question bank has been saved yet (first run).
     */
    public String getSavedCarStyle() {
        // Within this class, the "carStyle" key is written only by save, so "" means save has not
        // run yet. Otherwise the clamped value is returned: a stored 3 gives "3" and a stored 12
        // gives "0".
        return prefs().contains("carStyle") ? String.valueOf(getCarStyle()) : "";
    }
}
