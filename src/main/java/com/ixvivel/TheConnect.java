package com.ixvivel;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.ixvivel.image.ImageManager;
import com.ixvivel.offers.DownloadActivity;
import com.ixvivel.offers.OfferPage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK入口，每个进程一个实例，配置保存在"Config"中
 */
public final class TheConnect {
    /**
     * One instance per process. It keeps the application context, so callers may pass an Activity.
     */
    private static TheConnect instance = null;

    Context context;

    UpdateInfo updateInfo = new UpdateInfo();

    private SharedPreferences prefs;

    private AdStorage adManager;

    private ImageManager imageManager;

    private TheConnect(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("Config", Context.MODE_PRIVATE);
        this.imageManager = new ImageManager(this.context);
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized TheConnect getInstance(Context context) {
        if (instance == null) {
            instance = new TheConnect(context);
        }
        return instance;
    }

    /**
     * 调试开关
     */
    public static boolean isTest() {
        return false;
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns 0 when the package cannot be found.
            return 0;
        }
    }

    /**
     * Created on first use. The argument is ignored and the stored application context is used.
     */
    public final AdStorage getAdManager(Context context) {
        if (this.adManager == null) {
            this.adManager = new AdStorage(this.context);
        }
        return this.adManager;
    }

    public final ImageManager getImageManager() {
        return this.imageManager;
    }

