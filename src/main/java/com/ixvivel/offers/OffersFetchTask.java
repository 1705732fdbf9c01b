/*
 * Background task that downloads the offer list and, on success, replaces the wall's offer file.
 * doInBackground streams the HTTP response into a temporary cache file and parses it. Only if the
 * parse yields at least one offer does it move the file into place and save the new ad version.
 * onPreExecute shows the spinner only before anything has loaded, and onPostExecute either reloads
 * the lists from the cache or shows the failure dialog when nothing has loaded yet.
 */
package com.ixvivel.offers;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import com.ixvivel.AdOfferParser;
import com.ixvivel.Logger;
import com.ixvivel.ServerConfig;
import com.ixvivel.TheConnect;
import com.ixvivel.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;

final class OffersFetchTask extends AsyncTask {
	final OffersPage wall;

	OffersFetchTask(OffersPage wall) {
		this.wall = wall;
	}

	/**
	 * 后台获取offer数据
	 */
	@Override
	protected final Object doInBackground(Object[] params) {
		return fetchOffers();
	}

	/**
	 * 网络从服务器获取offer广告的数据
	 */
	private Boolean fetchOffers() {
		// Without an ad id or a network connection, the task reports failure without sending a
		// request.
		if (TextUtils.isEmpty(Tools.getADS_ID(wall.activity))) {
			return false;
		}
		if (!Tools.isConnect(wall.activity)) {
			return false;
		}
		// The configured URL template is filled with the ad id, a fixed 1, the locally stored ad
		// version and the app id.
		String url = String.format(ServerConfig.getInstance(wall.getAppContext()).adUrl, Tools.getADS_ID(wall.activity), "1", TheConnect.getInstance(wall.activity).getAdManager(wall.activity).getCurrentVersion(), Tools.getAPP_ID(wall.activity));
		Logger.e("offerId:" + TheConnect.getInstance(wall.activity).getAdManager(wall.activity).getCurrentVersion());
		HttpEntity offers = Tools.connectToURLRandom(wall.activity, url);
		if (offers != null) {
			File tmpFile = new File(wall.activity.getCacheDir(), "wall_offers_temp.json");
			try {
				FileOutputStream fos = new FileOutputStream(tmpFile);
				InputStream is = offers.getContent();
				int count = 0;
				byte[] buffer = new byte[1024];
				while ((count = is.read(buffer, 0, buffer.length)) != -1) {
					fos.write(buffer, 0, count);
				}
				fos.flush();
				fos.close();
				is.close();
				is = new FileInputStream(tmpFile);
				// The network stream was used up by the copy, so the text is read back from the
				// temporary file.
				String result = Tools.toString(is);
				is.close();
				if (!TextUtils.isEmpty(result)) {
					Logger.d("offer ad:" + result);
					AdOfferParser parser = new AdOfferParser();
					parser.parse(wall.activity, result);
					// A parse failure raises a toast only in test mode; either way, the check for
					// an empty offer list decides the result.
					if (!parser.parsed && TheConnect.isTest()) {
						Tools.showToast(wall.activity, "解析数据出错");
					}
					if (parser.offers != null && parser.offers.size() > 0) {
						Logger.d("offer ad updated adVer:" + parser.adVer + " adVer2:" + parser.adVer2 + " size:" + parser.offers.size());
						File offerFile = wall.activity.getFileStreamPath("wall_offers.json");
						// The version is saved only after the move succeeds, so a failed move
						// leaves the old file and the old version in place.
						if (Tools.moveTo(offerFile, tmpFile)) {
							TheConnect.getInstance(wall.getAppContext()).getAdManager(wall.getAppContext()).saveCurrentVersion(parser.adVer2);
							return true;
						} else {
							return false;
						}
					}
				}
			} catch (FileNotFoundException e1) {
				// File, stream-state and I/O errors are printed, and the method falls through to
				// return false.
				e1.printStackTrace();
			} catch (IllegalStateException e2) {
				e2.printStackTrace();
			} catch (IOException e3) {
				e3.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * 执行前显示加载进度
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// If data was loaded earlier, the lists stay visible and the spinner is hidden during the
		// refresh.
		this.wall.loadingBar.setVisibility(this.wall.hasLoaded ? View.GONE : View.VISIBLE);
	}

	/**
	 * 执行结束后刷新列表或提示失败
	 */
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		// A cancelled task leaves the page untouched; result is the Boolean from fetchOffers.
		if (!isCancelled()) {
			wall.loadingBar.setVisibility(View.GONE);
			if (((Boolean) result).booleanValue()) {
				wall.loadFromCache();
			} else {
				// Failures after data is already on screen are silent; the dialog appears only
				// when nothing has loaded.
				if (!wall.hasLoaded) {
					OffersPage.showLoadFailedDialog(wall);
				}
			}
		}
	}
}
