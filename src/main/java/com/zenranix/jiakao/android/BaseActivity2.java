/*
 * Lite-activity base that, on every resume, applies the brightness saved in settings to the window
 * and fills in a missing page name from getPageName() or the cleaned title text.
 */
package com.zenranix.jiakao.android;

import android.view.WindowManager;

import cn.mucang.android.core.utils.MiscUtils;

import com.zenranix.jiakao.android.core.JiakaoBaseActivityLite;
import com.zenranix.jiakao.android.data.MyApplication;

public abstract class BaseActivity2 extends JiakaoBaseActivityLite {

	@Override
	protected void onResume() {
		super.onResume();
		// 设置亮度
		float mProgressPercent = MyApplication.getInstance().getSettings().getProgressPercent();
		// Only a positive saved value overrides the window brightness; zero or less leaves the
		// window's current setting untouched.
		if (mProgressPercent > 0) {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.screenBrightness = mProgressPercent;
			getWindow().setAttributes(lp);
		}

		// Runs only while pageName is empty, so the name is derived once and then kept.
		if (MiscUtils.isEmpty(pageName)) {
			pageName = getPageName();
			if (MiscUtils.isEmpty(pageName)) {
				pageName = titleView.getText().toString();
				pageName = pageName.replace("科目一", "");
				pageName = pageName.replace("科目四", "");
				pageName = pageName.replace("小车", "");
			}
		}
	}
}
