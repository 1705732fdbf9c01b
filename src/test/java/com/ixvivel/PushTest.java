package com.ixvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evroren.mischiefphoto.AppTestBase;
import com.evroren.mischiefphoto.MainActivity;
import com.evroren.mischiefphoto.R;
import com.ixvivel.offers.DownloadActivity;

import java.sql.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Tests of push ads: their notifications, the alarms that schedule them, and the package
 * broadcasts that follow an install.
 */
public class PushTest extends AppTestBase {

	/**
	 * The alarms as Robolectric's shadow AlarmManager records them.
	 */
	private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	/**
	 * The default message is the title plus "简介", which the detail screen shows.
	 */
	private String pushAd(int id, String packageName, String title, int openType) throws Exception {
		return pushAd(id, packageName, title, openType, title + "简介");
	}

	/**
	 * Title and message go into the JSON unescaped, so they must hold no quotes or backslashes.
	 * The link and logo point at base()/apk/<package>.apk and base()/icons/<package>.png, and
	 * "point":8 is the award the toast reports.
	 */
	private String pushAd(int id, String packageName, String title, int openType, String message) throws Exception {
		serveApp(packageName);
		return String.format("{\"isis\":%d,\"title\":\"%s\",\"voice\":0,\"openType\":%d,\"link\":\"%s/apk/%s.apk\","
				+ "\"appPackage\":\"%s\",\"point\":8,\"message\":\"%s\",\"logo\":\"%s/icons/%s.png\"}",
				id, title, openType, base(), packageName, packageName, message, base(), packageName);
	}

	/**
	 * Delay 60000 ms is one minute and interval 3600000 ms one hour; pushNum caps how many ads one
	 * run can push in total.
	 */
	private void servePush(int switchOn, int pushNum, String... ads) throws Exception {
		serve("push_config", "{\"pushVer\":2,\"pushSwitch\":" + switchOn + ",\"pushDelay\":60000,\"pushInterval\":3600000,\"pushNum\":" + pushNum + "}");
		serve("push_list", "[" + String.join(",", ads) + "]");
	}

	/** Closes the app, which asks for a push ad, and lets the system run the push service. */
	private void closeAppAndPush(int expectedNotifications) throws Exception {
		// Destroying a fresh main screen is what asks for the push; runStartedServices then runs
		// the service it started.
		Robolectric.buildActivity(MainActivity.class).setup().destroy();
		runStartedServices();
		// Waits for exactly the given total, so each call expects the count so far, not the number
		// added.
		waitFor(() -> shadowOf(notifications()).getAllNotifications().size() == expectedNotifications);
	}

	private View notificationView(Notification notification) {
		// Inflates the RemoteViews into real views so their text and images can be checked.
		return notification.contentView.apply(app, null);
	}

	private void broadcast(String action, String packageName) throws Exception {
		// Package broadcasts carry a "package:" data Uri, as the system's do.
		deliver(packageName == null ? new Intent(action) : new Intent(action, Uri.parse("package:" + packageName)));
	}

