// Stand-in for ShareSDK's share platform type; only used as a callback parameter (always null here).
package cn.sharesdk.framework;

public abstract class Platform {
}
