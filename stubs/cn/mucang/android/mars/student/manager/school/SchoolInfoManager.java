// Stand-in for the coach (mars) SDK's school info keeper; keeps it in the local school store.
package cn.mucang.android.mars.student.manager.school;

import com.zenranix.jiakao.android.core.data.SchoolData;

public class SchoolInfoManager {

    public static void saveSchool(SchoolData school) {
        SchoolStore.save(school);
    }
}
