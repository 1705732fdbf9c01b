package com.ixvivel;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import com.ixvivel.utils.AesUtils;

class AdCacheDbHelper extends SQLiteOpenHelper {
    private String keyColumn;

	private String keyColumnCipher = "08E36143289B35EC5F407D899E50420C";

    private Context context;

    public AdCacheDbHelper(Context context) {
        super(context, "adcache.db", null, 300);
        this.context = context;
    }

    public final int upsertSign(AppInfo pkg) {
        SQLiteDatabase dbSaver = this.getWritableDatabase();
        ContentValues content = new ContentValues();
        content.put("pkg", pkg.packageName);
        content.put("memo", pkg.memo);
        content.put("logo", pkg.logoUrl);
        content.put("date", pkg.date.getTime());
        content.put("date2", pkg.updateDate.getTime());
        content.put("apkType", pkg.apkType);
        content.put("sign", pkg.sign);
        int res;
        Cursor cursor = dbSaver.query("sign", null, "pkg = ?", new String[]{String.valueOf(pkg.packageName)}, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
	        cursor.close();
            res = dbSaver.update("sign", content, "pkg = ?", new String[]{String.valueOf(pkg.packageName)});
        } else {
            if (cursor != null)
                cursor.close();
            res = (int)dbSaver.insert("sign", null, content);
        }
        return res;
    }

    public final int deleteSign(String s) {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.delete("sign", "pkg = ?", new String[]{String.valueOf(s)});
    }

    public final synchronized void clearAds() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("adcache", null, null);
            db.close();
        }
        catch (SQLException e) {
	        Logger.e(e.getMessage());
        }
    }

    public final synchronized void saveAds(List ads) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            try {
                try {
                    this.keyColumn = AesUtils.decrypt("DECRYPTION_KEY_PLACEHOLDER", this.keyColumnCipher);
                }
                catch (Exception e) {
	                e.printStackTrace();
                }
                for (Object ad : ads) {
	                ContentValues content = new ContentValues();
                    BaseInfo banner = (BaseInfo)ad;
                    content.put(this.keyColumn, banner.id);
                    content.put("logo", banner.logo);
                    content.put("caption", banner.caption);
                    content.put("packagName", banner.packageName);
                    content.put("title", banner.title);
                    content.put("link", banner.link);
                    content.put("memo", banner.memo);
                    content.put("point", banner.point);
                    content.put("netType", banner.netType);
                    db.insert("adcache", null, content);
                }
                db.setTransactionSuccessful();
            }
            finally {
                db.endTransaction();
            }
            db.close();
        }
        catch (SQLException e) {
	        Logger.e(e.getMessage());
        }
    }

    public final synchronized List loadAds() {
        ArrayList ads = new ArrayList();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query("adcache", null, null, null, null, null, null);
            if (cursor != null) {
                try {
                    this.keyColumn = AesUtils.decrypt("DECRYPTION_KEY_PLACEHOLDER", this.keyColumnCipher);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
	                int keyIndex = cursor.getColumnIndex(this.keyColumn);
                    int logoIndex = cursor.getColumnIndex("logo");
                    int captionIndex = cursor.getColumnIndex("caption");
                    int packageIndex = cursor.getColumnIndex("packagName");
                    int titleIndex = cursor.getColumnIndex("title");
                    int linkIndex = cursor.getColumnIndex("link");
                    int memoIndex = cursor.getColumnIndex("memo");
                    int pointIndex = cursor.getColumnIndex("point");
                    int netTypeIndex = cursor.getColumnIndex("netType");
                    BaseInfo banner = new BaseInfo();
                    banner.id = cursor.getInt(keyIndex);
                    banner.logo = cursor.getString(logoIndex);
                    banner.caption = cursor.getString(captionIndex);
                    banner.packageName = cursor.getString(packageIndex);
                    banner.title = cursor.getString(titleIndex);
                    banner.link = cursor.getString(linkIndex);
                    banner.memo = cursor.getString(memoIndex);
                    banner.point = cursor.getInt(pointIndex);
                    banner.netType = cursor.getInt(netTypeIndex);
                    ads.add(banner);
                    cursor.moveToNext();
                }
                cursor.close();
            }
            db.close();
        }
        catch (SQLException e) {
	        Logger.e(e.getMessage());
        }
        return ads;
    }

    public final synchronized List loadSigns() {
        ArrayList signs = new ArrayList();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor signgCursor = db.query("sign", null, null, null, null, null, null);
            if (signgCursor != null) {
	            signgCursor.moveToFirst();
                while (!signgCursor.isAfterLast()) {
	                AppInfo appInfo = new AppInfo();
                    appInfo.loadFromCursor(signgCursor);
                    signs.add(appInfo);
                    signgCursor.moveToNext();
                }
                signgCursor.close();
            }
            db.close();
        }
        catch (SQLException e) {
	        Logger.e(e.getMessage());
        }
        return signs;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            this.keyColumn = AesUtils.decrypt("DECRYPTION_KEY_PLACEHOLDER", this.keyColumnCipher);
        }
        catch (Exception e) {
	        e.printStackTrace();
        }
        db.execSQL("CREATE TABLE adcache (_id INTEGER PRIMARY KEY,\"" + this.keyColumn + "\" INTEGER,logo TEXT,caption TEXT,packagName TEXT,title TEXT,link " +
        		"TEXT,memo TEXT,point INTEGER,netType INTEGER,bmp BLOB);");
        db.execSQL("CREATE TABLE sign (pkg TEXT PRIMARY KEY,logo TEXT, memo TEXT,date " +
	    		"INTEGER, date2 INTEGER,apkType INTEGER,sign INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.w(AdCacheDbHelper.class, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        try {
	        db.execSQL("DROP TABLE IF EXISTS adcache");
            db.execSQL("DROP TABLE IF EXISTS sign");
        }
        catch (Exception e) {
        	
        }
        this.onCreate(db);
        SharedPreferences.Editor editor = this.context.getSharedPreferences("Config", Context.MODE_PRIVATE).edit();
        editor.putInt("version", -1);
        editor.commit();
    }
}
