// Stand-in for the core SDK's BaseConfig (remote config): no remote values, so every key is unset.
package cn.mucang.android.core.config;

public abstract class BaseConfig {

    /** The remote value of key; there is no config server, so this is always null. */
    protected String getConfigValue(String key) {
        return null;
    }
}
