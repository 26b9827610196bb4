/*
 * Shows one knowledge point: a title and an HTML body taken from the intent. A button shows how
 * many questions are linked to the point and opens practice on them. A share button runs the
 * right-button action. The VIP flag read at load time decides which practice mode the button sends
 * later.
 */
package com.zenranix.jiakao.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.zenranix.jiakao.android.database.QuestionDatabase;

public class KnowledgeDetailActivity extends BaseActivity implements View.OnClickListener {
    private int knowledgeId;
    private boolean isVipKnowledge;

    @Override
    protected void onViewLoad(Bundle savedInstanceState, View parentView) {
        super.onViewLoad(savedInstanceState, parentView);
        isVipKnowledge = getIntent().getBooleanExtra("vip_knowledge", false);
        initUI();
    }

    private void initUI() {
        setTopTitle("知识点");
        findViewById(R.id.top_right_panel).setVisibility(View.GONE);
        String title = getIntent().getStringExtra("title");
        String loadData = getIntent().getStringExtra("load_data");
        // A missing extra defaults to 1, so both the question count and the practice screen would
        // use knowledge point 1.
        knowledgeId = getIntent().getIntExtra("knowledge_id", 1);
        ((TextView) findViewById(R.id.title)).setText(title);
        ((WebView) findViewById(R.id.webview)).loadDataWithBaseURL(null, loadData, "text/html", "utf-8", null);

        Button btn = (Button) findViewById(R.id.related_question_btn);
        // The count is queried once, during setup. It is not refreshed later.
        btn.setText("相关试题（" + QuestionDatabase.countQuestionsOfKnowledge(knowledgeId) + "道）");
        btn.setOnClickListener(this);
        findViewById(R.id.share_btn).setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.knowledge_detail;
    }

    @Override
    public String getStatName() {
        return "相关知识点详情页";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.related_question_btn:
                Intent intent = new Intent(this, Practice2.class);
                // VIP knowledge points use practice mode 11 and all others mode 9. Either way the
                // knowledge id goes along too.
                if (isVipKnowledge) {
                    intent.putExtra("__pratice_mode__", 11);
                } else {
                    intent.putExtra("__pratice_mode__", 9);
                }
                intent.putExtra("intent_knowledge_id", knowledgeId);
                startActivity(intent);
                break;
            case R.id.share_btn:
                doButtonRight();
                break;
        }
    }
}
