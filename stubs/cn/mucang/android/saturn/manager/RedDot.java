// Stand-in for the community SDK's red-dot notice.
package cn.mucang.android.saturn.manager;

public class RedDot {

    private final RedDotType type;
    private final int count;

    public RedDot(RedDotType type, int count) {
        this.type = type;
        this.count = count;
    }

    public RedDotType getType() {
        return type;
    }

    public int getCount() {
        return count;
    }
}
