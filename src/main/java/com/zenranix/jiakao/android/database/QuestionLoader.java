/*
 * Loads one question's row from the question database and its favor and error flags from the
 * practice store, then passes them to Question.fillQuestion. When no row matches, fillQuestion
 * gets a null cursor and false flags. Any exception is printed and swallowed, so the question may
 * be left unfilled.
 */
package com.zenranix.jiakao.android.database;

import android.database.Cursor;
import android.util.Log;

import cn.mucang.android.core.utils.CloseUtils;

import com.zenranix.jiakao.android.data.Question;

public class QuestionLoader {

    // Fills the question from the question database together with its favor/error marks.
    public static void loadQuestion(Question question) {
        Cursor cursor = null;
        Cursor cursorRemark = null;
        try {
            Log.i("info", "" + question.getQuestionId());
            cursor = QuestionDatabase.getDatabase()
                    .rawQuery("select * from t_question where question_id=" + question.getQuestionId(), null);
            if (cursor.moveToNext()) {
                cursorRemark = PracticeStore.getDatabase().rawQuery("select is_favor,is_error " +
                        "from question_remark where question_id=" + question.getQuestionId(), null);
                boolean favor = false;
                boolean erro = false;
                // With no remark row, the question has never been marked, so both flags stay
                // false.
                if (cursorRemark.moveToNext()) {
                    favor = cursorRemark.getInt(0) == 1;
                    erro = cursorRemark.getInt(1) == 1;
                }
                Question.fillQuestion(question, cursor, favor, erro);
            } else {
                Question.fillQuestion(question, null, false, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block runs on success and on failure, so both cursors and both databases
            // are closed after each load.
            CloseUtils.closeQuietly(cursor);
            CloseUtils.closeQuietly(cursorRemark);
            PracticeStore.close();
            QuestionDatabase.closeDatabase();
        }
    }
}
