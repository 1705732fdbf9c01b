package com.evroren.mischiefphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evroren.mischiefphoto.domain.SavedFileInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Tests of the saved-pictures screens, driven through the app's own buttons and intents; every
 * picture is written under MischiefPhoto/images in external storage before the screen opens.
 */
public class SavedFilesTest extends AppTestBase {

	/**
	 * The folder the list reads, so each test writes its pictures here before opening the list.
	 */
	private File images() {
		return new File(Environment.getExternalStorageDirectory(), "MischiefPhoto/images");
	}

	/** Opens my pictures from the main screen's button, as the user does. */
	private ListView openMyPictures() throws Exception {
		MainActivity main = start();
		main.findViewById(R.id.button_mypict_main).performClick();
		// Robolectric does not start activities itself; the activity is built from the intent the
		// click fired, so it gets the same extras.
		Intent intent = started(SavedFilesActivity.class);
		SavedFilesActivity activity = Robolectric.buildActivity(SavedFilesActivity.class, intent).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.listview_savedfiles);
		// The list loads in the background, and the progress layout turns GONE only when loading
		// ends, so the adapter is not read before then.
		waitFor(() -> activity.findViewById(R.id.layout_progressbar_savedfiles).getVisibility() == View.GONE);
		return list;
	}

	@Test
	public void listShowsNameDateAndSize() throws Exception {
		makePicture(new File(images(), "mischiefPhoto1.png"), Color.RED);
		ListView list = openMyPictures();
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		String text = ((TextView) row.findViewById(R.id.text_listview_savedfiles)).getText().toString();
		// Row text is the name, a newline, today's date as yyyy-MM-dd, a comma and two spaces,
		// then the size.
		assertTrue(text, text.startsWith("mischiefPhoto1.png\n" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ",  "));
		// Only the trailing B of the size is fixed, so the unit may vary with the file's length.
		assertTrue(text, text.endsWith("B"));
		assertNotNull(((ImageView) row.findViewById(R.id.img_listview_savedfiles)).getDrawable());
	}

	@Test
	public void emptyFolderShowsNoListAndNoError() throws Exception {
		ListView list = openMyPictures();
		// An empty folder leaves the adapter unset rather than setting an empty one, and raises no
		// toast.
		assertNull(list.getAdapter());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pictureOpensFullSizeAndTapCloses() throws Exception {
		makePicture(new File(images(), "mischiefPhoto1.png"), Color.RED);
		ListView list = openMyPictures();
		list.performItemClick(null, 0, 0);
		Intent intent = started(SavedFileDetailActivity.class);
		SavedFileDetailActivity detail = Robolectric.buildActivity(SavedFileDetailActivity.class, intent).setup().get();
		ImageView image = (ImageView) detail.findViewById(R.id.img_detail_savedfile);
		// The detail screen is expected to show the picture at a 120-pixel intrinsic width.
		assertEquals(120, image.getDrawable().getIntrinsicWidth());
		image.performClick();
		assertTrue(detail.isFinishing());
	}

	@Test
	public void missingPictureSaysSoAndCloses() {
		SavedFileInfo info = new SavedFileInfo();
		info.setLocalPath(new File(images(), "gone.png").getPath());
		Intent intent = new Intent(app, SavedFileDetailActivity.class).putExtra("SavedFileInfo", info);
		// create() only: a missing file is caught in onCreate, which toasts and finishes before
		// the activity would resume.
		SavedFileDetailActivity detail = Robolectric.buildActivity(SavedFileDetailActivity.class, intent).create().get();
		assertEquals("获取图片失败，请重试", ShadowToast.getTextOfLatestToast());
		assertTrue(detail.isFinishing());
	}

	@Test
	public void deleteAsksThenRemovesFileAndRow() throws Exception {
		File picture = makePicture(new File(images(), "mischiefPhoto1.png"), Color.RED);
		ListView list = openMyPictures();
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.delete_listview_savedfiles).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要删除此照片吗？", shadowOf(dialog).getMessage().toString());
		// Nothing is removed while the question is still open.
		assertTrue(picture.exists());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The file is removed off the test thread, so the test waits for it.
		waitFor(() -> !picture.exists());
		assertEquals(0, list.getAdapter().getCount());
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareOffersChooserWithTheFile() throws Exception {
		File picture = makePicture(new File(images(), "mischiefPhoto1.png"), Color.RED);
		ListView list = openMyPictures();
		list.getAdapter().getView(0, null, list).findViewById(R.id.share_listview_savedfiles).performClick();
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(picture), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
