/*
 * Supplies a Gallery with thumbnails decoded from asset files whose paths are held in the list.
 * Each position's view is a freshly built, fixed-size ImageView showing the asset at that index.
 */
package com.evroren.mischiefphoto.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.evroren.mischiefphoto.R;
import com.evroren.mischiefphoto.util.DisplayUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class GalleryAdapter extends BaseAdapter {

	private Context context;
	private List<String> strings;
	private LayoutInflater inflater;

	public GalleryAdapter(Context context, List<String> strings) {
		this.context = context;
		this.strings = strings;
	}
	
	@Override
	public int getCount() {
		// A null list is treated as empty, so a Gallery given null shows nothing instead of
		// failing.
		return strings!=null? strings.size():0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public List<String> getList() {
		return strings;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// If opening the asset throws, this unchanged convertView is what gets returned.
		View view = convertView;
		InputStream is = null ;
		try {
			is = context.getResources().getAssets().open(strings.get(position));
			ImageView imageView = new ImageView(context);
			view = imageView;
			imageView.setAdjustViewBounds(true);
			// 70 by 50 dp converted to pixels; at 240 dpi this gives 105 by 75.
			Gallery.LayoutParams params = new Gallery.LayoutParams(
					DisplayUtil.dip2px(context, 70f), DisplayUtil.dip2px(context, 50f));
			imageView.setLayoutParams(params);
			// The stream is closed right after decoding. A bitmap that fails to decode leaves the
			// view with neither background nor image.
			if (is!=null) {
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				is.close();
				if (bitmap!=null) {
					imageView.setBackgroundResource(R.drawable.img_gallery_bg);
					imageView.setImageDrawable(new BitmapDrawable(bitmap));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return view;
	}
}
