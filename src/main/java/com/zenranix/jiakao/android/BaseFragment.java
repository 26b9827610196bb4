/*
 * Base fragment that turns the saved question style into a subject label for analytics event
 * names, and offers shortcuts to start the mock exam and to fetch recent qualified results.
 */
package com.zenranix.jiakao.android;

import android.content.Intent;
import android.view.View;

import cn.mucang.android.core.config.AppRuntime;
import cn.mucang.android.core.config.CoreFragment;

import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.utils.AppHelper;
import com.zenranix.jiakao.android.vip.VipHelper;

import java.util.List;

public abstract class BaseFragment extends CoreFragment implements
		View.OnClickListener {

	/**
	 * Logs the mock-exam event before opening the exam login screen.
	 */
	public void startMockExam() {
		AppHelper.onEvent(buildEventName("模拟考试"));
		Intent intent = new Intent(AppRuntime.getContext(), ExamLogin.class);
		startActivity(intent);
	}

	public String buildEventName(String event) {
		return "驾考首页-" + prefixWithSubject(event);
	}

	private String prefixWithSubject(String event) {
		String result;
		// Unknown style codes fall back to 科目一, the same as code 100. For example, code 200 with
		// event "模拟考试" gives "驾考首页-科目四-模拟考试".
		switch (MyApplication.getInstance().getSettings().getQuestionStyle()) {
		case 100:
			result = "科目一";
			break;
		case 200:
			result = "科目四";
			break;
		case 3000:
			result = "科目二";
			break;
		case 4000:
			result = "科目三";
			break;
		case 5000:
			result = "拿本";
			break;
		default:
			result = "科目一";
			break;
		}
		return result + "-" + event;
	}
	
	/**
	 * Delegates to VipHelper for the given subject.
	 */
	protected List<Integer> getPermissionIds(int subject) {
		return VipHelper.getRecentQualifiedResults(subject);
	}
}
