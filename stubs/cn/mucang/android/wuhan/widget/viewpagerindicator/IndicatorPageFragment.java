// Stand-in for the wuhan widget library's IndicatorPageFragment: a page of an indicator pager.
package cn.mucang.android.wuhan.widget.viewpagerindicator;

public abstract class IndicatorPageFragment extends StatFragment {
}
