package com.ixvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evroren.mischiefphoto.AppTestBase;
import com.evroren.mischiefphoto.MainActivity;
import com.evroren.mischiefphoto.R;
import com.evroren.mischiefphoto.SavedFilesActivity;
import com.ixvivel.offers.DownloadActivity;
import com.ixvivel.utils.DownloadManager;

import java.io.File;
import java.lang.reflect.Field;
import java.sql.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class TheConnectTest extends AppTestBase {

	/** Starts the app and waits until the update reply has been answered. */
	private MainActivity startAndSettle() throws Exception {
		// Start makes at least three requests; waiting for them and an idle app thread, then
		// idling the main looper, lets replies posted there, such as dialogs, run first.
		int before = requests().size();
		MainActivity activity = start();
		waitFor(() -> requests().size() >= before + 3 && !appThreadBusy());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return activity;
	}

	private void serveUpdate(String json) throws Exception {
		serve("update", json);
	}

	@Test
	public void newerVersionShowsUpdatePromptThatDownloads() throws Exception {
		serveApp("com.evroren.mischiefphoto");
		serveUpdate("{\"versionCode\":2,\"softUrl\":\"" + base() + "/apk/com.evroren.mischiefphoto.apk\"}");
		start();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> requested("GET /apk/com.evroren.mischiefphoto.apk"));
	}

	@Test
	public void bindDialogShowsOncePerVersionAndTickedOkDownloads() throws Exception {
		serveApp("com.example.notes");
		serveUpdate("{\"versionCode\":1,\"bindSwitch\":1,\"bindVer\":3,\"bindTitle\":\"装机必备\"}");
		serve("bind_list", "[{\"isis\":7,\"title\":\"随手记\",\"link\":\"" + base()
				+ "/apk/com.example.notes.apk\",\"appPackage\":\"com.example.notes\"}]");
		startAndSettle();
		// the same version and no bind list kept yet: neither the update prompt nor the bind dialog
		assertNull(ShadowDialog.getLatestDialog());
		// Running the started service fetches the bind list, so only the next start can show the
		// dialog.
		runStartedServices();
		assertTrue(requested("GET /bind_list?cid=1001"));

		startAndSettle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The list title fills the message and bindTitle the dialog's title; OK with the box left
		// ticked downloads.
		assertTrue(dialog instanceof RentDialog && dialog.isShowing());
		assertEquals("随手记", ((TextView) dialog.findViewById(R.id.bingMsg)).getText().toString());
		assertEquals("装机必备", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
		dialog.findViewById(R.id.dialog_btn_ok).performClick();
		assertFalse(dialog.isShowing());
		waitFor(() -> requested("GET /apk/com.example.notes.apk"));

		// Clears recorded dialogs so the third start, with the same bindVer, is seen to show none.
		ShadowDialog.reset();
		startAndSettle();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void bindDialogUntickedOnlyCloses() throws Exception {
		serveUpdate("{\"versionCode\":1,\"bindSwitch\":1,\"bindVer\":3}");
		serve("bind_list", "[{\"isis\":7,\"title\":\"随手记\",\"link\":\"" + base()
				+ "/apk/com.example.notes.apk\",\"appPackage\":\"com.example.notes\"}]");
		startAndSettle();
		runStartedServices();
		startAndSettle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((CheckBox) dialog.findViewById(R.id.checkBox)).setChecked(false);
		dialog.findViewById(R.id.dialog_btn_ok).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(DownloadManager.getInstanse(app).isDownloading("com.example.notes"));
	}

	@Test
	public void bannerShowsCachedOfferAndDownloadsOnTap() throws Exception {
		MainActivity first = startAndSettle();
		// No offers are cached on the first run, so the banner stays hidden.
		assertEquals(View.GONE, ((RelativeLayout) first.findViewById(R.id.adlayout_main)).getChildAt(0).getVisibility());
		// a long list: caching it anew takes a while
		serve("ads-1", "\n".repeat(8000000) + offers(4, "com.example.notes:随手记:20:1:0", "com.example.chess:象棋:10:2:0"));
		startAndSettle();
		waitFor(() -> app.getFileStreamPath("wall_offers.json").exists());

		SavedFilesActivity saved = Robolectric.buildActivity(SavedFilesActivity.class).setup().get();
		View savedBanner = ((RelativeLayout) saved.findViewById(R.id.adlayout_savedfiles)).getChildAt(0);
		assertEquals(View.VISIBLE, savedBanner.getVisibility());
		// the list comes again, through a pipe that the stand-in answers for any type, while banners are made
		assertTrue(new File(serverFolder, "ads-1").renameTo(new File(serverFolder, "list")));
		// mkfifo and cp must exist. The app's read of "ads" blocks until cp writes the list into
		// the pipe, and a banner built meanwhile must stay visible from the cached offers.
		assertEquals(0, new ProcessBuilder("mkfifo", "ads").directory(serverFolder).start().waitFor());
		MainActivity again = start();
		new ProcessBuilder("cp", "list", "ads").directory(serverFolder).start();
		do {
			assertEquals(View.VISIBLE, new AdBannerView(again).getVisibility());
		} while (appThreadBusy());
		View banner = ((RelativeLayout) again.findViewById(R.id.adlayout_main)).getChildAt(0);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// The banner's children are looked up by ids 2 and 3.
		assertEquals("随手记", ((TextView) banner.findViewById(2)).getText().toString());
		assertEquals("随手记简介", ((TextView) banner.findViewById(3)).getText().toString());
		banner.performClick();
		waitFor(() -> requested("GET /apk/com.example.notes.apk"));
	}

	@Test
	public void adsOffHidesBannerAndRecommendLink() throws Exception {
		serve("ads-1", offers(4, "com.example.notes:随手记:20:1:0"));
		serveUpdate("{\"versionCode\":1,\"adSwitch\":0}");
		startAndSettle();
		waitFor(() -> app.getFileStreamPath("wall_offers.json").exists());
		MainActivity again = start();
		// adSwitch 0 hides both the link and the banner even with offers already cached.
		assertEquals(View.GONE, again.findViewById(R.id.tv_recommend).getVisibility());
		assertEquals(View.GONE, ((RelativeLayout) again.findViewById(R.id.adlayout_main)).getChildAt(0).getVisibility());
	}

	@Test
	public void recommendLinkOpensRecommendWall() {
		MainActivity activity = start();
		activity.findViewById(R.id.tv_recommend).performClick();
		Intent intent = started(DownloadActivity.class);
		// The default of true makes a missing extra fail the check.
		assertFalse(intent.getBooleanExtra("points", true));
	}

	@Test
	public void settingsAreReadAndLaunchAndErrorsAreReported() throws Exception {
		ServerConfig config = ServerConfig.getInstance(app);
		// Every public String field of ServerConfig but "key" must point at base(), so all
		// requests reach the local server.
		for (Field field : ServerConfig.class.getFields()) {
			if (field.getType() == String.class && !field.getName().equals("key")) {
				assertTrue(field.getName(), ((String) field.get(config)).startsWith(base() + "/"));
			}
		}
		serve("ads-1", offers(6, "com.example.notes:随手记:20:1:0"));
		// A reply that is not JSON makes the app report type=3 with the package and an encoded
		// colon (%3A) and nothing after.
		serveUpdate("not json");
		startAndSettle();
		waitFor(() -> app.getFileStreamPath("wall_offers.json").exists());
		assertEquals(6, TheConnect.getInstance(app).getAdManager(app).getCurrentVersion());
		// ver=-1 is sent while no offers are cached; afterwards the cached version is the 6 given
		// to offers().
		assertTrue(requested("GET /ads?adsId=1001&type=1&ver=-1&appId=2001"));
		assertTrue(requested("GET /report?appId=2001&type=1&message=com.evroren.mischiefphoto:1"));
		waitFor(() -> requested("GET /report?appId=2001&type=3&message=com.evroren.mischiefphoto%3A"));
	}

	@Test
	public void signTableKeepsListsAndForgets() {
		AdStorage storage = TheConnect.getInstance(app).getAdManager(app);
		AppInfo fresh = new AppInfo();
		fresh.packageName = "com.example.notes";
		fresh.memo = "随手记简介";
		fresh.date = new Date(System.currentTimeMillis());
		// 24L keeps the product long; one day is 86,400,000 ms and five days 432,000,000.
		fresh.updateDate = new Date(System.currentTimeMillis() - 24L * 3600 * 1000);
		fresh.apkType = 1;
		fresh.sign = 1;
		storage.upsertSign(fresh);
		AppInfo stale = new AppInfo();
		stale.packageName = "com.example.chess";
		stale.date = fresh.date;
		stale.updateDate = new Date(System.currentTimeMillis() - 5 * 24L * 3600 * 1000);
		storage.upsertSign(stale);
		// Only the sign updated a day ago stays active; the one five days old does not, and the
		// kept one keeps its memo and apkType.
		assertEquals(1, storage.getActiveSigns().size());
		AppInfo kept = (AppInfo) storage.getActiveSigns().get(0);
		assertEquals("随手记简介", kept.memo);
		assertEquals(1, kept.apkType);

		fresh.sign = 3;
		storage.upsertSign(fresh);
		// Sign 3 drops the row from the active list; deleteSign returns the count of rows removed.
		assertEquals(0, storage.getActiveSigns().size());
		fresh.sign = 2;
		storage.upsertSign(fresh);
		assertEquals(1, storage.deleteSign("com.example.notes"));
		assertEquals(0, storage.getActiveSigns().size());
	}
}
