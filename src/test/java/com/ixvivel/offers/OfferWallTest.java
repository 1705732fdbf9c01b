package com.ixvivel.offers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evroren.mischiefphoto.AppTestBase;
import com.evroren.mischiefphoto.R;
import com.ixvivel.AppInfo;
import com.ixvivel.BaseInfo;
import com.ixvivel.PointHelper;
import com.ixvivel.PushAdInfo;
import com.ixvivel.TheConnect;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Date;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the offer walls through Robolectric against files served by the local ad server, using
 * the helpers of AppTestBase.
 */
public class OfferWallTest extends AppTestBase {

	/**
	 * Kept so a test can cycle the wall's lifecycle after setup, as the install test does to reach
	 * onResume.
	 */
	private ActivityController<DownloadActivity> wall;

	/** Opens a wall the way the app does. */
	private DownloadActivity openWall(boolean points) {
		// The wall must be opened through TheConnect first, so that the activity is then built
		// from the intent the app really started.
		TheConnect.getInstance(app).showAppOffers(app, points);
		wall = Robolectric.buildActivity(DownloadActivity.class, started(DownloadActivity.class)).setup();
		return wall.get();
	}

	private String title(Object offer) {
		// Rows hold either an OfferMessage wrapping the info in data, or the info itself.
		return ((BaseInfo) (offer instanceof OfferMessage ? ((OfferMessage) offer).data : offer)).title;
	}

	private File downloaded(String packageName) {
		return new File(Environment.getExternalStorageDirectory(), "download/" + packageName + ".apk");
	}

	/** Checks the install step: the offer recorded for PackageEventReceiver and the APK handed to the installer. */
	private void assertInstallStep(String packageName, int type, int points) throws Exception {
		Intent install = started(DownloadActivity.class);
		assertEquals("install", install.getStringExtra("mode"));
		Robolectric.buildActivity(DownloadActivity.class, install).create();
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(downloaded(packageName).getPath(), installer.getData().getPath());
		android.content.SharedPreferences config = app.getSharedPreferences("Config", 0);
		assertEquals(type, config.getInt(packageName + "_type", 0));
		assertEquals(points, config.getInt(packageName + "_p", -1));
		assertEquals(packageName + ".apk", config.getString(packageName + "_f", null));
		// The record must have been stamped within the last 60000 ms, one minute.
		assertTrue(System.currentTimeMillis() - config.getLong(packageName + "_t", 0) < 60000);
	}

