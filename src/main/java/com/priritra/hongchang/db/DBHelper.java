/*
 * Creates the local message database through ORMLite, with one table per class in TABLES. An
 * upgrade drops every table and creates it again, so stored rows are lost whenever DB_VERSION
 * rises.
 */
package com.priritra.hongchang.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.priritra.hongchang.entity.ChatCommentDetail;
import com.priritra.hongchang.entity.MeetCommentDetail;
import com.priritra.hongchang.entity.MyCommentDetail;
import com.priritra.hongchang.entity.RewardCommentDetail;

import java.sql.SQLException;

/**
 * 本地消息数据库
 */
public class DBHelper extends OrmLiteSqliteOpenHelper {
    private static final String DB_NAME = "hongchang.db";
    private static final int DB_VERSION = 1;
    /**
     * An entity added here reaches existing installs only after DB_VERSION is raised, because
     * onCreate runs only for a new database.
     */
    private static final Class<?>[] TABLES = {ChatCommentDetail.class, MyCommentDetail.class,
            MeetCommentDetail.class, RewardCommentDetail.class};

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                TableUtils.createTable(connectionSource, table);
            }
        } catch (SQLException e) {
            // A table creation failure surfaces as an unchecked exception, so opening the database
            // fails.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            for (Class<?> table : TABLES) {
                // The true flag ignores errors, so a table that the old schema lacks does not stop
                // the upgrade.
                TableUtils.dropTable(connectionSource, table, true);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        onCreate(database, connectionSource);
    }
}
