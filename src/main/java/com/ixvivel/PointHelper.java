package com.ixvivel;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 用户积分，保存在本地
 */
public final class PointHelper {
    private static PointHelper instance = null;

    private SharedPreferences prefs;

    /**
     * Only the application context is kept, so no Activity is held by the singleton.
     */
    private PointHelper(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences("Config", Context.MODE_PRIVATE);
    }

    public static PointHelper getInstanse(Context context) {
        if (instance == null) {
            instance = new PointHelper(context);
        }
        return instance;
    }

    public final synchronized void getPoints(UpdatePointsLinstener listener) {
        // The balance reads as 0 when nothing has been stored yet.
        listener.getUpdatePoints("points", this.prefs.getInt("points", 0));
    }

    public final synchronized void spendPoints(String key, int points, UpdatePointsLinstener listener) {
        int balance = this.prefs.getInt("points", 0);
        // A spend larger than the balance is refused and nothing is written. For example, balance
        // 30 and spend 50 fails.
        if (balance < points) {
            listener.getUpdatePointsFailed("积分不足");
            return;
        }
        this.prefs.edit().putInt("points", balance - points).commit();
        listener.getUpdatePoints(key, balance - points);
    }

    public final synchronized void awardPoints(String key, int points, UpdatePointsLinstener listener) {
        int balance = this.prefs.getInt("points", 0) + points;
        this.prefs.edit().putInt("points", balance).commit();
        if (listener != null) {
            listener.getUpdatePoints(key, balance);
        }
    }
}
