/*
 * Loads bitmaps through a memory cache, then a disk cache directory, then a background download,
 * and delivers results to callbacks on the thread whose Looper owns mMainHandler. The memory cache
 * has two levels: an access-ordered LRU map of strong references capped at HARD_CACHE_CAPACITY,
 * and a static map of soft references that receives LRU evictions and is shared by every instance.
 * loadImage registers one callback per URL in mCallbackMap. Both a disk hit and the download
 * thread post a LOAD_END message, whose handler caches the bitmap and passes it to that callback.
 * loadBitmapFromLocal instead reads a file synchronously and calls getBitmapCompleted directly.
 */
package com.evroren.mischiefphoto.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImageManager {

	 /**
	  * Static and overwritten by each constructor, so the last ImageManager built sets the cap for
	  * all of them. The soft cache's initial size is computed once from the starting 30, giving
	  * 15.
	  */
	 private static int HARD_CACHE_CAPACITY = 30;
	 public static final int LOAD_THREAD_OK = 0;
	 public static final int LOAD_END = 1;
	 private Context appContext;
	 /**
	  * Holds one pending callback per URL. A later request for the same URL replaces the earlier
	  * callback, and the entry is removed when its LOAD_END is handled.
	  */
	 private HashMap<String, ImageDownloaderCallback> mCallbackMap;
	 
	 private String cacheFileDirs;
	 /**
	  * App cache directory where downloads are first written; files under it that fail to decode
	  * get deleted.
	  */
	 private File tempFile;
	 private final HashMap<String, Bitmap> mHardBitmapCache;
	 private static final ConcurrentHashMap<String, SoftReference<Bitmap>> mSoftBitmapCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(HARD_CACHE_CAPACITY / 2);
	 
	 private BitmapFactory.Options options;
	 
	 public ImageManager(Context context, String cacheFileDirs, int cacheCount) {
		 // A trailing slash is added so cache file paths can be built by plain concatenation.
		 this.cacheFileDirs = cacheFileDirs + "/";
		 this.tempFile = context.getCacheDir();
		 this.appContext = context.getApplicationContext();
		 this.mCallbackMap = new HashMap<String, ImageDownloaderCallback>();
		 // Replaces the shared cap; with 50, the 51st distinct bitmap evicts the least recently
		 // used one.
		 HARD_CACHE_CAPACITY = cacheCount;
		 // Access order true makes get and put move an entry to the newest end, so the eldest
		 // entry is the least recently used.
		 mHardBitmapCache = new LinkedHashMap<String, Bitmap>(HARD_CACHE_CAPACITY / 2, 0.75f, true) {
		      @Override
		      protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
		          // Runs after each put. An evicted bitmap is kept as a soft reference instead of
		          // being dropped outright.
		          if (size() > HARD_CACHE_CAPACITY) {
		              mSoftBitmapCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
		              return true;
		          } else
		              return false;
		      }
		  };
		  options = new BitmapFactory.Options();
		  options.inJustDecodeBounds = false;
		  // Decodes local files at a quarter of their width and height, one sixteenth of the
		  // pixels.
		  options.inSampleSize =4;
	 }
	 
	 /**
	  * Returns true when a memory hit is delivered at once or a disk hit is queued. Returns false
	  * when a download was started or a request for the URL is already pending.
	  */
	 public boolean loadImage(final String imageUrl, final int itemId, ImageDownloaderCallback imageCallback) {
		Log.e("test", "test1");
		boolean state = false;
		Bitmap cacheBitmap = getBitmapFromCache(imageUrl);
		if (cacheBitmap!=null) {
			imageCallback.imageLoaded(cacheBitmap, imageUrl, itemId);
			Log.e("test", "test2");
			state = true;
		}else {
			// The disk cache name is the MD5 string of the URL plus .jpg, the same name the
			// download task uses.
			final String cachePath = cacheFileDirs + ImageTools.getMD5Str(imageUrl) + ".jpg";
			Log.e("test", "test3");
			// If a request is already in flight, the newest callback is swapped in and no second
			// thread starts, so only that callback is notified.
			if (this.mCallbackMap.containsKey(imageUrl)) {
				this.mCallbackMap.put(imageUrl, imageCallback);
				Log.e("test", "test4");
				state = false;
			} else {
				this.mCallbackMap.put(imageUrl, imageCallback);
				Log.e("test", "sajdfkljaksldf:"+chackCacheDirs());
				// If the directory cannot be created, the disk lookup is skipped and the image is
				// downloaded.
				if (chackCacheDirs()) {
					final Bitmap bitmap = tryLoadFromCache(cachePath);
					if (bitmap!=null) {
						// A disk hit goes through the handler, so it reaches the callback on the
						// handler's thread after loadImage returns, unlike a memory hit, which is
						// delivered synchronously.
						Message msg = mMainHandler.obtainMessage(LOAD_END);
						msg.obj = bitmap;
						Bundle bundleData = new Bundle();
						bundleData.putString("imageUrl", imageUrl);
						bundleData.putInt("itemId", itemId);
						msg.setData(bundleData);
						this.mMainHandler.sendMessage(msg);
						Log.e("test", "test5");
						return true;
					}
					Log.e("test", "test55");
				}
				// Downloads into the app cache directory on a new thread; its LOAD_END message
				// completes the request.
				DownloadBitmapTask mDownloadBitmapTask = new DownloadBitmapTask();
				mDownloadBitmapTask.init(mMainHandler, tempFile, ImageTools.getMD5Str(imageUrl)+".jpg", imageUrl, itemId);
				(new Thread(mDownloadBitmapTask)).start();  //在此处启动新线程
				Log.e("test", "test6");
			}
		}
		return state;
	}
	
		private Bitmap tryLoadFromCache(String cachePath) {
			final File tempFile = new File(cachePath);
			Bitmap bitmap = null;
			if(haveCacheFile(cachePath)) {
				FileInputStream fis;
				try {
					// If the file disappears between the exists check and opening, bitmap stays
					// null and the delete below runs.
					fis = new FileInputStream(cachePath);
					bitmap = ImageTools.formBtimap(fis);
					Log.e("bitmap","bitmap"+bitmap);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					synchronized (mHardBitmapCache) { mHardBitmapCache.clear(); }
					mSoftBitmapCache.clear();
					System.gc();
					return null; //内存不足不是缓存文件的错，不删
				}
				if (bitmap==null) { //一旦出错就需要清除这个错误的缓存文件
					//没有得到正确的缓存文件，因此需要删除错误的缓存文件
					tempFile.delete();
				}
			}
			return bitmap;
		}

		/**
		 * 检测缓存目录是否存在，不存在就创建
		 */
		private boolean chackCacheDirs() {
			File file = new File(cacheFileDirs);
			// Returns true when the directory already exists or mkdirs creates it, and false if
			// creation fails.
			if (!file.exists()) {
				return file.mkdirs();
			}
			return true;
		}

		/**
		 * 检测缓存文件是否存在或者已经存在
		 * @param filePath
		 */
		private boolean haveCacheFile(String filePath) {
			final File Tempfile = new File(filePath);
			Log.e("path", "path"+filePath+"kkk"+Tempfile.exists());
			return Tempfile.exists();
		}

		/**
		 * 下载bitmap资源文件并存储
		 */
	 class DownloadBitmapTask implements Runnable {

		private Handler mHandler;
		private File fileDirs;
		private String fileName;
		private String url;
		private int itemId;
		
		/**
		 * Must be called before the task runs; run uses these fields to build its message and file
		 * paths.
		 */
		public void init(Handler handler, File fileDirs, 
				String fName, String fUrl, int fItemId) {
			mHandler = handler;
			this.fileDirs = fileDirs;
			fileName = fName;
			url = fUrl;
			itemId = fItemId;
		}

		@Override
		public void run() {
			// The message is prepared first, so download or decode failures still send LOAD_END
			// with a null bitmap, and the handler still clears the pending callback.
			Message msg = mHandler.obtainMessage(LOAD_END);
			Bundle bundleData = new Bundle();
			bundleData.putString("imageUrl", url);
			bundleData.putInt("itemId", itemId);
			msg.setData(bundleData);
			boolean complete = false;
			Bitmap bitmap = null;
			try {
				boolean ret = ImageTools.downloadFile(appContext,url, fileDirs, fileName);//下载文件，非常耗时
				if(ret){
					try {
	                    File file = new File(fileDirs, fileName);
	                    FileInputStream fis = new FileInputStream(file);
	
	                    try {
		                    bitmap = ImageTools.formBtimap(fis);
	                    } catch (OutOfMemoryError e) {
		                    // On out-of-memory both memory caches are emptied and bitmap stays
		                    // null, so the file is not moved.
		                    synchronized (mHardBitmapCache) { mHardBitmapCache.clear(); }
		                    mSoftBitmapCache.clear();
		                    System.gc();
	                    }
	                    // The non-short-circuit & means chackCacheDirs runs even when decoding
	                    // failed.
	                    complete = (bitmap!=null)&chackCacheDirs();
	                    // The path under cacheFileDirs is the same one loadImage checks through
	                    // tryLoadFromCache for this URL.
	                    if(complete)//移动到新的位置
	                    ImageTools.moveTo(new File(cacheFileDirs, fileName), file);
	                } catch (FileNotFoundException e) {
	                    e.printStackTrace();
	                }
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			msg.obj = bitmap;
			mHandler.sendMessage(msg);
		}
	}
	 
	/**
	 * imageLoaded serves loadImage results and getBitmapCompleted serves loadBitmapFromLocal;
	 * either may receive a null bitmap.
	 */
	public interface ImageDownloaderCallback {
		 
        // 抽象方法，用于传递下载下来的图片到UI线程
        void imageLoaded(Bitmap iconBitmap, String imageUrl, int itemId);
        
        void getBitmapCompleted(Bitmap bitmap, String filePath, String fileName);
    }
	
	/**
	 * Created with the no-argument constructor, so it is bound to the Looper of the thread
	 * constructing ImageManager, and callbacks run there.
	 */
	private final Handler mMainHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case LOAD_END:
                Bundle bundle = msg.getData();
                String imageUrl = bundle.getString("imageUrl");
                int itemId = bundle.getInt("itemId");
                final Bitmap iconBitmap = (Bitmap) msg.obj;
                if(iconBitmap!=null){
                	addBitmapToCache(imageUrl, iconBitmap);
                }
                // Removal ends the pending request. After release the map is empty, so late
                // results are cached but reach no callback.
                ImageDownloaderCallback callback = mCallbackMap.remove(imageUrl);
                if (callback != null){
                	callback.imageLoaded(iconBitmap, imageUrl, itemId);
                }
                break;
            }
        }
    };
	
	/** 从缓存中获得一张Bitmap */
	public Bitmap getBitmapFromCache(String url) {
        // 先从一级缓存中找
        synchronized (mHardBitmapCache) {
            final Bitmap bitmap = mHardBitmapCache.get(url);
            if (bitmap != null) {
                // 移动到最前面
                mHardBitmapCache.remove(url);
                mHardBitmapCache.put(url, bitmap);
                return bitmap;
            }
        }

        // 二级缓存中找
        SoftReference<Bitmap> bitmapReference = mSoftBitmapCache.get(url);
        Bitmap bitmap = null;
        if (bitmapReference != null) {
            bitmap = bitmapReference.get();
            if (bitmap != null) {
                //放入一级缓存中
                synchronized (mHardBitmapCache) { mHardBitmapCache.put(url, bitmap); }
            }
            mSoftBitmapCache.remove(url);
        }
        return bitmap;
    }
	
	
	/** 从缓存中获得一张Bitmap */
	public Bitmap getBitmapFromFiles(String name) {
        // 先从一级缓存中找
		
        synchronized (mHardBitmapCache) {
            // Same two-level lookup as getBitmapFromCache, keyed by file path; both methods share
            // the same maps.
            final Bitmap bitmap = mHardBitmapCache.get(name);
            if (bitmap != null) {
                // 移动到最前面
                mHardBitmapCache.remove(name);
                mHardBitmapCache.put(name, bitmap);
                return bitmap;
            }
        }

        // 二级缓存中找
        SoftReference<Bitmap> bitmapReference = mSoftBitmapCache.get(name);
        Bitmap bitmap = null;
        if (bitmapReference != null) {
            bitmap = bitmapReference.get();
            if (bitmap != null) {
                //放入一级缓存中
                synchronized (mHardBitmapCache) { mHardBitmapCache.put(name, bitmap); }
            }
            mSoftBitmapCache.remove(name);
        }
        return bitmap;
    }
	 
	/**
	 * Runs on the calling thread and decodes from disk on a memory miss. The callback runs before
	 * returning, with null if the file is missing or unreadable, and the result is always true.
	 */
	public boolean loadBitmapFromLocal(String filePath, String fileName, ImageDownloaderCallback imageCallback) {
		Bitmap cacheBitmap = getBitmapFromFiles(filePath);
		if (cacheBitmap!=null) {
			imageCallback.getBitmapCompleted(cacheBitmap, filePath, fileName);
		}else {
			cacheBitmap = getBitmapFromDownload(filePath);
			imageCallback.getBitmapCompleted(cacheBitmap, filePath, fileName);
		}
		return true;
	}
	
	/**
	 * Caches the decoded bitmap under its file path; nothing is cached when decoding fails.
	 */
	public Bitmap getBitmapFromDownload(final String filePath) {
		
		Bitmap bitmap = tryGetBitmapFromImages(filePath);
		if (bitmap!=null) {
			addBitmapToCache(filePath, bitmap);
		}
		
		return bitmap;
	}
	
		/**
	     * 将一张Bitmap放入内存缓存
	     */
	    private void addBitmapToCache(String url, Bitmap bitmap) {
	        // 放入一级缓存中
	        synchronized (mHardBitmapCache) {
	            // Removing first makes a repeated key count as newest. The put may evict the
	            // eldest entry into the soft cache.
	            mHardBitmapCache.remove(url);
	            mHardBitmapCache.put(url, bitmap);
	        }
	    }
	    
	    /**
	     * 清空回调
	     */
	    public void release(){
	    	// Pending downloads still finish and fill the cache; only their callbacks are
	    	// forgotten.
	    	mCallbackMap.clear();
	    }
	    
	    /**
	     * 尝试从本地其他路径下读取图片
	     * 
	     * @param filePath 图片路径
	     */
	    private Bitmap tryGetBitmapFromImages(String filePath) {
	        final File file = new File(filePath);
	        Bitmap bitmap = null;
	        if (haveCacheFile(filePath)) {
	            try {
	                bitmap = BitmapFactory.decodeFile(filePath, options);//非常比较简单的读取方法
	            } catch (OutOfMemoryError e) {
	                // On out-of-memory both memory caches are cleared and bitmap stays null.
	                synchronized (mHardBitmapCache) { mHardBitmapCache.clear(); }
	                mSoftBitmapCache.clear();
	                System.gc();
	            }
	            // The trailing slash stops a sibling path that merely starts with the cache
	            // directory's name from matching.
	            if (bitmap == null && filePath.startsWith(tempFile.getPath() + "/")) {
	            	//没有得到正确的缓存文件，因此需要删除错误的缓存文件；应用缓存目录外的是用户的图片，不删
	            	file.delete();
	            }
	        }
	        return bitmap;
	    }
	    
}
