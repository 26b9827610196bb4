/*
 * Shows the VIP pass-guarantee page. If the approve result is marked submitted it places the
 * result fragment in fragment_content, otherwise the step fragment, and below that it shows an
 * auto-scrolling list of VIP users with a running total. The approve result comes from the intent
 * or the application, or from saved state after the activity is recreated, and is saved again in
 * onSaveInstanceState. A local login broadcast sets a flag that onResume uses to redraw the
 * current apply step. The user list loads in batches from the network, with one more batch each
 * time the list scrolls to its last item.
 */
package com.zenranix.jiakao.android.vip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.mucang.android.core.config.AppRuntime;
import cn.mucang.android.core.utils.MiscUtils;

import com.zenranix.jiakao.android.BaseActivity;
import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.adapter.VipUserAdapter;
import com.zenranix.jiakao.android.api.PledgePassCountApi;
import com.zenranix.jiakao.android.data.ApproveResult;
import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.data.VIPUser;
import com.zenranix.jiakao.android.ui.AutoScrollListView;
import com.zenranix.jiakao.android.utils.AppHelper;

import java.util.List;

public class VipRightsActivity extends BaseActivity implements AutoScrollListView.OnReachLastItemListener {
    private LoginReceiver loginReceiver;
    /**
     * Set by LoginReceiver and cleared in onResume, so a login made on another screen redraws the
     * step once on return.
     */
    private boolean pendingReload;
    private ApproveResult approveResult;

    private VipApplyFragment resultFragment;
    private VipStepFragment applyFragment;

    private AutoScrollListView studentListView;
    private TextView totalUserText;

    private List<VIPUser> studentList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A fresh start reads the intent extra and falls back to the application's stored result;
        // a recreated activity uses the saved value instead. This runs before super.onCreate, and
        // initView later uses the value to pick the fragment.
        if (savedInstanceState == null) {
            approveResult = (ApproveResult) getIntent().getSerializableExtra("__intent_approve_result__");
            if (approveResult == null) {
                approveResult = MyApplication.getInstance().getApproveResult();
            }
        } else {
            approveResult = (ApproveResult) savedInstanceState.getSerializable("approveResult");
        }
        super.onCreate(savedInstanceState);
        initData();
        // Registered here and unregistered in onDestroy, so the receiver lives for the whole
        // activity.
        register();
        setTopTitle("VIP保过资格");
        hideRightButton();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("approveResult", approveResult);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is set up on the first resume only; later resumes keep what is already loaded.
        if (studentListView == null) {
            setupStudentList();
        }
        if (pendingReload) {
            // Reached only when applyFragment exists, because the receiver sets the flag only
            // then.
            applyFragment.showCurrentStep();
            pendingReload = false;
        }
    }

    private void initData() {
        AppHelper.refreshApproveStatus();
    }

    private void register() {
        loginReceiver = new LoginReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cn.mucang.android.account.ACTION_LOGINED");
        LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver, intentFilter);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_vip_rights;
    }

    @Override
    protected void onViewLoad(Bundle savedInstanceState, View contentView) {
        super.onViewLoad(savedInstanceState, contentView);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
    }

    private void initView() {
        totalUserText = (TextView) findViewById(R.id.total_vip_user);
        // A null result counts as not submitted and shows the step fragment.
        if (approveResult == null || !approveResult.submit) {
            applyFragment = new VipStepFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_content, applyFragment)
                    .commit();
        } else {
            showSubmittedPage();
        }
    }

    /**
     * Replaces whatever fragment is in fragment_content with a new VipApplyFragment carrying the
     * current approveResult.
     */
    public void showSubmittedPage() {
        resultFragment = new VipApplyFragment();
        resultFragment.setApproveResult(approveResult);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_content, resultFragment)
                .commit();
    }

    private void setupStudentList() {
        studentListView = (AutoScrollListView) findViewById(R.id.student_list_view);
        studentListView.setDividerHeight(0);
        studentListView.setVerticalScrollBarEnabled(false);
        studentListView.setNestInScrollView(true);
        // Shows three rows at a time and reports reaching the last item to onReachLastItem, which
        // asks for the next batch.
        studentListView.setShowItemLimit(3);
        studentListView.setFirstMeasureMinHeight((int) AppHelper.dpToPx(135));
        studentListView.setOnScrollToTheLastItemListener(this);
        studentListView.setItemClickable(false);

        loadStudentList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onReachLastItem() {
        loadStudentList();
    }

    private void loadStudentList() {
        AppRuntime.execute(new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread; a batch that isNotEmpty rejects changes nothing, and the
                // total text stays hidden until some batch arrives.
                final List<VIPUser> users = new PledgePassCountApi().fetchPledgePassUsers();
                if (MiscUtils.isNotEmpty(users)) {
                    AppRuntime.postOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The total comes from the static VIPUser.count, not from the size of
                            // the list.
                            totalUserText.setText(Html.fromHtml("累计 <font color='#F5AB18'>" + VIPUser.count + "</font> 人获得保过资格"));
                            totalUserText.setVisibility(View.VISIBLE);
                            // The first batch becomes studentList, creates the adapter and starts
                            // scrolling. Later batches are appended to that same list, so the
                            // adapter and the list view must be told the data changed.
                            if (studentList == null) {
                                studentList = users;
                                studentListView.setAdapter(new VipUserAdapter(studentList));
                                studentListView.start();
                            } else {
                                studentList.addAll(users);
                                ((BaseAdapter) studentListView.getAdapter()).notifyDataSetChanged();
                                studentListView.onDataSetChanged(false);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public String getStatName() {
        return "VIP保过页面";
    }

    private class LoginReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cn.mucang.android.account.ACTION_LOGINED".equals(action)) {
                if (applyFragment != null) {
                    pendingReload = true;
                }
            }
        }
    }
}
