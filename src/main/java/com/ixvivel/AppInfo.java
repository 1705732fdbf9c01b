package com.ixvivel;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import java.sql.Date;

/**
 * 已安装的积分应用（签到表的一行）
 */
public class AppInfo {
    public String packageName;
    public String memo;
    public String logoUrl;
    public Date date;
    public Date updateDate;
    public int apkType;
    public int sign;
    public CharSequence appLabel;
    public Drawable icon;

    public final void loadFromCursor(Cursor cursor) {
        this.packageName = cursor.getString(cursor.getColumnIndex("pkg"));
        this.logoUrl = cursor.getString(cursor.getColumnIndex("logo"));
        this.memo = cursor.getString(cursor.getColumnIndex("memo"));
        this.date = new Date(cursor.getLong(cursor.getColumnIndex("date")));
        this.updateDate = new Date(cursor.getLong(cursor.getColumnIndex("date2")));
        this.apkType = cursor.getInt(cursor.getColumnIndex("apkType"));
        this.sign = cursor.getInt(cursor.getColumnIndex("sign"));
    }

    /**
     * 从系统读取应用名称和图标，未安装时返回false
     */
    public final boolean loadFromPackageManager(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo(this.packageName, 0);
            this.appLabel = pm.getApplicationLabel(ai);
            this.icon = pm.getApplicationIcon(ai);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
