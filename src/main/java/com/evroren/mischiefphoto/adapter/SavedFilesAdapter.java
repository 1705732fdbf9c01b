/*
 * Lists saved photos in a ListView, one row per SavedFileInfo, each with a downsampled preview,
 * the name with time and size, and share and delete buttons. Rows are recycled through a
 * FileHolder stored as the row's tag. Deleting asks for confirmation and removes the file from
 * disk; only when that succeeds is the entry dropped from the shared list and the adapter
 * refreshed. As an ImageManager callback it can put a finished bitmap into the row whose ImageView
 * carries a matching tag, which needs setListView to have been called first.
 */
package com.evroren.mischiefphoto.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evroren.mischiefphoto.R;
import com.evroren.mischiefphoto.domain.SavedFileInfo;
import com.evroren.mischiefphoto.util.ImageManager;

import java.io.File;
import java.util.List;

public class SavedFilesAdapter extends ArrayAdapter<SavedFileInfo> implements ImageManager.ImageDownloaderCallback {

	private Context context;
	private LayoutInflater inflater;
	private List<SavedFileInfo> savedFileInfos;
	private ListView listView;
	private ImageManager imageManager;
	private BitmapFactory.Options options;

	public SavedFilesAdapter(Context context, List<SavedFileInfo> objects) {
		super(context, 0, objects);
		this.context = context;
		this.savedFileInfos = objects;
		// 获取视图对象的容器
		inflater = LayoutInflater.from(context);
		options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		// inSampleSize 4 decodes each preview at a quarter of its width and height, so a 2000 by
		// 1500 photo becomes 500 by 375.
		options.inSampleSize = 4;
		File saveFile = Environment.getExternalStorageDirectory();
		String cachePath = saveFile.getAbsolutePath() + "/MischiefPhoto/images";
		// Manager holding up to 50 bitmaps in its strong memory cache, with its disk cache under
		// MischiefPhoto/images on external storage.
		imageManager = new ImageManager(context, cachePath, 50);
	}
	
	/**
	 * Must be set before getBitmapCompleted runs, since that method searches this view.
	 */
	public void setListView(ListView listView) {
		this.listView = listView;
	}

	public int getCount() {
		return savedFileInfos != null ? savedFileInfos.size() : 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		
		FileHolder filehHolder = null;
		// Captured when the row is bound and used by the delete handler as the list index to
		// remove.
		final int currentIndex = position;
		SavedFileInfo tempSfi = null;
		if (savedFileInfos!=null) {
			tempSfi = savedFileInfos.get(position);
		}
		if (convertView != null) {// 如果该对象不是第一次加载
			filehHolder = (FileHolder) convertView.getTag();
		} else {// 是第一次加载
			convertView = inflater.inflate(R.layout.item_listview_savedfiles,
					parent, false);

			filehHolder = new FileHolder();
			filehHolder.img = (ImageView) convertView.findViewById(R.id.img_listview_savedfiles);
			filehHolder.text = (TextView) convertView.findViewById(R.id.text_listview_savedfiles);
			filehHolder.share = (ImageView) convertView.findViewById(R.id.share_listview_savedfiles);
			filehHolder.delete = (ImageView) convertView.findViewById(R.id.delete_listview_savedfiles);
			// 将该对象设置为容器的标记
			convertView.setTag(filehHolder);
		}
		// Final copy so the click listeners can capture it. The listeners are set again on every
		// bind, so a recycled row acts on its current item.
		final SavedFileInfo fileInfo = tempSfi;
		if (fileInfo!=null) {
			Bitmap showbt = BitmapFactory.decodeFile(tempSfi.getLocalPath(), options);
			filehHolder.img.setImageBitmap(showbt);
			// Tags the preview as name&size so it can be looked up with findViewWithTag.
			filehHolder.img.setTag(fileInfo.getName() + "&" + fileInfo.getSize());
			filehHolder.text.setText(tempSfi.getName()+"\n"+tempSfi.getTime()+",  "+tempSfi.getSize());
			filehHolder.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDeleteDialog(fileInfo, currentIndex);
				}
			});
			
			filehHolder.share.setOnClickListener(new View.OnClickListener(){ 
	            public void onClick(View v) { 
	                    // Sends the file as a JPEG stream through a system chooser, letting the
	                    // user pick the sending app.
	                    Intent sendIntent = new Intent(Intent.ACTION_SEND,Uri.parse("mms://")); 
	                    sendIntent.setType("image/jpeg"); 
	                    sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileInfo.getLocalPath()))); 
	                    context.startActivity(Intent.createChooser(sendIntent, "请选择发送方式")); 
	            } 
	        });
		}
		return convertView;
	}
	
	/** 显示提示信息  */
	private void showToast(String string, int duration) {
		Toast.makeText(context, string, duration).show();
	}

	/** 删除图片对话框  */
	private void showDeleteDialog(final SavedFileInfo savedfileInfo, final int currentIndex) {
		String title = "温馨提示";
		String message = "确定要删除此照片吗？";
		String textYes = "确定";
		String textNo = "取消";
		AlertDialog deleteDialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(textYes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								// Only a file that existed and was deleted counts as success; a
								// missing file reports failure and keeps its row.
								boolean deleteSucceed = deleteImage(savedfileInfo.getLocalPath());
								if (deleteSucceed) {
									// Removes by the position captured at bind time, then notifies
									// so the list redraws.
									savedFileInfos.remove(currentIndex);
									getSelfAdapter().notifyDataSetChanged();
									showToast("删除成功", Toast.LENGTH_SHORT);
									return;
								}else {
									showToast("删除失败", Toast.LENGTH_SHORT);
								}
							}
						}).setNegativeButton(textNo, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
		deleteDialog.show();
	}
	
	/**
	 * Returns this adapter so the dialog's anonymous listener can call notifyDataSetChanged on it.
	 */
	private SavedFilesAdapter getSelfAdapter() {
		return this;
	}
	
	/**
	 * Returns false both when the path does not exist and when File.delete fails.
	 */
	public boolean deleteImage(String localfile){
		boolean tag = false;
		File df = new File(localfile);
		if(df.exists())
			{
				tag = df.delete();
			}
		return tag;
	}
	
	/**
	 * Holds a row's child views so recycled rows skip the findViewById lookups.
	 */
	class FileHolder {
		public ImageView img;
		public TextView text;
		public ImageView delete;
		public ImageView share;
	}

	@Override
	public void getBitmapCompleted(Bitmap bitmap, String filePath, String fileName) {
		// Matches only a view whose tag equals fileName exactly. Nothing happens if no such view
		// is in the list or the bitmap is null.
		ImageView imgview = (ImageView)listView.findViewWithTag(fileName);
		if (imgview!=null && bitmap!=null) {
			imgview.setImageBitmap(bitmap);
		}
	}

	/**
	 * Left empty, so results delivered through loadImage are ignored by this adapter.
	 */
	@Override
	public void imageLoaded(Bitmap bitmap, String imageUrl, int itemId) {
	}

}
