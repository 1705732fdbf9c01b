package com.ixvivel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvivel.image.ImageDownloaderCallback;
import com.ixvivel.offers.DownloadActivity;
import com.ixvivel.utils.DownloadParams;
import com.ixvivel.utils.DownloadType;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * 广告信息流：显示缓存offer列表中的一条广告，图标id为1，标题id为2，内容id为3
 */
public class AdBannerView extends RelativeLayout implements View.OnClickListener, ImageDownloaderCallback {
    /**
     * The icon, title and text views get fixed ids 1, 2 and 3 so the RelativeLayout rules below
     * can refer to them.
     */
    private ImageView iconView;

    private TextView titleView;

    private TextView textView;

    private BaseInfo offer;

    public AdBannerView(Activity activity) {
        super(activity);
        // The icon is a 48dp square converted to pixels; at density 2.0 it is 96 px.
        int size = (int) (48 * activity.getResources().getDisplayMetrics().density);
        iconView = new ImageView(activity);
        iconView.setId(1);
        LayoutParams iconParams = new LayoutParams(size, size);
        iconParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        addView(iconView, iconParams);
        titleView = new TextView(activity);
        titleView.setId(2);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.RIGHT_OF, 1);
        addView(titleView, titleParams);
        textView = new TextView(activity);
        textView.setId(3);
        LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.RIGHT_OF, 1);
        // The text sits below the title (id 2) and also right of the icon (id 1), so it lines up
        // under the title.
        textParams.addRule(RelativeLayout.BELOW, 2);
        addView(textView, textParams);
        setOnClickListener(this);
        loadOffer();
    }

    /**
     * Shows the first offer from the cached wall_offers.json. The view stays GONE when ads are
     * off, the file is empty or unreadable, or it holds no offers.
     */
    private void loadOffer() {
        setVisibility(View.GONE);
        if (!TheConnect.getInstance(getContext()).isShowAd()) {
            return;
        }
        try {
            FileInputStream is = new FileInputStream(getContext().getFileStreamPath("wall_offers.json"));
            String json = Tools.toString(is);
            is.close();
            if (TextUtils.isEmpty(json)) {
                return;
            }
            AdOfferParser parser = new AdOfferParser();
            parser.parse(getContext(), json);
            if (parser.offers.size() > 0) {
                offer = (BaseInfo) parser.offers.get(0);
                titleView.setText(offer.title);
                textView.setText(offer.memo);
                // The default app icon stays until the logo download reports back in
                // onImageLoaded.
                iconView.setImageResource(android.R.drawable.sym_def_app_icon);
                TheConnect.getInstance(getContext()).getImageManager().loadImage(offer.logo, 0, this);
                setVisibility(View.VISIBLE);
            }
        } catch (IOException e) {
            Logger.w(AdBannerView.class, e.getMessage());
        }
    }

    public void setBgColor(int color) {
        setBackgroundColor(color);
    }

    /**
     * 点击下载该广告应用
     */
    @Override
    public void onClick(View v) {
        DownloadActivity.download(getContext(), new DownloadParams(offer.id, DownloadType.Genter, 0, offer.link, offer.title,
                offer.packageName, null, offer.point.intValue(), offer.message, offer.memo, offer.offersType));
    }

    @Override
    public void onImageLoaded(Bitmap bitmap, String url, int type) {
        // A failed load passes null, and then the placeholder icon is kept.
        if (bitmap != null) {
            iconView.setImageBitmap(bitmap);
        }
    }
}
