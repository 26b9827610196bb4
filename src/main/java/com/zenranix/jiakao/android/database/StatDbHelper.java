/*
 * Creates and migrates the SQLite database that holds practice statistics, exam records and sync
 * actions. onCreate runs an SQL script from the app assets. onUpgrade builds a map from target
 * version to a Runnable and runs each step from oldVersion+1 upward, so every migration sees the
 * schema left by the ones before it. Several steps rebuild exam-record answer data by looking up
 * correct answers through QuestionDatabase. Version 6 and 7 copy per-question counts and saved
 * progress from UserProfile into a t_action table. Many statements go through execSqlSafely, so a
 * failing statement is logged and the step moves on.
 */
package com.zenranix.jiakao.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.mucang.android.core.utils.DisplayUtils;
import cn.mucang.android.core.utils.LogUtils;
import cn.mucang.android.core.utils.MiscUtils;
import cn.mucang.android.synchronization.data.Action;
import cn.mucang.android.synchronization.style.CarStyle;
import cn.mucang.android.synchronization.style.KemuStyle;
import cn.mucang.android.synchronization.type.ActionType;
import cn.mucang.android.synchronization.type.LastIndexType;

import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.data.UserProfile;
import com.zenranix.jiakao.android.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The version passed to the superclass (12) is the highest key in buildUpgradeSteps, so an upgrade
 * from any older version ends on the last registered step.
 */
public class StatDbHelper extends SQLiteOpenHelper {
    /**
     * Count of holders of this helper, changed only inside synchronized blocks and never lower
     * than zero; nothing else in this class reads it.
     */
    private int referenceCount;

    public StatDbHelper(Context context) {
        super(context, "stat_db.db", null, 12);
    }

    /**
     * Each call adds one holder; pair it with releaseReference.
     */
    public void acquireReference() {
        synchronized (this) {
            referenceCount++;
        }
    }

