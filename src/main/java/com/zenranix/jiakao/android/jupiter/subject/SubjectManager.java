package com.zenranix.jiakao.android.jupiter.subject;

/**
 * Records the subject the user says they are at (e.g. chosen in the news module).
 */
public class SubjectManager {

    public static void setSubjectStatus(SubjectStatus status) {
        // A null status is ignored, and the stored status stays as it was.
        if (status != null) {
            SubjectStatusStore.saveSubjectStatus(status);
        }
    }
}
