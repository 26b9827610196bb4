// Stand-in for the app-recommendation (moon) SDK's run-days trigger event.
package cn.mucang.android.moon.event;

public class RunDaysEvent {

    public final String name;

    public RunDaysEvent(String name) {
        this.name = name;
    }
}
