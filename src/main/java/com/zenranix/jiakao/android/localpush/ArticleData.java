package com.zenranix.jiakao.android.localpush;

/**
 * One exam-skill article (a community topic): stored as JSON in the "local_push_share" preferences
 * or read from the bundled exam_skill_default_data asset.
 */
public class ArticleData {
    private String title;
    private String subtitle;
    /**
     * An article is identified by its id alone: LocalPushManager skips any pool article whose id
     * is already in the pushed list.
     */
    private long id;
    /** true for the bundled default articles. */
    private boolean local;

    /**
     * fastjson builds instances from JSON through this no-argument constructor and the setters.
     */
    public ArticleData() {
    }

    public ArticleData(String title, String subtitle, long id, boolean local) {
        this.title = title;
        this.subtitle = subtitle;
        this.id = id;
        this.local = local;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }
}
