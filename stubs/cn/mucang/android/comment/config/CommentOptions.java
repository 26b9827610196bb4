// Stand-in for the comment SDK's per-topic options.
package cn.mucang.android.comment.config;

public class CommentOptions {

    private String placeToken;
    private String topic;
    private Long firstFloorId;
    private final UIConfig uiConfig = new UIConfig();

    public String getPlaceToken() {
        return placeToken;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setFirstFloorId(Long firstFloorId) {
        this.firstFloorId = firstFloorId;
    }

    public CommentOptions setNightMode() {
        uiConfig.nightMode = true;
        return this;
    }

    public CommentOptions setDayMode() {
        uiConfig.nightMode = false;
        return this;
    }

    public UIConfig getUIConfig() {
        return uiConfig;
    }

    public static class UIConfig {

        boolean nightMode;

        public boolean isNightMode() {
            return nightMode;
        }
    }
}
