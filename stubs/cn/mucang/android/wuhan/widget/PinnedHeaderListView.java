// Stand-in for the wuhan widget library's PinnedHeaderListView: a ListView that keeps the current section's header pinned on top.
package cn.mucang.android.wuhan.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * The adapter's flat rows hold section headers and items. The header of the section that the first
 * visible row belongs to is drawn over the top of the list, and the next section's header pushes it up.
 * Views added with addHeaderView are left out.
 */
public class PinnedHeaderListView extends ListView implements AbsListView.OnScrollListener {

    public interface SectionedHeaderAdapter {
        boolean isSectionHeader(int position);

        int getSectionForPosition(int position);

        View getSectionHeaderView(int section, View convertView, ViewGroup parent);

        int getSectionHeaderViewType(int section);

        int getCount();
    }

    /** Reports clicks as (section, position in section), or as a click on a section header. */
    public static abstract class OnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int rawPosition, long id) {
            ListAdapter adapter = (ListAdapter) parent.getAdapter();
            int position = rawPosition;
            if (adapter instanceof HeaderViewListAdapter) {
                position -= ((HeaderViewListAdapter) adapter).getHeadersCount();
                adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
            }
            if (!(adapter instanceof SectionedHeaderAdapter) || position < 0
                    || position >= ((SectionedHeaderAdapter) adapter).getCount()) {
                return;
            }
            SectionedHeaderAdapter sectioned = (SectionedHeaderAdapter) adapter;
            int section = sectioned.getSectionForPosition(position);
            if (sectioned.isSectionHeader(position)) {
                onSectionClick(parent, view, section, id);
                return;
            }
            int header = position - 1;
            while (header >= 0 && !sectioned.isSectionHeader(header)) {
                header--;
            }
            onItemClick(parent, view, section, position - header - 1, id);
        }

        public abstract void onItemClick(AdapterView<?> parent, View view, int section, int position, long id);

        public abstract void onSectionClick(AdapterView<?> parent, View view, int section, long id);
    }

    private SectionedHeaderAdapter sectionedAdapter;
    private ListAdapter observedAdapter;
    private OnScrollListener scrollListener;
    private View pinnedHeader;
    private int pinnedSection = -1;
    private int pinnedType = -1;
    private int pinnedOffset;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            pinnedSection = -1;
        }

        @Override
        public void onInvalidated() {
            pinnedSection = -1;
        }
    };

    public PinnedHeaderListView(Context context) {
        super(context);
        super.setOnScrollListener(this);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(this);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnScrollListener(this);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (observedAdapter != null) {
            observedAdapter.unregisterDataSetObserver(dataObserver);
        }
        observedAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        sectionedAdapter = adapter instanceof SectionedHeaderAdapter ? (SectionedHeaderAdapter) adapter : null;
        pinnedHeader = null;
        pinnedSection = -1;
        pinnedType = -1;
        super.setAdapter(adapter);
    }

    /**
     * Unlike a plain ListView, the listener is only stored here, because this view stays
     * registered as its own scroll listener so that it can move the pinned header.
     * onScrollStateChanged and onScroll then pass each event on to the stored listener.
     */
    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
        updatePinnedHeader(firstVisibleItem);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        pinnedSection = -1;
    }

    private void updatePinnedHeader(int firstVisibleItem) {
        int position = firstVisibleItem - getHeaderViewsCount();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (sectionedAdapter == null || position < 0 || position >= sectionedAdapter.getCount()
                || getChildCount() == 0 || width <= 0) {
            if (pinnedHeader != null && pinnedSection != -2) {
                pinnedSection = -2;
                invalidate();
            }
            return;
        }
        int section = sectionedAdapter.getSectionForPosition(position);
        if (section != pinnedSection || pinnedHeader == null) {
            int type = sectionedAdapter.getSectionHeaderViewType(section);
            View header = sectionedAdapter.getSectionHeaderView(section, type == pinnedType ? pinnedHeader : null, this);
            ViewGroup.LayoutParams lp = header.getLayoutParams();
            int heightSpec = lp != null && lp.height > 0
                    ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
            pinnedHeader = header;
            pinnedSection = section;
            pinnedType = type;
        }
        // The next section's header row, once it reaches the pinned header, pushes it up.
        pinnedOffset = 0;
        int headerHeight = pinnedHeader.getMeasuredHeight();
        for (int i = 1; i < getChildCount() && position + i < sectionedAdapter.getCount(); i++) {
            if (sectionedAdapter.isSectionHeader(position + i)) {
                int top = getChildAt(i).getTop() - getPaddingTop();
                if (top < headerHeight) {
                    pinnedOffset = top - headerHeight;
                }
                break;
            }
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (pinnedHeader != null && pinnedSection >= 0) {
            int saved = canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop() + pinnedOffset);
            canvas.clipRect(0, 0, pinnedHeader.getWidth(), pinnedHeader.getHeight());
            pinnedHeader.draw(canvas);
            canvas.restoreToCount(saved);
        }
    }
}
