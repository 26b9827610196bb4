/*
 * Computes the three slices of a progress pie chart: questions last answered right, questions last
 * answered wrong, and the rest. getPieChartData gets the chapter ids for the current car style and
 * a subject. It then runs two count queries through getQuestionCountBySQL, which opens a database,
 * appends a chapter filter, reads one count and closes the database again on every call.
 */
package com.zenranix.jiakao.android.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.mucang.android.core.utils.DisplayUtils;
import cn.mucang.android.synchronization.style.KemuStyle;

import com.zenranix.jiakao.android.database.PracticeStore;
import com.zenranix.jiakao.android.database.QuestionDatabase;

import java.util.List;

public class AuthUtils {
    public static int[] getCurrentPieChartData() {
        return getPieChartData(AppHelper.getKemuStyle2());
    }

    public static int[] getPieChartData(KemuStyle kemuStyle) {
        List<Integer> chapterIds = QuestionDatabase.getChapterIds(AppHelper.getCarStyle2(), kemuStyle);
        int rightQuestionCount = getQuestionCountBySQL(1, "select count(*) from question_remark where is_last_error=0 and ", chapterIds);
        int wrongQuestionCount = getQuestionCountBySQL(1, "select count(*) from question_remark where is_last_error=1 and ", chapterIds);
        int totalCount = QuestionDatabase.getQuestionCount();
        // The remaining slice is whatever the two counts leave of the total, clamped at zero; e.g.
        // total 1000, 300 right and 50 wrong give [300, 50, 650].
        int leftCount = totalCount - (rightQuestionCount + wrongQuestionCount);
        return new int[]{rightQuestionCount, wrongQuestionCount, leftCount < 0 ? 0 : leftCount};
    }

    /**
     * The sql argument must end inside a where clause (callers end it with "and "), because "
     * chapter in (...)" is appended directly, e.g. ids [3, 7] become "chapter in (3,7)". Type 1
     * reads the practice store and any other value reads the question database. Any exception is
     * printed, and 0 is returned then and when the query yields no row.
     */
    public static int getQuestionCountBySQL(int type, String sql, List<Integer> chapterIds) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            switch (type) {
                case 1:
                    db = PracticeStore.getDatabase();
                    break;
                case 2:
                    db = QuestionDatabase.getDatabase();
                    break;
                default:
                    db = QuestionDatabase.getDatabase();
                    break;
            }
            StringBuilder append = new StringBuilder().append(sql).append(" chapter in (");
            for (int i = 0; i < chapterIds.size(); i++) {
                if (i > 0) {
                    append.append(",");
                }
                append.append(chapterIds.get(i));
            }
            cursor = db.rawQuery(append.append(")").toString(), null);
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                return count;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DisplayUtils.closeCursor(cursor);
            switch (type) {
                case 1:
                    PracticeStore.close();
                    break;
                case 2:
                default:
                    DisplayUtils.closeDatabase(db);
                    break;
            }
        }
        return 0;
    }
}
