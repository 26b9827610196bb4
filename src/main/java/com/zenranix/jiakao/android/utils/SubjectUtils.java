/*
 * Maps the two video categories to their storage directories: VideoType pairs a key, a display
 * label and a subject number, and getVideoFile chooses the directory by type.
 */
package com.zenranix.jiakao.android.utils;

import java.io.File;

import cn.mucang.android.core.utils.DisplayUtils;

public class SubjectUtils {

    public enum VideoType {
        SUBJECT_TOW_VIDEO("subject_2", "科目二视频", 2),
        SUBJECT_THREE_VIDEO("subject_3", "科目三视频", 3);
        private String name;
        private String realName;
        private int subject;

        private VideoType(String name, String realName, int subject) {
            this.name = name;
            this.realName = realName;
            this.subject = subject;
        }

        public String getName() {
            return name;
        }

        public String getRealName() {
            return realName;
        }

        public int getSubject() {
            return subject;
        }
    }

    /**
     * 获取视频目录
     */
    public static File getVideoFile(VideoType type) {
        // Any type other than SUBJECT_TOW_VIDEO, null included, gets the subject-three directory.
        if (type == VideoType.SUBJECT_TOW_VIDEO) {
            return DisplayUtils.getDirectory("jiakaobaodian_subjectTowVideo");
        } else {
            return DisplayUtils.getDirectory("jiakaobaodian_subjectThreeVideo");
        }
    }

}
