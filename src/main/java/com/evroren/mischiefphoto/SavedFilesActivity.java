/*
 * Lists the images saved under MischiefPhoto/images on external storage and opens a tapped entry
 * in SavedFileDetailActivity. onCreate ensures the folder exists, then an AsyncTask scans it off
 * the main thread, builds a SavedFileInfo per entry, and hands the outcome back through
 * RefreshHandler, which either installs the adapter or just hides the progress bar. The
 * saveFileInfos field is shared by the task's completion, the handler and the item click listener,
 * so rows only exist once the success message has run.
 */
package com.evroren.mischiefphoto;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evroren.mischiefphoto.adapter.SavedFilesAdapter;
import com.evroren.mischiefphoto.domain.SavedFileInfo;
import com.evroren.mischiefphoto.util.MyAD;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SavedFilesActivity extends Activity {
	
	/**
	 * Result strings returned by doInBackground and the message codes RefreshHandler switches on;
	 * onPostExecute maps each string to one code.
	 */
	private final static String GETFILESERRORSTR = "false";
	private final static String GETFILESSUCCESSSTR = "success";
	private final static int GETFILESERRORINT = 1;
	private final static int GETFILESSUCCESSINT = 2;
	
	private Button buttonBack;
	
	private ListView listView;
	
	private LinearLayout layoutProgressBar;
	
	private RelativeLayout adLayout;
	
	private RefreshHandler refreshHandler;
	
	private List<SavedFileInfo> saveFileInfos;
	
	private SavedFilesAdapter savedFilesAdapter;
	
	private MyAD myAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_savedfiles);
		
		// Created on the main thread in onCreate, so its messages are handled on the UI thread
		// where views may be touched.
		refreshHandler = new RefreshHandler();
		
		getAllViews();
		
		// Must run before myAd.showAD below, because initDatas is where myAd is constructed.
		initDatas();
		
		initViewsListener();
		
		myAd.showAD();
	}
	
	@Override  
    protected void onResume() {  
        MobclickAgent.onResume(this);  
        super.onResume();  
    }
  
	
	private void getAllViews() {
		buttonBack = (Button) findViewById(R.id.button_back_savedfiles);
		adLayout = (RelativeLayout) findViewById(R.id.adlayout_savedfiles);
		listView = (ListView) findViewById(R.id.listview_savedfiles);
		layoutProgressBar = (LinearLayout) findViewById(R.id.layout_progressbar_savedfiles);
	}

	private void initViewsListener() {
		buttonBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				SavedFileInfo savedFileInfo = saveFileInfos.get(position);
				if (savedFileInfo != null) {
					Intent intent = new Intent();
					intent.setClass(SavedFilesActivity.this, SavedFileDetailActivity.class);
					Bundle bundle = new Bundle();
					// Sent under the key SavedFileDetailActivity reads back; SavedFileInfo goes
					// into the bundle as a Serializable.
					bundle.putSerializable("SavedFileInfo", savedFileInfo);
					intent.putExtras(bundle);
					startActivity(intent);
					overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				}
			}
		});
	}

	private void initDatas() {
		// If storage is not mounted or the folder cannot be created, the screen finishes without
		// scanning; myAd is still built afterwards because onCreate calls showAD regardless.
		boolean isDirExist = createDirs();
		if (!isDirExist) {
			finish();
			overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
		} else {
			//获取文件列表
			new SavedFilesAsync().execute("");
		}

		myAd = new MyAD(this, R.id.adlayout_savedfiles);
	}

	private boolean createDirs() {
		boolean isDirExist = true;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			File file = new File(sdCardPath + "/MischiefPhoto/images");
			// mkdirs is only attempted when the folder is missing; an existing folder counts as
			// success, and a failed mkdirs returns false.
			if (!file.exists()) {
				isDirExist = file.mkdirs();
			}
		} else {
			isDirExist = false;
			showToast("SDCard不存在", Toast.LENGTH_SHORT);
		}
		return isDirExist;
	}

	class SavedFilesAsync  extends AsyncTask<String, String, String> {
		List<SavedFileInfo> savedFileInfosAsync;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// Runs on a worker thread; the list stays in a task field and reaches the activity
			// only in onPostExecute on the UI thread.
			savedFileInfosAsync = getSavedFiles();
			return savedFileInfosAsync == null ? GETFILESERRORSTR : GETFILESSUCCESSSTR;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.equals(GETFILESERRORSTR)) {
				// Both outcomes go through the handler with a 100 ms delay; on error saveFileInfos
				// is left untouched and no adapter is set.
				refreshHandler.sleep(GETFILESERRORINT, 100);
			} else {
				// Assigned before the success message is posted, so the handler builds the adapter
				// from the freshly scanned list.
				saveFileInfos = savedFileInfosAsync;
				refreshHandler.sleep(GETFILESSUCCESSINT, 100);
			}
		}
	}

	private List<SavedFileInfo> getSavedFiles() {
		List<SavedFileInfo> saveFileInfos = new ArrayList<SavedFileInfo>();
		String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		File file = new File(sdCardPath + "/MischiefPhoto/images");
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			// An empty folder or a failed listing is reported as null, the same as a missing
			// folder, so the screen shows no list rather than an empty adapter.
			if (files == null || files.length == 0) {
				saveFileInfos = null;
			} else {
				for (int i = 0; i < files.length; i++) {
					String name = files[i].getName();
					// Each entry gets a date-only modification stamp in yyyy-MM-dd form with no
					// time of day, and a size string with units from Formatter.
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
					Date date = new Date(files[i].lastModified());
					String time = dateFormat.format(date);
					String size = Formatter.formatFileSize(this, files[i].length());
					
					SavedFileInfo savedFileInfo = new SavedFileInfo();
					savedFileInfo.setName(name);
					savedFileInfo.setTime(time);
					savedFileInfo.setSize(size);
					// The path is rebuilt from the folder path and the name, so an entry named
					// a.jpg becomes <sdcard>/MischiefPhoto/images/a.jpg, the path the detail
					// screen decodes.
					savedFileInfo.setLocalPath(file.getAbsolutePath() + "/" + name);
					
					saveFileInfos.add(savedFileInfo);
					
					Log.e("mytest", "name=" + name + ", time=" + time + ", size=" + size);
				}
			}
		} else {
			saveFileInfos = null;
		}
		return saveFileInfos;
	}
	
	private void showToast(String text, int time) {
		Toast.makeText(SavedFilesActivity.this,  
				text, time).show(); 
	}
	
	@Override
	protected void onDestroy() {
		saveFileInfos = null;
		super.onDestroy();
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        boolean result = false;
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
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	class RefreshHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			// On success the adapter gets the list and a reference to the ListView, then the
			// spinner is hidden.
			case GETFILESSUCCESSINT:
				savedFilesAdapter = new SavedFilesAdapter(SavedFilesActivity.this, saveFileInfos);
				savedFilesAdapter.setListView(listView);
				listView.setAdapter(savedFilesAdapter);
				layoutProgressBar.setVisibility(View.GONE);
				break;

			case GETFILESERRORINT:
				layoutProgressBar.setVisibility(View.GONE);
				break;
			}
		}

		// Replaces any pending message of this kind and posts it after the delay
		public void sleep(int id, long delayMillis) {
			this.removeMessages(id);
			// obtainMessage takes a pooled Message aimed at this handler with what set to id.
			sendMessageDelayed(obtainMessage(id), delayMillis);
		}
	}
}
