// Stand-in for the core SDK's StatNameProvider: a page's analytics name.
package cn.mucang.android.core.config;

public interface StatNameProvider {
    String getStatName();
}
