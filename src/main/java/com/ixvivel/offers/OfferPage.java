package com.ixvivel.offers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Toast;

import com.ixvivel.BaseInfo;
import com.ixvivel.Tools;
import com.ixvivel.utils.DownloadManager;
import com.ixvivel.utils.DownloadParams;
import com.ixvivel.utils.RefreshHandler;

import java.util.Comparator;

/**
 * offer页面的基类，由DownloadActivity承载
 */
public abstract class OfferPage implements RefreshHandler.IRefreshListener {
    public final Activity activity;
    /**
     * This is a field initializer, so it is set before any subclass constructor body runs.
     */
    protected final Comparator comparator = new OfferComparator(this);

    public OfferPage(Activity activity) {
        this.activity = activity;
    }

    public abstract void init();

    public abstract void bindViews();

    public abstract void refreshInstalledApps();

    public abstract void cancelPending();

    /**
     * getIdentifier returns 0 when the host package has no resource of that name and type.
     */
    public final int getResId(String name, String type) {
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }

    public final void setContentLayout(int layoutId) {
        activity.setContentView(layoutId);
    }

    public final View findChildView(int id) {
        return activity.findViewById(id);
    }

    /**
     * Searches the whole window from the decor view down, so views outside the content layout are
     * found as well. Returns null when no view carries the tag.
     */
    public final View findViewByTag(String tag) {
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    public final Context getAppContext() {
        return activity.getApplicationContext();
    }

    public final void finishActivity() {
        activity.finish();
    }

    public final void showToast(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * A package that is already installed is launched rather than downloaded again.
     */
    public final void startDownload(DownloadParams params) {
        if (isInstalled(params.packageName)) {
            Tools.startActivitySafe(activity, params.packageName);
        } else {
            DownloadManager.getInstanse(activity).download(activity, params, null);
        }
    }

    public final boolean isInstalled(String packageName) {
        return isInstalled(activity, packageName);
    }

    /**
     * A NameNotFoundException from getPackageInfo is the "not installed" answer. Flags 0 ask for
     * no extra package data.
     */
    public static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 是否由本应用的下载安装过（PackageEventReceiver记录）
     */
    public final boolean isPackageFlagged(String packageName) {
        // The file name depends on the host package. A package never recorded reads as false.
        return activity.getSharedPreferences("applist_" + activity.getPackageName(), Context.MODE_PRIVATE).getBoolean(packageName, false);
    }

    /**
     * netType为1的广告只在wifi开启时显示
     */
    public final boolean shouldShowAd(BaseInfo info) {
        return info.netType != 1 || Tools.isWifiEnabled(activity);
    }
}
