package com.evroren.mischiefphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.RelativeLayout;

import com.evroren.mischiefphoto.view.FinalView;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {
	/**
	 * The colour makePicture(String) draws, so a pixel of this colour means the photo is there.
	 */
	private static final int PHOTO = Color.rgb(200, 150, 100);

	private View view(Activity activity, int id) {
		return activity.findViewById(id);
	}

	/** Picks a picture from the gallery, as the user does on the first screen. */
	private MainActivity withPhoto() throws Exception {
		MainActivity activity = start();
		view(activity, R.id.img_photoview).performClick();
		// The gallery pick is started for a result and answered with a file uri.
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(makePicture("gallery.png"))));
		return activity;
	}

	private Bitmap picture(MainActivity activity) {
		return ((FinalView) view(activity, R.id.myview_main)).getBitmapForSave();
	}

	private File saved(int number) {
		return new File(Environment.getExternalStorageDirectory(), "MischiefPhoto/images/mischiefPhoto" + number + ".png");
	}

	private void pressBack(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Runs what the click posted to the main thread.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
	}

	@Test
	public void startShowsFirstScreen() {
		MainActivity activity = start();
		assertEquals(View.GONE, view(activity, R.id.layout_itemchoices_main).getVisibility());
		assertEquals(View.GONE, view(activity, R.id.button_savepict_main).getVisibility());
		assertEquals(View.VISIBLE, view(activity, R.id.tv_recommend).getVisibility());
		assertEquals(1, ((RelativeLayout) view(activity, R.id.adlayout_main)).getChildCount());
	}

	@Test
	public void galleryPhotoOpensEditorAndAFailedPickKeepsIt() throws Exception {
		MainActivity activity = withPhoto();
		assertEquals(View.GONE, view(activity, R.id.layout_firstin_main).getVisibility());
		assertEquals(View.VISIBLE, view(activity, R.id.layout_itemchoices_main).getVisibility());
		assertEquals(View.VISIBLE, view(activity, R.id.button_savepict_main).getVisibility());
		// The photo is drawn at 1.5 times, 180x135, so (90, 67) is close to its middle.
		assertEquals(PHOTO, picture(activity).getPixel(90, 67));

		view(activity, R.id.button_changepict_main).performClick();
		((View) ShadowDialog.getLatestDialog().findViewById(R.id.layoutone_popwindow)).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertEquals("获取图片失败，请重试", ShadowToast.getTextOfLatestToast());

		// picked again, a file that is not a picture: the photo stays, usable
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(tmp.newFile("notes.txt"))));
		assertEquals("获取本地图片失败", ShadowToast.getTextOfLatestToast());
		view(activity, R.id.textview_mainchoices_two_main).performClick();
		assertEquals(View.VISIBLE, view(activity, R.id.layout_itemchoices_others).getVisibility());
		assertEquals(PHOTO, picture(activity).getPixel(90, 67));
	}

	@Test
	public void cameraPhotoOpensEditor() throws Exception {
		MainActivity activity = start();
		view(activity, R.id.img_camera).performClick();
		Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri row = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The row the app inserted holds, in column 1, the path the camera must write to.
		android.database.Cursor cursor = activity.getContentResolver().query(row, null, null, null, null);
		cursor.moveToFirst();
		// The file is written before the result arrives, as a camera would do.
		makePicture(new File(cursor.getString(1)), PHOTO);
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
		assertEquals(View.GONE, view(activity, R.id.layout_firstin_main).getVisibility());
		assertEquals(PHOTO, picture(activity).getPixel(90, 67));
	}

	@Test
	public void changePictureOffersCameraToo() throws Exception {
		MainActivity activity = withPhoto();
		view(activity, R.id.button_changepict_main).performClick();
		((View) ShadowDialog.getLatestDialog().findViewById(R.id.layouttwo_popwindow)).performClick();
		Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// the camera wrote no picture: the photo stays
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
		assertEquals("获取照相机图片失败", ShadowToast.getTextOfLatestToast());
		assertEquals(PHOTO, picture(activity).getPixel(90, 67));
	}

	@Test
	public void buttonsAndFingerMoveThePhoto() throws Exception {
		MainActivity activity = withPhoto();
		// the photo is 120x90, drawn 1.5 times: it covers 0..180 x 0..135 of the saved picture
		assertEquals(PHOTO, picture(activity).getPixel(175, 67));
		view(activity, R.id.scale_down_itemchoices_one).performClick();
		// Once scaled down, the photo no longer reaches x 175.
		assertEquals(0, picture(activity).getPixel(175, 67));
		view(activity, R.id.reset_itemchoices_one).performClick();
		view(activity, R.id.scale_up_itemchoices_one).performClick();
		assertEquals(PHOTO, picture(activity).getPixel(190, 67));
		view(activity, R.id.reset_itemchoices_one).performClick();
		assertEquals(0, picture(activity).getPixel(190, 67));
		assertEquals(PHOTO, picture(activity).getPixel(2, 2));
		view(activity, R.id.rotate_right_itemchoices_one).performClick();
		// Turning moves the photo off the top left corner. Turning back covers it again.
		assertEquals(0, picture(activity).getPixel(2, 2));
		view(activity, R.id.rotate_left_itemchoices_one).performClick();
		assertEquals(PHOTO, picture(activity).getPixel(2, 2));

		// the turn handle sits on the top left corner: moved straight out from the middle, it does not turn the photo
		FinalView finalView = (FinalView) view(activity, R.id.myview_main);
		long now = SystemClock.uptimeMillis();
		// (4, 3) and (-4, -3) both lie on one line through the photo's middle (90, 67.5), so this
		// drag only resizes. The move to (40, -20) leaves that line and turns the photo.
		finalView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 4, 3, 0));
		finalView.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, -4, -3, 0));
		assertEquals(PHOTO, picture(activity).getPixel(2, 2));
		finalView.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 40, -20, 0));
		finalView.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, 40, -20, 0));
		assertEquals(0, picture(activity).getPixel(2, 2));

		// A drag starting inside the photo moves it 100 px right, so the left strip empties.
		finalView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
		finalView.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 150, 50, 0));
		finalView.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 150, 50, 0));
		assertEquals(0, picture(activity).getPixel(10, 67));
		assertEquals(PHOTO, picture(activity).getPixel(300, 67));
	}

	@Test
	public void decorationsGoOnAndComeOff() throws Exception {
		MainActivity activity = start();
		view(activity, R.id.textview_mainchoices_two_main).performClick();
		assertEquals("请选择一张照片", ShadowToast.getTextOfLatestToast());

		activity = withPhoto();
		view(activity, R.id.textview_mainchoices_two_main).performClick();
		Gallery gallery = (Gallery) view(activity, R.id.gallery_others);
		// Item 0 takes the decoration off again, as the click on it below shows.
		assertEquals(64, gallery.getAdapter().getCount());
		assertNotNull(gallery.getAdapter().getView(1, null, gallery));
		gallery.performItemClick(null, 1, 0);
		// the glasses (a 60x40 picture) sit at the top left of the photo
		assertNotEquals(PHOTO, picture(activity).getPixel(30, 20));
		gallery.performItemClick(null, 0, 0);
		assertEquals(PHOTO, picture(activity).getPixel(30, 20));

		view(activity, R.id.textview_mainchoices_three_main).performClick();
		assertEquals(23, gallery.getAdapter().getCount());
		view(activity, R.id.textview_mainchoices_four_main).performClick();
		assertEquals(30, gallery.getAdapter().getCount());
		gallery.performItemClick(null, 29, 0);
		assertNotEquals(PHOTO, picture(activity).getPixel(30, 20));
	}

	@Test
	public void saveWritesNumberedPicturesAndOffersNextSteps() throws Exception {
		// Picture 1 already exists, so the save takes number 2: numbering skips files already
		// there.
		saved(1).getParentFile().mkdirs();
		makePicture(saved(1), Color.BLUE);
		final MainActivity activity = withPhoto();
		view(activity, R.id.button_savepict_main).performClick();
		waitFor(() -> saved(2).exists() && ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("浏览照片", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("重新制作", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		assertEquals("返回修改", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertEquals(PHOTO, android.graphics.BitmapFactory.decodeFile(saved(2).getPath()).getPixel(90, 67));

		view(activity, R.id.button_savepict_main).performClick();
		// Saving an unchanged picture again only shows a toast.
		assertEquals("图片已保存", ShadowToast.getTextOfLatestToast());
		// edits with the buttons after a save are unsaved
		view(activity, R.id.rotate_right_itemchoices_one).performClick();
		view(activity, R.id.button_savepict_main).performClick();
		waitFor(() -> saved(3).exists() && ShadowAlertDialog.getLatestAlertDialog() != dialog);
		// The reset after the save leaves unsaved changes, so back asks before leaving.
		view(activity, R.id.reset_itemchoices_one).performClick();
		pressBack(activity);
		assertEquals("图片还未保存\n是否保存再退出？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// The first save dialog's buttons still work after later dialogs were shown.
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> started(SavedFilesActivity.class) != null);
		click(dialog, DialogInterface.BUTTON_NEUTRAL);
		waitFor(() -> view(activity, R.id.layout_firstin_main).getVisibility() == View.VISIBLE);
	}

	@Test
	public void saveWithoutSdCardFails() throws Exception {
		MainActivity activity = withPhoto();
		// The card is removed after the photo is picked, so only the save fails.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		view(activity, R.id.button_savepict_main).performClick();
		waitFor(() -> "保存失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(saved(1).exists());
	}

	@Test
	public void backAsksBeforeLeaving() throws Exception {
		MainActivity activity = withPhoto();
		pressBack(activity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("图片还未保存\n是否保存再退出？", shadowOf(dialog).getMessage().toString());
		assertEquals("退出", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		assertEquals("返回", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// Choosing save on the leave dialog writes picture 1 and then finishes.
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(saved(1).exists());
		assertTrue(activity.isFinishing());

		// Without a photo, back only asks to confirm leaving.
		activity = start();
		pressBack(activity);
		assertEquals("确定退出吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}
}
