// Stand-in for the app-recommendation (moon) SDK's value-compare trigger event.
package cn.mucang.android.moon.event;

public class CompareEvent {

    public final String name;
    public final int value;
    public final int op;

    public CompareEvent(String name, int value, int op) {
        this.name = name;
        this.value = value;
        this.op = op;
    }
}