    /**
     * Returns the count left after releasing. A call with no holders leaves it at 0, so a caller
     * can treat 0 as "no holders remain".
     */
    public int releaseReference() {
        synchronized (this) {
            referenceCount--;
            if (referenceCount < 0) {
                referenceCount = 0;
            }
            return referenceCount;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each line of the asset script is run as one statement, so a statement must not span
        // lines.
        List<String> sqls = DisplayUtils.readAssetLines(null, "data/db/stat_db.txt");
        // All statements share one transaction. If any execSQL throws, setTransactionSuccessful is
        // skipped, endTransaction rolls back, and the exception leaves onCreate.
        db.beginTransaction();
        try {
            for (String sql : sqls) {
                LogUtils.i("JohnDoe", "execute:" + sql);
                db.execSQL(sql);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Exceptions are printed and swallowed. Migrations rely on this: re-adding a column that
     * already exists throws in SQLite, and that error must not stop the statements after it.
     */
    private void execSqlSafely(SQLiteDatabase db, String sql) {
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs when upgrading to version 3. It adds the is_last_error and sync count columns to
     * question_remark and seeds them from is_error, right_count and error_count. It also adds the
     * exam_record columns that step 4 adds again; those repeats fail inside execSqlSafely and are
     * skipped.
     */
    private void upgradeTo3(SQLiteDatabase db) {
        StringBuilder sql_builder;
        LogUtils.w("JohnDoe", "StatDb.onUpgrade,oldVersion=1,newVersion=12");
        String sql;
        try {
            sql_builder = new StringBuilder();
            sql_builder.append("alter table question_remark add column is_last_error integer");
            sql = sql_builder.toString();
            execSqlSafely(db, sql);
            sql_builder = new StringBuilder();
            // Must follow the add-column statement, since the update writes to the new column.
            sql_builder.append("update question_remark set is_last_error=is_error");
            sql = sql_builder.toString();
            execSqlSafely(db, sql);
            sql_builder = new StringBuilder();
            sql_builder.append("alter table exam_record add column is_delete integer");
            sql = sql_builder.toString();
            execSqlSafely(db, sql);
            sql_builder = new StringBuilder();
            sql_builder.append("alter table exam_record add column is_sync integer");
            sql = sql_builder.toString();
            execSqlSafely(db, sql);
            sql_builder = new StringBuilder();
            sql_builder.append("alter table question_remark add column sync_right_count integer");
            sql = sql_builder.toString();
            execSqlSafely(db, sql);
            sql_builder = new StringBuilder();
            sql_builder.append("alter table question_remark add column sync_error_count integer");
            sql = sql_builder.toString();
            execSqlSafely(db, sql);
            sql_builder = new StringBuilder();
            sql_builder.append("update question_remark set sync_right_count=right_count,sync_error_count=error_count");
            sql = sql_builder.toString();
            execSqlSafely(db, sql);
            sql_builder = new StringBuilder();
            sql_builder.append("alter table exam_record add column last_order text");
            sql = sql_builder.toString();
            execSqlSafely(db, sql);
            sql_builder = new StringBuilder();
            sql_builder.append("alter table exam_record add column is_cloud integer");
            sql = sql_builder.toString();
            execSqlSafely(db, sql);
            sql_builder = new StringBuilder();
            sql_builder.append("alter table exam_record add column cloud_id text");
            sql = sql_builder.toString();
            execSqlSafely(db, sql);
            sql_builder = new StringBuilder();
            sql_builder.append("alter table exam_record add column carstyle text");
            sql = sql_builder.toString();
            execSqlSafely(db, sql);
            sql_builder = new StringBuilder();
            sql_builder.append("alter table exam_record add column kemustyle text");
            sql = sql_builder.toString();
            execSqlSafely(db, sql);
            LogUtils.d("JohnDoe", "sql.update.succ");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when questionId appears in the current row's rightq_ids or errorq_ids comma list.
     * Matching is by exact string, so "7" does not match "07".
     */
    private boolean isQuestionAnswered(Cursor cursor, String questionId) {
        String[] ridarr = cursor.getString(cursor.getColumnIndex("rightq_ids")).split(",");
        String[] eridarr = cursor.getString(cursor.getColumnIndex("errorq_ids")).split(",");
        ArrayList<String> rightIds = CommonUtils.toArrayList(ridarr);
        ArrayList<String> errorIds = CommonUtils.toArrayList(eridarr);
        return rightIds.contains(questionId) || errorIds.contains(questionId);
    }

    /**
     * Sets is_favor to 0 for favourites whose question no longer exists in QuestionDatabase. The
     * update runs once per missing id while the cursor is still open.
     */
    private void clearInvalidFavors(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("select question_id from question_remark where is_favor=1", null);
        while (cursor.moveToNext()) {
            int questionId = cursor.getInt(0);
            if (!QuestionDatabase.existsQuestion(questionId)) {
                StringBuilder sql_builder = new StringBuilder();
                sql_builder.append("update question_remark set is_favor=0 where question_id=");
                sql_builder.append(questionId);
                execSqlSafely(db, sql_builder.toString());
            }
        }
        DisplayUtils.closeQuietly(cursor);
    }

    /**
     * Same pass as clearInvalidFavors, but for rows flagged is_error=1.
     */
    private void clearInvalidErrors(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("select question_id from question_remark where is_error=1", null);
        while (cursor.moveToNext()) {
            int questionId = cursor.getInt(0);
            if (!QuestionDatabase.existsQuestion(questionId)) {
                StringBuilder sql_builder = new StringBuilder();
                sql_builder.append("update question_remark set is_error=0 where question_id=");
                sql_builder.append(questionId);
                execSqlSafely(db, sql_builder.toString());
            }
        }
        DisplayUtils.closeQuietly(cursor);
    }

    /**
     * Builds last_order for one exam_record row, with one "@"-separated entry per id in all_ids.
     * An answered question gets "0,1,2,3,<correct answer>"; any other gets "null". Example:
     * all_ids "7,8" with only 7 answered and answer 16 gives "0,1,2,3,16@null".
     */
    private void rebuildLastOrder(SQLiteDatabase db, Cursor cursor) {
        StringBuilder last_order_builder = new StringBuilder();
        String[] allIds = cursor.getString(cursor.getColumnIndex("all_ids")).split(",");
        for (int i = 0; i < allIds.length; i++) {
            if (isQuestionAnswered(cursor, allIds[i])) {
                LogUtils.i("info", "isOldFinished: " + i);
                int correctAnswer = queryAnswer(allIds[i]);
                last_order_builder.append("0,1,2,3,").append(correctAnswer).append("@");
            } else {
                last_order_builder.append("null").append("@");
            }
        }
        // Drops the trailing "@". The builder is never empty here, because split always returns at
        // least one element.
        last_order_builder.deleteCharAt(last_order_builder.length() - 1);
        LogUtils.i("info", "insert: " + last_order_builder.toString());
        int recordId = cursor.getInt(cursor.getColumnIndex("_id"));
        StringBuilder builder = new StringBuilder();
        // The same update also rewrites answer_ids from buildAnswerIds, so both columns are filled
        // from the same cursor row.
        builder.append("update exam_record set last_order='").append(last_order_builder).append("'");
        builder.append(",answer_ids='").append(buildAnswerIds(cursor)).append("'");
        builder.append(" where _id=").append(recordId);
        execSqlSafely(db, builder.toString());
    }

    /**
     * Returns one comma-separated value per id in all_ids. A right id gets its correct answer, an
     * error id gets mapAnswerBits of it, and any other id gets 0. Example: all_ids "7,8,9", right
     * "7", error "8", answers 16 and 64 give "16,32,0".
     */
    private static String buildAnswerIds(Cursor cursor) {
        StringBuilder answer_ids_builder = new StringBuilder();
        String[] rightIdsArr = cursor.getString(cursor.getColumnIndex("rightq_ids")).split(",");
        String[] errorIdsArr = cursor.getString(cursor.getColumnIndex("errorq_ids")).split(",");
        String[] allIds = cursor.getString(cursor.getColumnIndex("all_ids")).split(",");
        ArrayList<String> rightIds = CommonUtils.toArrayList(rightIdsArr);
        ArrayList<String> errorIds = CommonUtils.toArrayList(errorIdsArr);
        for (int i = 0; i < allIds.length; i++) {
            // Looked up for every id, including unanswered ones whose value is then discarded.
            int answerBits = queryAnswer(allIds[i]);
            if (rightIds.contains(allIds[i])) {
                answer_ids_builder.append(answerBits).append(",");
            } else if (errorIds.contains(allIds[i])) {
                answer_ids_builder.append(mapAnswerBits(answerBits)).append(",");
            } else {
                answer_ids_builder.append("0").append(",");
            }
        }
        answer_ids_builder.deleteCharAt(answer_ids_builder.length() - 1);
        return answer_ids_builder.toString();
    }

    // Derives a different (wrong) answer bit from the correct one
    private static int mapAnswerBits(int answerBits) {
        // 16 doubles to 32. Any other value is halved, for example 64 becomes 32 and 32 becomes
        // 16.
        if (answerBits == 16) {
            return answerBits * 2;
        }
        return answerBits / 2;
    }

    /**
     * Returns the answer column from t_question for the id, or 0 if no row matches or the query
     * throws. The id is joined into the SQL text unquoted.
     */
    private static int queryAnswer(String questionId) {
        int result = 0;
        Cursor query = null;
        try {
            query = QuestionDatabase.getDatabase().rawQuery("select answer from t_question where question_id=" + questionId, null);
            if (query.moveToNext()) {
                result = query.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The question database is closed after every lookup. Callers such as buildAnswerIds
            // therefore reopen it once per question.
            DisplayUtils.closeQuietly(query);
            QuestionDatabase.closeDatabase();
        }
        return result;
    }

    /**
     * Rebuilds last_order and answer_ids for every exam record whose last_order is null.
     */
    private void fillMissingLastOrder(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from exam_record where last_order is null", null);
            // The row count is saved to UserProfile before the rebuild loop starts, so it is
            // stored even if the rebuild later throws.
            if (cursor.getCount() > 0) {
                UserProfile settings = MyApplication.getInstance().getSettings();
                settings.setUpgradeRecordCount(cursor.getCount());
                settings.save();
            }
            while (cursor.moveToNext()) {
                rebuildLastOrder(db, cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DisplayUtils.closeQuietly(cursor);
        }
    }

    /**
     * Adds the exam_record columns that version 4 needs. On databases where upgradeTo3 already
     * added them, these statements fail inside execSqlSafely and are skipped.
     */
    private void addExamRecordColumns(SQLiteDatabase db) {
        StringBuilder sql_builder;
        String sql;
        try {
            sql_builder = new StringBuilder();
            sql_builder.append("alter table exam_record add column last_order text");
            sql = sql_builder.toString();
            execSqlSafely(db, sql);
            sql_builder = new StringBuilder();
            sql_builder.append("alter table exam_record add column is_cloud integer");
            sql = sql_builder.toString();
            execSqlSafely(db, sql);
            sql_builder = new StringBuilder();
            sql_builder.append("alter table exam_record add column cloud_id text");
            sql = sql_builder.toString();
            execSqlSafely(db, sql);
            sql_builder = new StringBuilder();
            sql_builder.append("alter table exam_record add column carstyle text");
            sql = sql_builder.toString();
            execSqlSafely(db, sql);
            sql_builder = new StringBuilder();
            sql_builder.append("alter table exam_record add column kemustyle text");
            sql = sql_builder.toString();
            execSqlSafely(db, sql);
            LogUtils.d("JohnDoe", "sql.update.succ");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds 120 to every chapter below 120, for example 5 becomes 125. Chapters at 120 or above are
     * left as they are, so a repeated run does not shift them again.
     */
    private void addChapterOffset(SQLiteDatabase db) {
        try {
            StringBuilder sql_builder = new StringBuilder();
            sql_builder.append("update question_remark set chapter=chapter+120 where chapter<120");
            execSqlSafely(db, sql_builder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-adds four exam_record columns. This is called from the version 6 and version 7 steps,
     * where the columns usually exist already and the failures are swallowed.
     */
    private void upgradeFrom4(SQLiteDatabase db) {
        StringBuilder sql_builder;
        String sql;
        LogUtils.i("info", "start doUpdateFrom4: " + System.currentTimeMillis());
        try {
            LogUtils.d("info", "doUpdateFrom4");
            sql_builder = new StringBuilder();
            sql_builder.append("alter table exam_record add column is_cloud integer");
            sql = sql_builder.toString();
            execSqlSafely(db, sql);
            sql_builder = new StringBuilder();
            sql_builder.append("alter table exam_record add column cloud_id text");
            sql = sql_builder.toString();
            execSqlSafely(db, sql);
            sql_builder = new StringBuilder();
            sql_builder.append("alter table exam_record add column carstyle text");
            sql = sql_builder.toString();
            execSqlSafely(db, sql);
            sql_builder = new StringBuilder();
            sql_builder.append("alter table exam_record add column kemustyle text");
            sql = sql_builder.toString();
            execSqlSafely(db, sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtils.i("info", "end doUpdateFrom4: " + System.currentTimeMillis());
    }

    private void upgradeExamRecordV5(SQLiteDatabase db) {
        StringBuilder sql_builder;
        String sql;
        Cursor cursor = null;
        LogUtils.i("info", "start doUpdateExamRecordForVersion5: " + System.currentTimeMillis());
        try {
            sql_builder = new StringBuilder();
            // Every existing record is assigned the same car style, with no condition.
            sql_builder.append("update exam_record set carstyle = 'xiaoche'");
            sql = sql_builder.toString();
            execSqlSafely(db, sql);
            StringBuilder kemu1_builder = new StringBuilder();
            StringBuilder kemu4_builder = new StringBuilder();
            cursor = db.rawQuery("select _id ,all_ids from exam_record", null);
            // Records with 100 questions belong to kemu1, the rest to kemu4
            while (cursor.moveToNext()) {
                int _id = cursor.getInt(0);
                String all_ids_str = cursor.getString(1);
                String[] all_ids_arr = all_ids_str.split(",");
                // Records are told apart only by how many ids all_ids holds: exactly 100 goes to
                // the kemu1 list. Example: a 50-id record goes to kemu4.
                if (all_ids_arr.length == 100) {
                    kemu1_builder.append(_id).append(",");
                } else {
                    kemu4_builder.append(_id).append(",");
                }
            }
            // Removes the trailing comma. An empty builder is left empty.
            if (kemu1_builder.length() > 1) {
                kemu1_builder.deleteCharAt(kemu1_builder.length() - 1);
            }
            if (kemu4_builder.length() > 1) {
                kemu4_builder.deleteCharAt(kemu4_builder.length() - 1);
            }
            sql_builder = new StringBuilder();
            sql_builder.append("update exam_record set kemustyle = 'kemu1' where _id in (").append(kemu1_builder.toString()).append(")");
            sql = sql_builder.toString();
            execSqlSafely(db, sql);
            sql_builder = new StringBuilder();
            sql_builder.append("update exam_record set kemustyle = 'kemu4' where _id in (").append(kemu4_builder.toString()).append(")");
            sql = sql_builder.toString();
            execSqlSafely(db, sql);
            sql_builder = new StringBuilder();
            // is_cloud becomes 0 for records that are not marked deleted and 1 for those marked
            // deleted. Records with any other is_delete value keep their current is_cloud.
            sql_builder.append("update exam_record set is_cloud = 0 where is_delete is null");
            sql = sql_builder.toString();
            execSqlSafely(db, sql);
            sql_builder = new StringBuilder();
            sql_builder.append("update exam_record set is_cloud = 1 where is_delete=1");
            sql = sql_builder.toString();
            execSqlSafely(db, sql);
            sql_builder = new StringBuilder();
            sql_builder.append("update exam_record set cloud_id = ''");
            sql = sql_builder.toString();
            execSqlSafely(db, sql);
            // Runs after the style columns are filled and reads the last_order that
            // fillMissingLastOrder wrote.
            rewriteAnswerIds(db);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DisplayUtils.closeQuietly(cursor);
        }
        LogUtils.i("info", "end doUpdateExamRecordForVersion5: " + System.currentTimeMillis());
    }

    /**
     * Rewrites answer_ids for records not marked deleted, using each question's last_order entry,
     * then clears last_order. Updates are collected in a map keyed by _id and applied only after
     * the read loop, so no row changes while the cursor walks the table.
     */
    private void rewriteAnswerIds(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select _id,answer_ids,last_order from exam_record where is_delete is null", null);
            HashMap<Integer, String> comands = new HashMap();
            while (cursor.moveToNext()) {
                int _id = cursor.getInt(cursor.getColumnIndex("_id"));
                String answer_ids = cursor.getString(cursor.getColumnIndex("answer_ids"));
                String last_order = cursor.getString(cursor.getColumnIndex("last_order"));
                String[] answer_id_arr = answer_ids.split(",");
                String[] last_order_arr = last_order.split("@");
                // If the two lists differ in length, the row's answer_ids is written back
                // unchanged, but last_order is still cleared.
                if (answer_id_arr.length == last_order_arr.length) {
                    for (int questionIndex = 0; questionIndex < answer_id_arr.length; questionIndex++) {
                        String[] options = last_order_arr[questionIndex].split(",");
                        int answer = MiscUtils.parseInt(answer_id_arr[questionIndex], 0);
                        // Only entries with four option positions plus the trailing answer are
                        // remapped. A "null" entry splits into one element, and a 0 answer stays
                        // as it is.
                        if (options.length == 5 && answer > 0) {
                            // Map answer bits from the shuffled option order back to the original order
                            int transformedAnswer = 0;
                            // Bits 4 to 7 of the answer stand for the four positions. Bit b+4
                            // moves to bit options[b]+4. Example: options "2,0,1,3,x" and answer
                            // 16 (bit 4) give 1<<6 = 64. With "0,1,2,3,x", which rebuildLastOrder
                            // writes, the answer is unchanged.
                            for (int bit = 0; bit < 4; bit++) {
                                if ((1 << (bit + 4) & answer) != 0) {
                                    transformedAnswer |= 1 << (MiscUtils.parseInt(options[bit], 0) + 4);
                                }
                            }
                            answer_id_arr[questionIndex] = "" + transformedAnswer;
                        }
                    }
                }
                comands.put(_id, joinWithComma(answer_id_arr));
            }
            if (comands.size() > 0) {
                for (Map.Entry<Integer, String> entry : comands.entrySet()) {
                    // Uses bound arguments, and last_order is set to an empty string rather than
                    // null.
                    db.execSQL("update exam_record set answer_ids = ?,last_order='' where _id = ?", new Object[]{entry.getValue(), entry.getKey()});
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DisplayUtils.closeQuietly(cursor);
        }
    }

    /**
     * Joins with commas without a trailing comma. An empty array gives "".
     */
    private String joinWithComma(String[] arr) {
        StringBuilder answer_ids_builder = new StringBuilder();
        for (String answer_id : arr) {
            answer_ids_builder.append(answer_id).append(",");
        }
        if (answer_ids_builder.length() > 0) {
            answer_ids_builder.deleteCharAt(answer_ids_builder.length() - 1);
        }
        return answer_ids_builder.toString();
    }

    /**
     * Creates t_action if missing, then turns existing state into "add" actions. Every
     * question_remark row yields up to four rows: right count, error count, favour and error flag.
     * Saved chapter page indexes, sequence indexes and the QiangHua maps from UserProfile are also
     * copied.
     */
    private void initActionTable(SQLiteDatabase db) {
        StringBuilder sql_builder;
        Cursor cursor = null;
        LogUtils.i("info", "start addAndInitTableForVersion5: " + System.currentTimeMillis());
        sql_builder = new StringBuilder();
        sql_builder.append("create table if not exists t_action(");
        sql_builder.append("_id integer primary key autoincrement,");
        sql_builder.append("question_id text,");
        sql_builder.append("type text,");
        sql_builder.append("action text,");
        sql_builder.append("value text,");
        sql_builder.append("time integer,");
        sql_builder.append("carstyle text,");
        sql_builder.append("kemustyle text");
        sql_builder.append(")");
        String create_table_sql = sql_builder.toString();
        // The table is created outside the try block, so a failure is only printed and the copy
        // still runs.
        execSqlSafely(db, create_table_sql);
        try {
            cursor = db.rawQuery("select question_id,right_count,error_count,is_error,is_favor,chapter from question_remark", null);
            // One ContentValues is reused for the per-question rows. Each branch sets all seven
            // keys, so no value from an earlier row is carried over.
            ContentValues values = new ContentValues();
            while (cursor.moveToNext()) {
                String questionId = cursor.getString(0);
                int right_count = cursor.getInt(1);
                int error_count = cursor.getInt(2);
                int is_error = cursor.getInt(3);
                int f_favor = cursor.getInt(4);
                int chapter = cursor.getInt(5);
                String kemustyle;
                // Chapters above 4 outside 121–124 count as KEMU_4; the rest count as KEMU_1.
                // Example: 3 and 122 give KEMU_1, while 10 and 125 give KEMU_4.
                if ((chapter > 124 || chapter < 121) && chapter > 4) {
                    kemustyle = KemuStyle.KEMU_4.getKemuStyle();
                } else {
                    kemustyle = KemuStyle.KEMU_1.getKemuStyle();
                }
                if (right_count > 0) {
                    values.put("question_id", questionId);
                    values.put("type", ActionType.RIGHT_COUNT.getType());
                    values.put("action", Action.ADD.getAction());
                    values.put("value", "" + right_count);
                    values.put("time", Long.valueOf(System.currentTimeMillis()));
                    values.put("carstyle", CarStyle.XIAO_CHE.getCarStyle());
                    values.put("kemustyle", kemustyle);
                    // SQLiteDatabase.insert returns -1 on failure instead of throwing, so a failed
                    // row does not stop the loop.
                    insertAction(db, values);
                }
                if (error_count > 0) {
                    values.put("question_id", questionId);
                    values.put("type", ActionType.ERROR_COUNT.getType());
                    values.put("action", Action.ADD.getAction());
                    values.put("value", "" + error_count);
                    values.put("time", Long.valueOf(System.currentTimeMillis()));
                    values.put("carstyle", CarStyle.XIAO_CHE.getCarStyle());
                    values.put("kemustyle", kemustyle);
                    insertAction(db, values);
                }
                if (f_favor == 1) {
                    values.put("question_id", questionId);
                    values.put("type", ActionType.FAVOR.getType());
                    values.put("action", Action.ADD.getAction());
                    values.put("value", "");
                    values.put("time", Long.valueOf(System.currentTimeMillis()));
                    values.put("carstyle", CarStyle.XIAO_CHE.getCarStyle());
                    values.put("kemustyle", kemustyle);
                    insertAction(db, values);
                }
                if (is_error == 1) {
                    values.put("question_id", questionId);
                    values.put("type", ActionType.ERROR.getType());
                    values.put("action", Action.ADD.getAction());
                    values.put("value", "");
                    values.put("time", Long.valueOf(System.currentTimeMillis()));
                    values.put("carstyle", CarStyle.XIAO_CHE.getCarStyle());
                    values.put("kemustyle", kemustyle);
                    insertAction(db, values);
                }
            }
            LogUtils.d("info", "start to inserte question index");
            UserProfile settings = MyApplication.getInstance().getSettings();
            // Keeps the user's current question style so it can be restored after the sequence
            // indexes are read.
            int lastChapterSid = settings.getQuestionStyle();
            int index = 0;
            int[] chapterList = new int[]{121, 122, 123, 124, 127, 128, 129, 130, 131, 132, 133};
            int length = chapterList.length;
            while (index < length) {
                int chapterId = chapterList[index];
                LogUtils.d("info", "chapterList: " + chapterId + "---" + MyApplication.getInstance().getSettings().getCityName() + ":" + chapterId + ":0");
                // The page index comes from the "-pageIndex-" preference under the key
                // cityName:chapterId:0, defaulting to 0. Only a positive index produces an action
                // row, with the chapter id stored as question_id.
                int chapterIndex = MiscUtils.getIntPreference("-pageIndex-", MyApplication.getInstance().getSettings().getCityName() + ":" + chapterId + ":0", 0);
                LogUtils.d("info", "chapterIndex: " + chapterIndex);
                if (chapterIndex > 0) {
                    values = new ContentValues();
                    values.put("question_id", Integer.valueOf(chapterId));
                    values.put("type", LastIndexType.CHAPTER.getType());
                    values.put("action", Action.ADD.getAction());
                    values.put("value", "" + chapterIndex);
                    values.put("time", Long.valueOf(System.currentTimeMillis()));
                    values.put("carstyle", CarStyle.XIAO_CHE.getCarStyle());
                    values.put("kemustyle", KemuStyle.KEMU_NULL.getKemuStyle());
                    insertAction(db, values);
                }
                index++;
            }
            // The question style is switched to 100 and then 200 so that getLastSequenceIndex reads
            // each subject's saved index. The original style is restored afterwards. An exception
            // between these lines skips the restore.
            settings.setQuestionStyle(100);
            LogUtils.d("info", "getLastSequenceIndex: " + settings.getLastSequenceIndex());
            values = new ContentValues();
            values.put("question_id", "");
            values.put("type", LastIndexType.SEQUENCE.getType());
            values.put("action", Action.ADD.getAction());
            values.put("value", "" + settings.getLastSequenceIndex());
            values.put("time", Long.valueOf(System.currentTimeMillis()));
            values.put("carstyle", CarStyle.XIAO_CHE.getCarStyle());
            values.put("kemustyle", KemuStyle.KEMU_1.getKemuStyle());
            insertAction(db, values);
            settings.setQuestionStyle(200);
            LogUtils.d("info", "getLastSequenceIndex: " + settings.getLastSequenceIndex());
            values = new ContentValues();
            values.put("question_id", "");
            values.put("type", LastIndexType.SEQUENCE.getType());
            values.put("action", Action.ADD.getAction());
            values.put("value", "" + settings.getLastSequenceIndex());
            values.put("time", Long.valueOf(System.currentTimeMillis()));
            values.put("carstyle", CarStyle.XIAO_CHE.getCarStyle());
            values.put("kemustyle", KemuStyle.KEMU_4.getKemuStyle());
            insertAction(db, values);
            settings.setQuestionStyle(lastChapterSid);
            // Each QiangHua map entry becomes one action row. Its key goes in question_id and its
            // value in value, tagged KEMU_1 here and KEMU_4 in the loop below.
            HashMap<Integer, Integer> qianghuaMap = settings.getKemu1QiangHuaMap();
            LogUtils.d("info", "qianghuaSize: " + qianghuaMap.size());
            for (Map.Entry<Integer, Integer> entry : qianghuaMap.entrySet()) {
                LogUtils.d("info", "kemu1--->key: " + entry.getKey() + "---value: " + entry.getValue());
                values = new ContentValues();
                values.put("question_id", "" + entry.getKey());
                values.put("type", LastIndexType.QIANG_HUA.getType());
                values.put("action", Action.ADD.getAction());
                values.put("value", "" + entry.getValue());
                values.put("time", Long.valueOf(System.currentTimeMillis()));
                values.put("carstyle", CarStyle.XIAO_CHE.getCarStyle());
                values.put("kemustyle", KemuStyle.KEMU_1.getKemuStyle());
                insertAction(db, values);
            }
            for (Map.Entry<Integer, Integer> entry2 : settings.getKemu4QiangHuaMap().entrySet()) {
                LogUtils.d("info", "kemu4--->key: " + entry2.getKey() + "---value: " + entry2.getValue());
                values = new ContentValues();
                values.put("question_id", "" + entry2.getKey());
                values.put("type", LastIndexType.QIANG_HUA.getType());
                values.put("action", Action.ADD.getAction());
                values.put("value", "" + entry2.getValue());
                values.put("time", Long.valueOf(System.currentTimeMillis()));
                values.put("carstyle", CarStyle.XIAO_CHE.getCarStyle());
                values.put("kemustyle", KemuStyle.KEMU_4.getKemuStyle());
                insertAction(db, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DisplayUtils.closeQuietly(cursor);
        }
        LogUtils.i("info", "end addAndInitTableForVersion5: " + System.currentTimeMillis());
    }

    /**
     * Drops t_action and reruns the version 6 work, so the action table is rebuilt from scratch.
     * An upgrade that starts below 6 runs this body twice: first in step 6, then again here after
     * the drop.
     */
    private void upgradeTo7(SQLiteDatabase db) {
        try {
            db.execSQL("drop table if exists t_action");
            upgradeFrom4(db);
            upgradeExamRecordV5(db);
            initActionTable(db);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the column without a default, so existing rows hold null.
     */
    private void addLianxuRightCount(SQLiteDatabase db) {
        StringBuilder sql_builder = new StringBuilder();
        sql_builder.append("alter table question_remark add column lianxu_right_count integer");
        execSqlSafely(db, sql_builder.toString());
    }

    /**
     * Adds style columns to question_remark and fills them: every row gets XIAO_CHE, chapters up
     * to 124 get KEMU_1, and 125–133 get KEMU_4. Chapters above 133 keep a null kemustyle. It also
     * creates question_answer_card.
     */
    private void addCarStyleColumns(SQLiteDatabase db) {
        StringBuilder sql_builder = new StringBuilder();
        sql_builder.append("alter table question_remark add column carstyle text");
        execSqlSafely(db, sql_builder.toString());
        sql_builder = new StringBuilder();
        sql_builder.append("alter table question_remark add column kemustyle text");
        execSqlSafely(db, sql_builder.toString());
        sql_builder = new StringBuilder();
        // Runs after the add-column statements above, which must exist before the updates can set
        // them.
        sql_builder.append("update question_remark set carstyle='").append(CarStyle.XIAO_CHE.getCarStyle()).append("'");
        execSqlSafely(db, sql_builder.toString());
        sql_builder = new StringBuilder();
        sql_builder.append("update question_remark set kemustyle='").append(KemuStyle.KEMU_1.getKemuStyle()).append("' where chapter<=124");
        execSqlSafely(db, sql_builder.toString());
        sql_builder = new StringBuilder();
        sql_builder.append("update question_remark set kemustyle='").append(KemuStyle.KEMU_4.getKemuStyle()).append("' where chapter>124 and chapter<=133");
        execSqlSafely(db, sql_builder.toString());
        sql_builder = new StringBuilder();
        sql_builder.append("create table if not exists ");
        sql_builder.append("question_answer_card");
        sql_builder.append("(");
        sql_builder.append("_id integer primary key autoincrement,");
        sql_builder.append("question_id integer,");
        sql_builder.append("answer_id integer,");
        sql_builder.append("right_count integer,");
        sql_builder.append("error_count integer,");
        sql_builder.append("is_last_error integer,");
        sql_builder.append("tag integer,");
        sql_builder.append("carstyle text,");
        sql_builder.append("kemustyle text");
        sql_builder.append(");");
        execSqlSafely(db, sql_builder.toString());
    }

    private void addLastPracticeTime(SQLiteDatabase db) {
        StringBuilder sql_builder = new StringBuilder();
        sql_builder.append("alter table question_remark add column last_practice_time integer");
        execSqlSafely(db, sql_builder.toString());
        sql_builder = new StringBuilder();
        // Existing rows get 0 rather than null, so later reads see a number.
        sql_builder.append("update question_remark set last_practice_time=0");
        execSqlSafely(db, sql_builder.toString());
    }

    private void addExamType(SQLiteDatabase db) {
        StringBuilder sql_builder = new StringBuilder();
        sql_builder.append("alter table exam_record add column exam_type text");
        execSqlSafely(db, sql_builder.toString());
    }

    /**
     * Creates practice_statistics and adds is_posted_for_statistics to exam_record. Existing
     * records are marked 0.
     */
    private void createPracticeStatistics(SQLiteDatabase db) {
        StringBuilder sql_builder = new StringBuilder();
        sql_builder.append("create table if not exists ");
        sql_builder.append("practice_statistics");
        sql_builder.append("(");
        sql_builder.append("_id integer primary key autoincrement,");
        sql_builder.append("question_id integer,");
        sql_builder.append("type integer,");
        sql_builder.append("result integer,");
        sql_builder.append("create_time integer,");
        sql_builder.append("count_type text,");
        sql_builder.append("is_sync integer");
        sql_builder.append(")");
        execSqlSafely(db, sql_builder.toString());
        sql_builder = new StringBuilder();
        sql_builder.append("alter table exam_record add column is_posted_for_statistics integer");
        execSqlSafely(db, sql_builder.toString());
        sql_builder = new StringBuilder();
        sql_builder.append("update exam_record set is_posted_for_statistics=0");
        execSqlSafely(db, sql_builder.toString());
    }

    /**
     * Shared by every action insert in initActionTable, which always targets t_action.
     */
    private void insertAction(SQLiteDatabase db, ContentValues values) {
        db.insert("t_action", null, values);
    }

    // Maps each target database version to the migration that reaches it
    private Map<Integer, Runnable> buildUpgradeSteps(final SQLiteDatabase db) {
        // Every Runnable captures the same db, so all steps of one upgrade run on the handle
        // passed to onUpgrade. There are no entries for 1 or 2.
        Map<Integer, Runnable> steps = new HashMap<>();
        steps.put(Integer.valueOf(3), new Runnable() {
            @Override
            public void run() {
                StatDbHelper.this.upgradeTo3(db);
            }
        });
        steps.put(Integer.valueOf(4), new Runnable() {
            @Override
            public void run() {
                StatDbHelper.this.addExamRecordColumns(db);
                StatDbHelper.this.fillMissingLastOrder(db);
                StatDbHelper.this.clearInvalidFavors(db);
                StatDbHelper.this.clearInvalidErrors(db);
            }
        });
        steps.put(Integer.valueOf(5), new Runnable() {
            @Override
            public void run() {
                StatDbHelper.this.addChapterOffset(db);
            }
        });
        steps.put(Integer.valueOf(6), new Runnable() {
            @Override
            public void run() {
                StatDbHelper.this.upgradeFrom4(db);
                StatDbHelper.this.upgradeExamRecordV5(db);
                StatDbHelper.this.initActionTable(db);
            }
        });
        steps.put(Integer.valueOf(7), new Runnable() {
            @Override
            public void run() {
                StatDbHelper.this.upgradeTo7(db);
            }
        });
        steps.put(Integer.valueOf(8), new Runnable() {
            @Override
            public void run() {
                StatDbHelper.this.addLianxuRightCount(db);
            }
        });
        steps.put(Integer.valueOf(9), new Runnable() {
            @Override
            public void run() {
                StatDbHelper.this.addCarStyleColumns(db);
            }
        });
        steps.put(Integer.valueOf(10), new Runnable() {
            @Override
            public void run() {
                StatDbHelper.this.addLastPracticeTime(db);
            }
        });
        steps.put(Integer.valueOf(11), new Runnable() {
            @Override
            public void run() {
                StatDbHelper.this.addExamType(db);
            }
        });
        steps.put(Integer.valueOf(12), new Runnable() {
            @Override
            public void run() {
                StatDbHelper.this.createPracticeStatistics(db);
            }
        });
        return steps;
    }

    /**
     * Runs the steps oldVersion+1 through newVersion in ascending order and skips versions with no
     * entry. Example: old 8, new 12 runs steps 9, 10, 11 and 12. Old 2 runs all ten steps, 3
     * through 12.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Map<Integer, Runnable> steps = buildUpgradeSteps(db);
        LogUtils.d("janedoe", "start onUpgrade: " + System.currentTimeMillis());
        for (int i = oldVersion + 1; i <= newVersion; i++) {
            // A missing key returns null, so the step is skipped rather than failing.
            Runnable step = steps.get(Integer.valueOf(i));
            if (step != null) {
                step.run();
            }
        }
        LogUtils.d("janedoe", "end onUpgrade: " + System.currentTimeMillis());
    }
}
