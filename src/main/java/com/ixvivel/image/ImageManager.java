package com.ixvivel.image;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

/**
 * SDK的图片缓存与下载，建立在应用的ImageManager之上
 */
public class ImageManager extends com.evroren.mischiefphoto.util.ImageManager {

    public ImageManager(Context context) {
        super(context, new File(context.getCacheDir(), "rent_images").getAbsolutePath(), 30);
    }

    public Bitmap getBitmap(String url) {
        return getBitmapFromCache(url);
    }

    public boolean loadImage(String url, int itemId, final com.ixvivel.image.ImageDownloaderCallback callback) {
        return loadImage(url, itemId, new com.evroren.mischiefphoto.util.ImageManager.ImageDownloaderCallback() {
            @Override
            public void imageLoaded(Bitmap bitmap, String imageUrl, int id) {
                callback.onImageLoaded(bitmap, imageUrl, id);
            }

            @Override
            public void getBitmapCompleted(Bitmap bitmap, String filePath, String fileName) {
            }
        });
    }
}
