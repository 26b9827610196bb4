/*
 * Lets the user pick a province and then a city, either from the province list with a sliding city
 * panel or from a located city shown in the list header. Province rows come from
 * AreaSchoolDb.getProvinces. Tapping a non-municipality fills cityList with its child areas and
 * slides the right panel open, while a municipality, a city row or the header's located city goes
 * straight to onAreaChosen. In only-select-city mode the chosen city code is stored in the
 * drive_school preferences, a change is broadcast and the city is returned; otherwise
 * SelectDriveSchool opens, and its returned school is compared with the stored codes, broadcast if
 * changed, saved and passed back. During a first login the back button is hidden and the back key
 * is consumed.
 */
package com.zenranix.jiakao.android.core.driveschool;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.mucang.android.core.config.AppRuntime;
import cn.mucang.android.core.location.LocationHelper;
import cn.mucang.android.core.location.LocationInfo;
import cn.mucang.android.core.utils.MiscUtils;

import com.zenranix.jiakao.android.core.AppUtils;
import com.zenranix.jiakao.android.core.JiakaoBaseActivity;
import com.zenranix.jiakao.android.core.R;
import com.zenranix.jiakao.android.core.db.AreaSchoolDb;
import com.zenranix.jiakao.android.core.data.AreaData;
import com.zenranix.jiakao.android.core.data.SchoolData;
import com.zenranix.jiakao.android.core.ui.RightSlidingView;
import com.zenranix.jiakao.android.core.ui.dialog.RabbitDialog;

import java.util.ArrayList;
import java.util.List;

public class SelectCity extends JiakaoBaseActivity {

    /**
     * Read from the select_city_first_login extra; when true, the back button is hidden, the back
     * key is consumed, relocate events are logged and the flag is forwarded to the school screen.
     */
    private boolean firstLogin;
    private ListView mainListView, subListView;
    private List<AreaData> areaList;
    private RightSlidingView slidingView;
    private LinearLayout rightPanel;
    /**
     * selectedProvince is set on every province tap; selectedCity is what onAreaChosen acts on,
     * and every path sets it before calling onAreaChosen.
     */
    private AreaData selectedProvince, selectedCity;
    /**
     * Backing list of the city adapter; it is cleared and refilled in place on each province tap,
     * so the same adapter instance sees the new cities after notifyDataSetChanged.
     */
    private List<AreaData> cityList;
    private TextView locateResultText, autoLocateView;
    /**
     * The last located city, taken from the cache or from a fresh request; the header tap uses it
     * only when it has a non-empty city code.
     */
    private LocationInfo locatedCity;

    private boolean onlySelectCity = false;
    private boolean showUnApplySchool = true;
    /**
     * Passed through unchanged from the _mainPanel_ extra to SelectDriveSchool.
     */
    private int mainPanel;

    @Override
    protected void onViewLoad(Bundle savedInstanceState, View contentView) {
        super.onViewLoad(savedInstanceState, contentView);
        initData();
        initUI();
    }

    private void initData() {
        Intent intent = getIntent();
        mainPanel = intent.getIntExtra("_mainPanel_", 0);
        // When these extras are absent, firstLogin and showUnApplySchool keep their current field
        // values, false and true.
        firstLogin = intent.getBooleanExtra("select_city_first_login", firstLogin);
        onlySelectCity = intent.getBooleanExtra("only_select_city", false);
        showUnApplySchool = intent.getBooleanExtra("show_un_apply_school", showUnApplySchool);
        areaList = AreaSchoolDb.getProvinces();
        cityList = new ArrayList<AreaData>();
    }

    private void initUI() {
        setTopTitle("选择城市");
        // initMainList creates the header and its locateResultText, and initSubList builds
        // rightPanel; both must run before initSlidingView attaches them and before initLocate
        // writes into the header text.
        initMainList();
        initSubList();
        initSlidingView();
        initLocate();
        if (firstLogin) {
            btnBack.setVisibility(View.GONE);
        }

    }

    private void initLocate() {
        // With the auto-locate extra, a full locate runs and may show a confirm dialog; otherwise
        // only the cached location is shown and no request is made.
        if (getIntent().getBooleanExtra("select_city_auto_locate", false)) {
            doLocate();
        } else {
            LocationInfo loc = LocationHelper.getCachedLocation();
            String showCity;
            if (loc != null && MiscUtils.isNotEmpty(loc.getCityName())) {
                showCity = loc.getCityName();
            } else {
                showCity = "定位失败";
            }
            // Assigned even when the cached value is null or has no city name, because the header
            // tap checks the city code before using it.
            locatedCity = loc;
            showLocateResult(showCity);
        }
    }