    /**
     * 后台向服务器查询更新和绑定配置，结果在主线程回调
     */
    public final void update(final Activity activity, final IUpdateListener listener) {
        // The offer fetch and the update check run in the background. The listener gets
        // checkUpdate's code on the main thread.
        new AdFetchTask(this).execute();
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                new WeakContextRunnable(TheConnect.this, activity).run();
                final int code = checkUpdate();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onUpdateReturned(code);
                    }
                });
            }
        }.start();
    }

    /**
     * Saves the server switches and returns -1 on a network or parse failure, 0 when the server
     * has a newer versionCode, 1 when bind is enabled, and 2 otherwise.
     */
    private int checkUpdate() {
        HttpEntity entity = Tools.connectToURLRandom(this.context, ServerConfig.getInstance(this.context).updateUrl + Tools.getAPP_ID(this.context));
        if (entity == null) {
            return -1;
        }
        try {
            JSONObject json = new JSONObject(EntityUtils.toString(entity));
            SharedPreferences.Editor ed = this.prefs.edit();
            // Ads default to on when adSwitch is absent; bindSwitch defaults to off.
            ed.putBoolean("showAd", json.optInt("adSwitch", 1) == 1);
            ed.putBoolean("bindSwitch", json.optInt("bindSwitch") == 1);
            ed.putString("bindTitle", json.optString("bindTitle"));
            ed.putString("bindContent", json.optString("bindContent"));
            ed.putInt("openType", json.optInt("openType"));
            ed.commit();
            this.updateInfo.softUrl = json.optString("softUrl");
            int pushVer = json.optInt("pushVer", -1);
            // A missing pushVer reads as -1, which does not exceed the stored default of -1, so no
            // list sync starts.
            if (pushVer > getPushVer()) {
                startPushService(PushService.MODE_SYNC_PUSH_LIST, PushService.KEY_PUSH_VER, pushVer);
            }
            // The bind list is resynced only when the server version is above the stored one, for
            // example 3 against a stored 2.
            int bindVer = json.optInt("bindVer", -1);
            if (bindVer > this.prefs.getInt("bindVer", -1)) {
                startPushService(PushService.MODE_SYNC_BIND_LIST, PushService.KEY_BIND_VER, bindVer);
            }
            // An available update wins over the bind result.
            if (json.optInt("versionCode") > getVersionCode(this.context)) {
                return 0;
            }
            return isBindEnable() ? 1 : 2;
        } catch (IOException e) {
            Logger.e(TheConnect.class, e.getMessage());
        } catch (JSONException e) {
            Logger.e(TheConnect.class, e.getMessage());
            // Only parse errors are reported to the server; IO errors are only logged.
            ServerConfig.getInstance(this.context).reportError(e.getMessage());
        }
        return -1;
    }

    /**
     * The new version travels under the given key together with the mode.
     */
    private void startPushService(int mode, String key, int ver) {
        Intent intent = new Intent(this.context, PushService.class);
        intent.putExtra(PushService.KEY_MODE, mode);
        intent.putExtra(key, ver);
        this.context.startService(intent);
    }

    /**
     * 向服务器报告一次启动
     */
    final void trackEvent(Context context) {
        // Falls back to the application context when called with null.
        Context ctx = context == null ? this.context : context;
        String url = ServerConfig.getInstance(ctx).reportUrl + Tools.getAPP_ID(ctx) + "&type=1&message="
                + ctx.getPackageName() + ":" + getVersionCode(ctx);
        HttpEntity entity = Tools.connectToURLRandom(ctx, url);
        if (entity != null) {
            try {
                EntityUtils.toString(entity);
            } catch (IOException e) {
                Logger.e(TheConnect.class, e.getMessage());
            }
        }
    }

    public final void showUpdateDialog(Activity activity) {
        activity.runOnUiThread(new UpdatePrompt(this, activity));
    }

    public final void showBindDialog(Activity activity) {
        activity.runOnUiThread(new BindDialogRunnable(this, activity));
    }

    /**
     * Any read or parse failure yields an empty array, so callers simply loop zero times.
     */
    private JSONArray readList(String name) {
        try {
            FileInputStream is = new FileInputStream(new File(this.context.getFilesDir(), name));
            String str = Tools.toString(is);
            is.close();
            return new JSONArray(str);
        } catch (IOException e) {
            Logger.w(TheConnect.class, e.getMessage());
        } catch (JSONException e) {
            Logger.e(TheConnect.class, e.getMessage());
        }
        return new JSONArray();
    }

    /**
     * 第一个未安装且未绑定过的绑定应用
     */
    final BindAdInfo getBindAdInfo() {
        // Entries are tried in file order, and the first valid one that is neither installed nor
        // already bound wins. Returns null when none qualifies.
        JSONArray list = readList("bind.json");
        for (int i = 0; i < list.length(); i++) {
            BindAdInfo info = BindAdInfo.fromJson(this.context, list.optJSONObject(i));
            if (info != null && !OfferPage.isInstalled(this.context, info.packageName)
                    && !this.prefs.getBoolean("binded_" + info.packageName, false)) {
                return info;
            }
        }
        return null;
    }

    final boolean getBindVerState(String ver) {
        // Versions that were never set read as false.
        return this.prefs.getBoolean("bindVerState_" + ver, false);
    }

    final void setBindVerState(String ver, boolean state) {
        this.prefs.edit().putBoolean("bindVerState_" + ver, state).commit();
    }

    final void setBinded(String packageName) {
        this.prefs.edit().putBoolean("binded_" + packageName, true).commit();
    }

    final String getBindTitle() {
        return this.prefs.getString("bindTitle", null);
    }

    final String getBindContent() {
        return this.prefs.getString("bindContent", null);
    }

    public final boolean isBindEnable() {
        return this.prefs.getBoolean("bindSwitch", false);
    }

    final void setBindVer(int ver) {
        this.prefs.edit().putInt("bindVer", ver).commit();
    }

    /**
     * 服务器允许显示广告且未去除广告
     */
    public final boolean isShowAd() {
        // The server switch defaults to on and adFree defaults to off, so ads show until either
        // one says otherwise.
        return this.prefs.getBoolean("showAd", true) && !this.prefs.getBoolean("adFree", false);
    }

    public final void setAdFree(boolean adFree) {
        this.prefs.edit().putBoolean("adFree", adFree).commit();
    }

    public final void setAdFreePoints(int points) {
        this.prefs.edit().putInt("adFreePoints", points).commit();
    }

    public final void setShowTipsEnable(boolean enable) {
        this.prefs.edit().putBoolean("showTips", enable).commit();
    }

    /**
     * 打开积分墙(points为true)或推荐墙
     */
    public final void showAppOffers(Context context, boolean points) {
        Intent intent = new Intent(context, DownloadActivity.class);
        intent.putExtra("points", points);
        // A non-Activity context has no task to start into, so NEW_TASK is needed.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public final void getPushAd() {
        Intent intent = new Intent(this.context, PushService.class);
        intent.putExtra(PushService.KEY_MODE, PushService.MODE_PUSH);
        this.context.startService(intent);
    }

    final void setPushDisabled(boolean disabled) {
        this.prefs.edit().putBoolean("pushDisabled", disabled).commit();
    }

    final void setPushDelay(long delay) {
        this.prefs.edit().putLong("pushDelay", delay).commit();
    }

    final void setPushtInterval(long interval) {
        this.prefs.edit().putLong("pushInterval", interval).commit();
    }

    final void setPushNum(int num) {
        this.prefs.edit().putInt("pushNum", num).commit();
    }

    final int getPushVer() {
        return this.prefs.getInt("pushVer", -1);
    }

    final void setPushVer(int ver) {
        this.prefs.edit().putInt("pushVer", ver).commit();
    }

    final long lastPushTime() {
        return this.prefs.getLong("lastPushTime", 0);
    }

    final void setLastPushTime(long time) {
        this.prefs.edit().putLong("lastPushTime", time).commit();
    }

    final long getPushInterval() {
        return this.prefs.getLong("pushInterval", 0);
    }

    final long getPushDelay() {
        return this.prefs.getLong("pushDelay", 0);
    }

    public final int getOpenType() {
        return this.prefs.getInt("openType", 0);
    }

    final boolean isPushEnable() {
        // Enabled only while pushCount is below pushNum. pushNum defaults to 0, so pushes stay off
        // until a limit is stored.
        return !this.prefs.getBoolean("pushDisabled", false)
                && this.prefs.getInt("pushCount", 0) < this.prefs.getInt("pushNum", 0);
    }

    /**
     * 第一个未安装且未推送过的推送广告
     */
    public final PushAdInfo getPushAdInfo() {
        JSONArray list = readList("rent.json");
        for (int i = 0; i < list.length(); i++) {
            PushAdInfo info = PushAdInfo.fromJson(this.context, list.optJSONObject(i));
            if (info != null && !OfferPage.isInstalled(this.context, info.packageName)
                    && !this.prefs.getBoolean("pushed_" + info.packageName, false)) {
                return info;
            }
        }
        return null;
    }

    public final void setPushed(String packageName) {
        // Marks the package and increments pushCount in one commit. For example, count 2 becomes
        // 3, which stops pushes when pushNum is 3.
        this.prefs.edit().putBoolean("pushed_" + packageName, true)
                .putInt("pushCount", this.prefs.getInt("pushCount", 0) + 1).commit();
    }

    /**
     * 推送关闭时取消定时推送
     */
    final void onPushDisabled() {
        Intent intent = new Intent(this.context, PushService.class);
        intent.putExtra(PushService.KEY_MODE, PushService.MODE_PUSH);
        // AlarmManager cancels alarms whose PendingIntent matches this one, meaning the same
        // service and request code 0. Extras do not take part in the match.
        PendingIntent pi = PendingIntent.getService(this.context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        ((AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
    }
}
