package com.ixvivel.offers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evroren.mischiefphoto.AppTestBase;
import com.ixvivel.AdOfferParser;
import com.ixvivel.BaseInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The rules the walls rest on: the offers' order, the parser's defaults. */
public class OfferRulesTest extends AppTestBase {

	private BaseInfo offer(String packageName, int points) {
		BaseInfo info = new BaseInfo();
		info.packageName = packageName;
		info.point = points;
		return info;
	}

	@Test
	public void offersSortByPointsWithOwnInstallsLast() {
		// A plain activity only supplies the context the page needs.
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		OfferPage page = new OffersWallPage(activity);
		install("com.example.done", "完成");
		for (String flagged : new String[] {"com.example.done", "com.example.started"}) {
			// The wall records an offer as started by storing true under its package name in
			// "applist_<own package>".
			activity.getSharedPreferences("applist_" + activity.getPackageName(), 0).edit().putBoolean(flagged, true).commit();
		}
		List<BaseInfo> offers = new ArrayList<>(Arrays.asList(offer("com.example.done", 50), offer("com.example.low", 5),
				offer("com.example.started", 40), offer("com.example.high", 30)));
		Collections.sort(offers, page.comparator);
		List<String> order = new ArrayList<>();
		for (BaseInfo info : offers) {
			order.add(info.packageName);
		}
		// Unflagged offers come first, highest points first; flagged ones follow, and the
		// installed one is last, whatever its points.
		assertEquals(Arrays.asList("com.example.high", "com.example.low", "com.example.started", "com.example.done"), order);
	}

	@Test
	public void parserFillsDefaultsAndReportsBrokenLists() throws Exception {
		AdOfferParser parser = new AdOfferParser();
		// The id arrives as the string "7" under the first key and is read as a number.
		parser.parse(app, "{\"adVer\":{\"adVer\":1,\"adVer2\":2},\"adContent\":[{\"08E36143289B35EC5F407D899E50420C\":\"7\","
				+ "\"logo\":\"l\",\"caption\":\"c\",\"title\":\"t\",\"link\":\"k\",\"memo\":\"m\",\"point\":3,\"appPackage\":\"p\",\"message\":\"\"}]}");
		assertTrue(parser.parsed);
		BaseInfo info = (BaseInfo) parser.offers.get(0);
		assertEquals(7, info.id);
		// fileName is appPackage plus ".apk"; offersType defaults to 1 and the size shows a
		// placeholder until it is fetched.
		assertEquals("p.apk", info.fileName);
		assertEquals(1, info.offersType);
		assertEquals("正在获取中...", info.offersApkSize);

		parser = new AdOfferParser();
		// An entry missing its other fields leaves parsed false and sends a type=3 report.
		parser.parse(app, "{\"adVer\":{\"adVer\":1,\"adVer2\":2},\"adContent\":[{\"title\":\"t\"}]}");
		assertFalse(parser.parsed);
		waitFor(() -> requested("GET /report?appId=2001&type=3&message=com.evroren.mischiefphoto%3A"));
	}
}
