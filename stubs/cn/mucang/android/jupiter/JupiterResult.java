// Stand-in for the user-feature (Jupiter) SDK's handler result.
package cn.mucang.android.jupiter;

import java.util.LinkedHashMap;
import java.util.Map;

public class JupiterResult {

    private final Map<String, String> values = new LinkedHashMap<>();

    public void putBoolean(String path, boolean value) {
        values.put(path, String.valueOf(value));
    }

    public void putInt(String path, int value, boolean report) {
        values.put(path, String.valueOf(value));
    }

    public static class Property {

        public final String name;
        public final String value;
        public final String oldValue;

        public Property(String name, String value, String oldValue, boolean report) {
            this(name, value, oldValue, report, false);
        }

        public Property(String name, String value, String oldValue, boolean report, boolean numeric) {
            this.name = name;
            this.value = value;
            this.oldValue = oldValue;
        }
    }
}
