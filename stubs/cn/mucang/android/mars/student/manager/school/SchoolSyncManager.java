// Stand-in for the coach (mars) SDK's school sync; there is no school server.
package cn.mucang.android.mars.student.manager.school;

public class SchoolSyncManager {

    public static void sync(int schoolId, boolean force) {
    }
}
