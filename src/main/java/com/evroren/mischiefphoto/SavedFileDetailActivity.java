/*
 * Shows one saved image full screen from the SavedFileInfo passed in the launching intent's
 * extras, decoding the file at its local path into a bitmap. Missing extras, a missing info object
 * or an undecodable file all lead to a toast and a finish. Tapping the image or pressing back
 * closes the screen with the zoom transition, and the decoded bitmap is recycled in onDestroy.
 */
package com.evroren.mischiefphoto;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.evroren.mischiefphoto.domain.SavedFileInfo;
import com.mobclick.android.MobclickAgent;

public class SavedFileDetailActivity extends Activity {

	private ImageView imageView;
	
	private Bundle bundle = null;
	
	private SavedFileInfo savedFileInfo = null;
	
	private Bitmap bitmap = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_savedfile);
        
        imageView = (ImageView) findViewById(R.id.img_detail_savedfile);
        
        // The extras key "SavedFileInfo" must match the key the list screen uses when it starts
        // this activity.
        bundle = getIntent().getExtras();
        if (bundle != null) {
        	savedFileInfo = (SavedFileInfo) bundle.getSerializable("SavedFileInfo");
        	if (savedFileInfo == null) {
        		handleNullState();
        	} else {
        		// decodeFile returns null when the path is missing or not a decodable image, which
        		// routes to the same failure exit.
        		bitmap = BitmapFactory.decodeFile(savedFileInfo.getLocalPath());
        		if (bitmap == null) {
        			handleNullState();
        		} else {
        			imageView.setImageDrawable(new BitmapDrawable(bitmap));
        			imageView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							SavedFileDetailActivity.this.finish();
							SavedFileDetailActivity.this.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
						}
					});
        		}
        	}
		} else {
			handleNullState();
		}
	}

	/**
	 * Shared exit for every failure in onCreate: it warns the user, then finishes with the same
	 * animation used for normal closes.
	 */
	private void handleNullState() {
		showToast("获取图片失败，请重试", Toast.LENGTH_SHORT);
		finish();
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The isRecycled check stops a second recycle; bitmap is still null here when onCreate
		// failed before decoding.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		bitmap = null;
	}
	
	private void showToast(String text, int time) {
		Toast.makeText(this,  
				text, time).show(); 
	}
	
	@Override  
    protected void onResume() {  
        MobclickAgent.onResume(this);  
        super.onResume();  
    }  

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        boolean result = false;
        // Back is consumed by returning true, so the default back handling does not run and the
        // zoom animation applies instead.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	finish();
        	overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
        	result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
	
	@Override  
    protected void onPause() {  
        MobclickAgent.onPause(this);  
        super.onPause();  
    }  
}
