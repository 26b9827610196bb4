// Stand-in for the user-feature (Jupiter) SDK's path descriptions.
package cn.mucang.android.jupiter.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class JupiterConfig {

    private final Map<String, String> descriptions = new LinkedHashMap<>();

    public void addDescription(String path, String description) {
        descriptions.put(path, description);
    }
}
