// Stand-in for the user-feature (Jupiter) SDK's manager factory.
package cn.mucang.android.jupiter;

import cn.mucang.android.jupiter.model.JupiterConfig;

public class JupiterFactory {

    private static final JupiterFactory INSTANCE = new JupiterFactory();

    public static JupiterFactory getInstance() {
        return INSTANCE;
    }

    public JupiterManager createManager(String name, JupiterDataProvider dataProvider, JupiterConfig config) {
        return new JupiterManager();
    }
}
