// Stand-in for the comment SDK's comment layout: a header over an empty comment list, no comment service.
package cn.mucang.android.comment.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.comment.e;

import cn.mucang.android.comment.activity.ReplyCommentLayoutActivity;
import cn.mucang.android.comment.config.CommentOptions;

/**
 * Layout: a RelativeLayout (id main_panel) holding a FrameLayout (id listView) whose child 0 is
 * the list wrapper; the list shows the header view set with {@link #setHeader(View)} and, while
 * the comment view is shown, a footer saying that comments are unavailable. The ids are looked
 * up by name in the app's resources.
 */
public abstract class CommentLayout extends FrameLayout {

    private final ListView listView;
    private final TextView footer;
    private CommentOptions options = new CommentOptions();
    private View header;

    public CommentLayout(Context context) {
        super(context);
        RelativeLayout mainPanel = new RelativeLayout(context);
        mainPanel.setId(idByName("main_panel"));
        FrameLayout listFrame = new FrameLayout(context);
        listFrame.setId(idByName("listView"));
        e pullList = new e(context);
        listFrame.addView(pullList, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mainPanel.addView(listFrame, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mainPanel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        listView = pullList.getRefreshableView();
        FrameLayout footerFrame = new FrameLayout(context);
        footer = new TextView(context);
        footer.setGravity(Gravity.CENTER);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        footer.setPadding(padding, padding, padding, padding);
        footer.setTextColor(0xff999999);
        footer.setText("评论暂不可用");
        footer.setVisibility(GONE);
        footerFrame.addView(footer);
        listView.addFooterView(footerFrame, null, false);
        listView.setAdapter(new ArrayAdapter<Object>(context, 0));
    }

    private int idByName(String name) {
        int id = getResources().getIdentifier(name, "id", getContext().getPackageName());
        return id != 0 ? id : NO_ID;
    }

    public CommentOptions getCommentOptions() {
        return options;
    }

    /** Puts the view (e.g. the question) at the top of the comment list. */
    public void setHeader(View view) {
        if (header != null) {
            listView.removeHeaderView(header);
        }
        header = view;
        if (view != null) {
            listView.addHeaderView(view, null, false);
        }
    }

    public View getHeader() {
        return header;
    }

    /** Takes the options for the next topic, scrolls back to the top and loads. */
    public void reset(CommentOptions options) {
        this.options = options != null ? options : new CommentOptions();
        listView.setSelection(0);
        loadData();
    }

    /** There is no comment service to load from. */
    public void loadData() {
    }

    public void destroy() {
    }

    public void setUIConfig(CommentOptions.UIConfig uiConfig) {
        footer.setTextColor(uiConfig.isNightMode() ? 0xff3f444c : 0xff999999);
    }

    public void showCommentView() {
        footer.setVisibility(VISIBLE);
    }

    public void hideCommentView() {
        footer.setVisibility(GONE);
    }

    /** Opens the (stand-in) reply screen for this topic. */
    public void sendComment(Activity activity) {
        Intent intent = new Intent(activity, ReplyCommentLayoutActivity.class);
        intent.putExtra("__place_token__", options.getPlaceToken());
        intent.putExtra("__topic__", options.getTopic());
        activity.startActivity(intent);
    }
}
