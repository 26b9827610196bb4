// Stand-in for the city-picker SDK's screen: picks the city through the app's own SelectCity (only the city).
package cn.mucang.android.selectcity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zenranix.jiakao.android.core.data.AreaData;
import com.zenranix.jiakao.android.core.db.AreaSchoolDb;
import com.zenranix.jiakao.android.core.driveschool.SelectCity;

/** Returns RESULT_CITY_CODE, RESULT_CITY_NAME and RESULT_PROVINCE_NAME; cancelled when no city is picked. */
public class SelectCityStartupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(this, SelectCity.class).putExtra("only_select_city", true), 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AreaData city = resultCode == RESULT_OK && data != null ? (AreaData) data.getParcelableExtra("result_area") : null;
        if (city != null) {
            // A municipality is its own province.
            AreaData province = city.isMunicipality ? null : AreaSchoolDb.getAreaByCode(city.parentCode);
            Intent result = new Intent();
            result.putExtra("RESULT_CITY_CODE", city.code);
            result.putExtra("RESULT_CITY_NAME", city.name);
            result.putExtra("RESULT_PROVINCE_NAME", province != null ? province.name : city.name);
            setResult(RESULT_OK, result);
        }
        finish();
    }
}
