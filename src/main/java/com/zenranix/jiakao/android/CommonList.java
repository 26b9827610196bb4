/*
 * A generic list screen whose content and behaviour come from a controller chosen by the list type
 * in the intent. getLayoutId reads that type, builds the controller through the factory and
 * returns the controller's layout. onViewLoad then sets the title and takes the adapter,
 * listeners, footer, divider, background and right button from that controller. Lifecycle,
 * activity-result, page-name and right-button calls are passed on to the same controller.
 */
package com.zenranix.jiakao.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import cn.mucang.android.core.ui.UiUtils;
import cn.mucang.android.core.utils.LogUtils;

import com.zenranix.jiakao.android.controller.list.BaseListController;
import com.zenranix.jiakao.android.controller.list.ListControllerFactory;
import com.zenranix.jiakao.android.utils.AppHelper;

public class CommonList extends BaseActivity {
    private BaseListController controller;
    private int listType;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    protected void onViewLoad(Bundle savedInstanceState, View layout) {
        super.onViewLoad(savedInstanceState, layout);

        ListView list = (ListView) findViewById(R.id.my_list);
        Intent intent = getIntent();
        // Unless the intent turns this off, every list type except 1985 gets the current subject's
        // name placed before the given title.
        boolean changeTitle = intent.getBooleanExtra("change_title_", true);
        String title = intent.getStringExtra("__title__");
        if (changeTitle) {
            String kemu = AppHelper.getCarKemuName();
            if (listType == 1985) {
                setTopTitle(title);
            } else {
                setTopTitleWithoutTrail(kemu + title);
            }
        } else {
            setTopTitleWithoutTrail(title);
        }


        // Times controller.onCreate, then the list wiring, and logs each elapsed time in
        // milliseconds.
        long start = System.currentTimeMillis();
        controller.onCreate();
        LogUtils.i("devuser", "onCreate: " + (System.currentTimeMillis() - start));

        start = System.currentTimeMillis();

        AdapterView.OnItemClickListener onItemClickListener = controller.getOnItemClickListener();
        BaseAdapter adapter = controller.createAdapter();
        AdapterView.OnItemLongClickListener onItemLongClickListener = controller.getOnItemLongClickListener();

        if (adapter != null) {
            // The footer is added before setAdapter, which older ListView versions require for
            // header and footer views. Passing false keeps the footer from being selectable.
            View header = controller.getFooterView();
            list.setVisibility(View.VISIBLE);
            if (header != null) {
                list.addFooterView(header, null, false);
            }
            list.setAdapter(adapter);
        }
        if (onItemClickListener != null) {
            list.setOnItemClickListener(onItemClickListener);
        }
        if (onItemLongClickListener != null) {
            list.setOnItemLongClickListener(onItemLongClickListener);
        }
        // Dividers are set to zero height whenever the controller says no footer should be shown.
        if (!controller.shouldShowFooter()) {
            list.setDividerHeight(0);
        }
        // The value returned by the controller's getMenuId is used as the list's background color.
        list.setBackgroundColor(controller.getMenuId());
        controller.setupFooterButton(btnRight);
        LogUtils.i("devuser", "onCreate: " + (System.currentTimeMillis() - start));
    }

    @Override
    protected int getLayoutId() {
        // listType and controller are set here, and onViewLoad reads both, so this must run before
        // onViewLoad. A missing type falls back to 1985.
        listType = getIntent().getIntExtra("__list_type__", 1985);
        controller = ListControllerFactory.createController(listType, this, getIntent());
        // When the factory has no controller for the type, a message is shown, the activity
        // finishes and -1 is returned in place of a layout.
        if (controller == null) {
            UiUtils.showMessage(this, "传递的参数非法:" + listType);
            finish();
            return -1;
        }
        return controller.getLayoutId();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The controller can be null when the factory rejected the list type, so the lifecycle
        // calls check it first.
        if (controller != null) {
            controller.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (controller != null) {
            controller.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        // The controller is torn down before the activity's own onDestroy.
        if (controller != null) {
            controller.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        controller.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getPageName() {
        return controller.getPageName();
    }

    @Override
    protected void doButtonRight() {
        // The default right-button action runs only when sharing is disabled and the controller's
        // onShareClick returns false.
        if (!controller.isShareEnabled() && !controller.onShareClick()) {
            super.doButtonRight();
        }
    }
}
