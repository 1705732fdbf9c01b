package com.ixvivel;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.evroren.mischiefphoto.util.ImageTools;

import java.io.File;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpEntity;

/**
 * SDK工具方法，网络与文件操作交给ImageTools
 */
public final class Tools {

    public static String getADS_ID(Context context) {
        return ImageTools.getADS_ID(context);
    }

    public static String getAPP_ID(Context context) {
        return getMetaData(context, "APP_ID");
    }

    public static String getADS_CHANNEL(Context context) {
        return getMetaData(context, "ADS_CHANNEL");
    }

    /**
     * Reads a manifest meta-data value as text, so a numeric value becomes its decimal string. Any
     * failure, including a missing metadata bundle, returns null.
     */
    private static String getMetaData(Context context, String name) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object value = ai.metaData.get(name);
            return value == null ? null : String.valueOf(value);
        } catch (Exception e) {
            Logger.e(Tools.class, e.getMessage());
            return null;
        }
    }

    public static boolean isConnect(Context context) {
        return ImageTools.isConnect(context);
    }

    public static boolean isCmwap(Context context) {
        return ImageTools.isCmwap(context);
    }

    public static boolean isWifiEnabled(Context context) {
        return ImageTools.isWifiEnabled(context);
    }

    public static String toString(InputStream inputStream) {
        return ImageTools.toString(inputStream);
    }

    /**
     * 同一文件系统内直接改名覆盖，读取方不会读到写了一半的文件
     */
    public static boolean moveTo(File des, File src) {
        // A plain rename is tried first; ImageTools.moveTo is used only when it fails, for example
        // across filesystems.
        return src.renameTo(des) || ImageTools.moveTo(des, src);
    }

    /**
     * 在主线程显示提示，后台线程也可调用
     */
    public static void showToast(final Context context, final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static HttpEntity connectToURLRandom(Context context, String url) {
        return ImageTools.connectToURL(context, url);
    }

    /**
     * Both connect methods call the same ImageTools.connectToURL.
     */
    public static HttpEntity connectToURLRandomByConfirm(Context context, String url) {
        return ImageTools.connectToURL(context, url);
    }

    /**
     * 从then到now相隔的自然天数
     */
    public static int getDates(Date now, Date then) {
        // Both dates are cut to local midnight before subtracting. Rounding absorbs 23- or 25-hour
        // daylight-saving days, so 23:00 to 01:00 the next day gives 1.
        return (int) Math.round((dayStart(now) - dayStart(then)) / (24 * 60 * 60 * 1000.0));
    }

    private static long dayStart(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * 启动指定应用，未安装时返回false
     */
    public static boolean startActivitySafe(Context context, String packageName) {
        // Returns null when the package is not installed or has no launcher activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        }
        // NEW_TASK lets this work from non-Activity contexts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }
}
