// Stand-in for the coach (mars) SDK's local store of the user's driving school.
package cn.mucang.android.mars.student.manager.school;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenranix.jiakao.android.core.data.SchoolData;

import cn.mucang.android.core.config.AppRuntime;

public class SchoolStore {

    private static SharedPreferences prefs() {
        return AppRuntime.getContext().getSharedPreferences("mars_school", Context.MODE_PRIVATE);
    }

    public static void save(SchoolData school) {
        prefs().edit().putString("school_name", school.schoolName).putInt("school_id", school.schoolId).apply();
    }

    /** The saved school's name, or null. */
    public static String getSchoolName() {
        return prefs().getString("school_name", null);
    }
}
