// Stand-in for the user-feature (Jupiter) SDK's action base class.
package cn.mucang.android.jupiter.model;

public abstract class JupiterAction {

    public String name;

    protected JupiterAction(String name) {
        this.name = name;
    }
}
