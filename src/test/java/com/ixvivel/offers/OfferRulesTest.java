package com.ixvivel.offers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.evroren.mischiefphoto.AppTestBase;
import com.ixvivel.AdOfferParser;
import com.ixvivel.BaseInfo;
import com.ixvivel.Tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The rules the walls rest on: calendar days, the offers' order, who sees an offer, the parser's defaults. */
public class OfferRulesTest extends AppTestBase {

	private BaseInfo offer(String packageName, int points, int netType) {
		BaseInfo info = new BaseInfo();
		info.packageName = packageName;
		info.point = points;
		info.netType = netType;
		return info;
	}

	@Test
	public void daysAreCountedByCalendarDay() {
		Calendar late = Calendar.getInstance();
		late.set(2026, Calendar.MARCH, 28, 23, 59);
		Calendar early = Calendar.getInstance();
		early.set(2026, Calendar.MARCH, 29, 0, 1);
		assertEquals(1, Tools.getDates(early.getTime(), late.getTime()));
		early.set(2026, Calendar.MARCH, 28, 0, 1);
		assertEquals(0, Tools.getDates(late.getTime(), early.getTime()));
		early.set(2026, Calendar.APRIL, 2, 12, 0);
		assertEquals(5, Tools.getDates(early.getTime(), late.getTime()));
		assertEquals(-5, Tools.getDates(late.getTime(), early.getTime()));
	}

	@Test
	public void offersSortByPointsWithOwnInstallsLast() {
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		OfferPage page = new OffersWallPage(activity);
		install("com.example.done", "完成");
		for (String flagged : new String[] {"com.example.done", "com.example.started"}) {
			activity.getSharedPreferences("applist_" + activity.getPackageName(), 0).edit().putBoolean(flagged, true).commit();
		}
		List<BaseInfo> offers = new ArrayList<>(Arrays.asList(offer("com.example.done", 50, 0), offer("com.example.low", 5, 0),
				offer("com.example.started", 40, 0), offer("com.example.high", 30, 0)));
		Collections.sort(offers, page.comparator);
		List<String> order = new ArrayList<>();
		for (BaseInfo info : offers) {
			order.add(info.packageName);
		}
		assertEquals(Arrays.asList("com.example.high", "com.example.low", "com.example.started", "com.example.done"), order);
	}

	@Test
	public void wifiOnlyOffersNeedWifi() {
		OfferPage page = new OffersWallPage(Robolectric.buildActivity(Activity.class).create().get());
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		assertFalse(page.shouldShowAd(offer("a", 1, 1)));
		assertTrue(page.shouldShowAd(offer("a", 1, 0)));
		wifi.setWifiEnabled(true);
		assertTrue(page.shouldShowAd(offer("a", 1, 1)));
	}

	@Test
	public void parserFillsDefaultsAndReportsBrokenLists() throws Exception {
		AdOfferParser parser = new AdOfferParser();
		parser.parse(app, "{\"adVer\":{\"adVer\":1,\"adVer2\":2},\"adContent\":[{\"08E36143289B35EC5F407D899E50420C\":\"7\","
				+ "\"logo\":\"l\",\"caption\":\"c\",\"title\":\"t\",\"link\":\"k\",\"memo\":\"m\",\"point\":3,\"appPackage\":\"p\",\"message\":\"\"}]}");
		assertTrue(parser.parsed);
		BaseInfo info = (BaseInfo) parser.offers.get(0);
		assertEquals(7, info.isis);
		assertEquals("p.apk", info.fileName);
		assertEquals(1, info.offersType);
		assertEquals("正在获取中...", info.offersApkSize);

		parser = new AdOfferParser();
		parser.parse(app, "{\"adVer\":{\"adVer\":1,\"adVer2\":2},\"adContent\":[{\"title\":\"t\"}]}");
		assertFalse(parser.parsed);
		waitFor(() -> requested("GET /report?appId=2001&type=3&message=com.evroren.mischiefphoto:"));
	}
}
