package com.evroren.mischiefphoto;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import com.ixvivel.PointHelper;
import com.ixvivel.PushService;
import com.ixvivel.ServerConfig;
import com.ixvivel.TheConnect;
import com.ixvivel.utils.DownloadManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Sets up the device the app runs on (network, SD card, the camera's media store) and the ad
 * server stand-in on a folder of the test's own, then gives the host's hands: waiting, running
 * the services the app started.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
	/**
	 * The rule deletes the folder after every test, so files served in one test are gone in the
	 * next.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	protected Application app;
	protected File serverFolder;
	private AdServer server;

	@Before
	public void setUpDevice() throws IOException {
		// These singletons live in static "instance" fields. Clearing them makes each test build
		// them again against its own application and server.
		for (Class<?> singleton :
				new Class<?>[] {TheConnect.class, DownloadManager.class, PointHelper.class, ServerConfig.class}) {
			ReflectionHelpers.setStaticField(singleton, "instance", null);
		}
		app = RuntimeEnvironment.getApplication();
		setNetwork();
		// A mounted SD card is what the app needs in order to save pictures.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registered under the "media" authority, so MediaStore uris resolve to CameraMediaStore.
		Robolectric.setupContentProvider(CameraMediaStore.class, "media");
		serverFolder = tmp.newFolder("server");
		// Started last, once the folder it serves exists.
		startServer();
	}

	@After
	public void endTest() throws InterruptedException {
		// Waits before the server stops, so background requests still get answers instead of
		// failing into the next test.
		settleBackgroundThreads();
		stopServer();
	}

	/** Lets the app's background work (downloads, icons, replies) end, so none of it reaches into the next test. */
	private static void settleBackgroundThreads() throws InterruptedException {
		// After 20 seconds it gives up without failing the test.
		long end = System.currentTimeMillis() + 20000;
		while (appThreadBusy() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
	}

	/** Whether a thread other than the test's is running the app's code, outside a looper. */
	protected static boolean appThreadBusy() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			boolean busy = false;
			for (StackTraceElement frame : thread.getValue()) {
				if (frame.getClassName().equals("android.os.Looper")) {
					break; // what calls a looper waits on it; only the message it handles counts
				}
				busy |= frame.getClassName().startsWith("com.ixvivel.") || frame.getClassName().startsWith("com.evroren.");
			}
			// The test thread always runs app code, so it is left out.
			if (busy && thread.getKey() != Thread.currentThread()) {
				return true;
			}
		}
		return false;
	}

	public void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	protected void startServer() throws IOException {
		// Listens on the port of the app's own update URL, so the app reaches this server
		// unchanged.
		server = new AdServer(serverFolder, Uri.parse(ServerConfig.getInstance(app).updateUrl).getPort());
	}

	private void setNetwork() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED);
		// getTypeName() reads this field. It is set so the name matches the Wi-Fi type.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		// The device is on Wi-Fi, both for that network type and as the active network.
		shadowOf(cm).setActiveNetworkInfo(wifi);
	}

	/** Writes a file the ad server stand-in answers at that path. */
	protected void serve(String path, String content) throws IOException {
		File file = new File(serverFolder, path);
		// Creates nested paths such as "icons/x.png".
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	protected void serveBytes(String path, byte[] content) throws IOException {
		File file = new File(serverFolder, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
	}

	protected String base() {
		return "http://127.0.0.1:" + Uri.parse(ServerConfig.getInstance(app).updateUrl).getPort();
	}

	/** An offer list as the ad server sends it; each app is "package:title:points:type:netType". */
	protected String offers(int version, String... apps) throws IOException {
		// Example: offers(3, "com.a:A:10:1:0") gives adVer2 3 and one item. The item's first key
		// holds "100", its point is 10, type 1 and netType 0. Its icon is base()/icons/com.a.png
		// and its link base()/apk/com.a.apk. Titles cannot contain ":", since the fields are split
		// on it.
		StringBuilder json = new StringBuilder("{\"adVer\":{\"adVer\":1,\"adVer2\":" + version + "},\"adContent\":[");
		for (int i = 0; i < apps.length; i++) {
			String[] app = apps[i].split(":");
			json.append(i > 0 ? "," : "")
					.append(String.format(
							"{\"08E36143289B35EC5F407D899E50420C\":\"%d\",\"logo\":\"%s/icons/%s.png\",\"caption\":\"%s\","
									+ "\"title\":\"%s\",\"link\":\"%s/apk/%s.apk\",\"memo\":\"%s简介\",\"point\":%s,"
									+ "\"appPackage\":\"%s\",\"message\":\"\",\"picture1\":\"%s/icons/%s.png\","
									+ "\"showDetail\":\"%s详情\",\"pkSize\":\"1.2MB\",\"pkVer\":\"2.0\",\"type\":%s,\"netType\":%s}",
							100 + i, base(), app[0], app[1], app[1], base(), app[0], app[1], app[2], app[0], base(), app[0],
							app[1], app[3], app[4]));
			// Serves each app's icon and package file too, so the offer's links answer.
			serveApp(app[0]);
		}
		return json.append("]}").toString();
	}

	/** The icon and the package file of an app on the ad server. */
	protected byte[] serveApp(String packageName) throws IOException {
		makePicture(new File(serverFolder, "icons/" + packageName + ".png"), Color.GREEN);
		byte[] apk = new byte[20000];
		for (int i = 0; i < apk.length; i++) {
			// The bytes depend on the name's length, so tests can compare a download against the
			// returned array. For "com.a", bytes 0 and 1 are 5 and 36.
			apk[i] = (byte) (i * 31 + packageName.length());
		}
		serveBytes("apk/" + packageName + ".apk", apk);
		return apk;
	}

	protected List<String> requests() throws IOException {
		File log = new File(serverFolder, "requests.log");
		// No log file means the server has seen no request.
		return log.exists() ? Files.readAllLines(log.toPath()) : Collections.<String>emptyList();
	}

	protected boolean requested(String part) throws IOException {
		for (String line : requests()) {
			if (line.contains(part)) {
				return true;
			}
		}
		return false;
	}

	/** Runs the main looper and waits until the condition holds, as a user waits on the screen. */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		// Each round advances the main looper by 20 ms, then sleeps 20 ms of real time so
		// background threads can progress. After 15 seconds the test fails.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting");
	}

	/** Plays the system's part: runs each service the app started, in order. */
	protected List<Intent> runStartedServices() {
		List<Intent> started = new ArrayList<>();
		Intent intent;
		// Reads until the queue is empty, so services started by a service also run.
		// onHandleIntent is called by reflection after create.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			started.add(intent);
			PushService service = Robolectric.buildService(PushService.class, intent).create().get();
			ReflectionHelpers.callInstanceMethod(
					service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
			// Runs what the service posted to the main thread before the next intent.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return started;
	}

	protected NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Whether a notification with that ticker text is showing. */
	protected boolean notified(String text) {
		for (Notification notification : shadowOf(notifications()).getAllNotifications()) {
			// String.valueOf turns a missing ticker into "null" instead of throwing.
			if (String.valueOf(notification.tickerText).contains(text)) {
				return true;
			}
		}
		return false;
	}

	/** Starts the app, as the launcher does. */
	protected MainActivity start() {
		// setup() takes the activity through create, start, resume and visible.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The next activity of that class the app started, passing over the others. */
	protected Intent started(Class<?> activity) {
		Intent intent;
		// Consumes the queue. Activities passed over are gone for later calls, and null means none
		// matched.
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName())) {
				return intent;
			}
		}
		return null;
	}

	/** Installs an app with a launcher activity on the device. */
	protected void install(String packageName, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.installPackage(info);
		// The launcher activity is named package + ".Main", so launch intents for the package
		// resolve.
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, filter);
	}

	/** A picture as a camera or the gallery would hand it over. */
	protected File makePicture(File file, int color) throws IOException {
		file.getParentFile().mkdirs();
		// The picture is 120x90, the size the tests' pixel positions are worked out from.
		Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	protected File makePicture(String name) throws IOException {
		// The same colour as PHOTO in MainActivityTest.
		return makePicture(new File(tmp.getRoot(), name), Color.rgb(200, 150, 100));
	}

	/** The device's media store, playing the camera's part: each new row names a file on the SD card. */
	public static class CameraMediaStore extends ContentProvider {
		private final List<String> paths = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			paths.add(
					new File(Environment.getExternalStorageDirectory(), "DCIM/" + (paths.size() + 1) + ".png")
							.getAbsolutePath());
			return ContentUris.withAppendedId(uri, paths.size());
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "_data"});
			long id = ContentUris.parseId(uri);
			cursor.addRow(new Object[] {id, paths.get((int) id - 1)});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Nothing is ever removed or changed.
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
