/*
 * Base for activities that fill in a missing page name on each resume and build analytics event
 * names whose subject segment follows the user's question-style setting.
 */
package com.zenranix.jiakao.android;

import cn.mucang.android.core.utils.MiscUtils;

import com.zenranix.jiakao.android.core.JiakaoBaseActivity;
import com.zenranix.jiakao.android.data.MyApplication;

public abstract class BaseActivity extends JiakaoBaseActivity {
	@Override
	protected void onResume() {
		super.onResume();
		// The page name is computed once: getPageName() first, else the title text with subject
		// and vehicle words removed, e.g. "科目一小车错题" becomes "错题".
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
	
	protected String buildEventNameOneOrFour(String event) {
		StringBuilder sbEvent = new StringBuilder("驾考首页-");
		if (MyApplication.getInstance().getSettings().isDefaultQuestionStyle()) {
			sbEvent.append("科目一-");
		} else {
			sbEvent.append("科四一-");
		}
		sbEvent.append(event);
		return sbEvent.toString();
	}
}
