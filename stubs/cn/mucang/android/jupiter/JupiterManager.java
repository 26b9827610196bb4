// Stand-in for the user-feature (Jupiter) SDK's manager: keeps registrations, reports to no server.
package cn.mucang.android.jupiter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.mucang.android.jupiter.model.JupiterAction;

public class JupiterManager {

    private static final JupiterManager DEFAULT = new JupiterManager();

    private final List<JupiterAction> actions = new CopyOnWriteArrayList<>();
    private final List<JupiterHandler> handlers = new CopyOnWriteArrayList<>();
    private volatile String authToken;

    JupiterManager() {
    }

    public static JupiterManager getInstance() {
        return DEFAULT;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public void registerAction(JupiterAction action) {
        actions.add(action);
    }

    public void registerHandler(JupiterHandler handler) {
        handlers.add(handler);
    }
}
