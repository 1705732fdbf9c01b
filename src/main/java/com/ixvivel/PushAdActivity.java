package com.ixvivel;

import android.app.Activity;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvivel.image.ImageDownloaderCallback;
import com.ixvivel.offers.DownloadActivity;

/**
 * 推送广告详情，由推送通知打开
 */
public class PushAdActivity extends Activity implements ImageDownloaderCallback {
    private PushAdInfo pushAd;

    private ImageView iconView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout and view ids are resolved by name at runtime from the host package's
        // resources.
        setContentView(getResources().getIdentifier("rent_push_layout", "layout", getPackageName()));
        // The ad arrives in the "data" extra. Its id is also the notification id, so the matching
        // notification is cancelled next.
        pushAd = (PushAdInfo) getIntent().getSerializableExtra("data");
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(pushAd.id);
        ((TextView) findViewById(getId("android_ad_txtName"))).setText(pushAd.title);
        ((TextView) findViewById(getId("android_ad_txtMemo"))).setText(pushAd.message);
        iconView = (ImageView) findViewById(getId("android_ad_imgIcon"));
        // A cached bitmap is shown at once; otherwise the default icon shows until onImageLoaded
        // replaces it.
        Bitmap icon = TheConnect.getInstance(this).getImageManager().getBitmap(pushAd.logo);
        if (icon == null) {
            iconView.setImageResource(android.R.drawable.sym_def_app_icon);
            TheConnect.getInstance(this).getImageManager().loadImage(pushAd.logo, 0, this);
        } else {
            iconView.setImageBitmap(icon);
        }
        findViewById(getId("android_ad_btnDownload")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DownloadActivity.downloadPush(PushAdActivity.this, pushAd);
                // Starting the download also closes this screen.
                finish();
            }
        });
        findViewById(getId("android_ad_btnClose")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private int getId(String name) {
        // Returns 0 when no resource with this name exists in the host package.
        return getResources().getIdentifier(name, "id", getPackageName());
    }

    @Override
    public void onImageLoaded(Bitmap bitmap, String url, int type) {
        if (bitmap != null) {
            iconView.setImageBitmap(bitmap);
        }
    }
}
