package com.ixvivel;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * 有新版本时的更新提示
 */
final class UpdatePrompt implements Runnable {
    final Activity activity;

    final TheConnect connect;

    UpdatePrompt(TheConnect connect, Activity activity) {
        this.connect = connect;
        this.activity = activity;
    }

    @Override
    public final void run() {
        new AlertDialog.Builder(this.activity).setTitle("发现新版本")
                .setMessage("有新版本可以更新，是否马上下载？")
                .setPositiveButton("立即更新", new UpdateClickListener(this))
                .setNegativeButton("以后再说", null)
                .show();
    }
}
