package com.ixvivel.image;

import android.graphics.Bitmap;

/**
 * 图片下载完成的回调
 */
public interface ImageDownloaderCallback {
    void onImageLoaded(Bitmap bitmap, String url, int type);
}
