/*
 * Lets the user pick a driving school for a city, then returns it as the activity result and in
 * two broadcasts. The city comes from the last known location, falling back to the hard-coded
 * defaults, or from a city picker; schools for that city are loaded from AreaSchoolDb as
 * letter-grouped rows. The user can select a school row, one of the two header choices, or type a
 * new name in an inline dialog. Every path stores the choice in selectedSchool and stamps it with
 * the current city fields. The confirm button, or the end of the add-school animation, hands it to
 * finishWithSelection. The letter index bar jumps the list to a section and flashes the letter in
 * a centred overlay.
 */
package com.zenranix.jiakao.android.core.driveschool;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.mucang.android.core.config.AppRuntime;
import cn.mucang.android.core.location.LocationInfo;
import cn.mucang.android.core.location.LocationUtils;
import cn.mucang.android.core.utils.MiscUtils;
import cn.mucang.android.selectcity.SelectCityStartupActivity;
import cn.mucang.android.wuhan.widget.PinnedHeaderListView;

import com.zenranix.jiakao.android.core.AppUtils;
import com.zenranix.jiakao.android.core.JiakaoBaseActivity;
import com.zenranix.jiakao.android.core.R;
import com.zenranix.jiakao.android.core.adapter.SchoolListAdapter;
import com.zenranix.jiakao.android.core.db.AreaSchoolDb;
import com.zenranix.jiakao.android.core.data.SchoolData;
import com.zenranix.jiakao.android.core.data.SchoolListItem;
import com.zenranix.jiakao.android.core.ui.CheckMarkView;
import com.zenranix.jiakao.android.core.ui.LetterIndexBar;
import com.zenranix.jiakao.android.core.ui.dialog.RabbitDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SelectCityAndDriveSchool extends JiakaoBaseActivity
        implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, LetterIndexBar.OnTouchingLetterChangedListener, Runnable {
    /**
     * Default city values, used when no last location with a city name is available; doLocate
     * overwrites all three otherwise.
     */
    private String cityCode = "110000";
    private String cityName = "北京市";
    private String provinceName = "北京市";
    private String lastSchoolName;

    private View headerView;
    private List<SchoolListItem> schoolItems;
    private PinnedHeaderListView listView;
    private TextView sectionToast;
    private Animation sectionDismissAnim;
    /**
     * Cache from a letter-bar section index to an absolute list position, header view included; it
     * is cleared whenever the school list is reloaded.
     */
    private SparseIntArray sectionToListPositionMap;
    /**
     * Null means nothing is chosen yet, which finishWithSelection handles separately.
     */
    private SchoolData selectedSchool;
    private boolean firstLayout = true;
    /**
     * Decides whether doButtonLeft closes the inline add-school dialog or takes the base class's
     * back action.
     */
    private boolean addSchoolDialogShown;

    @Override
    protected int getLayoutId() {
        return R.layout.jiakao__select_driver_school;
    }

    @Override
    protected void onViewLoad(Bundle savedInstanceState, View cachedView) {
        // doLocate must run before initData because it may replace cityCode, which initData uses
        // to query schools; initUI comes last because the adapter and letter bar read schoolItems.
        super.onViewLoad(savedInstanceState, cachedView);
        doLocate();
        initData();
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted with a short delay so the list has been laid out and its visible positions and
        // child bounds are current.
        AppRuntime.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateLetterBarVisibility();
            }
        }, 10L);
    }

    private void initData() {
        // The list holds header rows and school rows; each carries a sortIndex naming its section.
        schoolItems = AreaSchoolDb.getSchoolsGroupedByLetter(cityCode);
        addAddSchoolItem();
        sectionToListPositionMap = new SparseIntArray();
        // A non-empty last school name lets the user leave without choosing; see
        // finishWithSelection.
        lastSchoolName = getIntent().getStringExtra("extra_last_school_name");
    }

    // The last list entry opens the add-school dialog
    private void addAddSchoolItem() {
        // The add entry is a school-type row, so the adapter draws it like a school, with the
        // label "添加驾校".
        SchoolListItem addItem = new SchoolListItem(SchoolListItem.TYPE_SCHOOL);
        if (MiscUtils.isCollectionNotEmpty(schoolItems)) {
            // Copying the last row's sortIndex keeps the entry inside the final letter section; on
            // an empty list it gets -1.
            addItem.setSortIndex(schoolItems.get(schoolItems.size() - 1).getSortIndex());
        } else {
            addItem.setSortIndex(-1);
        }
        addItem.setSchoolData(new SchoolData("添加驾校"));
        schoolItems.add(addItem);
    }

    private void initUI() {
        setTopTitle("选择驾校");
        findViewById(R.id.select_school_ok_btn).setOnClickListener(this);
        findViewById(R.id.select_city_panel).setOnClickListener(this);
        findViewById(R.id.top_right_panel).setVisibility(View.GONE);
        initListView();
        initLetterIndexBar();
    }

    private void initListView() {
        listView = (PinnedHeaderListView) findViewById(R.id.list_view);
        listView.setDividerHeight(0);
        initListHeader();
        listView.setAdapter(new SchoolListAdapter(schoolItems));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                SchoolListAdapter adapter = getSchoolAdapter();
                // id is used as an index into the wrapped adapter, so it excludes the header view;
                // the final index is the appended add-school row.
                if (id == adapter.getCount() - 1) {
                    showAddSchoolDialog();
                } else {
                    SchoolListItem item = (SchoolListItem) (adapter.getItem((int) id));
                    // Letter header rows are ignored; only school rows become the selection.
                    if (item.getType() == SchoolListItem.TYPE_SCHOOL) {
                        selectedSchool = item.getSchoolData();
                        applyCityInfo(selectedSchool);
                        // Selecting a list row clears both header choices, so only one source of
                        // selection appears active.
                        adapter.setSelectedPosition((int) id);
                        headerView.findViewById(R.id.unsign_school_text).setSelected(false);
                        headerView.findViewById(R.id.jiakao_school_text).setSelected(false);
                    }
                }
            }
        });
    }

    private void initListHeader() {
        headerView = View.inflate(this, R.layout.jiakao__jiaxiao_list_header, null);
        headerView.findViewById(R.id.unsign_school_text).setOnClickListener(this);
        headerView.findViewById(R.id.jiakao_school_text).setOnClickListener(this);
        // Passing false keeps the header itself unclickable; its two text views handle their own
        // clicks in onClick.
        listView.addHeaderView(headerView, null, false);
        updateHeaderVisibility();
    }

    private void showAddSchoolDialog() {
        addSchoolDialogShown = true;
        View addSchoolDialog = findViewById(R.id.add_school_dialog);
        // The error text and margin are reset on each opening, so a failed earlier attempt doesn't
        // show; the error state uses 14dp instead of 25dp to make room for the message.
        addSchoolDialog.findViewById(R.id.error_input_text).setVisibility(View.GONE);
        ((ViewGroup.MarginLayoutParams) addSchoolDialog.findViewById(R.id.buttons_panel).getLayoutParams()).topMargin
                = MiscUtils.dpToPx(25);
        addSchoolDialog.findViewById(R.id.button_left).setOnClickListener(this);
        addSchoolDialog.findViewById(R.id.button_right).setOnClickListener(this);
        addSchoolDialog.setOnClickListener(this);
        addSchoolDialog.setVisibility(View.VISIBLE);
        // Focus is set before showSoftInput so the keyboard targets the name field.
        addSchoolDialog.findViewById(R.id.school_text).requestFocus();
        InputMethodManager imm = (InputMethodManager) AppRuntime.getContext().getSystemService(AppRuntime.getContext().INPUT_METHOD_SERVICE);
        imm.showSoftInput(addSchoolDialog.findViewById(R.id.school_text), InputMethodManager.SHOW_IMPLICIT);
    }

    private void updateHeaderVisibility() {
        // The second header choice is shown only for the listed city codes, since
        // createJiakaoClassSchool can only build a school for those cities.
        if (isSpecialCity()) {
            headerView.findViewById(R.id.split_line1).setVisibility(View.VISIBLE);
            headerView.findViewById(R.id.jiakao_school_text).setVisibility(View.VISIBLE);
        } else {
            headerView.findViewById(R.id.split_line1).setVisibility(View.GONE);
            headerView.findViewById(R.id.jiakao_school_text).setVisibility(View.GONE);
        }
    }

    private void initLetterIndexBar() {
        LetterIndexBar letterBar = (LetterIndexBar) findViewById(R.id.letter_index_bar);
        letterBar.setLetterIdxData(buildLetterList());
        letterBar.setOnTouchingLetterChangedListener(this);
        // The layout listener sizes the bar's margins from the list height in onGlobalLayout.
        letterBar.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    private void updateLetterBarVisibility() {
        // The bar is hidden only when the last row is visible and its bottom edge is above the
        // list's bottom, meaning the whole list fits with no need to jump.
        if (listView.getLastVisiblePosition() == listView.getCount() - 1) {
            View lastChild = listView.getChildAt(listView.getChildCount() - 1);
            if (lastChild != null && lastChild.getBottom() < listView.getBottom()) {
                findViewById(R.id.letter_index_bar).setVisibility(View.GONE);
                return;
            }
        }
        findViewById(R.id.letter_index_bar).setVisibility(View.VISIBLE);
    }

    /**
     * One letter per header row, in list order, so the bar's section index lines up with header
     * order.
     */
    private List<String> buildLetterList() {
        List<String> letters = new ArrayList<>();
        for (SchoolListItem item : schoolItems) {
            if (item.getType() == SchoolListItem.TYPE_HEADER) {
                letters.add(item.getHeader().getTitle());
            }
        }
        return letters;
    }

    private void doLocate() {
        // Location is read synchronously from the last known fix, so the "定位中" state is replaced
        // at once by the result.
        showLocatingState();
        LocationInfo location = LocationUtils.getLastLocation();
        // A fix without a city name counts as a failure and keeps the default city.
        if (location != null && !MiscUtils.isEmpty(location.getCityName())) {
            cityName = location.getCityName();
            cityCode = location.getCityCode();
            provinceName = location.getProvince();
            showLocateResult(cityName);
        } else {
            showLocateResult(null);
        }
    }

    private void showLocatingState() {
        TextView changeCityBtn = (TextView) findViewById(R.id.change_city_btn);
        changeCityBtn.setTextColor(0xff999999);
        changeCityBtn.setText("定位中");
        findViewById(R.id.locate_success_btn).setVisibility(View.GONE);
    }

    private void showLocateResult(String cityName) {
        TextView changeCityBtn = (TextView) findViewById(R.id.change_city_btn);
        changeCityBtn.setTextColor(0xff18b4ed);
        TextView locateSuccessBtn = (TextView) findViewById(R.id.locate_success_btn);
        locateSuccessBtn.setVisibility(View.VISIBLE);
        if (MiscUtils.isNotEmpty(cityName)) {
            showSelectedCityTips(cityName);
            locateSuccessBtn.setText("定位成功");
            changeCityBtn.setText("切换");
        } else {
            locateSuccessBtn.setText("定位失败");
            changeCityBtn.setText("请选择城市");
        }
    }

    private void showSelectedCityTips(String cityName) {
        ((TextView)findViewById(R.id.location_result)).setText(cityName);
        ((TextView) findViewById(R.id.selected_city_tips_text)).setText("选择" + cityName + "驾校");
    }

    private void reloadSchoolList() {
        // Rebuilt for the new cityCode; the old selection is dropped because its index and city no
        // longer apply.
        schoolItems = AreaSchoolDb.getSchoolsGroupedByLetter(cityCode);
        addAddSchoolItem();
        SchoolListAdapter adapter = getSchoolAdapter();
        adapter.setSelectedPosition(-1);
        adapter.setItems(schoolItems);
        listView.setSelection(0);
        selectedSchool = null;
        headerView.findViewById(R.id.unsign_school_text).setSelected(false);
        headerView.findViewById(R.id.jiakao_school_text).setSelected(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked; any OK result is read as a city choice from the picker.
        if (resultCode == RESULT_OK) {
            cityCode = data.getStringExtra("RESULT_CITY_CODE");
            cityName = data.getStringExtra("RESULT_CITY_NAME");
            provinceName = data.getStringExtra("RESULT_PROVINCE_NAME");
            reloadSchoolList();
            showSelectedCityTips(cityName);
            LetterIndexBar letterBar = (LetterIndexBar) findViewById(R.id.letter_index_bar);
            letterBar.setLetterIdxData(buildLetterList());
            letterBar.invalidate();
            // Cached positions belong to the old list and would jump to wrong rows if kept.
            sectionToListPositionMap.clear();
            updateHeaderVisibility();
        }
    }

    @Override
    public void onTouchingLetterChanged(String letter, int sectionIndex) {
        // The overlay is created lazily on first touch and added once over the content, 100dp
        // square and centred.
        if (sectionToast == null) {
            sectionToast = (TextView) View.inflate(this, R.layout.jiakao__selected_section_toast, null);
            sectionToast.setVisibility(View.GONE);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(MiscUtils.dpToPx(100), MiscUtils.dpToPx(100));
            lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            addContentView(sectionToast, lp);
        }
        // Cancels any pending dismiss so the overlay stays up while the finger keeps moving
        // between letters.
        sectionToast.removeCallbacks(this);
        sectionToast.setText(letter);
        if (sectionToast.getVisibility() == View.GONE) {
            sectionToast.setVisibility(View.VISIBLE);
        }
        listView.setSelection(getListPositionBySectionIndex(sectionIndex));
    }

    @Override
    public void onTouchUp() {
        // After one second run() plays the dismiss animation, whose end listener hides the
        // overlay.
        sectionToast.postDelayed(this, 1000);
    }

    private int getListPositionBySectionIndex(int sectionIndex) {
        // Lookup on a miss scans for the header row whose sortIndex equals the section index.
        // Example: one list header view and a matching header at item 5 give position 6, which is
        // cached. If no header matches, -1 is returned.
        int position = sectionToListPositionMap.get(sectionIndex, -1);
        if (position == -1) {
            int headerViewsCount = listView.getHeaderViewsCount();
            for (int i = 0; i < schoolItems.size(); i++) {
                SchoolListItem item = (SchoolListItem) getSchoolAdapter().getItem(i);
                if (item.getType() == SchoolListItem.TYPE_HEADER && item.getSortIndex() == sectionIndex) {
                    position = i + headerViewsCount;
                    sectionToListPositionMap.put(sectionIndex, position);
                    break;
                }
            }
        }
        return position;
    }

    @Override
    public void run() {
        sectionToast.startAnimation(getSectionDismissAnimation());
    }

    private Animation getSectionDismissAnimation() {
        if (sectionDismissAnim == null) {
            sectionDismissAnim = AnimationUtils.loadAnimation(SelectCityAndDriveSchool.this, R.anim.select_city__section_dismiss_anim);
            sectionDismissAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    sectionToast.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        return sectionDismissAnim;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Clicks from the screen, the dialog and the list header share this handler and are told
        // apart by view id.
        if (id == R.id.select_school_ok_btn) {
            finishWithSelection();
        } else if (id == R.id.select_city_panel) {
            Intent intent = new Intent(this, SelectCityStartupActivity.class);
            intent.putExtra("EXTRA_SHOW_LOCATION_PANEL", false);
            intent.putExtra("EXTRA_SHOW_WHOLE_COUNTRY", false);
            intent.putExtra("EXTRA_ONLY_SHOW_CITY", true);
            // Request code 1; the result arrives in onActivityResult.
            startActivityForResult(intent, 1);
        } else if (id == R.id.button_left) {
            // The left dialog button confirms the new name.
            onAddSchoolConfirm();
        } else if (id == R.id.button_right || id == R.id.add_school_dialog) {
            // The right button and a tap on the dialog's own background both close it through
            // doButtonLeft.
            doButtonLeft();
        } else if (id == R.id.unsign_school_text) {
            selectedSchool = createUnsignedSchool();
            v.setSelected(true);
            findViewById(R.id.jiakao_school_text).setSelected(false);
            // Header choices clear the list's highlighted row so only one selection shows.
            getSchoolAdapter().setSelectedPosition(-1);
        } else if (id == R.id.jiakao_school_text) {
            selectedSchool = createJiakaoClassSchool();
            v.setSelected(true);
            findViewById(R.id.unsign_school_text).setSelected(false);
            getSchoolAdapter().setSelectedPosition(-1);
        }
    }

    private void onAddSchoolConfirm() {
        View addSchoolDialog = findViewById(R.id.add_school_dialog);
        EditText schoolText = (EditText) addSchoolDialog.findViewById(R.id.school_text);
        String input = schoolText.getText().toString().trim();
        // Empty input gets a toast; punctuation or digits-only input shows the inline error
        // instead.
        if (MiscUtils.isEmpty(input)) {
            Toast.makeText(SelectCityAndDriveSchool.this, "驾校名称不能为空！", Toast.LENGTH_SHORT).show();
        } else if (isInvalidSchoolName(input)) {
            addSchoolDialog.findViewById(R.id.error_input_text).setVisibility(View.VISIBLE);
            ((ViewGroup.MarginLayoutParams) addSchoolDialog.findViewById(R.id.buttons_panel).getLayoutParams())
                    .topMargin = MiscUtils.dpToPx(14);
        } else {
            selectedSchool = new SchoolData(input);
            // Schools the user adds are marked with code "0" and id 0, unlike database schools.
            selectedSchool.schoolCode = "0";
            selectedSchool.schoolId = 0;
            applyCityInfo(selectedSchool);
            // The form is swapped for the success panel, and the check-mark animation runs before
            // finishing.
            addSchoolDialog.findViewById(R.id.school_text).setVisibility(View.GONE);
            addSchoolDialog.findViewById(R.id.error_input_text).setVisibility(View.GONE);
            addSchoolDialog.findViewById(R.id.buttons_panel).setVisibility(View.GONE);
            addSchoolDialog.findViewById(R.id.add_success_panel).setVisibility(View.VISIBLE);
            CheckMarkView checkMarkView = (CheckMarkView) addSchoolDialog.findViewById(R.id.check_mark_view);
            checkMarkView.setPaintWith(MiscUtils.dpToPx(3));
            checkMarkView.setKeyPoint(getCheckKeyPoints());
            checkMarkView.reset();
            checkMarkView.startAnimation();
            checkMarkView.setListener(new CheckMarkView.OnCheckFinishedListener() {
                @Override
                public void onFinish() {
                    AppRuntime.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The result is delivered 500 ms after the check mark finishes
                            // drawing.
                            finishWithSelection();
                        }
                    }, 500);
                }
            });
        }
    }

    /**
     * Copies the screen's current city into the school, so the result reflects the city shown when
     * the choice was made.
     */
    private void applyCityInfo(SchoolData selectedSchool) {
        selectedSchool.cityName = cityName;
        selectedSchool.cityCode = cityCode;
        selectedSchool.provinceName = provinceName;
    }

    /**
     * Invalid means the name contains any character from the punctuation class, ASCII or
     * full-width, or consists only of digits. For example "123" and "东方!" fail, while "东方驾校"
     * passes. Empty input is rejected earlier, though the digit pattern would also match it.
     */
    private boolean isInvalidSchoolName(String input) {
        Pattern pattern = Pattern.compile("[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]");
        Matcher matcher = pattern.matcher(input);
        Pattern pattern2 = Pattern.compile("^[0-9]*$");
        Matcher matcher2 = pattern2.matcher(input);
        return matcher.find() || matcher2.find();
    }

    @Override
    public void doButtonLeft() {
        // While the add-school dialog is open, back closes it and hides the keyboard instead of
        // leaving the screen.
        if (addSchoolDialogShown){
            AppUtils.hideSoftInput(this);
            findViewById(R.id.add_school_dialog).setVisibility(View.GONE);
            addSchoolDialogShown = false;
        } else {
            super.doButtonLeft();
        }
    }

    private void showSelectSchoolTip() {
        RabbitDialog.RabbitDialogBuilder builder = new RabbitDialog.RabbitDialogBuilder(this);
        builder.setStyle(RabbitDialog.RabbitDialogBuilder.Style.CENTER_IN_WINDOW);
        builder.setMessage("请选择驾校！");
        builder.setTitle("温馨提示");
        builder.setConfirmText("知道了");
        builder.build().show();
    }

    private void finishWithSelection() {
        // With no selection but a previous school name, the screen closes without setting a
        // result; with neither, a tip asks the user to choose.
        if (selectedSchool == null) {
            if (MiscUtils.isEmpty(lastSchoolName)) {
                showSelectSchoolTip();
            } else {
                finish();
            }
        } else {
            // The analytics event separates the "not registered" header choice from every other
            // school.
            if ("未报考驾校".equals(selectedSchool.schoolName)) {
                AppUtils.onEvent("选择未报考驾校");
            } else {
                AppUtils.onEvent("选择了一个驾校");
            }

            // The choice is sent three ways: a global broadcast, a local broadcast and the
            // activity result, all carrying the same SchoolData under "school".
            Intent broadcast = new Intent("com.zenranix.jiakao.android.core.ACTION_CITY_CHANGED");
            broadcast.putExtra("school", selectedSchool);
            sendBroadcast(broadcast);

            broadcast = new Intent("com.zenranix.jiakao.android.core.ACTION_DRIVE_SCHOOL_CHANGED");
            broadcast.putExtra("school", selectedSchool);
            AppRuntime.getLocalBroadcastManager().sendBroadcast(broadcast);

            Intent intent = new Intent();
            intent.putExtra("school", selectedSchool);
            intent.putExtra("city_changed", true);
            intent.putExtra("school_changed", true);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private boolean isSpecialCity() {
        // This list of codes must match the one in createJiakaoClassSchool, which uses the same
        // order to index its arrays.
        List<String> specialCityCodes = Arrays.asList("340100", "360700", "410300", "510100", "420100");
        return specialCityCodes.contains(cityCode);
    }

    private SchoolData createJiakaoClassSchool() {
        SchoolData school = new SchoolData("驾考宝典学车班");
        // Codes and ids are parallel arrays indexed by the city's position in this list; for the
        // first code, index 0 gives "340100123" and 21142.
        List<String> specialCityCodes = Arrays.asList("340100", "360700", "410300", "510100", "420100");
        String[] schoolCodes = new String[]{"340100123", "360700266", "410300222", "510100337", "420100533"};
        int[] schoolIds = new int[]{21142, 21141, 21117, 21102, 21055};
        int index = specialCityCodes.indexOf(cityCode);
        school.schoolCode = schoolCodes[index];
        school.schoolId = schoolIds[index];
        applyCityInfo(school);
        return school;
    }

    private SchoolData createUnsignedSchool() {
        SchoolData unsignedSchool = new SchoolData("未报考驾校");
        // The "not registered" choice uses code "-1" and id -1.
        unsignedSchool.schoolCode = "-1";
        unsignedSchool.schoolId = -1;
        applyCityInfo(unsignedSchool);
        return unsignedSchool;
    }

    private SchoolListAdapter getSchoolAdapter() {
        ListAdapter listAdapter = listView.getAdapter();
        // addHeaderView makes the ListView wrap the adapter in a HeaderViewListAdapter, so it is
        // unwrapped to reach the SchoolListAdapter.
        if (listAdapter instanceof HeaderViewListAdapter) {
            return (SchoolListAdapter) ((HeaderViewListAdapter) listAdapter).getWrappedAdapter();
        } else {
            return (SchoolListAdapter) listAdapter;
        }
    }

    private int[][] getCheckKeyPoints() {
        // Three dp-scaled points passed to CheckMarkView as the key points of its check stroke.
        return new int[][]{{MiscUtils.dpToPx(7), MiscUtils.dpToPx(16)}, {MiscUtils.dpToPx(13), MiscUtils.dpToPx(22)}, {MiscUtils.dpToPx(22), MiscUtils.dpToPx(11)}};
    }

    @Override
    public void onGlobalLayout() {
        // Runs only once, because the listener stays registered and fires on every later layout
        // pass.
        if (firstLayout) {
            int measuredHeight = listView.getMeasuredHeight();
            LetterIndexBar letterBar = (LetterIndexBar) findViewById(R.id.letter_index_bar);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) letterBar.getLayoutParams();
            // Margins scale with the list height; for a 1000px list the bar gets a 80px top margin
            // and a 30px bottom margin.
            params.topMargin = (int) (measuredHeight * 0.08);
            params.bottomMargin = (int) (measuredHeight * 0.03);
            letterBar.setLayoutParams(params);
            firstLayout = false;
        }
    }
}
