// Stand-in for the user-feature (Jupiter) SDK's property store.
package cn.mucang.android.jupiter;

import java.util.Map;

public interface JupiterDataProvider {

    void save(String user, Map<String, JupiterResult.Property> properties);

    Map<String, JupiterResult.Property> load(String user);
}
