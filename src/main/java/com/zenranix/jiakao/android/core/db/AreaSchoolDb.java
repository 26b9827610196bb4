/*
 * Static access to a bundled SQLite database of areas and driving schools, copied from an app
 * asset into the database directory on first use. Every public query runs under the class lock,
 * gets the shared handle from openDatabase, reads rows into AreaData, SchoolData or SchoolListItem
 * objects and, in finally, closes its cursor and calls closeDatabase. openDatabase checks the
 * copied file's version and copies it again when the file is missing, empty, too old or fails to
 * open. Query errors are printed and the caller gets whatever was built so far: an empty or
 * partial list, or null.
 */
package com.zenranix.jiakao.android.core.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import cn.mucang.android.core.config.AppRuntime;
import cn.mucang.android.core.utils.DisplayUtils;
import cn.mucang.android.core.utils.LogUtils;
import cn.mucang.android.core.utils.MiscUtils;

import com.zenranix.jiakao.android.core.data.AreaData;
import com.zenranix.jiakao.android.core.data.SchoolData;
import com.zenranix.jiakao.android.core.data.SchoolListItem;
import com.zenranix.jiakao.android.core.data.TitleItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AreaSchoolDb {
    /**
     * One shared handle for all queries; it is read and replaced only inside class-locked code.
     */
    private static SQLiteDatabase database;

    public static synchronized List<AreaData> getProvinces() {
        Cursor cursor = null;
        List<AreaData> areaList = new ArrayList();
        try {
            // The fixed parent code 000000 selects the top-level areas, the same code
            // getParentArea uses for its fallback root.
            cursor = openDatabase().rawQuery("select name,code,pinyin,firstletter,parent_code,shengzhixia,zhixiashi from t_area where parent_code is '000000'", null);
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                String code = cursor.getString(1);
                AreaData areaData = new AreaData(name);
                areaData.isMunicipality = cursor.getInt(6) == 1;
                areaData.code = code;
                areaData.pinyin = cursor.getString(2);
                areaData.firstLetter = cursor.getString(3);
                areaData.parentCode = cursor.getString(4);
                areaData.isAdministeredCounty = cursor.getInt(5) == 1;
                areaList.add(areaData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DisplayUtils.closeCursor(cursor);
            closeDatabase();
        }
        return areaList;
    }

    public static synchronized List<AreaData> getAreasByParent(String parentCode) {
        Cursor cursor = null;
        List<AreaData> areaList = new ArrayList();
        try {
            cursor = openDatabase().rawQuery("select name,code,pinyin,firstletter,parent_code,shengzhixia,zhixiashi from t_area where parent_code is ?", new String[]{parentCode});
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                // Rows named 市辖区 are left out of the children.
                if (!"市辖区".equals(name)) {
                    AreaData areaData = new AreaData(name);
                    areaData.isMunicipality = cursor.getInt(6) == 1;
                    areaData.code = cursor.getString(1);
                    areaData.pinyin = cursor.getString(2);
                    areaData.firstLetter = cursor.getString(3);
                    areaData.isAdministeredCounty = cursor.getInt(5) == 1;
                    areaData.parentCode = cursor.getString(4);
                    areaList.add(areaData);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DisplayUtils.closeCursor(cursor);
            closeDatabase();
        }
        return areaList;
    }

    public static synchronized ArrayList<SchoolData> getSchoolsByCity(String cityCode) {
        Cursor cursor = null;
        ArrayList<SchoolData> schoolDataList = new ArrayList();
        LogUtils.i("cityLog", "cityCode: " + cityCode);
        try {
            // The code is cut to a prefix so the LIKE match covers the whole area; for example,
            // 320000 becomes 32 and 320100 becomes 3201, while any other code is kept whole. A
            // null code throws here, the exception is caught and an empty list is returned.
            if (cityCode.endsWith("0000")) {
                cityCode = cityCode.substring(0, 2);
            } else if (cityCode.endsWith("00")) {
                cityCode = cityCode.substring(0, 4);
            }
            cursor = openDatabase().rawQuery("select jiaxiao_name,jiaxiao_code,_id from t_jiaxiao where city_code like ? order by weight desc", new String[]{cityCode + "%"});
            while (cursor.moveToNext()) {
                String jiaxiaoName = cursor.getString(0);
                SchoolData data = new SchoolData();
                data.schoolName = jiaxiaoName;
                data.schoolCode = cursor.getString(1);
                data.schoolId = cursor.getInt(2);
                schoolDataList.add(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DisplayUtils.closeCursor(cursor);
            closeDatabase();
        }
        return schoolDataList;
    }

    /**
     * Builds a flat sectioned list for SchoolListAdapter: a header item opens each new first
     * letter, and each school carries its section index as sortIndex. Schools whose name starts
     * with a digit go into a separate star section placed first.
     */
    public static synchronized ArrayList<SchoolListItem> getSchoolsGroupedByLetter(String cityCode) {
        Cursor cursor = null;
        ArrayList<SchoolListItem> list = new ArrayList();
        LogUtils.i("cityLog", "cityCode: " + cityCode);
        ArrayList<SchoolListItem> digitList = null;
        // Starts at -1 so the first letter header gets index 0.
        int groupIndex = -1;
        String previousFirstLetter = null;
        try {
            if (cityCode.endsWith("0000")) {
                cityCode = cityCode.substring(0, 2);
            } else if (cityCode.endsWith("00")) {
                cityCode = cityCode.substring(0, 4);
            }
            cursor = openDatabase().rawQuery("select jiaxiao_name,jiaxiao_code,_id,first_letter from t_jiaxiao where city_code like ? order by first_letter asc,weight desc", new String[]{cityCode + "%"});
            while (cursor.moveToNext()) {
                SchoolData data = new SchoolData();
                data.schoolName = cursor.getString(0);
                data.schoolCode = cursor.getString(1);
                data.schoolId = cursor.getInt(2);
                String firstLetter = cursor.getString(3);
                // 以数字开头的驾校归入“*”分组，最后放在列表最前面
                if (Character.isDigit(data.schoolName.charAt(0))) {
                    if (digitList == null) {
                        digitList = new ArrayList();
                        digitList.add(new SchoolListItem(new TitleItem("*"), 0));
                    }
                    digitList.add(new SchoolListItem(data, 0));
                } else {
                    // A new header is added only when the letter changes, which depends on the
                    // query ordering rows by first_letter.
                    if (!firstLetter.equals(previousFirstLetter)) {
                        list.add(new SchoolListItem(new TitleItem(firstLetter), ++groupIndex));
                        previousFirstLetter = firstLetter;
                    }
                    list.add(new SchoolListItem(data, groupIndex));
                }
            }
            // Shifts every letter section up by one to make room for the star section at index 0.
            // For example, with one digit school and letters A and B, the result is star(0),
            // school(0), A(1), school(1), B(2), school(2).
            if (digitList != null) {
                for (SchoolListItem item : list) {
                    item.setSortIndex(item.getSortIndex() + 1);
                }
                list.addAll(0, digitList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DisplayUtils.closeCursor(cursor);
            closeDatabase();
        }
        return list;
    }

    public static synchronized AreaData getAreaByCode(String code) {
        Cursor cursor = null;
        AreaData data = null;
        try {
            // An empty or null code returns null without querying.
            if (MiscUtils.isNotEmpty(code)) {
                cursor = openDatabase().rawQuery("select name,code,pinyin,firstletter,parent_code,shengzhixia,zhixiashi from t_area where code is ?", new String[]{code});
                // Only the first matching row is used.
                if (cursor.moveToNext()) {
                    String name = cursor.getString(0);
                    data = new AreaData(name);
                    data.isMunicipality = cursor.getInt(6) == 1;
                    data.code = cursor.getString(1);
                    data.pinyin = cursor.getString(2);
                    data.firstLetter = cursor.getString(3);
                    data.isAdministeredCounty = cursor.getInt(5) == 1;
                    data.parentCode = cursor.getString(4);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DisplayUtils.closeCursor(cursor);
            closeDatabase();
        }
        return data;
    }

    public static synchronized AreaData getAreaByName(String name) {
        boolean isMunicipality = false;
        Cursor cursor = null;
        AreaData data = null;
        try {
            if (MiscUtils.isNotEmpty(name)) {
                cursor = openDatabase().rawQuery("select name,code,pinyin,firstletter,parent_code,shengzhixia,zhixiashi from t_area where name is ?", new String[]{name});
                if (cursor.moveToNext()) {
                    data = new AreaData(name);
                    // Here the municipality flag comes from four fixed name prefixes, not from the
                    // zhixiashi column that the other lookups read.
                    if (name.startsWith("北京") || name.startsWith("上海") || name.startsWith("天津") || name.startsWith("重庆")) {
                        isMunicipality = true;
                    }
                    data.isMunicipality = isMunicipality;
                    data.code = cursor.getString(1);
                    data.pinyin = cursor.getString(2);
                    data.firstLetter = cursor.getString(3);
                    data.isAdministeredCounty = cursor.getInt(5) == 1;
                    data.parentCode = cursor.getString(4);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DisplayUtils.closeCursor(cursor);
            closeDatabase();
        }
        return data;
    }

    /**
     * This makes two lookups, each of which opens and closes the database on its own.
     */
    public static AreaData getParentArea(String areaCode) {
        AreaData areaData = getAreaByCode(areaCode);
        if (areaData != null) {
            AreaData parentArea = getAreaByCode(areaData.parentCode);
            if (parentArea != null) {
                return parentArea;
            }
        }
        // The root is returned when the code or its parent is not found.
        return new AreaData("全国", "000000");
    }

    /**
     * 复制内置的地区驾校数据库到指定文件
     *
     * @param dbFile 目标数据库文件
     */
    private static void copyDatabase(File dbFile) {
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        // The database directory may not exist yet on a fresh install.
        dbFile.getParentFile().mkdirs();
        try {
            inputStream = DisplayUtils.openAsset(null, "data/db/jiakao__areaschool.mp4");
            fileOutputStream = new FileOutputStream(dbFile);
            DisplayUtils.copyStream(inputStream, fileOutputStream);
            LogUtils.i("info", "copyFile to DB:" + dbFile);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DisplayUtils.close(inputStream);
            DisplayUtils.close(fileOutputStream);
        }
    }

    private static File getDatabaseFile() {
        // Below API level 14 the file lives under the app data directory; otherwise the path comes
        // from Context.getDatabasePath.
        if (Build.VERSION.SDK_INT < 14) {
            return DisplayUtils.getDataFile("databases/jiakao__areaschool.mp4");
        }
        return AppRuntime.getContext().getDatabasePath("jiakao__areaschool.mp4");
    }

    private static synchronized SQLiteDatabase openDatabase() {
        SQLiteDatabase openedDatabase;
        synchronized (AreaSchoolDb.class) {
            // 版本过旧或读不到版本时重新复制数据库
            boolean needToReplace = true;
            // An open handle is reused as is; the version check runs only when a new handle has to
            // be opened.
            if (database == null || !database.isOpen()) {
                File dbFile = getDatabaseFile();
                // A missing or zero-length file is copied in before the first open.
                if (!dbFile.exists() || dbFile.length() <= 0) {
                    copyDatabase(dbFile);
                }
                try {
                    // Flag 0 opens the database read-write.
                    database = SQLiteDatabase.openDatabase(dbFile.getPath(), null, 0);
                    Cursor cursor = database.rawQuery("select max(version) from t_version", null);
                    if (cursor.moveToNext()) {
                        // A version below 8 forces a fresh copy. If the query returns no row,
                        // needToReplace stays true and the file is replaced as well.
                        if (cursor.getInt(0) < 8) {
                            LogUtils.w("dbLog", "getAreaSchoolDB,find the newer db,must copy....");
                            needToReplace = true;
                        } else {
                            needToReplace = false;
                        }
                    }
                    cursor.close();
                    if (needToReplace) {
                        database.close();
                        copyDatabase(dbFile);
                        database = SQLiteDatabase.openDatabase(dbFile.getPath(), null, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (database != null) {
                        database.close();
                    }
                    copyDatabase(dbFile);
                    // This reopen sits outside the try, so if it fails, the exception goes to the
                    // calling query's catch and that query returns its empty result.
                    database = SQLiteDatabase.openDatabase(dbFile.getPath(), null, 0);
                }
            }
            openedDatabase = database;
        }
        return openedDatabase;
    }

    /**
     * This is called only from the synchronized query methods, so it runs under the same class
     * lock as openDatabase.
     */
    private static void closeDatabase() {
        if (database != null) {
            try {
                DisplayUtils.closeDatabase(database);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
