/*
 * Stores a learner's driving-test practice progress in a local SQLite database through three
 * tables: question_answer_card (per-tag answer cards), question_remark (per-question right and
 * error counts, error and favourite flags, and a run of consecutive right answers) and exam_record
 * (mock exam results, hidden through is_delete rather than removed). Most reads and writes are
 * scoped to the car style and kemu style that AppHelper returns at call time, so changing those
 * styles changes which rows the methods see. Methods that touch the database fetch the shared
 * connection with getDatabase, which acquires a helper reference, and most hand it back with close
 * in a finally block. The connection is closed only when no reference is left and keepOpen is
 * false. Favourite and error changes are also reported to SyncManager, and some of them reset or
 * delete the matching answer cards.
 */
package com.zenranix.jiakao.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cn.mucang.android.core.utils.DisplayUtils;
import cn.mucang.android.core.utils.MiscUtils;
import cn.mucang.android.synchronization.SyncManager;
import cn.mucang.android.synchronization.data.Action;
import cn.mucang.android.synchronization.style.CarStyle;
import cn.mucang.android.synchronization.style.KemuStyle;

import com.zenranix.jiakao.android.adapter.CommonListAdapter;
import com.zenranix.jiakao.android.data.AnswerCardData;
import com.zenranix.jiakao.android.data.ExamRecord;
import com.zenranix.jiakao.android.data.ExamType;
import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.data.Question;
import com.zenranix.jiakao.android.data.QuestionStats;
import com.zenranix.jiakao.android.utils.AppHelper;
import com.zenranix.jiakao.android.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * All members are static, so the helper, the open connection and the keepOpen flag are shared
 * across the whole process; there are no instances to create or pass around.
 */
public class PracticeStore
{
    /**
     * Created lazily by getDbHelper and then reused; its acquireReference and releaseReference
     * calls form the reference count that decides when database is closed.
     */
    private static StatDbHelper dbHelper;
    /**
     * The single connection handed out by getDatabase; it is reopened there whenever it is null or
     * has been closed by close.
     */
    private static SQLiteDatabase database;
    /**
     * When true, close still releases a reference but never closes database; changed through
     * setKeepOpen.
     */
    private static boolean keepOpen = false;

    /**
     * Records one answer on the card for questionId under tag, for the current car and kemu
     * styles. A first answer inserts a row whose right_count and error_count start at 1 and 0, or
     * 0 and 1. Later answers add one to the matching counter. In both cases answer_id becomes the
     * chosen answer and is_last_error follows only the latest result. For example, right, then
     * wrong, then wrong gives right_count 1, error_count 2 and is_last_error 1.
     */
    public static void saveAnswerCard(int questionId, int tag, int answerId, boolean isRight)
    {
        // Ids and tags of zero or below are ignored, so nothing is written for them.
        if ((questionId <= 0) || (tag <= 0))
            return;
        try
        {
        	// hasAnswerCard opens and closes the database on its own; if that brings the reference
        	// count to zero, the getDatabase calls below reopen it. A failed lookup returns false,
        	// which leads to an insert.
        	if (!hasAnswerCard(questionId, tag)){
            	ContentValues values = new ContentValues();
                values.put("question_id", Integer.valueOf(questionId));
                values.put("answer_id", Integer.valueOf(answerId));
                values.put("right_count", Integer.valueOf(isRight ? 1 : 0));
                values.put("error_count", Integer.valueOf(isRight ? 0 : 1));
                values.put("is_last_error", Integer.valueOf(isRight ? 0 : 1));
                values.put("tag", Integer.valueOf(tag));
                values.put("carstyle", AppHelper.getCarStyle2().getCarStyle());
                values.put("kemustyle", AppHelper.getKemuStyle2().getKemuStyle());
                // SQLiteDatabase.insert reports a failure by returning -1 rather than throwing,
                // and the return value is not read here.
                PracticeStore.getDatabase().insert("question_answer_card", null, values);
            }else{
            	if (isRight){
            		// The where clause matches the same four keys as hasAnswerCard, so only the
            		// card just found is updated; is_last_error=0 records that the latest answer
            		// was right.
            		String str = "update question_answer_card set right_count=right_count+1,is_last_error=0,answer_id=? where question_id=? and tag=? and carstyle=? and kemustyle=?";
                    SQLiteDatabase db = PracticeStore.getDatabase();
                    Object[] args = new Object[5];
                    args[0] = Integer.valueOf(answerId);
                    args[1] = Integer.valueOf(questionId);
                    args[2] = Integer.valueOf(tag);
                    args[3] = AppHelper.getCarStyle2().getCarStyle();
                    args[4] = AppHelper.getKemuStyle2().getKemuStyle();
                    db.execSQL(str, args);
                }else {
                	// Mirror of the right-answer branch: error_count grows by one and
                	// is_last_error=1 marks the latest answer as wrong.
                	String str = "update question_answer_card set error_count=error_count+1,is_last_error=1,answer_id=? where question_id=? and tag=? and carstyle=? and kemustyle=?";
                	SQLiteDatabase db = PracticeStore.getDatabase();
                    Object[] args = new Object[5];
                    args[0] = Integer.valueOf(answerId);
                    args[1] = Integer.valueOf(questionId);
                    args[2] = Integer.valueOf(tag);
                    args[3] = AppHelper.getCarStyle2().getCarStyle();
                    args[4] = AppHelper.getKemuStyle2().getKemuStyle();
                    db.execSQL(str, args);
                }
            }	
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Releases the reference taken by the getDatabase call in this method; hasAnswerCard
            // releases its own.
            close();
        }
    }

