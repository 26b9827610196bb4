/*
 * Stores video download records in a local SQLite database through a small Db wrapper, and looks
 * them up by type, download id or key. getInstance builds one shared instance, whose constructor
 * sets the database name, the create script, schema version 2 and an upgrade callback. On upgrade,
 * one script per version step is read from a file, split on semicolons and run inside its own
 * transaction.
 */
package com.zenranix.jiakao.android.database;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.mucang.android.core.db.Db;
import cn.mucang.android.core.db.DbBuilder;
import cn.mucang.android.core.db.SqlQuery;
import cn.mucang.android.core.utils.DisplayUtils;

import com.zenranix.jiakao.android.data.VideoDownload;
import com.zenranix.jiakao.android.utils.SubjectUtils;

import java.util.Arrays;
import java.util.List;

public class VideoDownloadDatabase {

    private static VideoDownloadDatabase instance;

    private Db db;

    /**
     * Field initializers run before this body, so dbUpgradeCallback is already set when it is
     * passed to the builder; db is always null at this point.
     */
    public VideoDownloadDatabase() {
        if (db == null) {
            DbBuilder builder = new DbBuilder();
            builder.setDbName("video_download_db.db");
            builder.setCreateSqlFile("video_download_db.sql");
            builder.setVersion(2);
            builder.setUpgradeCallback(dbUpgradeCallback);
            db = builder.build();
        }
    }

    /**
     * Synchronized so two threads cannot both see null and build two database wrappers.
     */
    public static synchronized VideoDownloadDatabase getInstance() {
        if (instance == null) {
            instance = new VideoDownloadDatabase();
        }
        return instance;
    }

    Db.UpgradeCallback dbUpgradeCallback = new Db.UpgradeCallback() {
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Apply one upgrade script per version step
            for (int i = oldVersion + 1; i <= newVersion; i++) {
                // Going from version 1 to 2 runs only "video_download_db_u2.sql"; a jump from 1 to
                // 3 would run u2 and then u3, in order.
                updateFromSqlFile(db, "video_download_db_u" + i + ".sql");
            }
        }

    };

    /**
     * If any statement throws, the transaction is never marked successful, so endTransaction rolls
     * back that whole script, while the loop still moves on to later versions.
     */
    private void updateFromSqlFile(SQLiteDatabase db, String name) {
        db.beginTransaction();
        try {
            List<String> createSqlList = readCreateSqlList(name);
            for (String sql : createSqlList) {
                if (!TextUtils.isEmpty(sql)) {
                    db.execSQL(sql);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    private List<String> readCreateSqlList(String name) {
        String sqlStr = DisplayUtils.readFileAsString(name);
        // Splitting on ";" leaves blank or whitespace-only pieces, such as the text after the last
        // statement; the isEmpty check skips only the fully empty ones.
        return Arrays.asList(sqlStr.split(";"));
    }

    public void save(VideoDownload videoDownload) {
        db.save(videoDownload);
    }

    public void delete(VideoDownload videoDownload) {
        db.delete(videoDownload);
    }

    public List<VideoDownload> findByType(SubjectUtils.VideoType videoType) {
        SqlQuery query = new SqlQuery("select * from t_video_download where type = ?");
        // Matches on the enum constant's name, so stored type values must be exactly those names.
        query.addArgument(String.valueOf(videoType.name()));
        return db.queryList(VideoDownload.class, query);
    }

    public VideoDownload findById(long downloadId) {
        SqlQuery query = new SqlQuery("select * from t_video_download where download_id = ?");
        query.addArgument(String.valueOf(downloadId));
        List<VideoDownload> list = db.queryList(VideoDownload.class, query);
        // Returns the first matching row, or null when there is none; any further duplicates are
        // ignored.
        return list.size() > 0 ? list.get(0) : null;
    }

    public VideoDownload findByKey(String key) {
        SqlQuery query = new SqlQuery("select * from t_video_download where key = ?");
        query.addArgument(key);
        List<VideoDownload> list = db.queryList(VideoDownload.class, query);
        return list.size() > 0 ? list.get(0) : null;
    }


}