	@Test
	public void recommendWallShowsSortedTabsAndIcons() throws Exception {
		// 聊天 needs Wi-Fi, which is off
		serve("ads-2", offers(2, "com.example.notes:随手记:10:1:0", "com.example.chess:象棋:30:2:0", "com.example.weather:天气:20:1:0",
				"com.example.chat:聊天:40:1:1"));
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		final DownloadActivity activity = openWall(false);
		final OffersWallPage page = (OffersWallPage) activity.offerPage;
		// The list fills on another thread, so the test waits rather than asserting at once.
		waitFor(() -> page.allAdapter.getCount() == 3);
		assertEquals(Arrays.asList("象棋", "天气", "随手记"),
				Arrays.asList(title(page.allAdapter.getItem(0)), title(page.allAdapter.getItem(1)), title(page.allAdapter.getItem(2))));
		// Type 1 goes to the trial tab (随手记, 天气) and type 2 to the game tab (象棋).
		assertEquals(2, page.trialAdapter.getCount());
		assertEquals(1, page.gameAdapter.getCount());
		// Icons load after the rows appear, so the test waits for a real bitmap in the first row.
		waitFor(() -> page.allList.getChildCount() == 3
				&& ((ImageView) page.allList.getChildAt(0).findViewById(R.id.icon)).getDrawable() instanceof BitmapDrawable);

		ViewPager pager = (ViewPager) activity.getWindow().getDecorView().findViewWithTag("viewpagerLayout");
		activity.findViewById(R.id.btn_title_t).performClick();
		assertEquals(2, pager.getCurrentItem());
		assertTrue(page.tabGame.isSelected());
		pager.setCurrentItem(1);
		assertTrue(page.tabTrial.isSelected());
		assertFalse(page.tabGame.isSelected());
		// The selected tab is drawn orange and the unselected one dark grey.
		assertEquals(0xFFFF8800, ((GradientDrawable) page.tabTrial.getBackground().getCurrent()).getColor().getDefaultColor());
		assertEquals(0xFF444444, ((GradientDrawable) page.tabGame.getBackground().getCurrent()).getColor().getDefaultColor());

		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void recommendWallFailureOffersRetryAndCancel() throws Exception {
		stopServer();
		final DownloadActivity activity = openWall(false);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("获取列表数据失败，请重试!", shadowOf(dialog).getMessage().toString());
		// Cleared so the wait below sees only the dialog raised by the retry, not this one.
		ShadowAlertDialog.reset();
		// The server is still down, so the retry fails again and raises a second dialog.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> activity.isFinishing());
	}

	@Test
	public void recommendInstallShowsProgressThenInstallsAndOpens() throws Exception {
		serve("ads-2", offers(2, "com.example.notes:随手记:10:1:0"));
		final byte[] apk = serveApp("com.example.notes");
		// the package is first served through a pipe, so the download waits until the test lets it go on
		File pipe = new File(serverFolder, "apk/com.example.notes.apk");
		File plain = new File(serverFolder, "apk/plain");
		assertTrue(pipe.renameTo(plain));
		// Needs a Unix-like host with mkfifo; a nonzero exit code fails the test here.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		final CountDownLatch go = new CountDownLatch(1);
		new Thread(() -> {
			try {
				// Opening a FIFO for writing blocks until the server opens it to read, and the
				// server's read ends only when this writer closes it, so the download stays
				// stalled until the latch is released.
				go.await();
				FileOutputStream out = new FileOutputStream(pipe);
				// the stand-in holds the pipe open now; the download's next request must find the plain file
				Files.move(plain.toPath(), pipe.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
				out.write(apk);
				out.close();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();

		DownloadActivity activity = openWall(false);
		final OffersWallPage page = (OffersWallPage) activity.offerPage;
		waitFor(() -> page.allList.getChildCount() == 1);
		final View row = page.allList.getChildAt(0);
		row.findViewWithTag("rightLayout").performClick();
		// Both checks are made while the pipe still holds the download back, so they see it in
		// progress.
		waitFor(() -> row.findViewWithTag("progressBar").getVisibility() == View.VISIBLE
				&& shadowOf(notifications()).getAllNotifications().size() == 1);
		assertEquals(View.INVISIBLE, row.findViewWithTag("txtTitle").getVisibility());
		// Lets the writer fill the pipe, and the download runs to the end.
		go.countDown();
		waitFor(() -> notified("下载完成"));
		assertArrayEquals(apk, Files.readAllBytes(downloaded("com.example.notes").toPath()));
		// An install from the recommend wall is recorded as type 3 with the offer's 10 points.
		assertInstallStep("com.example.notes", 3, 10);

		install("com.example.notes", "随手记");
		// Cycling the lifecycle makes the wall see the newly installed package on resume.
		wall.pause().stop().restart().start().resume();
		waitFor(() -> "打开".equals(((TextView) page.allList.getChildAt(0).findViewWithTag("txtOperation")).getText().toString()));
		page.allList.getChildAt(0).findViewWithTag("rightLayout").performClick();
		assertEquals("com.example.notes", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void pointsWallShowsOffersSignsAndBalance() throws Exception {
		// 天气 needs Wi-Fi, which is on
		serve("ads-1", offers(3, "com.example.notes:随手记:20:1:0", "com.example.chess:象棋:0:2:0", "com.example.weather:天气:15:2:1"));
		install("com.example.sun", "阳光");
		install("com.example.gone", "消失");
		for (String packageName : new String[] {"com.example.sun", "com.example.gone"}) {
			AppInfo signed = new AppInfo();
			signed.packageName = packageName;
			signed.memo = "每天签到";
			signed.date = new Date(System.currentTimeMillis() - 24L * 3600 * 1000);
			signed.updateDate = signed.date;
			signed.apkType = 1;
			TheConnect.getInstance(app).getAdManager(app).upsertSign(signed);
		}
		// A balance of 7, so the 5 points from signing give 12.
		PointHelper.getInstanse(app).awardPoints("test", 7, null);

		DownloadActivity activity = openWall(true);
		final OffersPage page = (OffersPage) activity.offerPage;
		// Four rows: two sign entries, then the offers with points; 象棋 gives 0 points and stays
		// out.
		waitFor(() -> page.firstAdapter.getCount() == 4);
		assertEquals("7", page.pointsText.getText().toString());
		assertEquals(0, ((OfferMessage) page.firstAdapter.getItem(0)).code);
		assertEquals(0, ((OfferMessage) page.firstAdapter.getItem(1)).code);
		assertEquals("随手记", title(page.firstAdapter.getItem(2)));
		assertEquals("天气", title(page.firstAdapter.getItem(3)));
		assertEquals(3, page.secondAdapter.getCount());
		assertEquals(1, page.thirdAdapter.getCount());
		// a row that showed an installed app's offer, reused for one not installed, shows the points again
		install("com.example.weather", "天气");
		// The inner call builds the row for 天气, now installed, and hands it back as the recycled
		// view for 随手记.
		View offerRow = page.firstAdapter.getView(2, page.firstAdapter.getView(3, null, page.firstList), page.firstList);
		assertEquals(View.VISIBLE, offerRow.findViewWithTag("txtPoints").getVisibility());
		assertEquals("送20积分", ((TextView) offerRow.findViewWithTag("txtPoints")).getText().toString());

		// The order of the two sign entries is not fixed, so the index of com.example.sun is
		// looked up.
		int sun = ((AppInfo) ((OfferMessage) page.firstAdapter.getItem(0)).data).packageName.equals("com.example.sun") ? 0 : 1;
		View sunRow = page.firstAdapter.getView(sun, null, page.firstList);
		assertEquals("签到", ((TextView) sunRow.findViewWithTag("txtSignOrOpen")).getText().toString());
		sunRow.findViewWithTag("signLayout").performClick();
		assertEquals("com.example.sun", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
		assertEquals("签到成功，获得5积分", ShadowToast.getTextOfLatestToast());
		assertEquals("12", page.pointsText.getText().toString());
		assertEquals("已安裝", ((TextView) sunRow.findViewWithTag("txtSignOrOpen")).getText().toString());

		// With the package gone, signing for it cannot launch the app and must fail.
		shadowOf(app.getPackageManager()).deletePackage("com.example.gone");
		page.firstAdapter.getView(1 - sun, null, page.firstList).findViewWithTag("signLayout").performClick();
		assertEquals("未能找到该应用，签到失败！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void offerDetailShowsOfferDownloadsAndGoesToNext() throws Exception {
		serve("ads-1", offers(3, "com.example.notes:随手记:20:1:0", "com.example.weather:天气:15:1:0"));
		DownloadActivity points = openWall(true);
		final OffersPage page = (OffersPage) points.offerPage;
		waitFor(() -> page.firstAdapter.getCount() == 2);
		page.firstAdapter.getView(0, null, page.firstList).findViewWithTag("offersItem").performClick();
		final OfferDetailActivity detail =
				Robolectric.buildActivity(OfferDetailActivity.class, started(OfferDetailActivity.class)).setup().get();
		assertEquals("随手记", ((TextView) detail.findViewById(R.id.android_adgame_txtName)).getText().toString());
		assertEquals("版本：2.0", ((TextView) detail.findViewById(R.id.android_adgame_txtVer)).getText().toString());
		assertEquals("大小：1.2MB", ((TextView) detail.findViewById(R.id.android_adgame_txtSize)).getText().toString());
		assertEquals("送20积分", ((TextView) detail.findViewById(R.id.android_adgame_txtPoint)).getText().toString());
		assertEquals("随手记详情", ((TextView) detail.findViewById(R.id.android_adgame_txtDetail)).getText().toString());
		assertEquals("下载", detail.actionText.getText().toString());
		waitFor(() -> ((ImageView) detail.findViewById(R.id.android_adgame_leftImage)).getDrawable() instanceof BitmapDrawable);

		detail.findViewById(R.id.android_adgame_btnDownload).performClick();
		waitFor(() -> notified("下载完成"));
		// From the detail page of the points wall the install is recorded as type 4 with 20
		// points.
		assertInstallStep("com.example.notes", 4, 20);
		install("com.example.notes", "随手记");
		// Rereads the installed state, turning the action from download to open.
		detail.onRefresh();
		assertEquals("打开", detail.actionText.getText().toString());
		detail.actionText.performClick();
		assertEquals("com.example.notes", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

		detail.findViewById(R.id.android_adgame_btnNext).performClick();
		Intent next = started(OfferDetailActivity.class);
		assertEquals("天气", ((BaseInfo) next.getSerializableExtra("data")).title);
		assertTrue(detail.isFinishing());
		OfferDetailActivity other = Robolectric.buildActivity(OfferDetailActivity.class, next).setup().get();
		other.findViewById(R.id.android_adgame_btnClose).performClick();
		assertTrue(other.isFinishing());

		// a push ad not yet pushed shows as a tag; touching it downloads that app, or shows its detail for open type 1
		serveApp("com.example.chess");
		Files.write(new File(app.getFilesDir(), "rent.json").toPath(), ("[{\"isis\":9,\"title\":\"象棋\",\"openType\":0,\"link\":\""
				+ base() + "/apk/com.example.chess.apk\",\"appPackage\":\"com.example.chess\",\"logo\":\"\"},{\"isis\":10,"
				+ "\"title\":\"阳光\",\"openType\":1,\"link\":\"http://sun\",\"appPackage\":\"com.example.sun\",\"logo\":\"\"}]").getBytes("UTF-8"));
		// The detail activity reads rent.json during setup, so the file is written before the
		// activity is built.
		OfferDetailActivity withTag = Robolectric.buildActivity(OfferDetailActivity.class, next).setup().get();
		TextView tag = (TextView) ((android.view.ViewGroup) withTag.findViewById(R.id.ll_bottom)).getChildAt(0);
		assertEquals("象棋", tag.getText().toString());
		tag.performClick();
		assertTrue(withTag.isFinishing());
		waitFor(() -> requested("GET /apk/com.example.chess.apk"));
		// Once 象棋 has been touched it no longer shows, so the first tag is now 阳光.
		withTag = Robolectric.buildActivity(OfferDetailActivity.class, next).setup().get();
		((android.view.ViewGroup) withTag.findViewById(R.id.ll_bottom)).getChildAt(0).performClick();
		assertEquals("阳光", ((PushAdInfo) started(com.ixvivel.PushAdActivity.class).getSerializableExtra("data")).title);
	}

	@Test
	public void interruptedDownloadResumesFromItsNotice() throws Exception {
		serve("ads-2", offers(2, "com.example.notes:随手记:10:1:0"));
		DownloadActivity activity = openWall(false);
		final OffersWallPage page = (OffersWallPage) activity.offerPage;
		waitFor(() -> page.allAdapter.getCount() == 1);
		// The server is stopped before the tap, so the download fails and posts the resume notice.
		stopServer();
		page.allAdapter.getView(0, null, page.allList).findViewWithTag("rightLayout").performClick();
		waitFor(() -> notified("点击续传"));

		byte[] apk = serveApp("com.example.notes");
		File partial = new File(downloaded("com.example.notes").getPath() + ".tmp");
		partial.getParentFile().mkdirs();
		// A 7000-byte partial file; the resumed download must fetch only the rest and still give
		// the whole APK.
		Files.write(partial.toPath(), Arrays.copyOf(apk, 7000));
		startServer();
		resumeFromNotice();
		assertArrayEquals(apk, Files.readAllBytes(downloaded("com.example.notes").toPath()));

		// a server that ignores the range: its first answer here ends short of the size it gave, which leaves
		// the download to resume; then it sends the whole file again, which replaces the part already there
		stopServer();
		byte[][] answers = {apk, Arrays.copyOf(apk, 7000), apk};
		AtomicInteger count = new AtomicInteger();
		// Bound to the port of base() so that the URLs the app already holds reach this server.
		HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Uri.parse(base()).getPort()), 0);
		plain.createContext("/apk/", exchange -> {
			// Clamped, so every request after the third also gets the whole file.
			byte[] body = answers[Math.min(count.getAndIncrement(), answers.length - 1)];
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		plain.start();
		try {
			// Removes the earlier result, so that a file found later can only come from this run.
			assertTrue(downloaded("com.example.notes").delete());
			notifications().cancelAll();
			page.allAdapter.getView(0, null, page.allList).findViewWithTag("rightLayout").performClick();
			waitFor(() -> notified("点击续传"));
			// The short answer must leave no finished file behind.
			assertFalse(downloaded("com.example.notes").exists());
			resumeFromNotice();
			assertArrayEquals(apk, Files.readAllBytes(downloaded("com.example.notes").toPath()));
		} finally {
			// Stopped even when an assertion fails, so the port is free for the next test.
			plain.stop(0);
		}
	}

	/** Taps the interrupted download's notice and waits until the download it resumes is done. */
	private void resumeFromNotice() throws Exception {
		// Cleared so that the next DownloadActivity intent found is the one this notice sends.
		shadowOf(app).clearNextStartedActivities();
		for (Notification notification : shadowOf(notifications()).getAllNotifications()) {
			if (String.valueOf(notification.tickerText).contains("点击续传")) {
				notification.contentIntent.send();
			}
		}
		Intent resume = started(DownloadActivity.class);
		assertEquals("redownload", resume.getStringExtra("mode"));
		// Old notices are cleared so the wait below cannot match an earlier "下载完成".
		notifications().cancelAll();
		Robolectric.buildActivity(DownloadActivity.class, resume).create();
		waitFor(() -> notified("下载完成"));
	}

	@Test
	public void downloadedFileOffersInstallOrDelete() throws Exception {
		serve("ads-2", offers(2, "com.example.notes:随手记:10:1:0"));
		byte[] apk = serveApp("com.example.notes");
		downloaded("com.example.notes").getParentFile().mkdirs();
		Files.write(downloaded("com.example.notes").toPath(), apk);
		DownloadActivity activity = openWall(false);
		final OffersWallPage page = (OffersWallPage) activity.offerPage;
		waitFor(() -> page.allAdapter.getCount() == 1);
		page.allAdapter.getView(0, null, page.allList).findViewWithTag("rightLayout").performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("直接安装", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("删除安装包", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the button posted, so that the installer intent has been started.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertNotNull(installer);
		assertEquals(downloaded("com.example.notes").getPath(), installer.getData().getPath());
		// Installing a file that is already there still records the offer as type 3.
		assertEquals(3, app.getSharedPreferences("Config", 0).getInt("com.example.notes_type", 0));

		// Cleared so that the wait sees the new dialog, not the one already answered.
		ShadowAlertDialog.reset();
		page.allAdapter.getView(0, null, page.allList).findViewWithTag("rightLayout").performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitFor(() -> !downloaded("com.example.notes").exists());
	}
}
