package com.ixvivel;

import android.content.Context;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送广告
 */
public class PushAdInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public String title;
    public boolean voice;
    public int openType;
    public String link;
    public String packageName;
    public int point;
    public String message;
    public String logo;

    /**
     * "isis", "title", "link", "appPackage" and "logo" are required, and a missing one makes this
     * return null. voice, openType, point and message are optional and default to false, 0 or an
     * empty string.
     */
    public static PushAdInfo fromJson(Context context, JSONObject obj) {
        try {
            PushAdInfo info = new PushAdInfo();
            info.id = obj.getInt("isis");
            info.title = obj.getString("title");
            // Only the value 1 turns voice on; any other value or a missing key means off.
            info.voice = obj.optInt("voice") == 1;
            info.openType = obj.optInt("openType");
            info.link = obj.getString("link");
            info.packageName = obj.getString("appPackage");
            info.point = obj.optInt("point");
            info.message = obj.optString("message");
            info.logo = obj.getString("logo");
            return info;
        } catch (JSONException e) {
            Logger.e(PushAdInfo.class, e.getMessage());
            return null;
        }
    }
}
