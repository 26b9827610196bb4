// Stand-in for the sync SDK's Action: whether a record adds or removes something.
package cn.mucang.android.synchronization.data;

public enum Action {
    ADD("add"),
    DELETE("delete");

    private final String action;

    Action(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }
}
