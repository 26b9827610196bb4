// Stand-in for the app-recommendation (moon) SDK's recommended-app entry.
package cn.mucang.android.moon.entity;

public class App {
}
