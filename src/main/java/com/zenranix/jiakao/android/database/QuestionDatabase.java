/*
 * Query layer over a bundled SQLite question bank. Static methods run SQL against one shared
 * handle and turn rows into question lists, id lists, counts, chapter items, quota records and
 * list nodes built from JSON stored in blobs. Most queries are scoped to the chapter ids allowed
 * for the current car type, subject and city, which getChapterIds reads from t_exam_regular and
 * toSqlIdList renders into an SQL list. getDatabase opens the file lazily and recopies it from
 * assets when it is missing, empty, outdated or unreadable; most methods call closeDatabase when
 * done unless keepDatabaseOpen is set. Two optional caches, question-to-chapter and
 * chapter-to-subject, are filled by their load methods and checked before falling back to a query.
 */
package com.zenranix.jiakao.android.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import cn.mucang.android.core.utils.DisplayUtils;
import cn.mucang.android.core.utils.LogUtils;
import cn.mucang.android.core.utils.MiscUtils;
import cn.mucang.android.synchronization.style.CarStyle;
import cn.mucang.android.synchronization.style.KemuStyle;

import com.zenranix.jiakao.android.adapter.CommonListAdapter;
import com.zenranix.jiakao.android.data.ChapterItem;
import com.zenranix.jiakao.android.data.KnowledgeItem;
import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.data.Question;
import com.zenranix.jiakao.android.exam.data.ChapterQuota;
import com.zenranix.jiakao.android.exam.data.OptionType;
import com.zenranix.jiakao.android.utils.AppHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuestionDatabase {

    /**
     * Minimum version expected in t_version. getDatabase recopies the bundled file when the stored
     * maximum is lower, so at the default of 0 only a negative stored version triggers that.
     */
    public static int dbVersion = 0;

    /**
     * 章节--题库映射
     */
    private static SparseIntArray questionChapterIndex;
    /**
     * Cache of chapter id to subject for the current car type. loadChapterKemuMap fills it and
     * getKemuStyleOfChapter reads it; it is null until loaded and again after clearChapterKemuMap.
     */
    private static Map<Integer, KemuStyle> chapterKemuMap;

    /**
     * Single handle shared by all methods. It is closed after each query unless keepDatabaseOpen
     * is true, so each call normally pays for a reopen and the version check in getDatabase.
     */
    private static SQLiteDatabase database;

    /**
     * 是否暂不关闭数据库，供批量查询使用，提升性能。
     * 注意：如果该变量为true，在完成数据操作后，需要将该变量重新设定为false
     */
    private static boolean keepDatabaseOpen = false;

    /**
     * Ids of every question in the current chapters, ordered by chapter then id and wrapped as
     * Question objects. Resolving the chapter list runs its own queries first, and each of them
     * opens and closes the database.
     */
    public static List<Question> getQuestionIds() {
        String sql = "select question_id from t_question where chapter_id in " + getChapterIdsSql() + " order by chapter_id asc,question_id asc";
        return queryQuestions(sql);
    }

    /**
     * Same scope and order as getQuestionIds, but each Question also gets its wrong_rate. A
     * failure part way through returns the rows read so far.
     */
    public static List<Question> getQuestionsWithErrorRate() {
        Cursor cursor = null;
        StringBuilder sb = new StringBuilder();
        sb.append("select question_id,wrong_rate from t_question where chapter_id in ")
                .append(getChapterIdsSql())
                .append(" order by chapter_id asc,question_id asc");
        List<Question> list = new ArrayList<>();
        try {
            cursor = getDatabase().rawQuery(sb.toString(), null);
            while (cursor.moveToNext()) {
                int question_id = cursor.getInt(0);
                Question question = new Question(question_id);
                question.setErrorRate(cursor.getDouble(1));
                list.add(question);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DisplayUtils.closeCursor(cursor);
            closeDatabase();
        }
        return list;
    }

    /**
     * Up to 300 questions from the current chapters with the highest wrong_rate; ties go to the
     * lower chapter id first.
     */
    public static List<Question> getTopWrongQuestionIds() {
        final String sb = "select question_id from t_question where chapter_id in " +
                getChapterIdsSql() +
                " order by wrong_rate desc,chapter_id asc" +
                " limit " + 300;
        return queryQuestions(sb);
    }

    /**
     * Ids listed in t_fallible_question for the current subject, ordered by wrong_rate. Unlike
     * most queries here, it is not limited to the current chapter ids.
     */
    public static List<Question> getFallibleQuestions() {
        StringBuilder sb = new StringBuilder();
        sb.append("select question_id from t_question where question_id in ");

        // Subject one maps to course1 and subject four to course3; any other subject keeps an
        // empty course name.
        String course = "";
        if (AppHelper.getKemuStyle2() == KemuStyle.KEMU_1) {
            course = "course1";
        } else if (AppHelper.getKemuStyle2() == KemuStyle.KEMU_4) {
            course = "course3";
        }
        sb.append("(select question_id from t_fallible_question where course = '" + course + "')")
                .append(" order by wrong_rate desc,chapter_id asc");
        return queryQuestions(sb.toString());
    }

    /**
     * Counts questions in the current chapters. count(*) yields a single row, so the trailing
     * order by does not change the result. Returns 0 if the query fails.
     */
    public static int getQuestionCount() {
        Cursor cursor = null;
        int questionCount = 0;
        StringBuilder sb = new StringBuilder();
        sb.append("select count(*) from t_question where chapter_id in ")
                .append(getChapterIdsSql())
                .append(" order by chapter_id asc,question_id asc");
        try {
            cursor = getDatabase().rawQuery(sb.toString(), null);
            if (cursor.moveToNext()) {
                questionCount = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DisplayUtils.closeCursor(cursor);
            closeDatabase();
        }
        return questionCount;
    }

    /**
     * Chapter ids from t_exam_regular for a car type and subject. Rows for the current city are
     * used when that city has any for the course, otherwise the rows stored under area code 0.
     * Returns an empty list on failure.
     */
    public static List<Integer> getChapterIds(CarStyle carStyle, KemuStyle kemuStyle) {
        List<Integer> chapterIds = new ArrayList<>();
        Cursor cursor = null;
        String course;
        // The same subject-to-course mapping is repeated in getExamChanceList; unknown subjects
        // fall to an empty course.
        if (kemuStyle == KemuStyle.KEMU_1) {
            course = "kemu1";
        } else if (kemuStyle == KemuStyle.KEMU_4) {
            course = "kemu3";
        } else if (kemuStyle == KemuStyle.KEMU_CERTIFICATE) {
            course = "zigezheng";
        } else {
            course = "";
        }
        try {
            String areaCode = "0";
            // hasRegularExam opens and closes the database itself before the main query below
            // reopens it.
            if (hasRegularExam(course)) {
                areaCode = MyApplication.getInstance().getCityInfo().getCityCode();
            }
            // car_type is compared with IS, so a null car type from getDBCarStyle matches rows
            // whose car_type is null instead of matching nothing.
            cursor = getDatabase().rawQuery(
                    "select chapter_id from t_exam_regular where car_type is ? and course=? and areacode=?",
                    new String[]{carStyle.getDBCarStyle(), course, areaCode});
            while (cursor.moveToNext()) {
                chapterIds.add(cursor.getInt(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DisplayUtils.closeCursor(cursor);
            closeDatabase();
        }
        return chapterIds;
    }

    /**
     * Uses the car type and subject currently selected in AppHelper; getChapterIdsSql and every
     * chapter-scoped query build on this.
     */
    public static List<Integer> getCurrentChapterIds() {
        return getChapterIds(AppHelper.getCarStyle2(), AppHelper.getKemuStyle2());
    }

    /**
     * Rebuilds the chapter-to-subject cache for the current car type across all area codes. Rows
     * whose course is not kemu1, kemu3 or zigezheng are skipped, and when a chapter appears under
     * several courses the last row read wins.
     */
    public static void loadChapterKemuMap() {
        if (chapterKemuMap == null) {
            chapterKemuMap = new HashMap<>();
        } else {
            chapterKemuMap.clear();
        }
        CarStyle carStyle = AppHelper.getCarStyle2();
        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery("select course,chapter_id from t_exam_regular where car_type is ?", new String[]{carStyle.getDBCarStyle()});
            while (cursor.moveToNext()) {
                String course = cursor.getString(0);
                int chapterId = cursor.getInt(1);
                KemuStyle kemuStyle = null;
                if ("kemu1".equals(course)) {
                    kemuStyle = KemuStyle.KEMU_1;
                } else if ("kemu3".equals(course)) {
                    kemuStyle = KemuStyle.KEMU_4;
                } else if ("zigezheng".equals(course)) {
                    kemuStyle = KemuStyle.KEMU_CERTIFICATE;
                }
                if (kemuStyle != null) {
                    chapterKemuMap.put(chapterId, kemuStyle);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DisplayUtils.closeCursor(cursor);
            closeDatabase();
        }
    }

    /**
     * Returns the cached subject when there is one. Otherwise it queries the first matching row
     * and returns KEMU_NULL when there is no row or its course is unrecognized; query results are
     * not stored back into the cache.
     */
    public static KemuStyle getKemuStyleOfChapter(int chapterId) {
        KemuStyle kemuStyle = KemuStyle.KEMU_NULL;
        String course;
        Cursor cursor = null;
        if (chapterKemuMap != null && chapterKemuMap.get(chapterId) != null) {
            return chapterKemuMap.get(chapterId);
        }
        CarStyle carStyle = AppHelper.getCarStyle2();
        try {
            cursor = getDatabase().rawQuery(
                    "select course from t_exam_regular where car_type is ? and chapter_id = ?",
                    new String[]{carStyle.getDBCarStyle(), String.valueOf(chapterId)});
            if (cursor.moveToNext()) {
                course = cursor.getString(0);
                if ("kemu1".equals(course)) {
                    kemuStyle = KemuStyle.KEMU_1;
                } else if ("kemu3".equals(course)) {
                    kemuStyle = KemuStyle.KEMU_4;
                } else if ("zigezheng".equals(course)) {
                    kemuStyle = KemuStyle.KEMU_CERTIFICATE;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DisplayUtils.closeCursor(cursor);
            closeDatabase();
        }
        return kemuStyle;
    }

    /**
     * Question ids in one chapter, where a section of 0 or below means the whole chapter. No
     * ordering is requested, so rows come in whatever order SQLite returns them.
     */
    public static List<Question> getQuestionIdsOfChapter(int chapterId, int section) {
        String sql = "select question_id from t_question where chapter_id =" + chapterId;
        if (section > 0) {
            sql += " and section=" + section;
        }
        return queryQuestions(sql);
    }

    /**
     * Takes the integer after the first dot in the question's label, e.g. a label of 3.15 gives
     * 15. A missing row or a label without a dot throws inside the try and leaves the default of
     * 1.
     */
    public static int getQuestionNumber(int questionId) {
        Cursor cursor = null;
        int n = 1;
        try {
            cursor = getDatabase().rawQuery("select label from t_question where question_id=" + questionId, null);
            if (cursor.moveToNext()) {
                n = MiscUtils.parseInt(cursor.getString(0).split("\\.")[1], 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DisplayUtils.closeCursor(cursor);
            closeDatabase();
        }
        return n;
    }

    /**
     * Checks questionChapterIndex first, using 1 both as the default and as the not-found marker,
     * so a cached value of 1 falls through to a database query. Returns 1 when the question is
     * found nowhere.
     */
    public static int getChapterIdOfQuestion(int questionId) {
        int index = 1;
        if (questionChapterIndex != null) {
            index = questionChapterIndex.get(questionId, 1);
            if (index != 1) {
                return index;
            }
        }
        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery("select chapter_id from t_question where question_id = ?", new String[]{questionId + ""});
            if (cursor.moveToNext()) {
                index = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DisplayUtils.closeCursor(cursor);
            closeDatabase();
        }
        return index;
    }

    /**
     * Top-level chapters, meaning all four section columns are 0, for the given kemuType code and
     * the current car type, each with its title, id and count. Codes 100, 200 and 300 select
     * kemu1, kemu3 and zigezheng, and the area code follows the same city-or-0 rule as
     * getChapterIds.
     */
    public static synchronized List<ChapterItem> getChapterList(int kemuType) {
        ArrayList<ChapterItem> list = new ArrayList<>();
        String course;
        String areaCode;
        Cursor cursor = null;
        try {
            CarStyle carStyle = AppHelper.getCarStyle2();
            if (kemuType == 100) {
                course = "kemu1";
            } else if (kemuType == 200) {
                course = "kemu3";
            } else if (kemuType == 300) {
                course = "zigezheng";
            } else {
                course = "";
            }
            areaCode = "0";
            if (hasRegularExam(course)) {
                areaCode = MyApplication.getInstance().getCityInfo().getCityCode();
            }
            cursor = getDatabase().rawQuery("select title,_id,count from t_chapter where section1=0 and section2=0 and section3=0 and section4=0 and _id in(select chapter_id from t_exam_regular where car_type is ? and areacode=? and course is ?)",
                    new String[]{carStyle.getDBCarStyle(), areaCode, course});
            while (cursor.moveToNext()) {
                ChapterItem item = new ChapterItem();
                item.setTitle(cursor.getString(0));
                item.setId(cursor.getInt(1));
                item.setCount(cursor.getInt(2));
                list.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DisplayUtils.closeCursor(cursor);
            closeDatabase();
        }
        return list;
    }

    /**
     * True when the current city has exam rules for the course picked by kemuType, using the same
     * 100/200/300 codes as getChapterList. An unknown code checks an empty course name.
     */
    public static boolean isKemuAvailable(int kemuType) {
        String course;

        if (kemuType == 100) {
            course = "kemu1";
        } else if (kemuType == 200) {
            course = "kemu3";
        } else if (kemuType == 300) {
            course = "zigezheng";
        } else {
            course = "";
        }
        return hasRegularExam(course);
    }

    /**
     * Per-chapter exam quotas for the current car type, subject and area. Returns null if anything
     * throws, including resolving the city code; otherwise it returns a list that may be empty.
     * The elapsed time is logged.
     */
    public static ArrayList<ChapterQuota> getExamChanceList() {
        String course;
        int chapterId;
        int chapterQuota1;
        int chapterQuota2;
        int chapterQuota3;
        ArrayList<ChapterQuota> quotaArrayList = null;
        Cursor cursor = null;
        String areaCode;
        long start = System.currentTimeMillis();
        try {
            CarStyle carStyle = AppHelper.getCarStyle2();
            quotaArrayList = new ArrayList<>();
            KemuStyle kemuStyle = AppHelper.getKemuStyle2();
            if (kemuStyle == KemuStyle.KEMU_1) {
                course = "kemu1";
            } else if (kemuStyle == KemuStyle.KEMU_4) {
                course = "kemu3";
            } else if (kemuStyle == KemuStyle.KEMU_CERTIFICATE) {
                course = "zigezheng";
            } else {
                course = "";
            }
            areaCode = "0";
            if (hasRegularExam(course)) {
                areaCode = MyApplication.getInstance().getCityInfo().getCityCode();
            }
            cursor = getDatabase().rawQuery("select chapter_id,count1,count2,count3 from t_exam_regular where course=? and areacode=? and car_type is ?",
                    new String[]{course, areaCode, carStyle.getDBCarStyle()});
            while (cursor.moveToNext()) {
                chapterId = cursor.getInt(0);
                chapterQuota1 = cursor.getInt(1);
                chapterQuota2 = cursor.getInt(2);
                chapterQuota3 = cursor.getInt(3);
                // Arguments are the chapter id, a fixed 0, then count2, count1 and count3 in that
                // order; keep them aligned with the ChapterQuota constructor when changing the
                // columns.
                quotaArrayList.add(new ChapterQuota(chapterId, 0, chapterQuota2, chapterQuota1, chapterQuota3));
            }
            LogUtils.i("info", "getExamChanceList: " + (System.currentTimeMillis() - start));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            DisplayUtils.closeCursor(cursor);
            closeDatabase();
        }
        return quotaArrayList;
    }

    /**
     * Question ids in a chapter, optionally narrowed to a section, filtered by option type: TF,
     * Single and Multi map to option_type 0, 1 and 2, and other types add no filter. A null
     * questionType makes the switch throw, which is caught and leaves the result null.
     */
    public static List<Question> getQuestionIdsByType(int chapter, int section, OptionType questionType) {
        List<Question> list = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("select question_id from t_question where chapter_id=").append(chapter);
            if (section > 0) {
                sb.append(" and section=").append(section);
            }
            switch (questionType) {
                case TF:
                    sb.append(" and option_type=").append(0);
                    break;
                case Single:
                    sb.append(" and option_type=").append(1);
                    break;
                case Multi:
                    sb.append(" and option_type=").append(2);
                    break;
            }
            sb.append(" order by chapter_id asc,question_id asc");
            list = queryQuestions(sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }
        return list;
    }

    /**
     * Builds the top level of the reinforcement list from the JSON stored in t_dictionary row
     * dictId. The blob is decoded by Question.decodeString and read as nodes, each with a label
     * and its own nodes of label and action entries.
     */
    public static List<CommonListAdapter.ListItem> getQiangHuaNodes(int dictId) {
        Cursor cursor = null;
        ArrayList<CommonListAdapter.ListItem> list = new ArrayList<>();
        try {
            cursor = getDatabase().rawQuery("select value from t_dictionary where _id = " + dictId, null);
            if (cursor.moveToNext()) {
                byte[] array = cursor.getBlob(0);
                String json = Question.decodeString(array);
                JSONObject jsonObject = new JSONObject(json);
                JSONArray jsonArray = jsonObject.optJSONArray("nodes");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = jsonArray.optJSONObject(i);
                    JSONArray subNodes = item.optJSONArray("nodes");
                    ArrayList<CommonListAdapter.QiangHuaNodeData> subItems = new ArrayList<>();
                    int totalCount = 0;
                    for (int a = 0; a < subNodes.length(); a++) {
                        JSONObject sectionItem = subNodes.optJSONObject(a);
                        CommonListAdapter.QiangHuaNodeData nodeData = new CommonListAdapter.QiangHuaNodeData();
                        String action = sectionItem.optString("action");
                        nodeData.label = sectionItem.optString("label");
                        // The tag id is the text after the first = in action, e.g. an action of
                        // a=12 yields 12. An action without = throws, which stops building, and
                        // the groups finished so far are returned.
                        nodeData.tagId = MiscUtils.parseInt(action.split("=")[1], 1);
                        // Each entry runs its own tag query, which again resolves the current
                        // chapter list, so the cost grows with the number of entries.
                        totalCount += getQuestionIdsByTag(nodeData.tagId).size();
                        subItems.add(nodeData);
                    }
                    // Groups with no questions are dropped, but number keeps the group's position
                    // in the JSON. For example, if the second of three groups is empty, the shown
                    // numbers are 1 and 3.
                    if (totalCount > 0) {
                        CommonListAdapter.ListItem node = new CommonListAdapter.ListItem();
                        node.title = item.optString("label");
                        node.number = String.valueOf(i + 1);
                        node.subTitle = totalCount + "题";
                        node.extras.put("data", subItems);
                        list.add(node);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DisplayUtils.closeCursor(cursor);
            closeDatabase();
        }
        return list;
    }

    /**
     * Turns one group's entries into section items, taking question ids from the preloaded tags
     * list or, when it is empty, from the database. Sections with no questions are skipped; number
     * is the entry's 1-based position, and extras carry the ids and the tag id.
     */
    public static List<CommonListAdapter.ListItem> buildQiangHuaSections(List<Pair<Integer, Integer>> tags, ArrayList<CommonListAdapter.QiangHuaNodeData> items) {
        ArrayList<CommonListAdapter.ListItem> list = new ArrayList<>();
        try {
            for (int a = 0; a < items.size(); a++) {
                CommonListAdapter.QiangHuaNodeData it = items.get(a);
                List<Integer> ids = filterTagQuestions(tags, it.tagId);
                if (ids.size() > 0) {
                    CommonListAdapter.ListItem section = new CommonListAdapter.ListItem();
                    section.title = it.label;
                    section.number = String.valueOf(a + 1);
                    section.subTitle = ids.size() + "题";
                    section.extras.put("ids", ids);
                    section.extras.put("tagId", it.tagId);
                    list.add(section);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }
        return list;
    }

    /**
     * Total question count over all entries, using the same tag source as buildQiangHuaSections. A
     * question that carries several of the entries' tags is counted once per tag.
     */
    public static int countQiangHuaQuestions(List<Pair<Integer, Integer>> tags, ArrayList<CommonListAdapter.QiangHuaNodeData> items) {
        int count = 0;

        ArrayList<CommonListAdapter.ListItem> list = new ArrayList<>();
        try {
            for (int a = 0; a < items.size(); a++) {
                CommonListAdapter.QiangHuaNodeData it = items.get(a);
                List<Integer> ids = filterTagQuestions(tags, it.tagId);
                count += ids.size();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }
        return count;
    }

    /**
     * Number of questions in a chapter, or in one section when section is positive. Returns 0 on
     * failure.
     */
    public static int getQuestionCountInChapter(int chapterId, int section) {
        int count = 0;
        StringBuilder sql = new StringBuilder();
        sql.append("select count(*) from t_question where chapter_id=").append(chapterId);
        if (section > 0) {
            sql.append(" and section=").append(section);
        }
        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(sql.toString(), null);
            if (cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DisplayUtils.closeCursor(cursor);
            closeDatabase();
        }
        return count;
    }

    /**
     * Maps a driving school code to its _id in t_jiaxiao. Returns -1 when no row matches or the
     * query fails.
     */
    public static int getJiaxiaoId(int claCode) {
        int id = -1;
        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery("select _id from t_jiaxiao where jiaxiao_code=?", new String[]{String.valueOf(claCode)});
            if (cursor.moveToNext()) {
                id = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DisplayUtils.closeCursor(cursor);
            closeDatabase();
        }
        return id;
    }

    /**
     * Plain integer ids for the current chapters, ordered by chapter then id.
     */
    public static List<Integer> getAllQuestionIds() {
        return queryQuestionIds(getChapterIdsSql());
    }

    /**
     * Same as getAllQuestionIds, but for a given subject under the current car type.
     */
    public static List<Integer> getQuestionIdsForKemu(KemuStyle kemuStyle) {
        return queryQuestionIds(getChapterIdsSqlForKemu(kemuStyle));
    }

    /**
     * chapterIds must already be a parenthesized list as produced by toSqlIdList.
     */
    private static List<Integer> queryQuestionIds(String chapterIds) {
        String sql = "select question_id from t_question where chapter_id in " + chapterIds + " order by chapter_id asc,question_id asc";
        return queryIntegerIds(sql);
    }

    /**
     * Replaces questionChapterIndex with a fresh map of question id to chapter id, covering every
     * question or only those in the current chapters. The old map is dropped before querying, so a
     * failed load leaves a partial or empty index rather than the previous one.
     */
    public static void loadQuestionChapterIndex(boolean withAllChapters) {
        Cursor cursor = null;
        questionChapterIndex = new SparseIntArray();
        try {
            if (withAllChapters) {
                cursor = getDatabase().rawQuery("select question_id,chapter_id from t_question", null);
            } else {
                String chapterIds = getChapterIdsSql();
                cursor = getDatabase().rawQuery("select question_id,chapter_id from t_question where chapter_id in " + chapterIds, null);
            }
            while (cursor.moveToNext()) {
                questionChapterIndex.put(cursor.getInt(0), cursor.getInt(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DisplayUtils.closeCursor(cursor);
            closeDatabase();
        }
    }

    /**
     * Reads the knowledge-point tree JSON from t_dictionary and flattens it into a map keyed by
     * child id. A dictionary name is chosen only for XIAO_CHE with subject one or four; other
     * combinations look up an empty name.
     */
    public static SparseArray<KnowledgeItem> getKnowledgeTree(CarStyle carStyle, KemuStyle kemuStyle) {
        SparseArray<KnowledgeItem> result = new SparseArray<>();
        Cursor cursor = null;
        try {
            String name = "";
            if (carStyle == CarStyle.XIAO_CHE) {
                if (kemuStyle == KemuStyle.KEMU_1) {
                    name = "knowledge_car_kemu1";
                } else if (kemuStyle == KemuStyle.KEMU_4) {
                    name = "knowledge_car_kemu3";
                }
            }
            cursor = getDatabase().rawQuery("select value from t_dictionary where name=?", new String[]{name});
            if (cursor.moveToNext()) {
                byte[] array = cursor.getBlob(0);
                String json = Question.decodeString(array);
                JSONArray jsonArray = new JSONArray(json);
                for (int a = 0; a < jsonArray.length(); a++) {
                    JSONObject parent = jsonArray.optJSONObject(a);
                    // Each child records its parent's id and name. A parent without childList
                    // contributes nothing, children with no id are stored under -1, and children
                    // that share an id overwrite one another.
                    int parentId = parent.optInt("id");
                    String groupName = parent.optString("name", "知识点");
                    JSONArray items = parent.optJSONArray("childList");
                    if (items != null) {
                        for (int b = 0; b < items.length(); b++) {
                            JSONObject it = items.optJSONObject(b);
                            KnowledgeItem item = new KnowledgeItem();
                            item.setId(it.optInt("id", -1));
                            item.setDescription(it.optString("description"));
                            item.setName(it.optString("name"));
                            item.setParentId(parentId);
                            item.setGroupName(groupName);
                            result.put(item.getId(), item);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DisplayUtils.closeCursor(cursor);
            closeDatabase();
        }
        return result;
    }

    /**
     * Knowledge point ids linked to one question through t_question_knowledge. Returns an empty
     * list on failure.
     */
    public static List<Integer> getKnowledgeIds(int questionId) {
        List<Integer> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery("select knowledge_id from t_question_knowledge where question_id =?", new String[]{String.valueOf(questionId)});
            while (cursor.moveToNext()) {
                list.add(cursor.getInt(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DisplayUtils.closeCursor(cursor);
            closeDatabase();
        }
        return list;
    }

    /**
     * Number of questions linked to a knowledge point. Returns 0 on failure.
     */
    public static int countQuestionsOfKnowledge(int knowledgeId) {
        int result = 0;
        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery("select count(*) from t_question_knowledge where knowledge_id =?", new String[]{String.valueOf(knowledgeId)});
            if (cursor.moveToNext()) {
                result = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DisplayUtils.closeCursor(cursor);
            closeDatabase();
        }
        return result;
    }

    /**
     * Questions linked to a knowledge point, in the order SQLite returns them and not limited to
     * the current chapters.
     */
    public static List<Question> getQuestionsOfKnowledge(int knowledgeId) {
        List<Question> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery("select question_id from t_question_knowledge where knowledge_id =?", new String[]{String.valueOf(knowledgeId)});
            while (cursor.moveToNext()) {
                int questionId = cursor.getInt(0);
                Question question = new Question(questionId);
                list.add(question);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DisplayUtils.closeCursor(cursor);
            closeDatabase();
        }
        return list;
    }

    /**
     * After clearing, getChapterIdOfQuestion queries the database on every lookup until
     * loadQuestionChapterIndex runs again.
     */
    public static void clearChapterIndex() {
        if (questionChapterIndex != null) {
            questionChapterIndex.clear();
            questionChapterIndex = null;
        }
    }

    /**
     * After clearing, getKemuStyleOfChapter queries on every call until loadChapterKemuMap runs
     * again.
     */
    public static void clearChapterKemuMap() {
        if (chapterKemuMap != null) {
            chapterKemuMap.clear();
            chapterKemuMap = null;
        }
    }

    /**
     * Current chapter ids rendered as an SQL list for an in clause. Each call reads them from the
     * database again.
     */
    static String getChapterIdsSql() {
        return toSqlIdList(getCurrentChapterIds());
    }

    static String getChapterIdsSqlForKemu(KemuStyle kemuStyle) {
        return toSqlIdList(getChapterIds(AppHelper.getCarStyle2(), kemuStyle));
    }

    /**
     * Renders ids as a comma list in parentheses with a space on each side, e.g. ids 12 and 15
     * give (12,15). An empty list gives empty parentheses.
     */
    private static String toSqlIdList(List<Integer> chapterIds) {
        StringBuilder sb = new StringBuilder();
        sb.append(" (");
        for (int a = 0; a < chapterIds.size(); a++) {
            if (a > 0) {
                sb.append(",");
            }
            sb.append(chapterIds.get(a));
        }
        sb.append(") ");
        return sb.toString();
    }

    /**
     * True only when a row exists for the id; any failure reads as false.
     */
    static boolean existsQuestion(int questionId) {
        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery("select 1 from t_question where question_id=" + questionId, null);
            if (cursor.moveToNext()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DisplayUtils.closeCursor(cursor);
            closeDatabase();
        }
        return false;
    }

    /**
     * Loads every (question id, tag id) pair in the current chapters. Callers can pass this list
     * to buildQiangHuaSections or countQiangHuaQuestions and filter in memory instead of querying
     * once per tag.
     */
    public static List<Pair<Integer, Integer>> getQuestionTags() {
        Cursor cursor = null;
        List<Pair<Integer, Integer>> list = new ArrayList<>();
        try {
            String chapterIds = getChapterIdsSql();
            cursor = getDatabase().rawQuery("select question_id,tag_id from t_tag where chapter_id in " + chapterIds + " order by chapter_id asc,question_id asc", null);
            while (cursor.moveToNext()) {
                int question_id = cursor.getInt(0);
                int tag_id = cursor.getInt(1);
                list.add(new Pair<>(question_id, tag_id));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DisplayUtils.closeCursor(cursor);
            closeDatabase();
        }
        return list;
    }

    /**
     * With no preloaded tags, queries the database for the tag. Otherwise it collects the question
     * id of each pair whose tag matches, keeping the list's order.
     */
    private static List<Integer> filterTagQuestions(List<Pair<Integer, Integer>> tags, int tagId) {
        List<Integer> ids;
        if (MiscUtils.isEmpty(tags)) {
            ids = getQuestionIdsByTag(tagId);
        } else {
            ids = new ArrayList<>();
            for (Pair<Integer, Integer> pair : tags) {
                if (pair.second == tagId) {
                    ids.add(pair.first);
                }
            }
        }
        return ids;
    }

    /**
     * Question ids that carry the tag within the current chapters. Resolving those chapters runs
     * its own queries first.
     */
    private static List<Integer> getQuestionIdsByTag(int tagId) {
        Cursor cursor = null;
        List<Integer> list = new ArrayList<>();
        try {
            String chapterIds = getChapterIdsSql();
            cursor = getDatabase().rawQuery("select question_id from t_tag where tag_id = " + tagId + " and chapter_id in " + chapterIds + " order by chapter_id asc,question_id asc", null);
            while (cursor.moveToNext()) {
                int question_id = cursor.getInt(0);
                list.add(question_id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DisplayUtils.closeCursor(cursor);
            closeDatabase();
        }
        return list;
    }

    /**
     * Returns the first two characters of the areacode for an exact city name match, or an empty
     * string when no row matches.
     */
    private static String queryAreaCode(String cityName) {
        Cursor cursor = null;
        String frontCode = "";
        try {
            cursor = getDatabase().rawQuery("select areacode from t_area where areaname is ?", new String[]{cityName});
            if (cursor.moveToNext()) {
                // on failure the raw area code (or null) is returned as read
                frontCode = cursor.getString(0);
                frontCode = frontCode.substring(0, 2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DisplayUtils.closeCursor(cursor);
            closeDatabase();
        }
        return frontCode;
    }

    /**
     * Wraps queryAreaCode so callers never receive null.
     */
    public static String getAreaCode(String cityName) {
        String areaCode = queryAreaCode(cityName);
        return areaCode == null ? "" : areaCode;
    }

    /**
     * Overwrites file with the bundled asset, creating parent folders first. A failed copy is only
     * printed; if opening or reading the file then fails, getDatabase's catch path copies again.
     */
    private static void copyDatabaseFromAssets(File file) {
        InputStream is = null;
        FileOutputStream fos = null;
        file.getParentFile().mkdirs();
        try {
            is = MyApplication.getInstance().getAssets().open("data/db/question.mp3");
            fos = new FileOutputStream(file);
            DisplayUtils.copyStream(is, fos);
            LogUtils.e("info", "copyFile to DB:" + file.toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DisplayUtils.close(is);
            DisplayUtils.close(fos);
        }
    }

    /**
     * Below API level 14 the path comes from DisplayUtils.getDataFile; newer versions use the
     * context's standard database path for question.db.
     */
    private static File getDatabaseFile() {
        File dbFile;
        if (Build.VERSION.SDK_INT < 14) {
            dbFile = DisplayUtils.getDataFile("databases/question.db");
        } else {
            dbFile = MyApplication.getInstance().getDatabasePath("question.db");
        }
        return dbFile;
    }

    /**
     * Checks whether any t_exam_regular row exists for the current car type, the given course and
     * the current city code, and returns false when the query or the city lookup fails. Callers
     * use the result to choose between the city's code and area code 0. It matches car_type with
     * =, so a null car type matches no rows.
     */
    public static boolean hasRegularExam(String course) {
        boolean flag = true;
        String areaCode;
        Cursor cursor = null;
        try {
            CarStyle carStyle = AppHelper.getCarStyle2();
            areaCode = MyApplication.getInstance().getCityInfo().getCityCode();
            cursor = getDatabase().rawQuery("select count(*) from t_exam_regular where car_type=? and course=? and areacode=?", new String[]{carStyle.getDBCarStyle(), course, areaCode});
            if (cursor.moveToNext()) {
                flag = cursor.getInt(0) > 0;
            } else {
                flag = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            flag = false;
        } finally {
            DisplayUtils.closeCursor(cursor);
            closeDatabase();
        }
        return flag;
    }

    private static List<Question> queryQuestions(String sql) {
        Cursor cursor = null;
        List<Question> list = new ArrayList<>();
        try {
            cursor = getDatabase().rawQuery(sql, null);
            while (cursor.moveToNext()) {
                int question_id = cursor.getInt(0);
                Question question = new Question(question_id);
                list.add(question);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DisplayUtils.closeCursor(cursor);
            closeDatabase();
        }
        return list;
    }

    private static List<Integer> queryIntegerIds(String sql) {
        Cursor cursor = null;
        List<Integer> list = new ArrayList<>();
        try {
            cursor = getDatabase().rawQuery(sql, null);
            while (cursor.moveToNext()) {
                int question_id = cursor.getInt(0);
                list.add(question_id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DisplayUtils.closeCursor(cursor);
            closeDatabase();
        }
        return list;
    }

    /**
     * 获取题目db的SQLiteDatabase对象
     *
     * @return question.db对应的SQLiteDatabase对象
     */
    public static synchronized SQLiteDatabase getDatabase() {
        // Stays true unless the version check below passes.
        boolean reDownload = true;
        // Reopening happens whenever an earlier call closed the handle, which is the normal case
        // because most queries close it afterwards.
        if (database == null || !database.isOpen()) {
            File dbFile = getDatabaseFile();
            // A missing or zero-length file is filled from assets before the first open.
            if (!dbFile.exists() || dbFile.length() <= 0) {
                copyDatabaseFromAssets(dbFile);
            }
            try {
                database = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
                Cursor c = database.rawQuery("select max(version) from t_version", null);
                if (c.moveToNext()) {
                    if (c.getInt(0) < dbVersion) {
                        LogUtils.w("JaneRoe", "getQuestionDB,find the newer db,must copy....");
                    } else {
                        reDownload = false;
                    }
                }
                c.close();
                // An outdated file is closed before it is overwritten, then opened again from the
                // fresh copy.
                if (reDownload) {
                    database.close();
                    copyDatabaseFromAssets(dbFile);
                    database = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
                }
            } catch (Exception e) {
                // Any failure while opening or reading the version table is handled by closing
                // what was opened, recopying and opening again. An error in that second open is
                // not caught and reaches the caller.
                e.printStackTrace();
                if (database != null) {
                    database.close();
                }
                copyDatabaseFromAssets(dbFile);
                database = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            }
        }
        return database;
    }

    /**
     * Callers doing a batch set this to true, run their queries, then set it to false. Clearing
     * the flag does not close the handle; the next closeDatabase call does.
     */
    public static void setKeepDatabaseOpen(boolean keepDatabaseOpen) {
        QuestionDatabase.keepDatabaseOpen = keepDatabaseOpen;
    }

    /**
     * Called in the finally block of most queries, and does nothing while keepDatabaseOpen is
     * true. Errors while closing are printed and ignored.
     */
    public static void closeDatabase() {
        if (database != null && !keepDatabaseOpen) {
            try {
                DisplayUtils.closeDatabase(database);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
