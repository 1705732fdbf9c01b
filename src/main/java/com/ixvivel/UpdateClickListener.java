package com.ixvivel;

import android.content.DialogInterface;
import android.os.Environment;
import android.widget.Toast;

import com.ixvivel.utils.DownloadManager;
import com.ixvivel.utils.DownloadParams;
import com.ixvivel.utils.DownloadType;

import java.io.File;

final class UpdateClickListener implements DialogInterface.OnClickListener {
    final UpdatePrompt host;

    UpdateClickListener(UpdatePrompt prompt) {
        this.host = prompt;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Toast.makeText(this.host.activity.getApplicationContext(), "下载更新包...",
                Toast.LENGTH_SHORT).show();
        DownloadParams params = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            params = new DownloadParams(0, DownloadType.Normal, 0,
                    this.host.connect.updateInfo.softUrl, "",
                    this.host.activity.getPackageName(), new File(
                            Environment.getExternalStorageDirectory(), "download"), 0, null, null,
                    -1);
        } else {
            params = new DownloadParams(0, DownloadType.Normal, 0,
                    this.host.connect.updateInfo.softUrl, "",
                    this.host.activity.getPackageName(),
                    this.host.activity.getCacheDir(), 0, null, null, -1);
        }
        DownloadManager.getInstanse(this.host.activity).download(this.host.activity, params, null);
    }
}