	/** Plays the system's part: hands the broadcast to each receiver the manifest registers for it. */
	private void deliver(Intent intent) throws Exception {
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
		// Exactly one manifest receiver must match; none or several fails the test.
		assertEquals(1, receivers.size());
		for (ResolveInfo receiver : receivers) {
			((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, intent);
		}
		// Runs what the receiver posted to the main looper before the caller asserts.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void pushPostsFirstAdNotInstalledNorPushedUntilPushNum() throws Exception {
		install("com.example.notes", "随手记");
		servePush(1, 1, pushAd(201, "com.example.notes", "随手记", 0), pushAd(202, "com.example.weather", "天气通", 0),
				pushAd(203, "com.example.chess", "象棋", 0));
		closeAppAndPush(1);
		assertTrue(requested("GET /push_config?appId=2001&clientId=1001&sid=1"));
		assertTrue(app.getFileStreamPath("rent.json").exists());
		View view = notificationView(shadowOf(notifications()).getNotification(202));
		assertEquals("天气通", ((TextView) view.findViewById(R.id.textTitle)).getText().toString());
		assertTrue(((ImageView) view.findViewById(R.id.noti_img)).getDrawable() instanceof BitmapDrawable);

		// The total stays 1: 202 is not pushed again, and pushNum 1 keeps 203 back.
		closeAppAndPush(1);
		assertNull(shadowOf(notifications()).getNotification(203));
	}

	@Test
	public void pushSwitchedOffPostsNothing() throws Exception {
		servePush(0, 3, pushAd(202, "com.example.weather", "天气通", 0));
		// A connectivity broadcast first schedules an alarm, so the test can see the switch-off
		// cancel it.
		broadcast(ConnectivityManager.CONNECTIVITY_ACTION, null);
		assertEquals(1, alarms().size());
		closeAppAndPush(0);
		assertTrue(requested("GET /push_config"));
		assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
		// the scheduled push is called off
		assertEquals(0, alarms().size());
	}

	@Test
	public void tappingNotificationDownloadsShowsDetailOrOpensLink() throws Exception {
		// openType 0 downloads, 1 opens the detail screen, 2 opens the link; pushNum 3 lets each
		// close add one notification.
		servePush(1, 3, pushAd(201, "com.example.notes", "随手记", 0), pushAd(202, "com.example.weather", "天气通", 1),
				pushAd(203, "com.example.chess", "象棋", 2));
		closeAppAndPush(1);
		closeAppAndPush(2);
		closeAppAndPush(3);

		shadowOf(notifications()).getNotification(201).contentIntent.send();
		Intent download = started(DownloadActivity.class);
		assertEquals("download", download.getStringExtra("mode"));
		Robolectric.buildActivity(DownloadActivity.class, download).create();
		waitFor(() -> requested("GET /apk/com.example.notes.apk"));
		// each download ends by opening its installer, so the screens the taps open come after it
		waitFor(() -> started(DownloadActivity.class) != null);

		shadowOf(notifications()).getNotification(202).contentIntent.send();
		PushAdActivity detail = Robolectric.buildActivity(PushAdActivity.class, started(PushAdActivity.class)).setup().get();
		assertEquals("天气通", ((TextView) detail.findViewById(R.id.android_ad_txtName)).getText().toString());
		assertEquals("天气通简介", ((TextView) detail.findViewById(R.id.android_ad_txtMemo)).getText().toString());
		assertNotNull(((ImageView) detail.findViewById(R.id.android_ad_imgIcon)).getDrawable());
		detail.findViewById(R.id.android_ad_btnDownload).performClick();
		assertTrue(detail.isFinishing());
		waitFor(() -> requested("GET /apk/com.example.weather.apk"));
		waitFor(() -> started(DownloadActivity.class) != null);

		shadowOf(notifications()).getNotification(203).contentIntent.send();
		// openType 2 opens the link in an ACTION_VIEW intent directly.
		Intent link = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(base() + "/apk/com.example.chess.apk", link.getDataString());
	}

	/** Taps the push notification, lets the download finish and the install step run, then installs the app. */
	private void downloadAndInstall(int id, String packageName) throws Exception {
		shadowOf(notifications()).getNotification(id).contentIntent.send();
		Robolectric.buildActivity(DownloadActivity.class, started(DownloadActivity.class)).create();
		final Intent[] install = new Intent[1];
		// An array holds the intent because the lambda can only capture an effectively final
		// variable.
		waitFor(() -> (install[0] = started(DownloadActivity.class)) != null);
		Robolectric.buildActivity(DownloadActivity.class, install[0]).create();
		waitFor(() -> notified("下载完成"));
		// Count taken before the install so the cleared download notice shows as one fewer.
		int notices = shadowOf(notifications()).getAllNotifications().size();
		install(packageName, packageName);
		broadcast(Intent.ACTION_PACKAGE_ADDED, packageName);
		// the download's notice is cleared
		assertEquals(notices - 1, shadowOf(notifications()).getAllNotifications().size());
	}

	/**
	 * Drains the queue of started activities, so intents before a match are consumed and later
	 * calls do not see them.
	 */
	private boolean launched(String packageName) {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && packageName.equals(intent.getComponent().getPackageName())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void installOfPushedAppLaunchesActivatesAwardsAndClears() throws Exception {
		// An empty message gives the points toast at once; a non-empty one shows the registration
		// tip instead.
		servePush(1, 2, pushAd(202, "com.example.weather", "天气通", 0, ""), pushAd(203, "com.example.chess", "象棋", 0, "注册后体验"));
		closeAppAndPush(1);
		downloadAndInstall(202, "com.example.weather");
		assertTrue(launched("com.example.weather"));
		assertEquals("获得8积分", ShadowToast.getTextOfLatestToast());
		assertEquals(1, TheConnect.getInstance(app).getAdManager(app).getActiveSigns().size());
		runStartedServices();
		assertTrue(requested("GET /activate?type=1&rentId=202"));
		// Only the push notice 202 remains after the download notice is cleared.
		assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
		assertNotNull(shadowOf(notifications()).getNotification(202));

		closeAppAndPush(2);
		downloadAndInstall(203, "com.example.chess");
		assertTrue(launched("com.example.chess"));
		AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("注册并体验3分钟即可获得积分，隔天签到还额外送积分哦，期间请勿卸载", shadowOf(tip).getMessage().toString());
		final int[] points = new int[1];
		PointHelper.getInstanse(app).getPoints(new UpdatePointsLinstener() {
			@Override
			public void getUpdatePoints(String name, int value) {
				points[0] = value;
			}

			@Override
			public void getUpdatePointsFailed(String msg) {
			}
		});
		// 16 is twice the 8 points served with each ad.
		assertEquals(16, points[0]);
	}

	@Test
	public void installNotStartedByAppOnlySchedulesPush() throws Exception {
		install("com.example.other", "其它");
		broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.other");
		// An install the app did not start is not launched, starts no service at once, and only
		// schedules a push tagged TRIGGER_INSTALL.
		assertFalse(launched("com.example.other"));
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(1, alarms().size());
		assertEquals(PushService.TRIGGER_INSTALL,
				shadowOf(alarms().get(0).operation).getSavedIntent().getIntExtra(PushService.KEY_PUSH_TRIGGER, -1));
	}

	@Test
	public void removalForgetsSignButReplacementDoesNot() throws Exception {
		AppInfo signed = new AppInfo();
		signed.packageName = "com.example.notes";
		signed.date = new Date(System.currentTimeMillis());
		signed.updateDate = signed.date;
		TheConnect.getInstance(app).getAdManager(app).upsertSign(signed);
		// EXTRA_REPLACING marks an update, which keeps the sign; the plain removal after it
		// forgets it.
		deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.notes"))
				.putExtra(Intent.EXTRA_REPLACING, true));
		assertEquals(1, TheConnect.getInstance(app).getAdManager(app).getActiveSigns().size());
		broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.notes");
		assertEquals(0, TheConnect.getInstance(app).getAdManager(app).getActiveSigns().size());
	}

	@Test
	public void broadcastsScheduleNextPushOnlyOncePushIntervalPassed() throws Exception {
		TheConnect.getInstance(app).setPushtInterval(3600000);
		TheConnect.getInstance(app).setPushDelay(60000);
		long before = System.currentTimeMillis();
		broadcast(ConnectivityManager.CONNECTIVITY_ACTION, null);
		assertEquals(1, alarms().size());
		long trigger = alarms().get(0).triggerAtTime;
		// The alarm lands pushDelay after the broadcast, with 10 s of slack for the test's own run
		// time.
		assertTrue(trigger >= before + 60000 && trigger < before + 70000);
		Intent push = shadowOf(alarms().get(0).operation).getSavedIntent();
		assertEquals(PushService.MODE_PUSH, push.getIntExtra(PushService.KEY_MODE, -1));
		assertEquals(PushService.TRIGGER_CONNECT, push.getIntExtra(PushService.KEY_PUSH_TRIGGER, -1));

		// The pause makes any rescheduling produce a different trigger time, so the equality
		// proves none happened.
		Thread.sleep(5);
		broadcast(ConnectivityManager.CONNECTIVITY_ACTION, null);
		assertEquals(trigger, alarms().get(0).triggerAtTime);
		// Moving the last push back a full interval makes the next broadcast reschedule later.
		TheConnect.getInstance(app).setLastPushTime(System.currentTimeMillis() - 3600000);
		broadcast(ConnectivityManager.CONNECTIVITY_ACTION, null);
		assertTrue(alarms().get(0).triggerAtTime > trigger);
	}
}
