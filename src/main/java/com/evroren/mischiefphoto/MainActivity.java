/*
 * Runs a one-screen photo decoration flow: the user picks a photo from the gallery or the camera,
 * the decoded bitmap goes to a FinalView, and four mode tabs switch between adjusting the photo
 * (rotate, scale, reset) and placing an overlay chosen from one of three asset lists in a
 * horizontal gallery. currentChoices holds the active mode; changeChoicesBg is the one place that
 * sets it, and it is passed to myView so each overlay pick lands on that mode's layer. Saving
 * renders the view to a numbered PNG under external storage, and a delayed Handler message carries
 * out the follow-up chosen in the save dialog. The back key reads the view's saved flag to choose
 * between a plain exit prompt and one that offers to save first.
 */
package com.evroren.mischiefphoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.evroren.mischiefphoto.adapter.GalleryAdapter;
import com.evroren.mischiefphoto.util.DisplayUtil;
import com.evroren.mischiefphoto.util.MyAD;
import com.evroren.mischiefphoto.view.FinalView;
import com.mobclick.android.MobclickAgent;
import com.ixvivel.IUpdateListener;
import com.ixvivel.TheConnect;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {
	private static final String SAVESUCCESS="true";
	/**
	 * Sentinel returned by saveImage on any failure; every other return value is the base name of
	 * the file just written, so callers compare against this string.
	 */
	private static final String SAVEERROR="false";
	/**
	 * Mode ids for the four tabs. CHOICESONE is photo adjustment; TWO, THREE and FOUR choose which
	 * asset list feeds the gallery (noseList, hairList, beardList). The values are only compared
	 * for equality and passed on to myView.
	 */
	private static final int CHOICESFOUR=41;
	private static final int CHOICESTHREE=40;
	private static final int CHOICESTWO=39;
	private static final int CHOICESONE=38;
	/**
	 * Request codes for startActivityForResult; onActivityResult uses them to choose the handler.
	 */
	private static final int FROMCAMERA=42;
	private static final int FROMPHOTOVIEW=43;
	/**
	 * Active mode. Gallery clicks pass it to myView so the chosen asset goes on the right layer.
	 */
	public int currentChoices=CHOICESONE;
	private View viewTitle,viewMainChoices,viewFirstIn;
	private Button buttonMyPict,buttonChangePict,buttonSavePict;
	private Button buttonRotateLeft,buttonRotateRight,buttonScaleUp,buttonScaleDown,buttonReset;
	private TextView textViewChoicesOne,textViewChoicesTwo,textViewChoicesThree,textViewChoicesFour;
	private ImageView imageViewCamera,imageViewPhotoview;
	private FinalView myView;
	private LinearLayout layoutItemChoices,viewItemChoicesOne,viewItemChoicesOthers;
	private PopupWindow popWindow;
	/**
	 * MediaStore row created in showCamera before the camera starts. handleFromCamera reads the
	 * file path back from this row, not from the result intent.
	 */
	private Uri photoUri;
	private LayoutInflater inflater;
	/**
	 * Decoded source photo. Null or recycled means no photo is loaded, and the tab listener checks
	 * for that before it leaves mode one.
	 */
	private Bitmap currentPhoto;
	/**
	 * Filled by getAllNames. Index 0 of each list is the img_no.png entry, which clears the layer
	 * instead of loading an asset.
	 */
	private List<String> noseList=new ArrayList<String>();
	private List<String> hairList=new ArrayList<String>();
	private List<String> beardList=new ArrayList<String>();
	private Gallery galleryOthers;
	private GalleryAdapter galleryAdapter;
	private LinearLayout layoutButtons;
	private int screenWidth=0,screenHeight=0;
	private RefreshHandler refreshHandler;
	private int currentGallerySelection=0;
	private int count=0;
	private Display display;
	private MyAD myAD;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		display=getWindowManager().getDefaultDisplay();
		screenWidth=display.getWidth();
		screenHeight=display.getHeight();
		setContentView(R.layout.main);
		MobclickAgent.onError(this);
		initUpdateInterface();
		refreshHandler=new RefreshHandler();
		// Screen width in hundreds of pixels, rounded down; for example, a 480 px wide display
		// gives 4.
		count=screenWidth/100;
		// Order matters: getAllViews fills the view fields that initAllDatas and initViewsListener
		// use, and myAD is only created in initAllDatas, so showAD must come after it.
		getAllViews();
		initAllDatas();
		initViewsListener();
		myAD.showAD();
		initRecommend();
	}

	/**
	 * @Title: initRecommend 
	 * @Description: 推荐界面
	 * @return void
	 */
	private void initRecommend()
	{
		// The recommendation link shows only when the TheConnect instance reports that ads may be
		// shown; a click opens its offers screen.
		TextView tvRecommend =(TextView) findViewById(R.id.tv_recommend);
		if(TheConnect.getInstance(this).isShowAd()){
			tvRecommend.setVisibility(View.VISIBLE);
		}else{
			tvRecommend.setVisibility(View.GONE);
		}
		tvRecommend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TheConnect.getInstance(MainActivity.this).showAppOffers(MainActivity.this, false);
			}
		});
	}
	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}
	private void getAllViews()
	{
		// The inflater is kept for the change-photo popup and dialog, which inflate their layouts
		// on demand.
		inflater=LayoutInflater.from(this);
		viewTitle=findViewById(R.id.layout_title_main);
		viewMainChoices=findViewById(R.id.layout_mainchoices_main);
		viewFirstIn=findViewById(R.id.layout_firstin_main);
		
		// Title and mode-tab widgets are looked up inside their own container views, not from the
		// activity root.
		buttonMyPict=(Button)viewTitle.findViewById(R.id.button_mypict_main);
		buttonChangePict=(Button)viewTitle.findViewById(R.id.button_changepict_main);
		buttonSavePict=(Button)viewTitle.findViewById(R.id.button_savepict_main);
		
		textViewChoicesOne=(TextView)viewMainChoices.findViewById(R.id.textview_mainchoices_one_main);
		textViewChoicesTwo=(TextView)viewMainChoices.findViewById(R.id.textview_mainchoices_two_main);
		textViewChoicesThree=(TextView)viewMainChoices.findViewById(R.id.textview_mainchoices_three_main);
		textViewChoicesFour=(TextView)viewMainChoices.findViewById(R.id.textview_mainchoices_four_main);
		
		imageViewCamera=(ImageView)viewFirstIn.findViewById(R.id.img_camera);
		imageViewPhotoview=(ImageView)viewFirstIn.findViewById(R.id.img_photoview);
		
		myView=(FinalView)findViewById(R.id.myview_main);
		layoutItemChoices=(LinearLayout)findViewById(R.id.layout_itemchoices_main);
		viewItemChoicesOne=(LinearLayout)findViewById(R.id.layout_itemchoices_one);
		viewItemChoicesOthers=(LinearLayout)findViewById(R.id.layout_itemchoices_others);
		layoutButtons=(LinearLayout)viewItemChoicesOne.findViewById(R.id.layout_buttons);
		galleryOthers=(Gallery) viewItemChoicesOthers.findViewById(R.id.gallery_others);
		buttonRotateLeft=(Button)viewItemChoicesOne.findViewById(R.id.rotate_left_itemchoices_one);
		buttonRotateRight=(Button)viewItemChoicesOne.findViewById(R.id.rotate_right_itemchoices_one);
		buttonScaleUp=(Button)viewItemChoicesOne.findViewById(R.id.scale_up_itemchoices_one);
		buttonScaleDown=(Button)viewItemChoicesOne.findViewById(R.id.scale_down_itemchoices_one);
		buttonReset=(Button)viewItemChoicesOne.findViewById(R.id.reset_itemchoices_one);
		// Fixes the adjustment button row at 50 dp, converted through DisplayUtil.dip2px, and
		// fills the parent's width.
		layoutButtons.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				DisplayUtil.dip2px(this, 50.0F)));
	}
	private void initAllDatas()
	{
		// Until a photo is loaded, the editing panel and the change and save buttons stay hidden.
		// The photo handlers reveal them after a successful decode.
		myAD=new MyAD(this,R.id.adlayout_main);
		layoutItemChoices.setVisibility(View.GONE);
		buttonChangePict.setVisibility(View.GONE);
		buttonSavePict.setVisibility(View.GONE);
		// Fills the three asset lists before any mode switch can build a GalleryAdapter from them.
		getAllNames();
		// Starts in mode one, which also sends the initial mode to myView.changeHandleState.
		changeChoicesBg(CHOICESONE);
	}
	private void initViewsListener()
	{
		// Each view gets its own listener instance, and each listener picks its action from the
		// clicked view's id.
		textViewChoicesOne.setOnClickListener(new TextViewListener());
		textViewChoicesTwo.setOnClickListener(new TextViewListener());
		textViewChoicesThree.setOnClickListener(new TextViewListener());
		textViewChoicesFour.setOnClickListener(new TextViewListener());
		imageViewCamera.setOnClickListener(new ImageViewListener());
		imageViewPhotoview.setOnClickListener(new ImageViewListener());
		buttonChangePict.setOnClickListener(new ButtonListener());
		buttonMyPict.setOnClickListener(new ButtonListener());
		buttonSavePict.setOnClickListener(new ButtonListener());
		buttonRotateLeft.setOnClickListener(new ButtonListener());
		buttonRotateRight.setOnClickListener(new ButtonListener());
		buttonScaleUp.setOnClickListener(new ButtonListener());
		buttonScaleDown.setOnClickListener(new ButtonListener());
		buttonReset.setOnClickListener(new ButtonListener());
		galleryOthers.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Position 0 is the img_no.png entry that every list starts with, so it removes
				// the current layer's bitmap.
				if(position==0)
				{
					myView.setBitmapToNull(currentChoices);
				}
				else
				{

                    // Any new overlay marks the picture as unsaved, so the back key will offer to
                    // save and the save button will write again.
                    myView.setIsBitmapSaved(false);
					// Reads names from whichever adapter changeChoicesBg last installed, so the
					// position matches the list shown for the current mode.
					List<String> names=((GalleryAdapter)galleryOthers.getAdapter()).getList();
					Log.e("mytest", names.get(position)+"------id="+position);
					try {
						// Names are paths inside the APK assets. If opening fails with an
						// IOException, setBitmap is skipped and a toast is shown.
						InputStream in =getResources().getAssets().open(names.get(position));
						Bitmap bitmap=BitmapFactory.decodeStream(in);
						myView.setBitmap(bitmap, currentChoices);
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
						showToast("获取装饰品失败", Toast.LENGTH_SHORT);
					}
				}
			}
			
		});
	}
	/**
	 * name is the base name that saveImage returned. The directory is rebuilt the same way
	 * saveImage builds it, so the message shows where the .png was written.
	 */
	private void showSaveSuccessDialog(String name)
	{
		File saveFile=Environment.getExternalStorageDirectory();
		java.lang.String absolutePath=saveFile.getAbsolutePath();
		String path=absolutePath+"/MischiefPhoto/images";
		String title="温馨提示";
		String message="保存成功,图片已保存到：\n"+path+"/"+name+".png";
		String textLeftButton="浏览照片";
		String textMiddleButton="重新制作";
		String textRightButton="返回修改";
		// Positive posts message 2 (open the saved-files screen) and neutral posts message 1
		// (reset to the pick-a-photo screen), each through refreshHandler with a 100 ms delay.
		// Negative only closes the dialog, so editing continues.
		AlertDialog savedDialog=new AlertDialog.Builder(MainActivity.this).setTitle(title).setMessage(message)
		.setPositiveButton(textLeftButton,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				refreshHandler.sleep(2,100);
			}
		})
		.setNeutralButton(textMiddleButton,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				refreshHandler.sleep(1,100);
			}
		})
		.setNegativeButton(textRightButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		})
		.create();
		savedDialog.show();
	}
	private void changePicture()
	{
		// Goes back to the first-run picker screen and frees the old photo's pixels. After
		// recycle, the tab listener treats the photo as absent.
		viewFirstIn.setVisibility(View.VISIBLE);
		layoutItemChoices.setVisibility(View.GONE);
		buttonChangePict.setVisibility(View.GONE);
		buttonSavePict.setVisibility(View.GONE);
		if(currentPhoto!=null&&!currentPhoto.isRecycled())
		{
			currentPhoto.recycle();
		}
	}
	/**
	 * Stores the mode and highlights only that mode's tab. For modes two to four it builds a fresh
	 * GalleryAdapter over that mode's list.
	 */
	private void changeChoicesBg(int currentId)
	{
		currentChoices=currentId;
		if(currentId==CHOICESONE)textViewChoicesOne.setBackgroundResource(R.drawable.bg_button_selected_all);
		else textViewChoicesOne.setBackgroundResource(R.drawable.bg_button_unselected_all);
		if(currentId==CHOICESTWO)
		{
			galleryAdapter=null;
			galleryAdapter=new GalleryAdapter(this, noseList);
			galleryOthers.setAdapter(galleryAdapter);
			textViewChoicesTwo.setBackgroundResource(R.drawable.bg_button_selected_all);
		}
		else textViewChoicesTwo.setBackgroundResource(R.drawable.bg_button_unselected_all);
		
		if(currentId==CHOICESTHREE)
		{
			galleryAdapter=null;
			galleryAdapter=new GalleryAdapter(this, hairList);
			galleryOthers.setAdapter(galleryAdapter);
			textViewChoicesThree.setBackgroundResource(R.drawable.bg_button_selected_all);
		}
		else textViewChoicesThree.setBackgroundResource(R.drawable.bg_button_unselected_all);
		
		if(currentId==CHOICESFOUR)
		{
			galleryAdapter=null;
			galleryAdapter=new GalleryAdapter(this, beardList);
			galleryOthers.setAdapter(galleryAdapter);
			textViewChoicesFour.setBackgroundResource(R.drawable.bg_button_selected_all);
		}
		else textViewChoicesFour.setBackgroundResource(R.drawable.bg_button_unselected_all);
		
		// Mode one shows the rotate and scale panel. The other modes show the asset gallery and
		// make the change and save buttons visible.
		if(currentId!=CHOICESONE)
		{
			buttonChangePict.setVisibility(View.VISIBLE);
			buttonSavePict.setVisibility(View.VISIBLE);
			viewItemChoicesOne.setVisibility(View.GONE);
			viewItemChoicesOthers.setVisibility(View.VISIBLE);
		}
		else
		{
			viewItemChoicesOne.setVisibility(View.VISIBLE);
			viewItemChoicesOthers.setVisibility(View.GONE);
		}
		// The mode is passed to myView on every switch, including the reset to mode one after a
		// new photo loads.
		myView.changeHandleState(currentId);
		// Gallery selection index 2 is set on every call, even in mode one, where the gallery is
		// hidden.
		galleryOthers.setSelection(2);
	}
	/**
	 * A tab switches mode only if it differs from the current mode and a usable photo exists;
	 * otherwise a toast asks the user to pick a photo. The break inside the braces leaves the
	 * switch before changeChoicesBg runs.
	 */
	class TextViewListener implements android.view.View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			switch(v.getId())
			{
				case R.id.textview_mainchoices_one_main:
					if(currentChoices!=CHOICESONE)
					{
						if(currentPhoto==null||currentPhoto.isRecycled()){showToast("请选择一张照片", Toast.LENGTH_SHORT);break;}
						changeChoicesBg(CHOICESONE);
					}
					break;
				case R.id.textview_mainchoices_two_main:
					if(currentChoices!=CHOICESTWO)
					{
						if(currentPhoto==null||currentPhoto.isRecycled()){showToast("请选择一张照片", Toast.LENGTH_SHORT);break;}
						changeChoicesBg(CHOICESTWO);
					}
					break;
				case R.id.textview_mainchoices_three_main:
					if(currentChoices!=CHOICESTHREE)
					{
						if(currentPhoto==null||currentPhoto.isRecycled()){showToast("请选择一张照片", Toast.LENGTH_SHORT);break;}
						changeChoicesBg(CHOICESTHREE);
					}
					break;
				case R.id.textview_mainchoices_four_main:
					if(currentChoices!=CHOICESFOUR)
					{
						if(currentPhoto==null||currentPhoto.isRecycled()){showToast("请选择一张照片", Toast.LENGTH_SHORT);break;}
						changeChoicesBg(CHOICESFOUR);
					}
					break;
				default:break;
			}
		}
	}
	/**
	 * Routes the two first-run images to the gallery picker or the camera.
	 */
	class ImageViewListener implements android.view.View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			switch(v.getId())
			{
				case R.id.img_photoview:
					showPhotoview();
					break;
				case R.id.img_camera:
					showCamera();
					break;
				default:break;
			}
		}
	}
	private void showCamera()
	{
		// Inserting an empty row into the external images table yields a content Uri, and the
		// camera writes its output there. The Uri is kept in photoUri for handleFromCamera.
		Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ContentValues values = new ContentValues();
        photoUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intentCamera, FROMCAMERA);
	}
	private void showPhotoview()
	{
		Intent intentPhotoview = new Intent();
		intentPhotoview.setType("image/*");
		intentPhotoview.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intentPhotoview, FROMPHOTOVIEW);
	}
	
	/**
	 * Status 0 shows the update dialog. Status 1 shows the bind dialog only when binding is
	 * enabled. Other codes are ignored.
	 */
	private void initUpdateInterface() {
		TheConnect.getInstance(this).update(this, new IUpdateListener() {
            @Override
            public void onUpdateReturned(int updateStatusCode) {
                switch (updateStatusCode) {
                case 0:// 有更新
                    TheConnect.getInstance(getApplicationContext()).showUpdateDialog(MainActivity.this);
                    break;
                case 1:// 有绑定
                	if(TheConnect.getInstance(MainActivity.this).isBindEnable())
                	{
                		TheConnect.getInstance(getApplicationContext()).showBindDialog(MainActivity.this);
                	}
                    break;
                default:
                    break;
                }
            }
        });
	}
	
	/**
	 * Builds a drop-down below view with gallery and camera entries. Each entry dismisses the
	 * window before it starts its action.
	 */
	private void showPopWindow(View view)
	{
		View popupView = inflater.inflate(R.layout.popwindow_changepict,null);
		LinearLayout linearLayoutPhotoview=(LinearLayout)popupView.findViewById(R.id.layoutone_popwindow);
		LinearLayout linearLayoutCamera=(LinearLayout)popupView.findViewById(R.id.layouttwo_popwindow);
		popWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		// Outside touches close the window in two ways: through outside-touchable, and through the
		// ACTION_OUTSIDE check in the touch listener below.
		popWindow.setOutsideTouchable(true);
		popWindow.showAsDropDown(view);
		// The animation style is set after the window is already showing, so update() is called to
		// apply it to the shown window.
		popWindow.setAnimationStyle(R.style.popAnimation);
		popWindow.update();
		popWindow.setTouchable(true);
		popWindow.setFocusable(true);
		popWindow.getContentView().setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
					popWindow.dismiss();
				return false;
				}
		});
		linearLayoutPhotoview.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				popWindow.dismiss();
				showPhotoview();
			}
		});
		linearLayoutCamera.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				popWindow.dismiss();
				showCamera();
			}
		});
	}
	
	/**
	 * Offers the same two choices as showPopWindow, but in a dialog, reusing the same layout ids
	 * in dialog_changepict. The dialog is final so each click listener can dismiss it before it
	 * launches the picker or camera.
	 */
	private void showChangePhotoDialog()
	{
		String title="请选择操作方式";
		View dialogView=inflater.inflate(R.layout.dialog_changepict, null);
		LinearLayout linearLayoutPhotoview=(LinearLayout)dialogView.findViewById(R.id.layoutone_popwindow);
		LinearLayout linearLayoutCamera=(LinearLayout)dialogView.findViewById(R.id.layouttwo_popwindow);
		final AlertDialog changePictDialog=new AlertDialog.Builder(this).setTitle(title)
		.setView(dialogView)
		.create();
		changePictDialog.show();
		
		linearLayoutPhotoview.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				changePictDialog.dismiss();
				showPhotoview();
			}
		});
		linearLayoutCamera.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				changePictDialog.dismiss();
				showCamera();
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK, such as a cancelled camera or picker, shows a retry
		// toast. An OK result with an unknown request code shows an error toast instead.
		if (resultCode == RESULT_OK){
			switch (requestCode)
			{
				case FROMCAMERA:// 生成从照相机获取的图片
					handleFromCamera();
					break;
				case FROMPHOTOVIEW:
					handleFromPhotoview(data);
					break;
				default:
					showToast("操作不正确", Toast.LENGTH_SHORT);
					break;
			}
		}
		else {showToast("获取图片失败，请重试", Toast.LENGTH_SHORT);}
		super.onActivityResult(requestCode, resultCode, data);
	}
	private void handleFromCamera()
	{
		// Queries the photoUri row, reads the file path from its DATA column and decodes that
		// file.
		ContentResolver resolver = this.getContentResolver();
        ContentValues values = new ContentValues();
        // If photoUri is null, a fresh empty row is inserted so the query still has a Uri to run
        // against.
        if(photoUri==null)
        {
	        photoUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        Cursor cursor = resolver.query(photoUri, null, null, null, null);
        String path=null;
        
        try
        {
	        if (cursor != null) 
	        {  
	        	// Only the first row is read; the Uri points at a single image row.
	        	cursor.moveToFirst();
	        	path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
	            Bitmap photo=BitmapFactory.decodeFile(path);
	            if(photo==null){showToast("获取照相机图片失败", Toast.LENGTH_SHORT);Log.e("error", "解析照相机图片失败");}
	            else
	            {
	            	currentPhoto=photo;
	            	Log.e("error", "解析照相机图片成功");
                    // Mode one is set first so the editor opens on the adjustment panel.
                    // destroyView then clears the previous picture's state before initView takes
                    // the new photo.
                    changeChoicesBg(CHOICESONE);
                    myView.destroyView();
	            	myView.initView(this,currentPhoto);
		            // Swaps the first-run screen for the editor and shows the change and save
		            // buttons.
		            layoutItemChoices.setVisibility(View.VISIBLE);
		            viewFirstIn.setVisibility(View.GONE);
		            buttonChangePict.setVisibility(View.VISIBLE);
		            buttonSavePict.setVisibility(View.VISIBLE);
	            }
	            cursor.close();
	        } 
	        else{Log.e("error", "获取照相机图片失败");showToast("获取照相机图片失败",Toast.LENGTH_SHORT);}
        }
        catch(Exception e)
        {
        	Log.e("error", "获取照相机图片出现异常");
        	showToast("获取照相机图片失败", Toast.LENGTH_SHORT);
            cursor.close();
        	e.printStackTrace();
        }
	}
	private void handleFromPhotoview(Intent data)
	{
		// Called only when the picker returned RESULT_OK, which is the case where data carries the
		// chosen Uri.
		Uri uri = data.getData();
		Log.e("uri", uri.toString());
		ContentResolver cr = this.getContentResolver();
		try {
			// The whole stream is decoded and closed before the result is checked; a null bitmap
			// means the content could not be decoded as an image.
			InputStream in = cr.openInputStream(uri);
			Bitmap photo = BitmapFactory.decodeStream(in);
			in.close();
			if(photo==null){Log.e("error", "解析本地图片失败");showToast("获取本地图片失败", Toast.LENGTH_SHORT);}
			else
			{
				currentPhoto = photo;
				Log.e("error", "解析本地图片成功");

                // Same sequence as the camera path: mode one first, then the view is rebuilt, then
                // the editor is shown.
                changeChoicesBg(CHOICESONE);

                myView.destroyView();
				myView.initView(this,currentPhoto);
				layoutItemChoices.setVisibility(View.VISIBLE);
				viewFirstIn.setVisibility(View.GONE);
				buttonChangePict.setVisibility(View.VISIBLE);
				buttonSavePict.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("error", "解析本地图片出现异常");
			showToast("获取本地图片失败", Toast.LENGTH_SHORT);
		}
	}
	/**
	 * Copies a stream into a byte array in 1 KB chunks and closes it, returning null on any
	 * exception. For example, a 2500-byte stream reads 1024, 1024 and 452 bytes, then -1 ends the
	 * loop.
	 */
	public static byte[] readInputStream(InputStream inStream)
	{
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = null;  
		try {
		    buffer = new byte[1024];  
		    int len = 0;
		    while ((len = inStream.read(buffer)) != -1) {  
		    	outStream.write(buffer, 0, len);
		    }  
		    inStream.close();
		    buffer = outStream.toByteArray();
        } catch (Exception e) {
        	return null;
        }  
		return buffer;
	}
	/**
	 * Shown when the picture is already saved. Confirm finishes the activity; cancel does nothing.
	 */
	private void showExitDialog()
	{
		String title="温馨提示";
		String message="确定退出吗？";
		String textLeftButton="确定";
		String textRightButton="取消";
		AlertDialog savedDialog=new AlertDialog.Builder(MainActivity.this).setTitle(title).setMessage(message)
		.setPositiveButton(textLeftButton,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) { 
				MainActivity.this.finish();
			}
		})
		.setNegativeButton(textRightButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		})
		.create();
		savedDialog.show();
	}
    /**
     * Shown when the view reports unsaved work. Save writes on the UI thread and finishes whether
     * or not the write succeeded; Exit finishes without saving; Back only closes the dialog.
     */
    private void showExitConfirmDialog()
    {
        String title="温馨提示";
        String message="图片还未保存\n是否保存再退出？";
        String textLeftButton="保存";
        String textMiddleButton="退出";
        String textRightButton="返回";
        AlertDialog exitDialog=new AlertDialog.Builder(MainActivity.this).setTitle(title).setMessage(message)
        .setPositiveButton(textLeftButton,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Bitmap bitmap=myView.getBitmapForSave();
                // Starting at number 1 picks the first free mischiefPhotoN.png, the same naming
                // the save button uses.
                String result=saveImage(bitmap,"mischiefPhoto",1);
                if(!result.equals(SAVEERROR))
                {
                    showToast("保存成功",Toast.LENGTH_SHORT);
                    myView.setIsBitmapSaved(true);
                }
                else
                {
                    showToast("保存失败",Toast.LENGTH_SHORT);
                }
                if(bitmap!=null&&!bitmap.isRecycled())
                {
                    // The rendered bitmap is recycled once it has been written.
                    bitmap.recycle();
                }
                MainActivity.this.finish();
            }
        })
        .setNeutralButton(textMiddleButton,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainActivity.this.finish();
            }
        })
        .setNegativeButton(textRightButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        })
        .create();
        exitDialog.show();
    }
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
				// Back is consumed in both branches, so the activity only closes through a dialog
				// button. Every other key falls through to the default handling.
				if(keyCode==KeyEvent.KEYCODE_BACK){
					if(myView!=null&&myView.getIsBitmapSaved())
					{
						showExitDialog();
					}
                    else
                    {
                        showExitConfirmDialog();
                    }
					return true;
				}else{
					return super.onKeyDown(keyCode, event);
				}
	}
	
	@Override
	protected void onDestroy() {
		// The push ad request is made before super.onDestroy.
		doPushAd();
		super.onDestroy();
	}
	/**
	 * Requests a push ad unless the channel value in the manifest meta-data equals c10. Any
	 * exception, including missing meta-data, still leads to the request.
	 */
	private void doPushAd() {
	        try {
			ApplicationInfo ai = getPackageManager()
					.getApplicationInfo(getPackageName(),
							PackageManager.GET_META_DATA);
			String ApkSDK_KEY = (String) ai.metaData.get("UMENG_CHANNEL");
			// 渠道 c10 不获取推送广告
			if (!ApkSDK_KEY.equals("c10")) {
				TheConnect.getInstance(getApplicationContext()).getPushAd();
			}
		} catch (Exception e) {
			TheConnect.getInstance(getApplicationContext()).getPushAd();
		}
    }
	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
	/**
	 * Handles the title buttons and the adjustment buttons by view id; each adjustment button
	 * forwards to the matching myView call.
	 */
	class ButtonListener implements android.view.View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			switch(v.getId())
			{
				case R.id.rotate_left_itemchoices_one:
					if(myView!=null)
					{
						myView.rotateLeft();
					}
					break;
				case R.id.rotate_right_itemchoices_one:
					if(myView!=null)
					{
						myView.rotateRight();
					}
					break;
				case R.id.scale_up_itemchoices_one:
					if(myView!=null)
					{
						myView.scaleUp();
					}
					break;
				case R.id.scale_down_itemchoices_one:
					if(myView!=null)
					{
						myView.scaleDown();
					}
					break;
				case R.id.reset_itemchoices_one:
					if(myView!=null)
					{
						myView.reset();
					}
					break;
				case R.id.button_mypict_main:
					Intent intent=new Intent();
					intent.setClass(MainActivity.this, SavedFilesActivity.class);
					MainActivity.this.startActivity(intent);
					MainActivity.this.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
					break;
				case R.id.button_changepict_main:
					showChangePhotoDialog();
					break;
				case R.id.button_savepict_main:
					// No new file is written while the view reports that the current picture is
					// already saved.
					if(myView!=null&&myView.getIsBitmapSaved())
					{
						showToast("图片已保存", Toast.LENGTH_SHORT);
					}
					else
					{
						showToast("正在保存图片....", Toast.LENGTH_SHORT);
						// Saving runs on a new thread that prepares its own Looper, so the toast
						// and dialog created there have a looper. Looper.loop() then keeps this
						// thread running to serve them.
						new Thread(new Runnable(){
							@Override
							public void run() {
								Looper.prepare();
								Bitmap bitmap=myView.getBitmapForSave();
								// Number 1 makes saveImage step through mischiefPhoto1.png,
								// mischiefPhoto2.png and so on until it finds a name that is not
								// taken.
								String result=saveImage(bitmap,"mischiefPhoto",1);
								if(!result.equals(SAVEERROR))
								{
									myView.setIsBitmapSaved(true);
									showSaveSuccessDialog(result);
								}
								else
								{
									showToast("保存失败", Toast.LENGTH_SHORT);
								}
								// The rendered bitmap is recycled once the write finishes, whether
								// the save succeeded or failed.
								if(bitmap!=null&&!bitmap.isRecycled())
								{
									bitmap.recycle();
								}
								Looper.loop();
							}
						}).start();
					}
					break;
				default:break;
			}
		}
	}
	private void showToast(String content,int showTime)
	{
		Toast.makeText(MainActivity.this, content, showTime).show();
	}
	/**
	 * Writes bitmap as a PNG into MischiefPhoto/images under the external storage directory and
	 * returns the base file name. It returns SAVEERROR if storage is not mounted or any step
	 * throws.
	 */
	private String saveImage(Bitmap bitmap,String name,int number)
	{
		String result;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			File saveFile=Environment.getExternalStorageDirectory();
			java.lang.String absolutePath=saveFile.getAbsolutePath();
			String path=absolutePath+"/MischiefPhoto/images";
			File dir=new File(path);
			// Creates missing parent folders on the first save.
			if(!dir.exists()){dir.mkdirs();};
			String url;
			// Number 0 uses the plain name and overwrites any existing file. Any other number is
			// appended to the name, for example mischiefPhoto3.png.
			if(number==0)
			{
				url=path+"/"+name+".png";
			}
			else
			{
				url=path+"/"+name+number+".png";
			}
			Bitmap.CompressFormat format=Bitmap.CompressFormat.PNG;
			try {
				File file=new File(url);
				if(number==0)
				{
					if(!file.exists()){file.createNewFile();}
					FileOutputStream fos=new FileOutputStream(file);
					// PNG is lossless, so the quality argument of 100 has no effect on the output.
					bitmap.compress(format, 100, fos);
					fos.flush();
					fos.close();
					result=name;
				}
				else
				{
					// a numbered file that already exists makes it try the next number
					if(file.exists())
					{
						// Example: if mischiefPhoto1 and mischiefPhoto2 exist, the calls with 1
						// and 2 recurse, and the call with 3 writes mischiefPhoto3.png and returns
						// mischiefPhoto3.
						result=saveImage(bitmap,name,number+1);
					}
					else
					{
						FileOutputStream fos=new FileOutputStream(file);
						bitmap.compress(format, 100, fos);
						fos.flush();
						fos.close();
						// The returned name has no extension; showSaveSuccessDialog adds .png when
						// it builds its message.
						result=name+number;
					}
				}
	        }
			catch (Exception e)
	        {
	        	// Any exception from creating, compressing or closing the file is reported only as
	        	// SAVEERROR.
	        	result=SAVEERROR;
	        }
		}
		else
		{
			result=SAVEERROR;
		}
		return result;
	}
	/**
	 * Each list starts with img_no.png, which the gallery click treats as remove, followed by
	 * glasses1 to 63, hair1 to 22 and beard1 to 29. That gives list sizes of 64, 23 and 30.
	 */
	private void getAllNames()
	{
		int i=1;
		noseList.add("img_no.png");
		do
		{
			noseList.add("glasses"+i+".png");
			i++;
		}
		while(i<=63);
		i=1;
		hairList.add("img_no.png");
		do
		{
			hairList.add("hair"+i+".png");
			i++;
		}
		while(i<=22);
		i=1;
		beardList.add("img_no.png");
		do
		{
			beardList.add("beard"+i+".png");
			i++;
		}
		while(i<=29);
	}
	/**
	 * Created in onCreate, so its messages are handled on the UI thread, where dialog button
	 * actions can change views.
	 */
	class RefreshHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
				// Message 1 tears down the current picture and returns to the first-run screen in
				// mode one, with the editing controls hidden.
				case 1:
					myView.destroyView();
					changeChoicesBg(CHOICESONE);
					layoutItemChoices.setVisibility(View.GONE);
					viewFirstIn.setVisibility(View.VISIBLE);
					buttonChangePict.setVisibility(View.GONE);
					buttonSavePict.setVisibility(View.GONE);
					break;
				// Message 2 opens SavedFilesActivity with the same zoom transition the My Pictures
				// button uses.
				case 2:
					Intent intent=new Intent();
					intent.setClass(MainActivity.this, SavedFilesActivity.class);
					MainActivity.this.startActivity(intent);
                    MainActivity.this.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
					break;
				default:
					break;
			}
		}
		/**
		 * Does not block. It drops any pending message with the same what and posts a new one
		 * after delayMillis, so repeated taps within the delay collapse into a single action.
		 */
		public void sleep(int what,long delayMillis)
		{
			this.removeMessages(what);
			Message msg = obtainMessage(what);
			sendMessageDelayed(msg, delayMillis);
		}
	}
}
