// Stand-in for the user-feature (Jupiter) SDK's action handler.
package cn.mucang.android.jupiter;

import cn.mucang.android.jupiter.model.JupiterAction;

public interface JupiterHandler<T extends JupiterAction> {

    boolean interested(String actionName);

    void handle(T action, JupiterResult result);
}
