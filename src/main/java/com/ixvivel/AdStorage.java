package com.ixvivel;

import android.content.Context;
import android.content.SharedPreferences;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.ixvivel.utils.AesUtils;

public final class AdStorage {
    private String keyNameCipher = "980DFC6B51C0EB0FE5D93FB0D31DCEA9A9BDFC4A8D51E3794D993B0E28E0F6FC";
    private String keyName;

	private AdCacheDbHelper dbHelper;

    private SharedPreferences prefs;

    private int version;

    public AdStorage(Context context) {
        super();
        this.prefs = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
        this.version = this.prefs.getInt("version", -1);
        try {
            this.keyName = AesUtils.decrypt("DECRYPTION_KEY_PLACEHOLDER", this.keyNameCipher);
        }
        catch (Exception e) {
	        e.printStackTrace();
        }
        this.version = this.prefs.getInt(this.keyName, -1);
        this.dbHelper = new AdCacheDbHelper(context);
    }

    public final int upsertSign(AppInfo pkg) {
        return this.dbHelper.upsertSign(pkg);
    }

    public final int deleteSign(String s) {
        return this.dbHelper.deleteSign(s);
    }

    public final List loadAds() {
        return this.dbHelper.loadAds();
    }

    public final void saveCurrentVersion(int ver) {
        try {
            this.keyName = AesUtils.decrypt("DECRYPTION_KEY_PLACEHOLDER", this.keyNameCipher);
        }
        catch (Exception e) {
	        e.printStackTrace();
        }
        SharedPreferences.Editor ed = this.prefs.edit();
        ed.putInt(this.keyName, ver);
        ed.commit();
        this.version = ver;
    }

    public final void replaceAds(int ver, List ads) {
        this.dbHelper.clearAds();
        this.dbHelper.saveAds(ads);
        SharedPreferences.Editor ed = this.prefs.edit();
        ed.putInt("version", ver);
        ed.commit();
        this.version = ver;
    }

    public final int getVersion() {
        this.version = this.prefs.getInt("version", -1);
        return this.version;
    }

    public final void saveRecommendVersion(int ver) {
        SharedPreferences.Editor ed = this.prefs.edit();
        ed.putInt("versionRecommend", ver);
        ed.commit();
        this.version = ver;
    }

    public final int getCurrentVersion() {
        try {
            this.keyName = AesUtils.decrypt("DECRYPTION_KEY_PLACEHOLDER", this.keyNameCipher);
        }
        catch (Exception e) {
	        e.printStackTrace();
        }
        this.version = this.prefs.getInt(this.keyName, -1);
        return this.version;
    }

    public final int getRecommendVersion() {
        this.version = this.prefs.getInt("versionRecommend", -1);
        return this.version;
    }

    public final List getActiveSigns() {
        ArrayList activesigns = new ArrayList();
        Date now = new Date(System.currentTimeMillis());
        Iterator iterator = this.dbHelper.loadSigns().iterator();
        while (iterator.hasNext()) {
	        AppInfo appInfo = (AppInfo)iterator.next();
            if (appInfo.sign < 3 && Tools.getDates(now, appInfo.updateDate) < 2) {
                activesigns.add(appInfo);
            }
        }
        return activesigns;
    }
}
