/*
 * Chooses the concrete list controller for a CommonList screen from a numeric page code, passing
 * the screen and its starting intent on to that controller's constructor.
 */
package com.zenranix.jiakao.android.controller.list;

import android.content.Intent;

import com.zenranix.jiakao.android.CommonList;
import com.zenranix.jiakao.android.controller.list2.ChapterListController;
import com.zenranix.jiakao.android.controller.list2.ExamRecordController;
import com.zenranix.jiakao.android.controller.list2.IntensivePracticeController;
import com.zenranix.jiakao.android.controller.list2.SkillTipsController;
import com.zenranix.jiakao.android.controller.list2.TrafficMarkController;

public class ListControllerFactory {
    public static BaseListController createController(int pageName, CommonList commonList, Intent intent) {
        BaseListController listController = null;
        // Only the codes 1985, 1986, 1988, 1989 and 3000 map to a controller (traffic marks,
        // chapters, intensive practice, exam records, skill tips). Any other code, 1987 included,
        // falls through with no default and returns null, so the caller must check the result for
        // null.
        switch (pageName) {
            case 1985:
                listController = new TrafficMarkController(commonList, intent);
                break;
            case 1986:
                listController = new ChapterListController(commonList, intent);
                break;
            case 1988:
                listController = new IntensivePracticeController(commonList, intent);
                break;
            case 1989:
                listController = new ExamRecordController(commonList, intent);
                break;
            case 3000:
                listController = new SkillTipsController(commonList, intent);
                break;
        }
        return listController;
    }
}