    private void initMainList() {
        mainListView = new ListView(this);
        mainListView.setDividerHeight(0);
        // The header is added before setAdapter, so the list's adapter becomes a
        // HeaderViewListAdapter wrapper, which the click and sliding handlers unwrap.
        initHeader();

        mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                AreaData area = (AreaData) adapterView.getAdapter().getItem(i);
                selectedProvince = area;
                // A municipality has no city level: it serves as both province and city and is
                // chosen at once, with no panel.
                if (area.isMunicipality) {
                    selectedCity = area;
                    onAreaChosen();
                } else {
                    cityList.clear();
                    cityList.addAll(AreaSchoolDb.getAreasByParent(selectedProvince.code));
                    ((CityAdapter) subListView.getAdapter()).notifyDataSetChanged();
                    // The wrapped CityAdapter must be unwrapped to mark the row; areaList.indexOf
                    // gives the province's index among provinces, which excludes the header row,
                    // and that index matches the positions CityAdapter sees.
                    CityAdapter adapter = (CityAdapter) ((HeaderViewListAdapter) mainListView.getAdapter()).getWrappedAdapter();
                    adapter.setSelectedIndex(areaList.indexOf(area));
                    adapter.notifyDataSetChanged();
                    slidingView.open();
                }

            }
        });
        // showArrow is set only on the province adapter, so the city adapter, which keeps the
        // default of false, never shows arrows.
        CityAdapter adapter = new CityAdapter(this, areaList);
        adapter.setShowArrow(true);
        mainListView.setAdapter(adapter);
    }

    private void initHeader() {
        View headerView = View.inflate(this, R.layout.jiakao__select_city_header, null);
        locateResultText = (TextView) headerView.findViewById(R.id.locate_result_text);
        autoLocateView = (TextView) headerView.findViewById(R.id.auto_locate);
        autoLocateView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                doLocate();
            }
        });
        mainListView.setSelectionAfterHeaderView();
        // Added as not selectable, so list item clicks never fire for the header; its inner panel
        // handles taps itself instead.
        mainListView.addHeaderView(headerView, null, false);

        //点击定位结果，直接选择定位结果
        View headerMainView = headerView.findViewById(R.id.header_main_panel);
        headerMainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds new AreaData values directly from the located names and code instead of
                // looking them up in AreaSchoolDb, and chooses the located city without a confirm
                // dialog.
                if (locatedCity != null && MiscUtils.isNotEmpty(locatedCity.getCityCode())) {
                    selectedProvince = new AreaData(locatedCity.getProvince());
                    selectedCity = new AreaData(locatedCity.getCityName(), locatedCity.getCityCode());
                    onAreaChosen();
                } else {
                    MiscUtils.showToast("定位失败！");
                }
            }
        });
    }

    private void showLocatingText() {
        locateResultText.setText("正在定位...");
        // Opaque grey marks the in-progress state; showLocateResult switches back to the darker
        // result color.
        locateResultText.setTextColor(0xff999999);
    }

    private void showLocateResult(String locate) {
        locateResultText.setText(locate);
        locateResultText.setTextColor(0xff373737);
    }

    private void doLocate() {
        if (firstLogin) {
            AppUtils.onEvent("首次进入流程-选择城市-重新定位");
        }
        showLocatingText();
        // A cached location with a city name is reused at once and goes straight to the confirm
        // dialog; only a missing cache or an empty name starts a fresh request.
        LocationInfo lastLocation = LocationHelper.getCachedLocation();
        if (lastLocation == null || MiscUtils.isEmpty(lastLocation.getCityName())) {
            requestLocation();
        } else {
            locatedCity = lastLocation;
            confirmLocatedCity(lastLocation.getCityName());
        }
    }

    private void requestLocation() {
        showLocatingText();
        // The synchronous location request blocks, so it runs on a background executor, and its
        // outcome is posted back to the UI thread, where views and dialogs may be touched.
        AppRuntime.execute(new Runnable() {
            @Override
            public void run() {
                final LocationInfo newLoc = LocationHelper.requestLocationSync(10000L);
                AppRuntime.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The user may have left during the wait; a finished screen shows no dialog.
                        if (isFinishing()) {
                            return;
                        }
                        if (newLoc != null && MiscUtils.isNotEmpty(newLoc.getCityName())) {
                            locatedCity = newLoc;
                            locatedCity.setCityName(newLoc.getCityName());
                            locatedCity.setCityCode(newLoc.getCityCode());
                            locatedCity.setProvince(newLoc.getProvince());
                            confirmLocatedCity(locatedCity.getCityName());
                        } else {
                            // A null result, or one without a city name, leaves locatedCity
                            // unchanged and only shows the failure text.
                            showLocateResult("定位失败");
                        }
                    }
                });
            }
        });
    }

    private void confirmLocatedCity(final String cityName) {
        RabbitDialog.RabbitDialogBuilder builder = new RabbitDialog.RabbitDialogBuilder(this);
        builder.setMessage("当前定位城市为 " + cityName + "，是否确定？");
        // Touching outside the dialog does not dismiss it.
        builder.setCanceledOnTouchOutside(false);
        builder.setNegativeText("取消");
        builder.setPositiveText("确定");
        // Both buttons put the located city name into the header; confirming also sets
        // selectedProvince and selectedCity through AreaSchoolDb, without calling onAreaChosen.
        builder.setCallback(new RabbitDialog.DialogCallback() {
            @Override
            public void onConfirm() {
                AppUtils.onEvent("首次进入流程-选择城市-重新定位-确定");
                showLocateResult(cityName);
                selectedProvince = AreaSchoolDb.getAreaByName(locatedCity.getProvince());
                selectedCity = AreaSchoolDb.getParentArea(locatedCity.getCityCode());
            }

            @Override
            public void onCancel() {
                AppUtils.onEvent("首次进入流程-选择城市-重新定位-取消");
                showLocateResult(cityName);
            }
        });
        builder.create().show();
    }

    private void initSubList() {
        subListView = new ListView(this);
        subListView.setDividerHeight(0);
        subListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The city list has no header, so i indexes cityList directly.
                AreaData area = (AreaData) adapterView.getAdapter().getItem(i);
                selectedCity = area;
                onAreaChosen();
            }
        });
        CityAdapter cityAdapter = new CityAdapter(this, cityList);
        subListView.setAdapter(cityAdapter);

        // rightPanel places a 4dp shadow strip to the left of the city list; this whole panel, not
        // subListView alone, is the view that slides in.
        rightPanel = new LinearLayout(this);
        rightPanel.setBackgroundColor(0xffffffff);
        rightPanel.setOrientation(LinearLayout.HORIZONTAL);
        //添加阴影
        View shadowView = new View(this);
        shadowView.setBackgroundResource(R.drawable.jiakao__select_city_shadow);
        rightPanel.addView(shadowView, new ViewGroup.LayoutParams(MiscUtils.getPxByDip(4), ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rightPanel.addView(subListView, params);

    }

    private void initSlidingView() {
        // Depends on initMainList and initSubList having run, since it attaches mainListView and
        // rightPanel; buildViews is called after both views and the listener are set.
        slidingView = (RightSlidingView) findViewById(R.id.right_sliding_view);
        slidingView.setMainContentView(mainListView);
        slidingView.setRightSlidingView(rightPanel);
        slidingView.setRightSlidingListener(new RightSlidingView.OnSlidingListener() {
            @Override
            public void onSlidingOpening() {
            }

            @Override
            public void onSlidingClosing() {
                // Closing the panel clears the province highlight by resetting selectedIndex to
                // -1, which matches no row.
                CityAdapter adapter = (CityAdapter) ((HeaderViewListAdapter) mainListView.getAdapter()).getWrappedAdapter();
                adapter.setSelectedIndex(-1);
                adapter.notifyDataSetChanged();
            }
        });
        slidingView.buildViews();
    }


    private void onAreaChosen() {
        if (onlySelectCity) {
            // The stored code defaults to an empty string, so the first choice with a non-empty
            // code counts as a change and is broadcast.
            String currentCityCode = MiscUtils.getPrefString("drive_school", "drive_school_last_city_code", "");
            boolean changeCity = !currentCityCode.equals(selectedCity.code);
            if (changeCity) {
                // The city change goes out through Context.sendBroadcast and carries the AreaData
                // under result_area, while the school change in onActivityResult uses the local
                // broadcast manager.
                Intent intent = new Intent("com.zenranix.jiakao.android.core.ACTION_CITY_CHANGED");
                intent.putExtra("result_area", selectedCity);
                sendBroadcast(intent);
            }
            // The code is saved whether or not it changed, and then the same city is returned to
            // the caller with RESULT_OK.
            MiscUtils.putPrefString("drive_school", "drive_school_last_city_code", selectedCity.code);
            Intent intent = new Intent();
            intent.putExtra("result_area", selectedCity);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            openDriveSchoolPage();
        }
    }

    private void openDriveSchoolPage() {
        Intent intent = new Intent(this, SelectDriveSchool.class);
        intent.putExtra("intent_step", 2);
        intent.putExtra("intent_city", selectedCity);
        intent.putExtra("intent_province", selectedProvince);
        intent.putExtra("_mainPanel_", mainPanel);
        intent.putExtra("sfirst_login", firstLogin);
        intent.putExtra("show_un_apply_school", showUnApplySchool);
        // Request code 1 is the value onActivityResult matches to handle the returned school.
        startActivityForResult(intent, 1);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.jiakao__select_city;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handle = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // During a first login the back key is consumed and does nothing; any other key,
                // or back at other times, goes to the base class.
                handle = firstLogin;
                break;
        }
        if (handle) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // Expects the school screen to return a SchoolData under the school extra; its
            // cityCode and schoolCode are compared with the stored codes.
            SchoolData schoolData = data.getParcelableExtra("school");

            // Stored codes default to empty strings. For example, a name-only SchoolData carries
            // schoolCode "", so with nothing stored yet it counts as no school change, while a
            // non-empty cityCode counts as a city change.
            boolean changeCity = !MiscUtils.getPrefString("drive_school", "drive_school_last_city_code", "").equals(schoolData.cityCode);
            if (changeCity) {
                Intent cityIntent = new Intent("com.zenranix.jiakao.android.core.ACTION_CITY_CHANGED");
                cityIntent.putExtra("school", schoolData);
                sendBroadcast(cityIntent);
            }
            boolean changeSchool = !MiscUtils.getPrefString("drive_school", "drive_school_last_school_code", "").equals(schoolData.schoolCode);
            if (changeSchool) {
                Intent schoolIntent = new Intent("com.zenranix.jiakao.android.core.ACTION_DRIVE_SCHOOL_CHANGED");
                schoolIntent.putExtra("school", schoolData);
                // The school change reaches only local receivers in this process, while the city
                // change above is a regular broadcast.
                AppRuntime.getLocalBroadcastManager().sendBroadcast(schoolIntent);
            }
            MiscUtils.putPrefString("drive_school", "drive_school_last_city_code", schoolData.cityCode);
            MiscUtils.putPrefString("drive_school", "drive_school_last_school_code", schoolData.schoolCode);
            // The two flags are added to the school screen's own result intent, which then becomes
            // this screen's result before it finishes.
            data.putExtra("city_changed", changeCity);
            data.putExtra("school_changed", changeSchool);
            setResult(RESULT_OK, data);
            finish();

        }

    }

    @Override
    public String getStatName() {
        return "选择城市";
    }


    /**
     * Used by both lists: it shows AreaData names, highlights the row at selectedIndex, and shows
     * an arrow only for non-municipal areas when showArrow is set.
     */
    private class CityAdapter extends ArrayAdapter<AreaData> {
        private int selectedIndex = -1;
        private boolean showArrow;
        private boolean compactMode;

        public CityAdapter(Context context, List<AreaData> areaList) {
            super(context, R.layout.jiakao__select_city_item, areaList);
        }

        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        public void setShowArrow(boolean showArrow) {
            this.showArrow = showArrow;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Rows are inflated once and then recycled; the ViewHolder stored as the view's tag
            // avoids repeated findViewById calls.
            if (convertView == null) {
                convertView = View.inflate(SelectCity.this, R.layout.jiakao__select_city_item, null);
                holder = new ViewHolder();
                holder.header = convertView.findViewById(R.id.select_city_list_item_bg_letter);
                holder.letterView = (TextView) convertView.findViewById(R.id.select_city_list_item_letter);
                holder.divider = convertView.findViewById(R.id.select_city_list_item_bg_line);
                convertView.setTag(holder);
                holder.nameView = (TextView) convertView.findViewById(R.id.select_city_list_item_text);
                holder.arrowView = (ImageView) convertView.findViewById(R.id.right_arrow);
                if (compactMode) {
                    holder.nameView.setPadding(0, 0, 0, 0);
                    ((LinearLayout.LayoutParams) holder.divider.getLayoutParams()).setMargins(0, 0, 0, 0);
                }
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            AreaData areaData = getItem(position);
            // The divider is hidden only on the first row; each call resets the divider, header,
            // background and arrow, so a recycled row keeps no state from its previous position.
            holder.divider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            holder.header.setVisibility(View.GONE);
            holder.nameView.setText(areaData.name);
            // The selected row gets a faint translucent black tint with alpha 0x07; other rows get
            // the normal list item background.
            if (position == selectedIndex) {
                holder.nameView.setBackgroundColor(0x07000000);
            } else {
                holder.nameView.setBackgroundResource(R.drawable.jiakao__bg_common_list_item);
            }
            holder.arrowView.setVisibility(View.GONE);
            // The arrow shows only for non-municipal areas in an adapter with showArrow on, which
            // means provinces that open a city panel.
            if (areaData.isMunicipality) {
                holder.arrowView.setVisibility(View.GONE);
            } else {
                if (showArrow) {
                    holder.arrowView.setVisibility(View.VISIBLE);
                } else {
                    holder.arrowView.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

    }

    /**
     * Static, so holders keep no reference to the enclosing activity.
     */
    private static final class ViewHolder {
        public TextView nameView;
        public ImageView arrowView;
        public View header;
        public TextView letterView;
        public View divider;
    }
}
