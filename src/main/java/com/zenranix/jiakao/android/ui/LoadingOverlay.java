/*
 * Full-size view that plays a frame animation while attached to a window and absorbs the back key.
 * The attached flag pairs each start of the animation with one stop, so repeated attach or detach
 * callbacks do not restart or re-stop it.
 */
package com.zenranix.jiakao.android.ui;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenranix.jiakao.android.R;

public class LoadingOverlay extends LinearLayout {

    private ImageView imageView;
    private boolean attached;

    public LoadingOverlay(Context context) {
        super(context);
        initUI();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!attached) {
            attached = true;
            // The drawable of loading_image in rabbit_loading_layout must be an AnimationDrawable,
            // or this cast throws.
            AnimationDrawable anim = (AnimationDrawable) imageView.getDrawable();
            anim.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (attached) {
            attached = false;
            AnimationDrawable anim = (AnimationDrawable) imageView.getDrawable();
            anim.stop();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the back key, so it cannot close the screen while the
            // overlay handles keys.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initUI() {
        View view = View.inflate(getContext(), R.layout.rabbit_loading_layout, null);
        imageView = (ImageView) view.findViewById(R.id.loading_image);
        // -1 and -1 are MATCH_PARENT, so the inflated layout fills the overlay.
        addView(view, new ViewGroup.LayoutParams(-1, -1));
    }

}
