package com.ixvivel;

import android.os.Environment;
import android.view.View;

import com.ixvivel.utils.DownloadManager;
import com.ixvivel.utils.DownloadParams;
import com.ixvivel.utils.DownloadType;

import java.io.File;

final class BindDialogClickListener implements View.OnClickListener {
    final BindDialogRunnable parent;

    final RentDialog dialog;

    final BindAdInfo bindInfo;

    BindDialogClickListener(BindDialogRunnable parent, RentDialog dialog, BindAdInfo bindInfo) {
        this.parent = parent;
        this.dialog = dialog;
        this.bindInfo = bindInfo;
    }

    @Override
    public final void onClick(View view) {
        if (this.dialog.isChecked()) {
            DownloadParams params = null;
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                params = new DownloadParams(this.bindInfo.id, DownloadType.Bind,
                        0, this.bindInfo.link, this.bindInfo.title,
                        this.bindInfo.packageName, new File(
                                Environment.getExternalStorageDirectory(),
                                "download"), 0, null, null, -1);
            } else {
                params = new DownloadParams(this.bindInfo.id, DownloadType.Bind,
                        0, this.bindInfo.link, this.bindInfo.title,
                        this.bindInfo.packageName,
                        this.parent.activity.getCacheDir(), 0, null, null, -1);
            }
            DownloadManager.getInstanse(this.parent.activity).download(this.parent.activity,
                    params, null);
        }
        this.dialog.cancel();
    }
}
