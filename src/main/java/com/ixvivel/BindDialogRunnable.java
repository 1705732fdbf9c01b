package com.ixvivel;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.TextView;

final class BindDialogRunnable implements Runnable {
    final Activity activity;

    final TheConnect connect;

    BindDialogRunnable(TheConnect connect, Activity activity) {
        this.connect = connect;
        this.activity = activity;
    }

    @Override
    public final void run() {
        final BindAdInfo bindInfo = this.connect.getBindAdInfo();
        if (bindInfo != null) {
            if (!this.connect.getBindVerState(String
                    .valueOf(TheConnect.getVersionCode(this.activity)))) {
                final RentDialog dialog = new RentDialog(this.activity);

                dialog.setOkClickListener(new BindDialogClickListener(this, dialog, bindInfo))
                        .show();
                TextView titleView = (TextView) dialog
                        .findViewById(this.activity.getResources().getIdentifier("dialog_title",
                                "id", this.activity.getPackageName()));
                if (!TextUtils.isEmpty(this.connect.getBindTitle())) {
                    titleView.setText(this.connect.getBindTitle());
                }
                TextView contentView = (TextView) dialog
                        .findViewById(this.activity.getResources().getIdentifier(
                                "dialog_content", "id", this.activity.getPackageName()));
                if (!TextUtils.isEmpty(this.connect.getBindContent())) {
                    contentView.setText(this.connect.getBindContent());
                }
                ((TextView) dialog.findViewById(this.activity.getResources().getIdentifier(
                        "bingMsg", "id", this.activity.getPackageName()))).setText(bindInfo.title);
                this.connect.setBinded(bindInfo.packageName);
                this.connect.setBindVerState(String.valueOf(TheConnect
                        .getVersionCode(this.activity)), true);
            }
        }
    }
}
