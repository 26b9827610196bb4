/*
 * Lets the user pick a driving school in the city passed in the launching Intent, and returns that
 * school as the activity result. initData reads the extras, loads the city's schools from
 * AreaSchoolDb and can put a "未报考驾校" placeholder at index 0; initUI then wires up the search box
 * and the list. Each text change either filters schoolList by substring into filteredSchools or
 * restores the full list, and SchoolAdapter copies whichever list it gets into its own backing
 * list. A click reads the row from the list that matches adapter.filtering, fills in province and
 * city, sets RESULT_OK and finishes.
 */
package com.zenranix.jiakao.android.core.driveschool;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.mucang.android.core.utils.MiscUtils;

import com.zenranix.jiakao.android.core.AppUtils;
import com.zenranix.jiakao.android.core.JiakaoBaseActivity;
import com.zenranix.jiakao.android.core.R;
import com.zenranix.jiakao.android.core.data.AreaData;
import com.zenranix.jiakao.android.core.data.SchoolData;
import com.zenranix.jiakao.android.core.db.AreaSchoolDb;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择驾校的Activity
 */
public class SelectDriveSchool extends JiakaoBaseActivity {

    /**
     * Full list shown while the search box is empty; initData never leaves it null, and it holds
     * the placeholder at index 0 when showUnApplySchool is true.
     */
    private List<SchoolData> schoolList;//数据
    /**
     * Reused across searches: filterSchools clears and refills it, and while the adapter is
     * filtering, click positions are read from it.
     */
    private List<SchoolData> filteredSchools;//过滤出来的数据
    private EditText searchText;//搜索
    private TextView hintText;//搜索提示文字

    private SchoolAdapter adapter;

    private ListView listView;

    private AreaData province, city;

    private View mainPanel, emptyView;

    private int step;
    private int panelType;

    private boolean firstLogin;
    /**
     * Default used when the launching Intent carries no "show_un_apply_school" extra.
     */
    private boolean showUnApplySchool = true;

    @Override
    protected void onViewLoad(Bundle savedInstanceState, View view) {
        super.onViewLoad(savedInstanceState, view);
        // Data must be loaded first, since initListView reads schoolList and the adapter created
        // in initData.
        initData();
        initUI();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.jiakao__select_school;
    }

    /**
     * 初始化数据
     */
    private void initData() {
        Intent intent = getIntent();
        // intent_step defaults to 1 and _mainPanel_ to 0 when they are absent.
        step = intent.getIntExtra("intent_step", 1);
        province = (AreaData) intent.getParcelableExtra("intent_province");
        panelType = intent.getIntExtra("_mainPanel_", 0);
        city = (AreaData) intent.getParcelableExtra("intent_city");
        firstLogin = intent.getBooleanExtra("sfirst_login", firstLogin);
        showUnApplySchool = intent.getBooleanExtra("show_un_apply_school", showUnApplySchool);
        // city must be present in the extras; its name builds the title and its code selects the
        // schools.
        setTopTitle(city.name + "选择驾校");
        filteredSchools = new ArrayList<SchoolData>();

        schoolList = AreaSchoolDb.getSchoolsByCity(city.code);
        // An empty or missing query result becomes an empty mutable list, so the placeholder can
        // still be inserted and the later size check works.
        if (MiscUtils.isEmptyList(schoolList)) {
            schoolList = new ArrayList<SchoolData>();
        }
        if (showUnApplySchool) {
            SchoolData ele = new SchoolData("未报考驾校");//增加未报考驾校选项
            ele.schoolCode = "-1";
            ele.schoolId = -1;
            schoolList.add(0, ele);
        }

        // The adapter starts empty and receives a copy of schoolList in initListView through
        // setSchools.
        adapter = new SchoolAdapter(this, new ArrayList<SchoolData>());
    }

    /**
     * 过滤数据事件
     *
     * @param filter 需要过滤的字符串
     */
    private void filterSchools(String filter) {
        // Matching is a case-sensitive substring test on schoolName, kept in schoolList order, and
        // the placeholder is included if its name matches. An empty filter leaves filteredSchools
        // untouched; the only caller passes non-empty text.
        if (!MiscUtils.isEmptyText(filter)) {
            filteredSchools.clear();//清空过滤数据
            for (SchoolData s : schoolList) {
                if (s.schoolName.contains(filter)) {//字符串是否包含filter
                    filteredSchools.add(s);//添加到过滤好的数据中去
                }
            }
        }
    }

    /**
     * 初始化控件
     */
    private void initUI() {
        // Gives initial focus to focus_view instead of the search box, so the hint keeps its
        // laid-out place until the user taps the search.
        findViewById(R.id.focus_view).requestFocus();
        initSearch();
        emptyView = findViewById(R.id.empty_view);
        mainPanel = findViewById(R.id.main_panel);
        initListView();
    }

