package com.zenranix.jiakao.android.main;

class MainActivity$1 implements Runnable {
    MainActivity activity;

    MainActivity$1(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.pullRefreshLayout.closeBehindView();
    }
}