    /**
     * Returns every active card under tag for the current styles. Cards with answer_id -1, the
     * value resetAnswerCards writes, are left out, so a tag that was just reset reads back as an
     * empty list. On a query error the cards read so far are returned.
     */
    public static List<AnswerCardData> getAnswerCards(int tag)
    {
        ArrayList list = new ArrayList();
        Cursor cursor = null;
        try
        {
            cursor = PracticeStore.getDatabase().rawQuery("select right_count,error_count,is_last_error,answer_id,question_id from question_answer_card where answer_id >-1 and tag=? and carstyle=? and kemustyle=?", new String[] { String.valueOf(tag), AppHelper.getCarStyle2().getCarStyle(), AppHelper.getKemuStyle2().getKemuStyle() });
            while (cursor.moveToNext())
            {
                AnswerCardData data = new AnswerCardData();
                data.setRightCount(cursor.getInt(0));
                data.setErrorCount(cursor.getInt(1));
                // Only the stored value 1 reads as a last error; 0 and any other value read as
                // false.
                data.setLastError(cursor.getInt(2) == 1);
                // answer_id holds the answer index that saveAnswerCard received.
                data.setAnswerIndex(cursor.getInt(3));
                data.setQuestionId(cursor.getInt(4));
                list.add(data);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            DisplayUtils.closeCursor(cursor);
            close();
        }
        return list;
    }

    /**
     * Blanks, rather than deletes, every card under tag for the current styles. answer_id -1 hides
     * the rows from getAnswerCards and countAnswerCardsInTags, and the counters start again from
     * zero. The rows stay in place, so a later saveAnswerCard finds them through hasAnswerCard and
     * updates them instead of inserting.
     */
    public static void resetAnswerCards(int tag)
    {
        try
        {
            ContentValues values = new ContentValues();
            values.put("answer_id", Integer.valueOf(-1));
            values.put("right_count", Integer.valueOf(0));
            values.put("error_count", Integer.valueOf(0));
            values.put("is_last_error", Integer.valueOf(0));
            PracticeStore.getDatabase().update("question_answer_card", values, "tag=? and carstyle=? and kemustyle=?", new String[] { String.valueOf(tag), AppHelper.getCarStyle2().getCarStyle(), AppHelper.getKemuStyle2().getKemuStyle() });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            close();
        }
    }

    /**
     * Counts cards whose tag is above 70000 for the current styles; answer_id is not checked, so
     * blanked cards are included.
     */
    public static int countSpecialAnswerCards()
    {
        Cursor cursor = null;
        int i = 0;
        try
        {
            String str = String.valueOf(70000);
            String[] args;
            args = new String[]{String.valueOf(str), AppHelper.getCarStyle2().getCarStyle(), AppHelper.getKemuStyle2().getKemuStyle()};
            cursor = PracticeStore.getDatabase().rawQuery("select count(*) from question_answer_card where tag>? and carstyle=? and kemustyle=?", args);
		
            if (cursor.moveToNext()){
                 i = cursor.getInt(0);
            }
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        finally
        {
            DisplayUtils.closeCursor(cursor);
            close();
        }
        return i;

    }

    /**
     * Shortcut for countAnswerCards with tag 60000; countExamSetTwoAnswers below does the same
     * with 61000.
     */
    public static int countExamSetOneAnswers()
    {
        return countAnswerCards(60000);
    }

    public static int countExamSetTwoAnswers()
    {
        return countAnswerCards(61000);
    }

    /**
     * Counts rows with exactly this tag for the current styles, blanked cards included because
     * answer_id is not filtered. 0 is returned when the query fails.
     */
    public static int countAnswerCards(int tag)
    {
        Cursor cursor = null;
        int i = 0;
        try
        {
            String[] args = new String[3];
            args[0] = String.valueOf(tag);
            args[1] = AppHelper.getCarStyle2().getCarStyle();
            args[2] = AppHelper.getKemuStyle2().getKemuStyle();
            cursor = PracticeStore.getDatabase().rawQuery("select count(*) from question_answer_card where tag=? and carstyle=? and kemustyle=?", args);
            if (cursor.moveToNext())
            	i = cursor.getInt(0);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        finally
        {
            DisplayUtils.closeCursor(cursor);
            close();
        }
        return i;
    }

    /**
     * Removes one question's card under tag for the current styles. setFavorite uses tag 3000 when
     * unfavouriting, and clearErrorMark uses 4000.
     */
    private static void deleteAnswerCard(int questionId, int tag)
    {
	        try
	        {
	            PracticeStore.getDatabase().delete("question_answer_card", "question_id=? and tag=? and carstyle=? and kemustyle=?", new String[] { String.valueOf(questionId), String.valueOf(tag),AppHelper.getCarStyle2().getCarStyle(), AppHelper.getKemuStyle2().getKemuStyle() });
	        }
	        catch (Exception e)
	        {
	            e.printStackTrace();
	        }
	        finally
	        {
	            close();
	        }
    }

	/**
	 * Checks for a card with this question, this tag and the current styles; select 1 only needs a
	 * row to exist. Any exception yields false.
	 */
	private static boolean hasAnswerCard(int questionId, int tag) {
		boolean b = false;
		Cursor cursor = null;
		try {
			cursor = PracticeStore.getDatabase()
					.rawQuery(
							"select 1 from question_answer_card where question_id=? and tag=? and carstyle=? and kemustyle=?",
							new String[] { String.valueOf(questionId),
									String.valueOf(tag),
									AppHelper.getCarStyle2().getCarStyle(),
									AppHelper.getKemuStyle2().getKemuStyle() });
			b = cursor.moveToNext();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DisplayUtils.closeCursor(cursor);
			close();
		}
		return b;
	}

	/**
	 * Returns a two-element array from question_remark for the current styles: index 0 is
	 * right_count and index 1 is error_count. The result is {0, 0} when no row exists or the query
	 * fails.
	 */
	public static int[] getRightAndErrorCounts(int questionId) {
		int i = 0;
		int j = 0;
		Cursor cursor = null;
		// The styles are read once, before the query, so both bound values come from the same car
		// and kemu style.
		CarStyle carStyle = AppHelper.getCarStyle2();
		KemuStyle kemuStyle = AppHelper.getKemuStyle2();
		try {
			cursor = PracticeStore
					.getDatabase()
					.rawQuery(
							"select right_count,error_count from question_remark where question_id=? and carstyle=? and kemustyle=?",
							new String[] { String.valueOf(questionId),
									carStyle.getCarStyle(),
									kemuStyle.getKemuStyle() });

			if (cursor.moveToNext()) {
				i = cursor.getInt(0);
				j = cursor.getInt(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DisplayUtils.closeCursor(cursor);
			close();
		}
		return new int[] { i, j };
	}

    /**
     * Builds the favourite list by writing the style codes and chapter straight into the SQL text
     * and running it through queryQuestions, which returns Question objects that hold only ids. A
     * positive chapter selects that chapter alone. Zero or a negative value selects every chapter
     * listed by QuestionDatabase.getChapterIdsSql, whose text follows the keyword in and so must
     * be a parenthesised list.
     */
    public static List<Question> getFavoriteQuestions(int chapter){
        CarStyle carStyle = AppHelper.getCarStyle2();
        KemuStyle kemuStyle = AppHelper.getKemuStyle2();
        StringBuilder sql = new StringBuilder();
        sql.append("select question_id from question_remark where is_favor=1");
        sql.append(" and carstyle='").append(carStyle.getCarStyle()).append("'");
        sql.append(" and kemustyle='").append(kemuStyle.getKemuStyle()).append("'");

        if (chapter > 0)
            sql.append(" and chapter=").append(chapter);
        else
            sql.append(" and chapter in ").append(QuestionDatabase.getChapterIdsSql());

        // Ordering by chapter first and question id second keeps the questions of one chapter
        // together, in ascending id order.
        sql.append(" order by chapter asc,question_id asc");
        List<Question> questions = queryQuestions(sql.toString());
        return questions;
    }

    /**
     * Counts favourites for the current car style across every kemu style, since kemustyle is not
     * in the where clause; countFavoriteQuestionsByKemu narrows the count to one kemu.
     */
    public static int countFavoriteQuestions(){
        Cursor cursor = null;
        int i = 0;
        CarStyle carStyle = AppHelper.getCarStyle2();
        try {
            cursor = getDatabase().rawQuery("select count(*) from question_remark where is_favor=1 and carstyle=?", new String[] { carStyle.getCarStyle() });
            if (cursor.moveToNext())
                i = cursor.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            DisplayUtils.closeCursor(cursor);
            close();
        }
        return i;
    }

    /**
     * kemu is read inside the try, so a null kemu is caught and printed and the method returns 0
     * rather than throwing.
     */
    public static int countFavoriteQuestionsByKemu(KemuStyle kemu){
        Cursor cursor = null;
        int i = 0;
        CarStyle carStyle = AppHelper.getCarStyle2();
        try {
            cursor = getDatabase().rawQuery("select count(*) from question_remark where is_favor=1 and carstyle=? and kemustyle = ?", new String[] { carStyle.getCarStyle(), kemu.getKemuStyle() });
            if (cursor.moveToNext())
                i = cursor.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            DisplayUtils.closeCursor(cursor);
            close();
        }
        return i;
    }

    /**
     * Same shape as getFavoriteQuestions, selecting rows with is_error=1; the chapter rule and the
     * ordering are the same.
     */
    public static List<Question> getErrorQuestions(int chapter){
        CarStyle carStyle = AppHelper.getCarStyle2();
        KemuStyle kemuStyle = AppHelper.getKemuStyle2();

        StringBuilder sql = new StringBuilder();
        sql.append("select question_id from question_remark where is_error=1");
        sql.append(" and carstyle='").append(carStyle.getCarStyle()).append("'");
        sql.append(" and kemustyle='").append(kemuStyle.getKemuStyle()).append("'");

        if (chapter > 0)
            sql.append(" and chapter=").append(chapter);
        else
            sql.append(" and chapter in ").append(QuestionDatabase.getChapterIdsSql());

        sql.append(" order by chapter asc,question_id asc");
        List<Question> questions = queryQuestions(sql.toString());
        return questions;
    }

    /**
     * Here a question counts as mastered when it has no error mark and at least one right answer.
     * For example, a question answered wrong once and right once and then cleared with
     * clearErrorMark qualifies. A question answered only wrongly and then cleared does not,
     * because its right_count is still 0.
     */
    public static List<Question> getMasteredQuestions(int chapter){
        CarStyle carStyle = AppHelper.getCarStyle2();
        KemuStyle kemuStyle = AppHelper.getKemuStyle2();

        StringBuilder sql = new StringBuilder();
        sql.append("select question_id from question_remark where is_error=0 and right_count >0");
        sql.append(" and carstyle='").append(carStyle.getCarStyle()).append("'");
        sql.append(" and kemustyle='").append(kemuStyle.getKemuStyle()).append("'");

        if (chapter > 0)
            sql.append(" and chapter=").append(chapter);
        else
            sql.append(" and chapter in ").append(QuestionDatabase.getChapterIdsSql());

        sql.append(" order by chapter asc,question_id asc");
        List<Question> questions = queryQuestions(sql.toString());
        return questions;
    }

    /**
     * Counts error-marked rows for the current car style across all kemu styles;
     * countErrorQuestionsByKemu narrows the count to the given kemu.
     */
    public static int countErrorQuestions(){
        Cursor cursor = null;
        int i = 0;
    	CarStyle carStyle = AppHelper.getCarStyle2();
        try {
            cursor = getDatabase().rawQuery("select count(*) from question_remark where is_error=1 and carstyle=?", new String[] { carStyle.getCarStyle() });
            if (cursor.moveToNext())
                i = cursor.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            DisplayUtils.closeCursor(cursor);
            close();
        }
        return i;
    }

    public static int countErrorQuestionsByKemu(KemuStyle kemu){
        Cursor cursor = null;
        int i = 0;
        CarStyle carStyle = AppHelper.getCarStyle2();
        try {
            cursor = getDatabase().rawQuery("select count(*) from question_remark where is_error=1 and carstyle=? and kemustyle = ?", new String[] { carStyle.getCarStyle(), kemu.getKemuStyle() });
            if (cursor.moveToNext())
                i = cursor.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            DisplayUtils.closeCursor(cursor);
            close();
        }
        return i;
    }

    /**
     * Uses is_last_error=0 together with right_count>0, so a question counts while its most recent
     * answer was right. Rows inserted by setFavorite carry is_last_error 2 and right_count 0, so
     * they are not counted. Scope is the current car style only.
     */
    public static int countMasteredQuestions(){
    	
        Cursor cursor = null;
        int i = 0;
    	CarStyle carStyle = AppHelper.getCarStyle2();
        try {
            cursor = getDatabase().rawQuery("select count(*) from question_remark where is_last_error=0 and right_count >0 and carstyle=?", new String[] { carStyle.getCarStyle() });
            if (cursor.moveToNext())
                i = cursor.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            DisplayUtils.closeCursor(cursor);
            close();
        }
        return i;
    }

    /**
     * A row counts once it has any answer at all, right or wrong; favourite-only rows, with both
     * counters at zero, do not.
     */
    public static int countPracticedQuestions(){
        Cursor cursor = null;
        int i = 0;
    	CarStyle carStyle = AppHelper.getCarStyle2();
        try {
            cursor = getDatabase().rawQuery("select count(*) from question_remark where (error_count+right_count>0) and carstyle=?", new String[] { carStyle.getCarStyle() });
            if (cursor.moveToNext())
            	i = cursor.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            DisplayUtils.closeCursor(cursor);
            close();
        }
        return i;
    }

    /**
     * length(is_delete)=0 keeps only live records: saveExamRecord stores an empty string there,
     * while deleteExamRecord and deleteAllExamRecords write 1, whose length is 1. Scope is the
     * current car style across all kemu styles.
     */
    public static int countExamRecords(){
    	
        Cursor cursor = null;
        int i = 0;
    	CarStyle carStyle = AppHelper.getCarStyle2();
        try {
            cursor = getDatabase().rawQuery("select count(*) from exam_record where length(is_delete)=0 and carstyle=?", new String[] { carStyle.getCarStyle() });
            if (cursor.moveToNext())
            	i = cursor.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            DisplayUtils.closeCursor(cursor);
            close();
        }
        return i;
    }

    /**
     * Same live-record filter, narrowed to the current kemu style. count(*) yields exactly one
     * row, so the loop reads it once.
     */
    public static int countValidExamRecords(){
    	
    	Cursor cursor = null;
        String kemuStyle = AppHelper.getKemuStyle2().getKemuStyle();
        String carStyle = AppHelper.getCarStyle2().getCarStyle();
        int i = 0;
        try {
            cursor = getDatabase().rawQuery("select count(*) from exam_record where length(is_delete)=0 and kemustyle=? and carstyle=?", new String[] { kemuStyle, carStyle });
            while (cursor.moveToNext())
            	i = cursor.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            DisplayUtils.closeCursor(cursor);
            close();
        }
        return i;
    }

    /**
     * Returns the live record with the highest result for kemuStyle and the current car style, or
     * null when there is none or the query fails. Only the first row is turned into an ExamRecord;
     * break ends the loop after it.
     */
    public static ExamRecord getBestExamRecord(KemuStyle kemuStyle){
        String carStyle = AppHelper.getCarStyle2().getCarStyle();
        Cursor cursor = null;
        ExamRecord record = null;
        try {
            cursor = getDatabase().rawQuery("select _id,begin_time,end_time,errorq_ids,result from exam_record where length(is_delete)=0 and kemustyle=? and carstyle=? order by result desc", new String[] { kemuStyle.getKemuStyle(), carStyle });
            while (cursor.moveToNext()){
                int examId = cursor.getInt(0);
                // record and exam are the same object, so each field set on exam fills the value
                // that is returned.
                ExamRecord exam = record = new ExamRecord();
                long createTime = cursor.getLong(1);
                long usedTime = cursor.getLong(2);
                String errorIds = cursor.getString(3);
                int result = cursor.getInt(4);
                int errorCount = 0;

                // Wrong answers are counted from the comma-separated errorq_ids, and an empty or
                // null string counts as zero. For example, "12,40,77" gives 3.
                if (MiscUtils.isNotEmpty(errorIds))
                    errorCount = errorIds.split(",").length;

                exam.setCreateTime(MiscUtils.formatDate(new Date(createTime), "yyyy-MM-dd HH:mm"));
                exam.setErrorCount(errorCount);
                exam.setExamId(examId);
                exam.setResult(result);
                // result is used both as the score and as the right count.
                exam.setRightCount(result);
                // begin_time and end_time are taken as milliseconds, and the elapsed seconds are
                // capped at 45 * 60 = 2700. For example, a gap of 3,000,000 ms is 3000 seconds and
                // is shown as 2700.
                int seconds = (int)((usedTime - createTime)/1000);
                exam.setUsedTime(CommonUtils.formatTime(seconds > 45 * 60 ? 45 * 60 : seconds));
                // Integer division truncates the percentage: result 92 with 3 errors gives 9200 /
                // 95 = 96, shown as "96%". With no answers at all the text is "0%" and no division
                // takes place.
                int total = result + errorCount;
                if (total == 0)
                    exam.setRightPercent("0%");
                else
                    exam.setRightPercent((result * 100 / total) + "%");
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            DisplayUtils.closeCursor(cursor);
            close();
        }
        return record;
    }

    /**
     * Same conversion as getBestExamRecord, but rows are ordered by begin_time, so the record
     * returned is the most recently started live exam.
     */
    public static ExamRecord getLatestExamRecord(KemuStyle kemuStyle){
        String carStyle = AppHelper.getCarStyle2().getCarStyle();
        Cursor cursor = null;
        ExamRecord record = null;
        try {
            cursor = getDatabase().rawQuery("select _id,begin_time,end_time,errorq_ids,result from exam_record where length(is_delete)=0 and kemustyle=? and carstyle=? order by begin_time desc", new String[] { kemuStyle.getKemuStyle(), carStyle });
            while (cursor.moveToNext()){
                int examId = cursor.getInt(0);
                ExamRecord exam = record = new ExamRecord();
                long createTime = cursor.getLong(1);
                long usedTime = cursor.getLong(2);
                String errorIds = cursor.getString(3);
                int result = cursor.getInt(4);
                int errorCount = 0;

                if (MiscUtils.isNotEmpty(errorIds))
                    errorCount = errorIds.split(",").length;

                exam.setCreateTime(MiscUtils.formatDate(new Date(createTime), "yyyy-MM-dd HH:mm"));
                exam.setErrorCount(errorCount);
                exam.setExamId(examId);
                exam.setResult(result);
                exam.setRightCount(result);
                int seconds = (int)((usedTime - createTime)/1000);
                exam.setUsedTime(CommonUtils.formatTime(seconds > 45 * 60 ? 45 * 60 : seconds));
                int total = result + errorCount;
                if (total == 0)
                    exam.setRightPercent("0%");
                else
                    exam.setRightPercent((result * 100 / total) + "%");
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            DisplayUtils.closeCursor(cursor);
            close();
        }
        return record;
    }
    
    /**
     * Rebuilds the question list of one stored exam. all_ids and answer_ids are parallel
     * comma-separated lists, and last_order holds one entry per question separated by @, so the
     * i-th entries of all three describe question i. When the first two lists differ in length,
     * the result is empty. A failure while parsing stops the loop, and the questions added up to
     * that point are returned.
     */
    public static List<Question> getExamQuestions(int examId){
    	Cursor cursor = null;
		List<Question> list = new ArrayList<Question>();
		try{
	    	cursor = getDatabase().rawQuery("select all_ids,answer_ids,last_order from exam_record where _id=" + examId , null);
	    	// Only the first matching row is read; if no row matches, the list stays empty.
	    	if (cursor.moveToNext()){
	    		String allIds = cursor.getString(0);
	    		String answerIds = cursor.getString(1);
	    		String lastOrder = cursor.getString(2);
	    		String[] idsSplit = allIds.split(",");
	    		String[] answerSplit = answerIds.split(",");
                // The limit -1 keeps trailing empty entries, so positions still line up with the
                // question ids. For example, "2,0,1,3@@null" splits into three entries: "2,0,1,3",
                // an empty string and "null".
                String[] lastOrderSplit = lastOrder.split("@", -1);

	    		if (idsSplit.length == answerSplit.length){
	    			for (int i = 0; i< idsSplit.length; i++ ){
	    				int id = Integer.parseInt(idsSplit[i]);
	    				// Only a non-zero answer marks the question finished; 0 leaves it
	    				// unfinished.
	    				int answer = Integer.parseInt(answerSplit[i]);
	    				Question question = new Question(id);
	    				question.setSelectedIndex(answer);
	    				// examIndex is 1-based: the first id in all_ids becomes question 1.
	    				question.setExamIndex(i+1);
	    				if (answer != 0)
	    					question.setFinished(true);

                        int[] lastOrderData =null;
                        // When last_order has a single entry, such as the empty string
                        // saveExamRecord writes for empty lastOrders, every question takes the
                        // else branch. An empty entry and the text "null" take it as well. With
                        // "2,0,1,3@@null", question 1 gets [2, 0, 1, 3] and is flagged as an exam
                        // question, and questions 2 and 3 are not.
                        if (lastOrderSplit.length> 1 && MiscUtils.isNotEmpty(lastOrderSplit[i]) && !"null".equals(lastOrderSplit[i])){
                            String[] lastOrderStrArray = lastOrderSplit[i].split(",");
                            // An entry holding a single number leaves lastOrderData null and sets
                            // no exam-question flag at this point.
                            if (lastOrderStrArray.length > 1){
                                lastOrderData = new int[lastOrderStrArray.length];
                                for (int j=0; j<lastOrderStrArray.length; j++){
                                    lastOrderData[j] = Integer.parseInt(lastOrderStrArray[j]);
                                }
                                question.setExamQuestion(true);
                            }
                        }else{
                            question.setExamQuestion(false);
                        }
                        // null is passed through for questions without a usable entry.
                        question.setLastAnswers(lastOrderData);
	    				list.add(question);
	    			}
	    		}
	    	}
		}catch (Exception e) {
			e.printStackTrace();
		} finally {
			DisplayUtils.closeCursor(cursor);
			close();
		}
		return list;
    }

    /**
     * Hides one record by setting is_delete=1, so the length(is_delete)=0 queries skip it, and
     * resets is_cloud to 0. The row itself stays in exam_record. Ids of zero or below are ignored.
     */
    public static void deleteExamRecord(int examId)
    {
        if (examId <= 0)
            return;
        try
        {
            SQLiteDatabase db = PracticeStore.getDatabase();
            String str = "update exam_record set is_delete=1,is_cloud=0 where _id= (" + examId + ")";
            db.execSQL(str);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            close();
        }
    }

    /**
     * Hides every record of the current kemu and car style in a single update, writing the same
     * two column values as deleteExamRecord.
     */
    public static void deleteAllExamRecords(){
        String str = AppHelper.getKemuStyle2().getKemuStyle();
        String carStyle = AppHelper.getCarStyle2().getCarStyle();
        try{
            ContentValues cv = new ContentValues();
            cv.put("is_delete",1);
            cv.put("is_cloud",0);
            getDatabase().update("exam_record",cv,"kemustyle=? and carstyle=?", new String[]{str, carStyle});
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            close();
        }
    }

    /**
     * A result of 90 or more counts as passed, matched on the current styles and on examType's
     * name; countFailedExams below counts results under 90. For example, 90 passes and 89 fails.
     * The early return still runs the finally block, so the cursor and the reference are released.
     */
    public static int countPassedExams(ExamType examType){
        Cursor cursor = null;
        int i = 0;
        String validKemuStyle = AppHelper.getKemuStyle2().getKemuStyle();
        String carStyle = AppHelper.getCarStyle2().getCarStyle();
        try{
        	cursor = getDatabase().rawQuery("select count(*) from exam_record where result>=90 and kemustyle=? and carstyle=? and exam_type=?",new String[]{validKemuStyle,carStyle,examType.getExamName()});
        	if (cursor.moveToNext())
                return cursor.getInt(0);
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            DisplayUtils.closeCursor(cursor);
            close();
        }
        return i;
    }

    public static int countFailedExams(ExamType examType){
        Cursor cursor = null;
        int i = 0;
        String validKemuStyle = AppHelper.getKemuStyle2().getKemuStyle();
        String carStyle = AppHelper.getCarStyle2().getCarStyle();
        try{
        	cursor = getDatabase().rawQuery("select count(*) from exam_record where result<90 and kemustyle=? and carstyle=? and exam_type=?",new String[]{validKemuStyle,carStyle,examType.getExamName()});
        	if (cursor.moveToNext())
                return cursor.getInt(0);
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            DisplayUtils.closeCursor(cursor);
            close();
        }
        return i;
    }

    /**
     * Lists the live records of the current styles, newest first, and numbers them so that the
     * oldest is 1. With five records, the first row gets index 5 and the last gets 1. Unlike the
     * two single-record readers, the right count comes from rightq_ids rather than from result.
     */
    public static List<ExamRecord> getExamRecords(){
        List<ExamRecord> list = new LinkedList<ExamRecord>();
        Cursor cursor = null;
        String kemuStyle = AppHelper.getKemuStyle2().getKemuStyle();
        String carStyle = AppHelper.getCarStyle2().getCarStyle();
        try {
            cursor = getDatabase().rawQuery("select _id,begin_time,end_time,errorq_ids,result,rightq_ids from exam_record where length(is_delete)=0 and kemustyle=? and carstyle=? order by begin_time desc", new String[] { kemuStyle, carStyle });
            // getCount is read before the loop, so the countdown starts at the total number of
            // rows.
            int index = cursor.getCount();
            while (cursor.moveToNext()){
                int examId = cursor.getInt(0);
                ExamRecord exam = new ExamRecord();
                long createTime = cursor.getLong(1);
                long endTime = cursor.getLong(2);
                String errorIds = cursor.getString(3);
                int result = cursor.getInt(4);
                String rightIds = cursor.getString(5);

                int errorCount = 0;
                int rightCount = 0;
                if (MiscUtils.isNotEmpty(errorIds))
                    errorCount = errorIds.split(",").length;

                if (MiscUtils.isNotEmpty(rightIds))
                    rightCount = rightIds.split(",").length;

                if (MiscUtils.isNotEmpty(errorIds))
                    errorCount = errorIds.split(",").length;

                exam.setCreateTime(MiscUtils.formatDate(new Date(createTime), "yyyy.MM.dd  HH时mm分"));
                exam.setErrorCount(errorCount);
                exam.setExamId(examId);
                exam.setResult(result);
                exam.setRightCount(rightCount);

                // A duration this small is treated as seconds and scaled to milliseconds
                long usedTime = endTime - createTime;
                // Any gap under 1000 is scaled, and so is any gap under 45 * 60 when 50 or more
                // questions were answered. For example, a gap of 600 with 100 answers becomes
                // 600,000 ms, which is 600 seconds. A gap of 300,000 with 100 answers is left as
                // it is and also gives 300 seconds.
                if (usedTime < 1000 || (errorCount + rightCount >= 50 && usedTime < 45 * 60)){
                    usedTime *= 1000;
                }
                int seconds = (int)(usedTime / 1000);
                // The displayed time is capped at 45 * 60 = 2700 seconds.
                exam.setUsedTime(CommonUtils.formatTime(Math.min(seconds, 45 * 60)));

                int total = errorCount + rightCount;
                if (total == 0)
                    exam.setRightPercent("0%");
                else
                    exam.setRightPercent((rightCount * 100 / total) + "%");

                exam.setIndex(index);
                // The title embeds the same index, so its number matches the one given to
                // setIndex.
                exam.setTitle("第" + index + "次考试");
                list.add(exam);

                index--;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            DisplayUtils.closeCursor(cursor);
            close();
        }
        return list;
    }

    /**
     * Sets is_sync=1 on every record of kemuStyle, whatever its car style or delete flag. The
     * guard wraps the whole try, so an empty kemuStyle neither touches the database nor calls
     * close.
     */
    public static void markExamRecordsSynced(String kemuStyle){
        if (MiscUtils.isNotEmpty(kemuStyle))
            try{
                String sql = "update exam_record set is_sync=1 where kemustyle=?";
                getDatabase().execSQL(sql, new Object[]{kemuStyle});
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                close();
            }
    }

    /**
     * Inserts one exam record and returns its row id as an int. The value is 0 when an exception
     * is caught, and -1 when insert itself reports a failure. A null examType is stored under
     * NORMAL_UNDONE_FIRST_EXAM's name, and kemu must not be null or the insert is skipped.
     */
    public static int saveExamRecord(ExamType examType, long startTime, long endTime, String errorQuestionIds, String rightQuestionIds, String allQuestionIds, String allAnswerIds, String lastOrders,int result, KemuStyle kemu, String cloudId)
    {
        long lastId = 0L;
        try
        {
            // A null or empty lastOrders becomes an empty string, which getExamQuestions splits
            // into a single empty entry.
            String lastOrdersNew = MiscUtils.isEmpty(lastOrders) ? "" : lastOrders;
            ContentValues values = new ContentValues();
            values.put("begin_time",Long.valueOf(startTime));
            values.put("end_time",Long.valueOf(endTime));
            values.put("errorq_ids", errorQuestionIds);
            values.put("rightq_ids", rightQuestionIds);
            values.put("all_ids", allQuestionIds);
            values.put("answer_ids", allAnswerIds);
            values.put("result", Integer.valueOf(result));
            // An empty is_delete marks the row live for the length(is_delete)=0 filters.
            values.put("is_delete", "");
            values.put("last_order", lastOrdersNew);
            values.put("carstyle", AppHelper.getCarStyle2().getCarStyle());
            values.put("kemustyle", kemu.getKemuStyle());
            
            ExamType currentExamType =examType == null ? ExamType.NORMAL_UNDONE_FIRST_EXAM : examType;
            values.put("exam_type", currentExamType.getExamName());
            // Without a cloud id the record is local: is_cloud is 0 and is_sync is left to the
            // column default. With a cloud id the record is saved as already on the cloud and
            // already synced.
            if (MiscUtils.isEmpty(cloudId)){
                values.put("is_cloud", 0);
                values.put("cloud_id", "");
                values.put("is_posted_for_statistics", 0);
            } else {
                values.put("is_cloud", 1);
                values.put("cloud_id", cloudId);
                values.put("is_sync", 1);
                values.put("is_posted_for_statistics", 1);
            }
            lastId = getDatabase().insert("exam_record", null, values);

        }
        catch (Exception e) {
        	e.printStackTrace();
        } finally {
            close();
        }
        // The cast keeps only the low 32 bits of the row id.
        return (int) lastId;
    }

    /**
     * Counts the error-marked questions of one chapter for the current styles.
     * countMasteredInChapter and countFavoritesInChapter below follow the same pattern, using the
     * mastered and favourite criteria.
     */
    public static int countErrorsInChapter(int chapter){
        Cursor cursor = null;
        int i = 0;
        CarStyle carStyle = AppHelper.getCarStyle2();
        KemuStyle kemuStyle = AppHelper.getKemuStyle2();
        try {
            cursor = getDatabase().rawQuery("select count(*) from question_remark where is_error=1 and chapter=? and carstyle=? and kemustyle=?", new String[] { String.valueOf(chapter), carStyle.getCarStyle(), kemuStyle.getKemuStyle() });
            if (cursor.moveToNext())
                return cursor.getInt(0);
        } catch (Exception e) {
           e.printStackTrace();
        }finally {
            DisplayUtils.closeCursor(cursor);
            close();
        }
        return i;
    }

    public static int countMasteredInChapter(int chapter){
        Cursor cursor = null;
        int i = 0;
        CarStyle carStyle = AppHelper.getCarStyle2();
        KemuStyle kemuStyle = AppHelper.getKemuStyle2();
        try {
            cursor = getDatabase().rawQuery("select count(*) from question_remark where is_error=0 and right_count >0 and chapter=? and carstyle=? and kemustyle=?", new String[] { String.valueOf(chapter), carStyle.getCarStyle(), kemuStyle.getKemuStyle() });
            if (cursor.moveToNext())
            	return cursor.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            DisplayUtils.closeCursor(cursor);
            close();
        }
        return i;
    }

    public static int countFavoritesInChapter(int chapter){
        Cursor cursor = null;
        int i = 0;
        CarStyle carStyle = AppHelper.getCarStyle2();
        KemuStyle kemuStyle = AppHelper.getKemuStyle2();
        try {
            cursor = getDatabase().rawQuery("select count(*) from question_remark where is_favor=1 and chapter=? and carstyle=? and kemustyle=?", new String[] { String.valueOf(chapter), carStyle.getCarStyle(), kemuStyle.getKemuStyle() });
            if (cursor.moveToNext())
            	return cursor.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            DisplayUtils.closeCursor(cursor);
            close();
        }
        return i;
    }

    /**
     * Applies one wrong answer to question_remark for the current styles. An existing row gets
     * error_count and sync_error_count raised by one and both error flags set. Its
     * lianxu_right_count goes back to 0, which restarts the run that recordRightAnswer compares
     * with the auto-remove target. A new row starts with one error. last_practice_time gets the
     * current time in milliseconds, the value the countRecent methods compare with.
     */
    public static void recordWrongAnswer(int questionId, int chapter, boolean saveToNeedSync) {
        try{
            if (existsInRemarks(questionId)){
                String sql = "update question_remark set error_count=error_count+1,is_error=1,is_last_error=1,sync_error_count=sync_error_count+1,lianxu_right_count=0,last_practice_time=? where question_id=? and carstyle=? and kemustyle=?";
                getDatabase().execSQL(sql,new Object[]{System.currentTimeMillis(),questionId,AppHelper.getCarStyle2().getCarStyle(),AppHelper.getKemuStyle2().getKemuStyle()});
            }else{
                ContentValues values = new ContentValues();
                values.put("chapter", chapter);
                values.put("question_id", questionId);
                values.put("is_error", 1);
                values.put("is_favor", 0);
                values.put("right_count", 0);
                values.put("error_count", 1);
                values.put("is_last_error", 1);
                values.put("sync_right_count", 0);
                values.put("sync_error_count", 1);
                values.put("lianxu_right_count", 0);
                values.put("carstyle", AppHelper.getCarStyle2().getCarStyle());
                values.put("kemustyle", AppHelper.getKemuStyle2().getKemuStyle());
                values.put("last_practice_time",System.currentTimeMillis());
                getDatabase().insert("question_remark", null, values);
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            close();
        }
        // The sync calls run after the finally block and outside the try, so their exceptions
        // reach the caller. The kemu style they pass is the one QuestionDatabase gives for the
        // chapter, not the current one.
        if (saveToNeedSync){
            SyncManager.getInstance().addErrorRecord(questionId + "", QuestionDatabase.getKemuStyleOfChapter(chapter), AppHelper.getCarStyle2());
            SyncManager.getInstance().syncErrorQuestion(questionId + "", Action.ADD, QuestionDatabase.getKemuStyleOfChapter(chapter), AppHelper.getCarStyle2());
        }
    }

    /**
     * Runs recordWrongAnswer for each question, with sync, inside one transaction. The reference
     * taken here is held until the final close, so the close inside each recordWrongAnswer does
     * not bring the count to zero while the transaction is open. An exception that escapes a
     * single call, such as one from SyncManager, skips setTransactionSuccessful, and
     * endTransaction then rolls back every row written in the loop.
     */
    public static void recordWrongAnswers(List<Question> questions){
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try{
            for(Question question:questions){
               recordWrongAnswer(question.getQuestionId(),question.getChapter(),true);
            }
            db.setTransactionSuccessful();
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            db.endTransaction();
            close();
        }
    }
    
    /**
     * Applies one right answer. right_count, sync_right_count and lianxu_right_count each go up by
     * one and is_last_error becomes 0, while is_error is left as it is. A new row starts with one
     * right answer and no error mark.
     */
    public static void recordRightAnswer(int questionId, int chapter, boolean saveToNeedSync) {
        try{
            if (existsInRemarks(questionId)){
                String sql = "update question_remark set right_count=right_count+1,is_last_error=0,sync_right_count=sync_right_count+1,lianxu_right_count=lianxu_right_count+1,last_practice_time=? where question_id=? and carstyle=? and kemustyle=?";
                getDatabase().execSQL(sql,new Object[]{System.currentTimeMillis(),questionId,AppHelper.getCarStyle2().getCarStyle(),AppHelper.getKemuStyle2().getKemuStyle()});
            }else{
                ContentValues values = new ContentValues();
                values.put("chapter", chapter);
                values.put("question_id", questionId);
                values.put("is_error", 0);
                values.put("is_favor", 0);
                values.put("right_count", 1);
                values.put("error_count", 0);
                values.put("is_last_error", 0);
                values.put("sync_right_count", 1);
                values.put("sync_error_count", 0);
                values.put("lianxu_right_count", 1);
                values.put("carstyle", AppHelper.getCarStyle2().getCarStyle());
                values.put("kemustyle", AppHelper.getKemuStyle2().getKemuStyle());
                values.put("last_practice_time",System.currentTimeMillis());
                getDatabase().insert("question_remark", null, values);
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            close();
        }
        // When the settings enable clearing and give a target above zero, the error mark is
        // cleared once the run of right answers reaches that target. For example, with a target of
        // 3, a question answered wrong and then right three times reaches lianxu_right_count 3 on
        // the third right answer and is cleared.
        boolean clearErrorWhenReachTarget = MyApplication.getInstance().getSettings().isClearErrorWhenReachTarget();
        int autoRemoveMark = MyApplication.getInstance().getSettings().getAutoRemoveRightCount();
        boolean needAutoRemove = clearErrorWhenReachTarget && autoRemoveMark > 0;
        if (needAutoRemove && getContinuousRightCount(questionId) >= autoRemoveMark)
            clearErrorMark(questionId,true);
        // Only a right record is queued here; unlike recordWrongAnswer, no per-question sync call
        // follows it.
        if (saveToNeedSync){
            SyncManager.getInstance().addRightRecord(questionId + "", QuestionDatabase.getKemuStyleOfChapter(chapter), AppHelper.getCarStyle2());
        }
    }

    /**
     * Batch form of recordRightAnswer under one transaction, with the same reference and rollback
     * behaviour as recordWrongAnswers.
     */
    public static void recordRightAnswers(List<Question> questions){
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try{
            for(Question question:questions){
               recordRightAnswer(question.getQuestionId(),question.getChapter(),true);
            }
            db.setTransactionSuccessful();
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            db.endTransaction();
            close();
        }
    }

    /**
     * Sets or clears the favourite flag for one question under the current styles, inserting a row
     * when none exists. Unfavouriting also deletes the question's card under tag 3000.
     */
    public static void setFavorite(int questionId, int chapter, boolean isFavor, boolean saveToNeedSync){
        int flag = isFavor ? 1 : 0;
        try{
            if (existsInRemarks(questionId)){
                String sql = "update question_remark set is_favor=? where question_id=? and carstyle=? and kemustyle=?";
                getDatabase().execSQL(sql,new Object[]{flag,questionId,AppHelper.getCarStyle2().getCarStyle(),AppHelper.getKemuStyle2().getKemuStyle()});
            }else{
                ContentValues values = new ContentValues();
                values.put("chapter", chapter);
                values.put("question_id", questionId);
                values.put("is_error", 0);
                values.put("is_favor", flag);
                values.put("right_count", 0);
                values.put("error_count", 0);
                // A new favourite-only row gets is_last_error 2 rather than 0, so queries that
                // test is_last_error=0 skip it until recordRightAnswer sets the value to 0.
                values.put("is_last_error", 2);
                values.put("sync_right_count", 0);
                values.put("sync_error_count", 0);
                values.put("lianxu_right_count", 0);
                values.put("carstyle", AppHelper.getCarStyle2().getCarStyle());
                values.put("kemustyle", AppHelper.getKemuStyle2().getKemuStyle());
                getDatabase().insert("question_remark", null, values);
            }
            if (!isFavor)
                deleteAnswerCard(questionId,3000);
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            close();
        }
        if (saveToNeedSync){
            SyncManager.getInstance().syncFavorite(questionId + "", isFavor?Action.ADD:Action.DELETE, QuestionDatabase.getKemuStyleOfChapter(chapter), AppHelper.getCarStyle2());
        }
    }

    /**
     * The ids are read before the update, because once is_favor is 0 the query in getFavoriteIds
     * finds nothing. SyncManager gets the list first. The flags are then cleared for the current
     * styles, and resetAnswerCards blanks the tag-3000 cards.
     */
    public static void clearFavorites(){
        ArrayList<String> favIds = getFavoriteIds();
        SyncManager.getInstance().clearFavorites(favIds, AppHelper.getCarStyle2(), AppHelper.getKemuStyle2());
        try{
            String carStyle = AppHelper.getCarStyle2().getCarStyle();
            String kemuStyle = AppHelper.getKemuStyle2().getKemuStyle();
            ContentValues values = new ContentValues();
            values.put("is_favor", 0);
            getDatabase().update("question_remark", values, "is_favor=1 and carstyle=? and kemustyle=?", new String[]{carStyle, kemuStyle});
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            close();
        }
        resetAnswerCards(3000);
    }

    /**
     * Does nothing when the question has no row for the current styles. Otherwise only is_error
     * drops to 0, and the counters and lianxu_right_count are kept. The tag-4000 card is deleted
     * and, if asked, SyncManager is told to delete the error, using the current kemu style.
     */
    public static void clearErrorMark(int questionId, boolean saveToNeedSync){
        if (existsInRemarks(questionId)){
            String carStyle = AppHelper.getCarStyle2().getCarStyle();
            String kemuStyle = AppHelper.getKemuStyle2().getKemuStyle();
            try{
                ContentValues values = new ContentValues();
                values.put("is_error", 0);
                getDatabase().update("question_remark", values, "question_id=? and carstyle=? and kemustyle=?", new String[]{String.valueOf(questionId), carStyle, kemuStyle});
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                close();
            }
            deleteAnswerCard(questionId,4000);
            if (saveToNeedSync)
                SyncManager.getInstance().syncErrorQuestion(questionId + "", Action.DELETE, AppHelper.getKemuStyle2(), AppHelper.getCarStyle2());
        }
    }

    /**
     * Returns true only when a row for the current styles has is_error=1; a missing row and any
     * exception both give false.
     */
    public static boolean isErrorQuestion(int questionId)
    {
        boolean isError = true;
        Cursor cursor = null;
        CarStyle carStyle = AppHelper.getCarStyle2();
        KemuStyle kemuStyle = AppHelper.getKemuStyle2();
        try
        {
            cursor = getDatabase().rawQuery("select 1 from question_remark where question_id = ? and is_error=1 and carstyle=? and kemustyle=?", new String[] { String.valueOf(questionId), carStyle.getCarStyle(), kemuStyle.getKemuStyle() });
            if (!cursor.moveToNext())
                isError = false;
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        	return false;
        }
        finally
        {
            DisplayUtils.closeCursor(cursor);
            close();
        }
        return isError;
    }

    /**
     * Restarts the run of consecutive right answers for every error-marked question of the current
     * styles, so the auto-remove target in recordRightAnswer must again be reached from zero.
     */
    public static void resetContinuousRight(){
        try{
            String kemuStyleCode = AppHelper.getKemuStyle2().getKemuStyle();
            String carStyle = AppHelper.getCarStyle2().getCarStyle();
            ContentValues values = new ContentValues();
            values.put("lianxu_right_count",0);
            getDatabase().update("question_remark",values, "is_error=1 and carstyle=? and kemustyle=?",new String[]{carStyle,kemuStyleCode});
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            close();
        }
    }

    /**
     * Same order as clearFavorites: collect the error ids, hand them to SyncManager, clear
     * is_error and lianxu_right_count for the current styles, then blank the tag-4000 cards.
     */
    public static void clearErrorQuestions(){
        ArrayList<String> errorIds = getErrorIds();
        SyncManager.getInstance().clearErrorQuestions(errorIds, AppHelper.getCarStyle2(), AppHelper.getKemuStyle2());
        try{
            String carStyle = AppHelper.getCarStyle2().getCarStyle();
            String kemuStyle = AppHelper.getKemuStyle2().getKemuStyle();
            ContentValues values = new ContentValues();
            values.put("is_error", 0);
            values.put("lianxu_right_count", 0);
            getDatabase().update("question_remark", values, "is_error=1 and carstyle=? and kemustyle=?", new String[]{carStyle, kemuStyle});
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            close();
        }
        resetAnswerCards(4000);
    }

    /**
     * Reads lianxu_right_count for the current styles, or 0 when the row is missing. Only
     * SQLException is caught here, so other exceptions reach recordRightAnswer after the finally
     * block has closed the cursor.
     */
    private static int getContinuousRightCount(int questionId){
        Cursor cursor = null;
        int count = 0;
        CarStyle carStyle = AppHelper.getCarStyle2();
        KemuStyle kemuStyle = AppHelper.getKemuStyle2();
        try{
            cursor = getDatabase().rawQuery("select lianxu_right_count from question_remark where question_id=? and carstyle=? and kemustyle=?", new String[]{String.valueOf(questionId), carStyle.getCarStyle(), kemuStyle.getKemuStyle()});
            if (cursor.moveToNext())
                count = cursor.getInt(0);
        }catch(SQLException e){
        	e.printStackTrace();
        }finally{
            DisplayUtils.closeCursor(cursor);
            close();
        }
        return count;
    }
    
    /**
     * Returns the shared writable connection, reopening it when it is missing or closed, and
     * acquires one helper reference on every call. Each call needs a matching close, or the count
     * never returns to zero and the connection stays open. synchronized keeps two threads from
     * opening separate connections at the same time.
     */
    public synchronized static SQLiteDatabase getDatabase()
    {
        if ((database == null) || (!database.isOpen()))
        {
            PracticeStore.dbHelper = getDbHelper();
            database = dbHelper.getWritableDatabase();
        }
        dbHelper.acquireReference();
        return database;
    }

    /**
     * Creates the helper on first use, passing the MyApplication instance as its context.
     */
    private static StatDbHelper getDbHelper(){
        if (dbHelper == null){
            dbHelper =  new StatDbHelper(MyApplication.getInstance());
        }
        return dbHelper;
    }

    /**
     * Wraps the unanswered question ids for one list row: the subtitle shows how many there are,
     * and the ids travel in extras under "ids".
     */
    public static CommonListAdapter.ListItem getUndoneListItem() {
        List<Integer> ids = getUndoneQuestionIds();
        CommonListAdapter.ListItem item = new CommonListAdapter.ListItem();
        item.title = "未做题";
        item.subTitle = ids.size() + "题";
        item.type = "1";
        item.extras.put("ids", ids);
        return item;
    }

    /**
     * Returns the id of every question_remark row for the current car style in any kemu style,
     * including favourite-only rows that have no answers.
     */
    public static List<Integer> getPracticedQuestionIds(){
        List<Integer> ids = new ArrayList<Integer>();
        Cursor cursor = null;
        try{
            String carStyle = AppHelper.getCarStyle2().getCarStyle();
            cursor = getDatabase().rawQuery("select question_id from question_remark where carstyle=?", new String[]{carStyle});
            while (cursor.moveToNext()){
                int id = cursor.getInt(0);
                ids.add(id);
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            DisplayUtils.closeCursor(cursor);
            close();
        }
        return ids;
    }
    
    /**
     * Ids come back as strings, the form SyncManager.clearFavorites takes; getErrorIds below does
     * the same for error-marked rows.
     */
    static ArrayList<String> getFavoriteIds() {
        ArrayList<String> favIds = new ArrayList<String>();
        Cursor cursor = null;
        try{
            String kemuStyle = AppHelper.getKemuStyle2().getKemuStyle();
            String carStyle = AppHelper.getCarStyle2().getCarStyle();
            cursor = getDatabase().rawQuery("select question_id from question_remark where is_favor=1 and kemustyle=? and carstyle=?", new String[]{kemuStyle, carStyle});
            while(cursor.moveToNext()){
                favIds.add(cursor.getString(0));
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            DisplayUtils.closeCursor(cursor);
        }
        return favIds;
    }

    static ArrayList<String> getErrorIds() {
        ArrayList<String> errorIds = new ArrayList<String>();
        Cursor cursor = null;
        try{
            String kemuStyle = AppHelper.getKemuStyle2().getKemuStyle();

            String carStyle = AppHelper.getCarStyle2().getCarStyle();
            cursor = getDatabase().rawQuery("select question_id from question_remark where is_error=1 and kemustyle=? and carstyle=?", new String[]{kemuStyle, carStyle});
            while(cursor.moveToNext()){
                errorIds.add(cursor.getString(0));
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            DisplayUtils.closeCursor(cursor);
        }
        return errorIds;
    }
    
    /**
     * Decides between update and insert in the record and favourite methods. Any exception gives
     * false, which sends the caller to its insert branch.
     */
    private static boolean existsInRemarks(int questionId) {
        boolean exists = true;
        Cursor cursor = null;
        CarStyle carStyle = AppHelper.getCarStyle2();
        KemuStyle kemuStyle = AppHelper.getKemuStyle2();
        try {
            cursor = getDatabase().rawQuery("select 1 from question_remark where question_id=? and kemustyle=? and carstyle=?",new String[] { String.valueOf(questionId), kemuStyle.getKemuStyle(), carStyle.getCarStyle() });
            if (!cursor.moveToNext())
                exists = false;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }finally {
            DisplayUtils.closeCursor(cursor);
            close();
        }
        return exists;
    }

    /**
     * Starts from every question id QuestionDatabase returns and removes each one that has at
     * least one answer for the current styles, so what remains is unanswered. Favourite-only rows
     * remove nothing, since both of their counters are zero.
     */
    private static List<Integer> getUndoneQuestionIds(){
        List<Integer> allIds = QuestionDatabase.getAllQuestionIds();
        Cursor cursor = null;
        try{
            String kemuStyle = AppHelper.getKemuStyle2().getKemuStyle();
            String carStyle = AppHelper.getCarStyle2().getCarStyle();
            cursor = getDatabase().rawQuery("select question_id from question_remark " + "where (error_count>0 or right_count>0) and kemustyle=? and carstyle=?", new String[]{kemuStyle, carStyle});
            while(cursor.moveToNext()){
                int id = cursor.getInt(0);
                // Integer.valueOf makes this call remove(Object), which drops the matching id;
                // remove with a plain int would drop the element at that position instead. Only
                // the first equal id is removed.
                allIds.remove(Integer.valueOf(id));
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            DisplayUtils.closeCursor(cursor);
            close();
        }
        return allIds;
    }

    /**
     * Same subtraction for the given kemu, using its question ids and its kemu code together with
     * the current car style; only the size is returned.
     */
    public static int countUndoneQuestions(KemuStyle kemu) {
        List<Integer> allIds = QuestionDatabase.getQuestionIdsForKemu(kemu);
        Cursor cursor = null;
        try{
            String carStyle = AppHelper.getCarStyle2().getCarStyle();
            cursor = getDatabase().rawQuery("select question_id from question_remark " + "where (error_count>0 or right_count>0) and kemustyle=? and carstyle=?", new String[]{kemu.getKemuStyle(), carStyle});
            while(cursor.moveToNext()){
                int id = cursor.getInt(0);
                allIds.remove(Integer.valueOf(id));
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            DisplayUtils.closeCursor(cursor);
            close();
        }
        return allIds.size();
    }
    
    /**
     * Runs a complete SQL text with no bound arguments and turns column 0 of each row into a
     * Question that holds only its id.
     */
    private static List<Question> queryQuestions(String sql) {
        Cursor cursor = null;
        List<Question> questions = new ArrayList<Question>();
        try {
            cursor = getDatabase().rawQuery(sql, null);
            while (cursor.moveToNext()) {
                int questionId = cursor.getInt(0);
                questions.add(new Question(questionId));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        	DisplayUtils.closeCursor(cursor);
            close();
        }
        return questions;
    }

    /**
     * Turning this on makes close release references without closing; turning it off takes effect
     * at the next close that brings the count to zero.
     */
    public static void setKeepOpen(boolean keepOpen){
        PracticeStore.keepOpen = keepOpen;
    }

    // Closes the database once no reference is held, unless it is kept open
    public static void close()
    {
        // getDbHelper creates the helper when it is missing, so this line never calls
        // releaseReference on a null field.
        if ((getDbHelper().releaseReference() == 0) && (!keepOpen) && (database != null))
        	DisplayUtils.closeDatabase(database);
    }

    /**
     * tags is pasted after in, so it must be a parenthesised list such as "(3000,4000)". Only
     * active cards, those with answer_id above -1, are counted, using the cursor's row count. An
     * empty or null tags returns 0 without touching the database.
     */
    public static int countAnswerCardsInTags(String tags){
        if (MiscUtils.isEmpty(tags))
            return 0;
        Cursor cursor = null;
        try{
            cursor = getDatabase().rawQuery("select question_id from question_answer_card where answer_id >-1 and tag in " + tags + " and carstyle=? and kemustyle=?", new String[]{AppHelper.getCarStyle2().getCarStyle(),AppHelper.getKemuStyle2().getKemuStyle()});
            return cursor.getCount();
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            DisplayUtils.closeCursor(cursor);
            close();
        }
        return 0;
    }

    /**
     * Maps each question id, as a string, to its right and error counts for the current styles; a
     * question without a row is absent from the map.
     */
    public static Map<String,QuestionStats> getQuestionStats(){
        Map<String,QuestionStats> qsMap = new HashMap<String, QuestionStats>();
        Cursor cursor = null;
        try {
            String carStyle = AppHelper.getCarStyle2().getCarStyle();
            String kemuStyle = AppHelper.getKemuStyle2().getKemuStyle();
            cursor = getDatabase().rawQuery("select question_id,right_count,error_count from question_remark where carstyle=? and kemustyle=?", new String[]{carStyle, kemuStyle});
            while(cursor.moveToNext()){
                QuestionStats qs = new QuestionStats();
                qs.setRightCount(cursor.getInt(1));
                qs.setErrorCount(cursor.getInt(2));
                qsMap.put(cursor.getString(0), qs);
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            DisplayUtils.closeCursor(cursor);
            close();
        }
        return qsMap;
    }

    /**
     * Counts across every style by passing null for both styles.
     */
    public static int countRecentPractice(long millis) {
        return countRecentPracticeByStyle(millis,null,null);
    }

    /**
     * millis is a cutoff in epoch milliseconds, the unit recordWrongAnswer and recordRightAnswer
     * write, and only rows practised strictly after it count. The style filter applies only when
     * both styles are given; if either is null, every style is counted.
     */
    public static int countRecentPracticeByStyle(long millis, KemuStyle kemuStyle, CarStyle carStyle) {
        Cursor cursor = null;
        int count = 0;
        try{
            if (kemuStyle != null && carStyle != null)
                cursor = getDatabase().rawQuery("select count(*) from question_remark where last_practice_time>? and carstyle=? and kemustyle=?", new String[]{String.valueOf(millis),carStyle.getCarStyle(), kemuStyle.getKemuStyle()});
            else
                cursor = getDatabase().rawQuery("select count(*) from question_remark where last_practice_time>?", new String[]{String.valueOf(millis)});
            if (cursor.moveToNext())
                count = cursor.getInt(0);
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            DisplayUtils.closeCursor(cursor);
            close();
        }
        return count;
    }

    /**
     * Counts rows practised after millis whose latest answer was right, across every car and kemu
     * style.
     */
    public static int countRecentMastered(long millis) {
        Cursor cursor = null;
        int i = 0;
        try {
            cursor = getDatabase().rawQuery("select count(*) from question_remark where is_last_error=0 and last_practice_time>?", new String[]{String.valueOf(millis)});
            if (cursor.moveToNext())
                i = cursor.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            DisplayUtils.closeCursor(cursor);
            close();
        }
        return i;
    }
}