    private void initSearch() {
        searchText = (EditText) findViewById(R.id.select_auto_text);
        // On focus, the hint label is moved to the right edge with a 20dip margin and its text is
        // cleared; hintText is assigned at the end of initSearch, before any focus change can
        // arrive.
        searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) hintText.getLayoutParams();
                    lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
                    lp.rightMargin = MiscUtils.getPxByDip(20);
                    hintText.setLayoutParams(lp);
                    hintText.setText("");
                } else if (searchText.getText().length() == 0) {
                }
            }
        });
        searchText.addTextChangedListener(new TextWatcher() {
            //输入文字后String改变前触发
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            //输入文字后String改变时触发
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (MiscUtils.isNotEmptyText(s.toString())) {
                    filterSchools(s.toString());//过滤数据
                    // The flag is set before setSchools because setSchools switches to the empty
                    // view only while filtering; e.g. text that matches no school leaves
                    // filteredSchools empty, so the list is hidden and the grey empty view is
                    // shown.
                    adapter.setFiltering(true);
                    adapter.setSchools(filteredSchools);//显示过滤好的数据
                } else {
                    // Clearing the text restores every school; with the placeholder present the
                    // list is non-empty, so the list view comes back.
                    adapter.setFiltering(false);
                    adapter.setSchools(schoolList);//显示所有数据
                }
            }

            //输入文字后String改变后触发
            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        hintText = (TextView) findViewById(R.id.hint_text);
    }

    private void initListView() {
        listView = (ListView) findViewById(R.id.my_list);
        listView.setDivider(null);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                SchoolData s;
                // Positions index the list last passed to setSchools, because the adapter holds a
                // copy of that list in the same order.
                if (adapter.filtering) {
                    s = filteredSchools.get(position);
                } else {
                    s = schoolList.get(position);
                }
                Intent intent = new Intent();
                // The chosen SchoolData object itself is updated with province and city before it
                // goes into the result extra.
                s.provinceName = province.name;
                s.cityName = city.name;
                s.cityCode = city.code;
                intent.putExtra("school", s);
                setResult(RESULT_OK, intent);

                // The placeholder is recognised by its display name, not by its -1 id.
                if ("未报考驾校".equals(s.schoolName)) {
                    if (firstLogin) {
                        AppUtils.onEvent("首次进入流程-选择城市-未报考驾校");
                    } else {
                        AppUtils.onEvent("选择未报考驾校");
                    }
                } else {
                    AppUtils.onEvent("选择了一个驾校");
                }

                finish();
            }
        });
        // The footer image is added before setAdapter and is not selectable, so it ignores clicks.
        if (schoolList.size() == 1) {//只有未报考驾校，没有其他的驾校了
            ImageView empty = new ImageView(this);
            empty.setImageResource(R.drawable.jiaxiao__img_has_no_school2);
            empty.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            listView.addFooterView(empty, null, false);
        }
        listView.setAdapter(adapter);
        adapter.setSchools(schoolList);
    }

    @Override
    public String getStatName() {
        return "选择驾校";
    }

    /**
     * Owns its own backing list; setSchools replaces that list's contents in place instead of
     * swapping the reference ArrayAdapter was built with.
     */
    private class SchoolAdapter extends ArrayAdapter<SchoolData> {
        private List<SchoolData> schools;
        private boolean filtering;

        private SchoolAdapter(Context context, List<SchoolData> schools) {
            super(context, R.layout.jiakao__select_school_item, schools);
            this.schools = schools;
        }

        public void setFiltering(boolean filtering) {
            this.filtering = filtering;
        }

        public void setSchools(List<SchoolData> s) {
            // A null or empty list keeps the current rows; only while filtering does it hide the
            // list and show emptyView on a 0xFFf8f8f8 background.
            if (MiscUtils.isNotEmptyList(s)) {
                emptyView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                mainPanel.setBackgroundColor(Color.WHITE);
                schools.clear();
                schools.addAll(s);
                notifyDataSetChanged();
            } else {
                if (filtering) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    mainPanel.setBackgroundColor(0xFFf8f8f8);
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(SelectDriveSchool.this, R.layout.jiakao__select_school_item, null);
            }
            TextView text = (TextView) convertView.findViewById(R.id.school_text);
            text.setText(schools.get(position).schoolName);
            // Row 0 of the unfiltered list is the placeholder and uses the lighter grey
            // 0xFF787878; every other row, and every row while filtering, uses 0xFF373737. Without
            // the placeholder the text color stays as the layout sets it.
            if (SelectDriveSchool.this.showUnApplySchool) {
                if (position != 0 || filtering) {
                    text.setTextColor(0xFF373737);
                } else {
                    text.setTextColor(0xFF787878);
                }
            }
            // The divider line is hidden on the last row only; it is set both ways because
            // convertView may be recycled from another position.
            if (position == schools.size() - 1) {
                convertView.findViewById(R.id.line).setVisibility(View.GONE);
            } else {
                convertView.findViewById(R.id.line).setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }
}
