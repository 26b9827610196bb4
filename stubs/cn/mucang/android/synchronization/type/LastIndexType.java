// Stand-in for the sync SDK's LastIndexType: the kinds of saved practice positions.
package cn.mucang.android.synchronization.type;

public enum LastIndexType {
    CHAPTER("chapter"),
    SEQUENCE("sequence"),
    QIANG_HUA("qianghua");

    private final String type;

    LastIndexType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
