package com.ixvivel;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixvivel.image.ImageDownloaderCallback;

/**
 * 推送图标下载完成后再发出通知
 */
final class NotificationImageCallback implements ImageDownloaderCallback {
    final PushService service;

    private Context context;

    NotificationImageCallback(PushService service, Context context) {
        this.service = service;
        this.context = context;
    }

    /**
     * The notification is posted even if the icon failed, then the package is marked pushed so it
     * is not picked again.
     */
    @Override
    public final void onImageLoaded(Bitmap bitmap, String url, int type) {
        if (bitmap != null) {
            // The view id is looked up by name because the layout lives in the host app's
            // resources.
            int res = context.getResources().getIdentifier("noti_img", "id", context.getPackageName());
            service.notification.contentView.setImageViewBitmap(res, bitmap);
        }
        service.notificationManager.notify(service.pushAd.id, service.notification);
        Logger.d("push Id:" + service.pushAd.id);
        TheConnect.getInstance(context).setPushed(service.pushAd.packageName);
    }
}
