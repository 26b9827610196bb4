// Stand-in for the coach (mars) SDK's school binding; there is no school server.
package cn.mucang.android.mars.student.manager.school;

public class SchoolBindManager {

    public static void bindSchool(int schoolId, boolean force) {
    }
}
