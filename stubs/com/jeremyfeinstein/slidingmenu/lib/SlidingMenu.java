// Stand-in for the SlidingMenu library (served by no registry): a simple working left drawer.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A frame holding the menu (behind, left) and the content (on top). Opening slides the content
 * right until only the behind offset of it shows; a tap on that strip or a swipe left closes it.
 * A swipe right opens it when sliding is enabled (anywhere for TOUCHMODE_FULLSCREEN, from the left
 * edge for TOUCHMODE_MARGIN, never for TOUCHMODE_NONE). Only the left mode, no shadow, no fade.
 */
public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int SLIDING_WINDOW = 0;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    private static final int DURATION_MS = 250;

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private final FrameLayout menuFrame;
    private final int touchSlop;
    private final int marginWidth;
    private View content;
    private int behindOffset;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private boolean slidingEnabled = true;
    private boolean menuShowing;
    private boolean tapToClose;
    private float downX;
    private float downY;
    private OnOpenedListener onOpenedListener;
    private OnClosedListener onClosedListener;

    public SlidingMenu(Context context) {
        super(context);
        menuFrame = new FrameLayout(context);
        menuFrame.setVisibility(INVISIBLE);
        addView(menuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        marginWidth = (int) (48 * getResources().getDisplayMetrics().density);
    }

    /** Only LEFT is supported. */
    public void setMode(int mode) {
    }

    public void setShadowWidthRes(int resId) {
    }

    public void setShadowDrawable(int resId) {
    }

    public void setFadeDegree(float degree) {
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        ((LayoutParams) menuFrame.getLayoutParams()).rightMargin = behindOffset;
        menuFrame.requestLayout();
    }

    /** Moves the activity's window content into this menu and puts this menu in the window. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View decorChild = decor.getChildAt(0);
        decor.removeView(decorChild);
        content = decorChild;
        addView(decorChild, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // slideStyle is ignored, so any style moves the decor view's first child, unlike
        // SlidingMenu, which for SLIDING_CONTENT moves only the activity's content view.
        decor.addView(this, 0, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        menuFrame.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, menuFrame, true);
    }

    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        onOpenedListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        onClosedListener = listener;
    }

    /** Whether the menu is shown (or opening). */
    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void showMenu() {
        if (content == null || menuShowing) {
            return;
        }
        menuShowing = true;
        menuFrame.setVisibility(VISIBLE);
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        content.animate().translationX(width - behindOffset).setDuration(DURATION_MS).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (menuShowing && onOpenedListener != null) {
                    onOpenedListener.onOpened();
                }
            }
        });
    }

    public void showContent() {
        if (content == null || !menuShowing) {
            return;
        }
        menuShowing = false;
        content.animate().translationX(0).setDuration(DURATION_MS).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (!menuShowing) {
                    menuFrame.setVisibility(INVISIBLE);
                    if (onClosedListener != null) {
                        onClosedListener.onClosed();
                    }
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (content == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // While open, a touch on the visible strip of content closes the menu.
                tapToClose = menuShowing && downX >= content.getTranslationX();
                return tapToClose;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                boolean horizontal = Math.abs(dx) > touchSlop && Math.abs(dx) > 2 * Math.abs(ev.getY() - downY);
                if (horizontal && menuShowing && dx < 0) {
                    showContent();
                    return true;
                }
                // A horizontal move past the slop runs the whole open or close animation at once;
                // the content does not follow the finger while dragging, as it does in
                // SlidingMenu.
                if (horizontal && !menuShowing && dx > 0 && slidingEnabled && touchModeAbove != TOUCHMODE_NONE
                        && (touchModeAbove == TOUCHMODE_FULLSCREEN || downX <= marginWidth)) {
                    showMenu();
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (tapToClose && ev.getActionMasked() == MotionEvent.ACTION_UP) {
            tapToClose = false;
            showContent();
            return true;
        }
        return tapToClose || super.onTouchEvent(ev);
    }
}
