package com.ixvivel;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定推荐的应用
 */
public class BindAdInfo {
    public int id;
    public String link;
    public String title;
    public String packageName;

    /**
     * Logs and returns null when any of the four keys is missing or has the wrong type. Callers
     * skip null entries.
     */
    public static BindAdInfo fromJson(Context context, JSONObject obj) {
        try {
            BindAdInfo info = new BindAdInfo();
            info.id = obj.getInt("isis");
            info.link = obj.getString("link");
            info.title = obj.getString("title");
            info.packageName = obj.getString("appPackage");
            return info;
        } catch (JSONException e) {
            Logger.e(BindAdInfo.class, e.getMessage());
            return null;
        }
    }
}
